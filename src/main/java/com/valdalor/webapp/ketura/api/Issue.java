package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.db.procedure.AddAttachment;
import com.valdalor.webapp.ketura.session.UserPropertiesRemover;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class provides a set of static methods for manipulating and
 * retrieving details of issues.
 */

public class Issue extends Object 
{

	// SQL statements:
    
	private static final String SQL_DOES_DEFAULT_NEW_ISSUE_STATE_ADD_UNASSIGNED_TASKS =
		    "SELECT " +
		    "    tblTasks.AssignedUserId " +
		    "FROM " +
		    "    tblIssueStateTaskSet " +
		    "        INNER JOIN tblTasks ON tblIssueStateTaskSet.TaskSetId = tblTasks.IssueId AND tblTasks.AssignedUserId IS NULL " +
		    "WHERE " +
		    "    tblIssueStateTaskSet.ComponentId = ? AND tblIssueStateTaskSet.IssueState = ? ";
	
	/**
	 * A task counts as incomplete on Complete = 0 alone, whatever its WorkRemaining.
	 */
	private static final String SQL_GET_COUNT_OF_INCOMPLETE_TASKS_OF_AN_ISSUE =
		    "SELECT     COUNT(*) CountOfIncompleteTasks FROM     tblTasks WHERE tblTasks.IssueId = ? AND     Complete = 0";
	
	// Query returns NULL for MinStartDateTime and MaxEndDateTime fields if there are no associated rows in tblCacheIssueWorkByUser.
	private static final String SQL_GET_ACTUAL_START_AND_END_DATES_OF_ISSUE =
			  "SELECT " +
			  "    MIN(ActualStartDateTime) MinStartDateTime, " +
			  "    MAX(ActualEndDateTime) MaxEndDateTime " +
			  "FROM ( " +
			  "    SELECT " +
			  "        * " +
			  "    FROM " +
			  "        tblMilestoneIssues " +
			  "    WHERE " +
			  "        tblMilestoneIssues.MilestoneId = ? AND " +
			  "        tblMilestoneIssues.IssueId = ? " +
			  "   ) " +
			  "    AS qryMilestoneIssues " +
			  "     LEFT JOIN tblCacheIssueWorkByUser ON qryMilestoneIssues.IssueId = tblCacheIssueWorkByUser.IssueId";
	
	// Table columns in tblIssues.
	
	private static final String COLNAME_ISSUE_COMPONENT_ID = "ComponentId";

	private static final String COLNAME_ISSUE_SUMMARY = "Summary";
	
	private static final String COLNAME_ISSUE_TYPE = "IssueType";
	
	private static final String COLNAME_ISSUE_DESCRIPTION = "Description";
	
	static final String COLNAME_ISSUE_MUST_START_BY_DATE = "MustStartByDate";
	
	static final String COLNAME_ISSUE_MUST_END_BY_DATE = "MustEndByDate";
	
	
	// SQL to sum the work done and work remaining on the specified list of issues, for each user concerned.
	// Note: The special "%LIST_OF_ISSUE_IDS%" value is replaced with a list of appropriate issue ids
	//       before the SQL is executed.	
	private static final String SQL_GET_TOTAL_WORK_DONE_PLUS_WORK_REMAINING_FOR_USER_ON_ISSUES = 
		"SELECT " +
		"    UserId, " +
		"    SUM(WorkDone) AS TotalWorkDone, " +
		"     SUM(WorkRemaining) AS TotalWorkRemaining " +
		"FROM " +
		"    tblCacheIssueWorkByUser " +
		"WHERE " +
		"    IssueId IN(%LIST_OF_ISSUE_IDS%) AND " +
		"UserId IS NOT NULL " +
		"GROUP BY UserId";
	
	// SQL to sum the work done and work remaining on the speciifed issue, for each user concerned.
	private static final String SQL_GET_TOTAL_WORK_DONE_PLUS_WORK_REMAINING_FOR_USER_ON_ISSUE = 
		"SELECT " +
		"    UserId, " +
		"    SUM(WorkDone) AS TotalWorkDone, " +
		"     SUM(WorkRemaining) AS TotalWorkRemaining " +
		"FROM " +
		"    tblCacheIssueWorkByUser " +
		"WHERE " +
		"    IssueId = ? AND " +
		"UserId IS NOT NULL " +
		"GROUP BY UserId";
	
	// SQL to select the tasks of the specified issue that have work left on them
	
	private static final String SQL_GET_TASKS_LEFT_ON_ISSUE_WITH_WORK_LEFT = 
		"SELECT TaskId " +
		"FROM tblTasks " +
		"WHERE " +
		" IssueId = ? AND WorkRemaining > 0";

	// SQL to select the tasks of the specified issue that have work left on them which are also not assigned to a user
	
	private static final String SQL_GET_TASKS_LEFT_ON_ISSUE_WITH_WORK_LEFT_AND_NOT_ASSIGNED_TO_A_USER = 
		"SELECT TaskId " +
		"FROM tblTasks " +
		"WHERE " +
		" AssignedUserId IS NULL AND " +
		"IssueId = ? AND WorkRemaining > 0 ";
	
	private static final String SQL_DELETE_USER_ISSUE_VALUES_FROM_CACHE_BY_ISSUE_ID =
		"DELETE FROM tblCacheIssueWorkByUser WHERE tblCacheIssueWorkByUser.IssueId = ?";
	
	// SQL to update the user issue values cache for a given issue.

	private static final String SQL_INSERT_USER_ISSUE_VALUES_INTO_CACHE_BY_ISSUE_ID =
		" INSERT INTO tblCacheIssueWorkByUser " +
		" ( IssueId, UserId, WorkPlanned,   WorkRemaining,  WorkDone,     ActualStartDateTime, ActualEndDateTime ) " +
		"  SELECT qry1.IssueId, qry1.UserId, COALESCE(qry1.WorkPlanned, 0) AS WorkPlanned, COALESCE(qry1.WorkRemaining, 0) AS WorkRemaining, COALESCE(qry1.WorkDone, 0) AS WorkDone, qry1.EarliestStartDateTime, qry1.LatestStartDateTime " +
		"  FROM " +
		"(  " +
		"SELECT qryIssueUserWork.IssueId, qryIssueUserWork.UserId, SUM(qryIssueUserWork.WorkPlanned) AS WorkPlanned, SUM(qryIssueUserWork.WorkRemaining) AS WorkRemaining, SUM(qryIssueUserWork.WorkDone) AS WorkDone, MIN(qryIssueUserWork.EarliestStartDateTime) AS EarliestStartDateTime, MAX(qryIssueUserWork.LatestStartDateTime) AS LatestStartDateTime " +
		"FROM " +
		"( " +
		"SELECT " +
		"    qryIssue.IssueId, " +
		"    tblWorkEntries.UserId, " +
		"    0 AS WorkPlanned, " +
		"    0 AS WorkRemaining, " +
		"    SUM(tblWorkEntries.Duration) AS WorkDone, " +
		"MIN(tblWorkEntries.StartDateTime) AS EarliestStartDateTime, MAX(tblWorkEntries.EndDateTime) AS LatestStartDateTime " +
		"FROM " +
		"(     " +
		"SELECT IssueId FROM tblIssues WHERE tblIssues.IssueId = ? " +
		") AS qryIssue " +
		"INNER JOIN tblTasks " +
	    "    ON qryIssue.IssueId = tblTasks.IssueId " +
	    "INNER JOIN tblWorkEntries " +
        "    ON tblTasks.TaskId = tblWorkEntries.TaskId " +
        "GROUP BY " +
        "    tblWorkEntries.UserId, " +
        "    qryIssue.IssueId " +  
        "UNION ALL " +
        "SELECT " +
        "    tblTasks.IssueId, " +
        "    tblTasks.AssignedUserId AS UserId, " +
        "    tblTasks.WorkPlanned, " +
        "    tblTasks.WorkRemaining, " +
        "    0 AS WorkDone, " +
        "    CAST (null AS TIMESTAMP) AS EarliestStartDateTime, " +
        "    CAST (null AS TIMESTAMP) AS LatestStartDateTime " +
        "FROM tblTasks WHERE IssueId = ? " +
        ") AS qryIssueUserWork GROUP BY qryIssueUserWork.UserId, qryIssueUserWork.IssueId " +
        ") AS qry1";
	
		
	private static final String SQL_DELETE_ATTACHMENT = 
		"DELETE FROM tblIssueAttachments WHERE AttachmentId = ?";

	private static final String SQL_GET_ATTACHMENT_FILENAME_AND_DESCRIPTION = 
		"SELECT Filename, Description FROM tblIssueAttachments WHERE AttachmentId = ?";
	
	/**
	 * IssueType -1 marks a task set definition, which shares tblIssues with issues. This query and
	 * SQL_DOES_TASK_SET_EXIST split the table on that value.
	 */
	private static final String SQL_DOES_ISSUE_EXIST = "SELECT IssueId FROM tblIssues WHERE IssueId=? AND IssueType <> -1";
	
	private static final String SQL_DOES_TASK_SET_EXIST = "SELECT IssueId FROM tblIssues WHERE IssueId=? AND IssueType = -1";
	
	private static final String SQL_DELETE_ISSUE_CONTACT = "DELETE FROM tblIssueContacts WHERE ContactId = ? AND IssueId = ?";
	
	private static final String SQL_ADD_ISSUE_CONTACT = "INSERT INTO tblIssueContacts ( IssueId, ContactId) VALUES(?,?)";

	private static final String SQL_GET_ISSUE_SEVERITY_TYPE_DETAILS = "SELECT Name, Description, Weight FROM tblIssueSeverityTypes WHERE Severity = ?";
	
	private static final String SQL_GET_ISSUE_SEVERITY = "SELECT Severity FROM tblIssues WHERE IssueId = ?";
	
	static final String SQL_GET_NAME_OF_COMPONENT_ID = "SELECT Name FROM tblComponents WHERE ComponentId = ?";
	
	static final String SQL_GET_NAME_OF_COMPONENT_VERSION_ID = "SELECT Version FROM tblComponentVersions WHERE ComponentVersionId = ?";
	
	private static final String SQL_GET_NAME_OF_STATE_ID = "SELECT Name FROM tblIssueStateTypes WHERE State = ?";
	
	static final String SQL_GET_NAME_OF_SEVERITY_ID = "SELECT Name FROM tblIssueSeverityTypes WHERE Severity = ?";
	
	static final String SQL_GET_NAME_OF_ISSUE_TYPE_ID = "SELECT Name FROM tblIssueTypes WHERE IssueType = ?";
	
	private static final String SQL_GET_ISSUE_TYPE = "SELECT IssueType FROM tblIssues WHERE IssueId = ?";
	
	private static final String SQL_GET_ISSUE_TYPE_DETAILS = "SELECT Name, Description, IssueDescriptionDefault FROM tblIssueTypes WHERE IssueType = ?";

	/**
	 * The event type id is concatenated into the text once, when the class loads. Only ObjectId is
	 * bound.
	 */
	private static final String SQL_GET_ISSUE_COMMENTS = 
		" SELECT NewFieldValue AS Comment FROM tblEvents " +
		" WHERE tblEvents.EventTypeId = " + EventType.EVENT_ISSUE_COMMENT_ADDED.getEventTypeId() + " AND ObjectId=?";

	private static final String SQL_GET_ISSUE_STATE_TYPE_DETAILS = "SELECT Name, Description, IsActive FROM tblIssueStateTypes WHERE State = ?";
	
	private static final String SQL_CHECK_ISSUE_SEVERITY_TYPE_NAME_IS_UNIQUE_FOR_UPDATE = 
		"SELECT Name FROM tblIssueSeverityTypes WHERE UPPER(Name) = UPPER(?) AND Severity <> ?";
	
	private static final String SQL_CHECK_ISSUE_TYPE_NAME_IS_UNIQUE_FOR_UPDATE = 
		"SELECT Name FROM tblIssueTypes WHERE UPPER(Name) = UPPER(?) AND IssueType <> ?";
	
	private static final String SQL_CHECK_ISSUE_STATE_TYPE_NAME_IS_UNIQUE_FOR_UPDATE = 
		"SELECT Name FROM tblIssueStateTypes WHERE UPPER(Name) = UPPER(?) AND State <> ?";	

	private static final String SQL_UPDATE_ISSUE_SEVERITY_TYPE = 
		"UPDATE tblIssueSeverityTypes " +
		" SET Name = ?, Description = ?, Weight = ? WHERE Severity = ?";
	
	private static final String SQL_UPDATE_ISSUE_TYPE = 
		"UPDATE tblIssueTypes " +
		" SET Name = ?, Description = ?, IssueDescriptionDefault = ? WHERE IssueType = ?";
	
	private static final String SQL_UPDATE_ISSUE = 
		"UPDATE tblIssues " +
		" SET Summary = ?, IssueType = ?,Severity = ?, ComponentId = ?, Description = ?, ComponentVersionId = ?, FixedInComponentVersionId = ?,FixedInBuild =  ?, ComponentBuild = ? " +
		" WHERE IssueId = ?";
	
	private static final String SQL_UPDATE_TASK_SET = 
		"UPDATE tblIssues " +
		" SET Summary = ?, Description = ? , Category = ? " +
		"WHERE IssueId = ?";
	
private static final String SQL_UPDATE_ISSUE_MUST_START_BY_AND_MUST_END_BY_DATES = 
	"UPDATE tblIssues SET MustStartByDate = ?, MustEndByDate = ? WHERE IssueId = ?";
	
	private static final String SQL_UPDATE_ISSUE_STATE_TYPE = 
		"UPDATE tblIssueStateTypes " +
		" SET Name = ?, Description = ?, IsActive = ? WHERE State = ?";
		
	private static final String SQL_UPDATE_ISSUE_Component = 
		"UPDATE tblIssues SET ComponentId = ?, ComponentVersionId = ?, FixedInComponentVersionId = ? WHERE IssueId = ?";

	private static final String SQL_UPDATE_ISSUE_STATE = 
		"UPDATE tblIssues SET State = ? WHERE IssueId = ?";
	
	private static final String SQL_UPDATE_ISSUE_SEVERITY = 
		"UPDATE tblIssues SET Severity = ? WHERE IssueId = ?";
	
	private static final String SQL_UPDATE_ISSUE_TYPE_FOR_ISSUE = 
		"UPDATE tblIssues SET IssueType = ? WHERE IssueId = ?";
	
	/**
	 * The -1 row is excluded, as in SQL_GET_COUNT_OF_ISSUE_TYPES.
	 */
	private static final String SQL_GET_COUNT_OF_ISSUE_SEVERITY_TYPES = 
		"SELECT COUNT(*) FROM tblIssueSeverityTypes WHERE Severity > -1";	
	
	private static final String SQL_GET_COUNT_OF_ISSUE_TYPES = 
		"SELECT COUNT(*) FROM tblIssueTypes WHERE IssueType > -1";	

	/**
	 * The LEFT JOIN lets a task with no tblCacheTaskValues row count as having no work done.
	 */
	private static final String SQL_GET_ISSUE_TASKS_WITH_NO_WORK_DONE =
		"SELECT " +
	    "    tblTasks.TaskId " +
	    "FROM " +
	    "    tblTasks " +
            "        LEFT JOIN tblCacheTaskValues ON tblTasks.TaskId = tblCacheTaskValues.TaskId " +
	    "WHERE " +
	    "    tblTasks.IssueId = ? AND " +
	    "    (tblCacheTaskValues.WorkDone = 0 OR tblCacheTaskValues.WorkDone IS NULL)";
        
    //SQL Used in Search
    public static final String SQL_DELETE_ALL_EXISTING_WORDS_ASSOCIATED_WITH_ISSUE = 
    	"DELETE FROM tblSearchDictionary WHERE ObjectId = ?";
    
    private static final String SQL_DELETE_ISSUE_FROM_TBL_ISSUE_ATTACHEMENTS =
    	"DELETE FROM tblIssueAttachments WHERE IssueId= ?";
    
    private static final String SQL_DELETE_ISSUE_FROM_TBL_ISSUE_CONTACTS =
    	"DELETE FROM tblIssueContacts WHERE IssueId = ?";
	
    private static final String SQL_DELETE_ISSUE =
    	"DELETE FROM tblIssues WHERE IssueId = ?";
    
    private static final String SQL_DELETE_ISSUE_RELATION =
    	"DELETE FROM tblIssueRelations WHERE IssueId1 = ? OR IssueId2 = ?";
    
    private static final String SQL_CHECK_TASK_SET_ASSOCIATED_WITH_ANY_ISSUE_STATES = "SELECT * FROM tblIssueStateTaskSet WHERE TaskSetId = ?";

    private static final String SQL_CHECK_ISSUE_TYPE_ID_EXISTS = "SELECT * FROM tblIssueTypes WHERE IssueType = ?";	

    private static final String SQL_CHECK_ISSUE_SEVERITY_TYPE_ID_EXISTS = "SELECT * FROM tblIssueSeverityTypes WHERE Severity = ?";

	/**
	 * New rows always start in State -1. createIssue reports the same value and uses it to pick
	 * the initial state's task set.
	 */
	private static final String SQL_INSERT_ISSUE =
		"INSERT INTO tblIssues " +
		"(Summary, IssueType, State, Severity, ComponentId, ComponentVersionId, ComponentBuild, Description,Category) " +
		"VALUES ( ?, ?, -1, ?, ?, ?, ?, ?,?)";
	
	private static final String SQL_GET_ISSUE_DETAILS =
		"SELECT IssueId, IssueType, Description, FixedInBuild, FixedInComponentVersionId, ComponentBuild, ComponentId, ComponentVersionId, Severity, State, Category, Summary, MustStartByDate, MustEndByDate " +
		"FROM tblIssues " +
		"WHERE IssueId = ?";
	
	/**
	 * Only plans with Active = 1 count. If the issue sits in milestones of more than one active
	 * plan, getIssueProjectPlanId takes the first row.
	 */
	private static final String  SQL_GET_ACTIVE_PROJECT_ID_FOR_ISSUE = 
		" SELECT tblMilestones.ProjectPlanId " +
		"FROM tblMilestoneIssues " +
		"INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId " +
		"INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId AND tblProjectPlans.Active = 1 " +
		"WHERE tblMilestoneIssues.IssueId = ?";
	
	private static final String SQL_GET_TASK_SET_DETAILS =
		"SELECT  Summary,Description,Category " +
	    "FROM tblIssues WHERE IssueId = ?";
	
	private static final String SQL_GET_ISSUE_DETAILS_EXCLUDING_TASK_SET_DEFS =
		"SELECT * FROM tblIssues WHERE IssueId = ? AND tblIssues.IssueType <> -1";
	
	/**
	 * Finds a row when the pair is stored in either order, so a match means the relationship
	 * already exists. Bind as {id1, id2, id1, id2}.
	 */
	private static final String SQL_CHECK_ISSUE_RELATIONSHIP_DOES_NOT_EXIST = "SELECT * FROM tblIssueRelations WHERE (IssueId1 = ? AND IssueId2 = ?) OR (IssueId2 = ? AND IssueId1 = ?)";
	
	private static final String SQL_INSERT_RELATIONSHIP_BETWEEN_ISSUES = "INSERT INTO tblIssueRelations (IssueId1, IssueId2) VALUES (?, ?)";
	
	private static final String SQL_GET_ISSUE_ID ="SELECT * FROM tblIssues WHERE IssueId = ?";
	
	/**
	 * AND binds tighter than OR, so the unbracketed second half still reads (IssueId2 = ? AND
	 * IssueId1 = ?). With parameters {id1, id2, id1, id2}, the row is removed whichever way round
	 * it was stored.
	 */
	private static final String SQL_DELETE_RELATED_ISSUE =
		"DELETE FROM tblIssueRelations WHERE (IssueId1 = ? AND IssueId2 = ? )OR IssueId2 = ? AND IssueId1 = ?";

	private static final String SQL_TASK_SET_AND_ISSUE_STATE_ASSOCIATION_FOR_COMPONENT =
		" SELECT TaskSetId FROM tblIssueStateTaskSet Where ComponentId = ? AND IssueState = ?";
	
	// SQL to get all details of tasks associated with an issue
	
	private static final String SQL_TASK_LIST_FOR_ISSUE_ID =
		"SELECT tblTasks.Complete, AssignedUserId,tblUsers.UserName,TaskOrder, InProgress," +
		"tblTasks.TaskId, Summary AS TaskSummary,WorkPlanned, tblTasks.WorkRemaining, Description AS TaskDescription FROM tblTasks " +
		" LEFT JOIN tblUsers ON tblTasks.AssignedUserId = tblUsers.UserId " +
		" Where IssueId = ? " +
		" AND IFNOTNULL(?, ~(tblTasks.WorkRemaining > 0)~) " +
		"ORDER BY TaskOrder";
	
	// SQL to fetch just the task ids of tasks associated with an issue for use in delete task scenario
	
	private static final String SQL_GET_ISSUE_TASKS =
		"SELECT TaskId FROM tblTasks Where IssueId = ? ";
	
	private static final String SQL_GET_RELATED_ISSUES1 =
		"SELECT IssueId2 FROM tblIssueRelations WHERE IssueId1 = ? ORDER BY IssueId2";
	
	/**
	 * Rewrites every row whose category differs only in case to the given spelling. Bind as
	 * {category, category.toUpperCase()}. Example: saving "Setup" turns stored "SETUP" and "setup"
	 * into "Setup".
	 */
	private static final String SQL_SET_EXISTING_TASK_SETS_CATEGORY =
		"UPDATE tblIssues SET Category = ? WHERE UPPER (Category) = ?";
	
	private static final String SQL_GET_RELATED_ISSUES2 =
		"SELECT IssueId1 FROM tblIssueRelations WHERE IssueId2 = ?";
	
	/**
	* Issue work values cache SQL statements:
	*/
	
	private static final String SQL_DELETE_ISSUE_FROM_CACHE_BY_ISSUE_ID =
		"DELETE FROM tblCacheIssueValues WHERE tblCacheIssueValues.IssueId = ?";
	
	private static final String SQL_DELETE_ROWS_FROM_USER_SCHEDULE_DATES_CACHE = 
		" DELETE FROM " +
		"    tblCacheUserScheduleDates " + 
		"WHERE " +
		"    IssueId = ?";
	
	// SQL to update the issue values cache for a given issue.

	private static final String SQL_INSERT_ISSUE_INTO_CACHE_BY_ISSUE_ID =
		" INSERT INTO tblCacheIssueValues" +
		"     (" +
		"         IssueId," +
		"         WorkDone," +
		"         WorkRemaining," +
		"         WorkPlanned, " +
		"         IssueHasTasksWithNoWorkPlanned," +
		"         IssueHasUnassignedTasks" +
		"     )" +
		"      SELECT " +
		"         qry1.IssueId, " +
		"         COALESCE(qry1.WorkDone, 0) AS WorkDone," +
		"         COALESCE(qry1.WorkRemaining, 0) AS WorkRemaining," +
		"         COALESCE(qry1.WorkPlanned, 0) AS WorkPlanned, " +
		"         CAST(qry1.IssueHasTasksWithNoWorkPlanned AS SMALLINT) AS IssueHasTasksWithNoWorkPlanned," +
		"         CAST(qry1.IssueHasUnassignedTasks  AS SMALLINT) AS IssueHasUnassignedTasks" +
		"     FROM" +
		"     (" +
		"     SELECT " +
		"         qryIssueTasks.IssueId, " +
		"         SUM(qryIssueTasks.WorkDone) AS WorkDone," +
		"         SUM(qryIssueTasks.WorkRemaining) AS WorkRemaining," +
		"         SUM(qryIssueTasks.WorkPlanned) AS WorkPlanned, " +
		"         IF(COUNT(qryIssueTasks.WorkPlannedIsZero) = 0, 0, 1) AS IssueHasTasksWithNoWorkPlanned," +
		"         IF(COUNT(qryIssueTasks.AssignedUserIsNullAndWorkRemains) = 0, 0, 1) AS IssueHasUnassignedTasks" +
		"     FROM" +
		"     (" +
		"         SELECT " +
		"             tblTasks.WorkPlanned," +
		"             tblTasks.WorkRemaining," +
		"             qryIssue.IssueId, " +
		"             SUM(tblWorkEntries.Duration) AS WorkDone," +
		"             IF(tblTasks.TaskId IS NOT NULL AND tblTasks.Complete = 0 AND tblTasks.WorkPlanned = 0, 'Y', NULL) AS WorkPlannedIsZero," +
		"             IF(tblTasks.TaskId IS NOT NULL AND tblTasks.AssignedUserId IS NULL " +
		" AND tblTasks.WorkRemaining > 0, 'Y', NULL) AS AssignedUserIsNullAndWorkRemains" +
		"         FROM " +
		"         (" +
		"             SELECT IssueId FROM tblIssues WHERE tblIssues.IssueId = ?" +
		"         ) AS qryIssue" +
		"         LEFT JOIN tblTasks" +
		"               ON qryIssue.IssueId = tblTasks.IssueId " +
		"         LEFT JOIN tblWorkEntries" +
		"               ON tblTasks.TaskId = tblWorkEntries.TaskId" +
		"               GROUP BY" +
		"              tblTasks.TaskId,tblTasks.Complete,tblTasks.WorkPlanned,tblTasks.WorkRemaining,qryIssue.IssueId,tblTasks.AssignedUserId" +
		"     ) AS qryIssueTasks" +
		"     GROUP BY qryIssueTasks.IssueId" +
		"       ) AS qry1";

	// SQL to mark tasks as complete for all tasks of a specified issue.
	
	private static final String SQL_MARK_NON_DELETED_TASKS_OF_ISSUE_AS_COMPLETE =
		"UPDATE tblTasks SET " + 
		"    tblTasks.WorkRemaining = 0, " +
		"    tblTasks.Complete = 1, " +
		"    tblTasks.InProgress = 0 " +
		"WHERE  tblTasks.IssueId =?";

	// Check to see if issues has an active state

	private static final String SQL_IS_ISSUE_IN_ACTIVE_STATE = 
		"SELECT IsActive " +
		"FROM tblIssues " +
		"INNER JOIN tblIssueStateTypes " +
		"ON tblIssues.State = tblIssueStateTypes.State AND tblIssueStateTypes.IsActive = 1 " +
		"AND tblIssues.IssueId = ?";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	public static final long MILLISECONDS_IN_A_DAY = 86400000;
	
	private static final Integer REPLACEMENT_VALUE_FOR_NULL_FOR_COMPARISON_PURPOSES_ONLY = -9999;
	
	// SQL to get the maximum end date of a set of issues ids, the state of any task work remaining, and whether or not
	// there are any work entries associated with the task.
	
	private static final String SQL_GET_END_DATE_INFO_OF_A_SET_OF_ISSUES_PART_1_OF_2 =
		"SELECT " +
		"    MAX (EndDateTime) AS MaxEndDateTime, " +
		"    CAST(MAX (TaskWorkRemainingNotZero) AS SMALLINT) AS IssuesHaveWorkRemaining, " +
		"    CAST(MAX (WorkEntryIsComplete) AS SMALLINT) AS IssuesHaveWorkDone " +
		"FROM ( " +
		"    SELECT  " +
		"        IssueId, tblTasks.TaskId, WorkEntryId, " +
		"        tblWorkEntries.StartDateTime,  " +
		"        tblWorkEntries.EndDateTime,  " +
		"        tblWorkEntries.Duration,  " +
		"        tblWorkEntries.Timed, " +
		"        tblTasks.WorkRemaining,  " +
		"        TaskWorkRemainingNotZero, " +
		"        CASE WHEN tblWorkEntries.StartDateTime IS NOT NULL AND tblWorkEntries.EndDateTime IS NOT NULL AND tblWorkEntries.Duration IS NOT NULL THEN 1 ELSE 0 END AS WorkEntryIsComplete " +
		"    FROM  " +
		"    ( " +
		"        SELECT tblTasks.IssueId, TaskId, WorkRemaining, " +
		"            CASE WHEN WorkRemaining > 0 THEN 1 ELSE 0 END AS TaskWorkRemainingNotZero " +
		"        FROM tblTasks " +
		"        WHERE tblTasks.IssueId IN  " +
		"        (" ;
	
	/**
	 * Appended after the comma-separated id list that getLastEndDateOfIssues writes between the
	 * two parts; the halves are only valid SQL together. The two flags are 1 when any task has
	 * work remaining or any work entry is complete, and all three results are NULL for issues with
	 * no tasks.
	 */
	private static final String SQL_GET_END_DATE_INFO_OF_A_SET_OF_ISSUES_PART_2_OF_2 =
		"         ) " +
		"     ) AS tblTasks " +
		"    LEFT JOIN tblWorkEntries " +
		"        ON tblTasks.TaskId = tblWorkEntries.TaskId " +
		") AS qryIssues";
		
	/**
	* Maximum length of the list of selected issues on a URL.
	*/
	public static final int MAXIMUM_LENGTH_OF_SELECTED_ISSUSES_ON_URL = 750;

	private static final String SQL_GET_ALL_ISSUE_IDS_ASSOCIATED_WITH_USER_ID_FROM_TBL_CACHE_USER_ISSUE_VALUES = 
	"Select IssueId FROM tblCacheIssueWorkByUser WHERE UserId = ?";
	
	private static final String SQL_IS_ISSUE_STATE_TYPE_ACTIVE = "SELECT IsActive from tblIssueStateTypes WHERE State = ? AND IsActive = 1";
	
	private static final String SQL_GET_ISSUE_TYPE_ID_BY_ISSUE_TYPE_NAME =
		" SELECT IssueType FROM tblIssueTypes WHERE Name = ? ";
	
	private static final String SQL_GET_ISSUE_SEVERITY_ID_BY_ISSUE_SEVERITY_NAME =
		" SELECT Severity FROM tblIssueSeverityTypes WHERE Name = ? ";
	
	/**
	* Private constructor to prevent instantiation.
	*/

	private Issue() 
	{
		super();
	}

	
	/**
	* Creates an issue (or task set definition) in the database, adds the tasks of any
	* task set associated with the initial issue state and logs an EVENT_ISSUE_CREATED
	* (or EVENT_TASK_SET_CREATED) event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user creating the issue.
	* @param summary the summary of the issue.
	* @param description the description of the issue.
	* @param issueType the id of the issue type associated with the new issue - must exist
	*        in tblIssueTypes.
	* @param severityType the id of the severity to associated with the new issue - must exist
	*        in tblIssueSeverityTypes
	* @param componentId the id of the component to associated with the new issue;
	*        must point to a valid component record in tblComponents.
	* @param componentVersionId the id of the component version to associated with the new issue,
	*        may be null, specified version must exist within the specified component if not null.
	* @param componentBuild the component build number of the new issue.
	* @param category the task set category, may be null.
	* @param requestedMilestoneIdForNewIssue the id of the milestone to associate with the issue, may be null
	*        (if null the component's milestone for new issues is used).
	* @return the details of the new issue.
	* @exception ApplicationException if an appliction specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static IssueDetails createIssue(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		String      summary,
		String      description,
		Integer     issueType,
		Integer     severityType,
		Integer     componentId,
		Integer     componentVersionId,
		String      componentBuild,
		String		category,
		Integer     requestedMilestoneIdForNewIssue)
	throws ApplicationException,
		   SQLException
	{
		// Parameter checks only run when strict data checking is on. Otherwise the ids and lengths
		// reach the INSERT unchecked.
		if (Configuration.isStrictDataCheckingEnabled())
		{
			checkParamsForCreateIssue(
				db,
				cn,
				summary,
				description,
				issueType,
				severityType,
				componentId,
				componentVersionId,
				componentBuild,
				category,
				requestedMilestoneIdForNewIssue);
		}
		if (summary != null)
		{
			summary = Utils.removeCRLFs(summary);
		}
		if (description != null)
		{
			description = description.trim();
		}
		// Category normalisation runs before the INSERT, so existing task sets whose category
		// differs only in case adopt this spelling, matching the new row.
		if (category != null) 
		{
			Utils.executeUpdateProcedureAndReturnRowCount(	db, 
														  	cn, 
															SQL_SET_EXISTING_TASK_SETS_CATEGORY, 
															new Object[] {category, category.toUpperCase()}, 
															false);
		}

		// SQL_INSERT_ISSUE fixes the initial State at -1. The returned value is the new row's
		// identity.
		final int newIssueId = Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_INSERT_ISSUE, new Object[] {
			summary,
			issueType,
			severityType,
			componentId,
			componentVersionId,
			componentBuild,
			description,
			category});
		
		// An explicit milestone wins. Otherwise the component's MilestoneIdForNewIssues is used,
		// and if that is null too the issue joins no milestone.
		Integer milestoneIdForNewIssue = requestedMilestoneIdForNewIssue;
		if (milestoneIdForNewIssue == null)
		{
			milestoneIdForNewIssue = (Integer)Component.getComponentField(db, cn, componentId, "MilestoneIdForNewIssues");
		}
		if (milestoneIdForNewIssue != null)
		{
			Milestone.addIssueToMilestone(
				db,
				cn,
				currentUserId,
				milestoneIdForNewIssue,
				newIssueId);
		}		
		// Associate tasks from issue state task sets with the issue...
		HashSet addedTaskIds = new HashSet();
		boolean unassignedTasksAdded = false;
		// The caches are built for the new id before any task-set tasks are copied in below.
		refreshIssueWorkValuesCachesForIssue(db, cn, new int[]{newIssueId});
		// issueType is unboxed here, so it must not be null. -1 marks a task set definition: it is
		// logged as a task set, gets no search dictionary entries and has no initial task set
		// copied.
		if (issueType == -1) 
		{
			// Task set definition...
			Event.log(
				db, 
				cn, 
				currentUserId, 
				EventType.EVENT_TASK_SET_CREATED, 
				Integer.valueOf(newIssueId), 
				getObjectNameForIssue(Integer.valueOf(newIssueId)), 
				null, 
				null, 
				null);	
		}
		else 
		{
			// Issue...
			Search.rebuildSearchDictionaryForIssue(db, cn, newIssueId);
			Event.log(
				db, 
				cn, 
				currentUserId, 
				EventType.EVENT_ISSUE_CREATED, 
				Integer.valueOf(newIssueId), 
				getObjectNameForIssue(Integer.valueOf(newIssueId)), 
				null, 
				null, 
				null);	
			// In development population mode no tasks are copied. The returned task id set is then
			// empty and unassignedTasksAdded stays false.
			if (!Configuration.isDevelopmentDatabasePopulationMode())
			{
				unassignedTasksAdded = addIssueStateTaskSet(
					db,
					cn,
					currentUserId,
					true,
					componentId,
					newIssueId,
					-1,
					addedTaskIds);
			}
		}
		// -1 matches the State value written by SQL_INSERT_ISSUE.
		return new IssueDetails(
			Integer.valueOf(newIssueId),
			addedTaskIds,
			-1, // default initial state
			unassignedTasksAdded);
	}

	
	/**
	 * Validates the createIssue arguments against field length limits and the referenced tables.
	 * It is only called when strict data checking is enabled.
	 */
	private static void checkParamsForCreateIssue(
		IDatabase   db,
		Connection  cn,
		String      summary,
		String      description,
		Integer     issueType,
		Integer     severityType,
		Integer     componentId,
		Integer     componentVersionId,
		String      componentBuild,
		String		category,
		Integer     milestoneId)
	throws ApplicationException,
		   SQLException
	{
		Utils.checkIfValidParameter(summary, 255);
		if (category != null)
		{
			Utils.checkIfValidParameter(category, 100);
			
		}
		if (description == null)
		{
			throw new NullPointerException("sDescription must be a String with a length less than 15728640 characters.");
		}
		// 15728640 = 15 * 1024 * 1024. createIssueComment applies the same limit to comment text.
		if (description.length() > 15728640)
		{
			throw new IllegalArgumentException("sDescription must be a String with a length less than 15728640 characters.");
		}
		if (!Utils.recordExists(db, cn, SQL_CHECK_ISSUE_TYPE_ID_EXISTS, new Object[] {issueType}))
		{
			throw new ApplicationException(
				-11000,
				"Can not create Issue record " +
				"with reference to Issue Type with id " + issueType + ". " +
				"Issue Type id does not exist in tblIssueTypes.");				
		}		
		
		if (!Utils.recordExists(db, cn, SQL_CHECK_ISSUE_SEVERITY_TYPE_ID_EXISTS, new Object[] {severityType}))
		{
			throw new ApplicationException(
				-11000,
				"Can not create Issue record " +
				"with reference to Issue Severity Type with id " + severityType + ". " +
				"Issue Severity Type id does not exist in tblIssueSeverityTypes.");				
		}		

		if (!Component.existsComponentId(db, cn, componentId))
		{
			throw new ApplicationException(
				-11000,
				"Can not create Issue record " +
				"with reference to Component with id " + componentId + ". " +
				"Component id does not exist in tblComponents.");				
		}

		if (componentVersionId != null)
		{
			if (!Component.existsComponentVersionId(db, cn, componentVersionId))
			{
				throw new ApplicationException(
					-11000,
					"Can not create Issue record " +
					"with reference to Component Version with id " + componentVersionId + ". " +
					"Component verion id does not exist in tblComponentVersions.");				
			}

			if (!Component.existsComponentVersionForComponentId(db, cn, componentVersionId, componentId))
			{
				throw new ApplicationException(
					-11000,
					"Can not create Issue record " +
					"with reference to Component Version with id " + componentVersionId + ". " +
					"The Component version belongs to a Component other than the one specified.");				
			}
		}
		// A null build is allowed. Only a non-null value longer than 32 characters is rejected.
		if (componentBuild != null && componentBuild.length() > 32)
		{
			throw new ApplicationException(
				-11028,
				"Can not create Issue with Component build value of \"" + componentBuild + "\" as its length exceeds the " + 32 + " character limit for the field.");
		}
		if (milestoneId != null)
		{
			if (!Milestone.milestoneExists(db, cn, milestoneId))
			{
				throw new ApplicationException(
					-11000,
					"Can not add new issue to milestone with id " + milestoneId + ". " +
					"Milestone with id does not exist in tblMilestones table.");					
			}
		}		
	}
	/**
	* Creates a comment for an issue in the database and logs an
	* EVENT_ISSUE_COMMENT_ADDED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user adding a comment to an issue.
	* @param issueId the id of the issue to associate the comment with.
	* @param commentText the text of the comment to add - must not be null or of length 0
	*        and must be a String of a maximum length of 15 megabytes
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void createIssueComment(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		int    issueId,
		String      commentText)
	throws ApplicationException,
		   SQLException
	{
		// Verify that the specified parameters are valid...
		if (db == null)
		{
			throw new NullPointerException("Argument db must not be null.");
		}
		if (cn == null)
		{
			throw new NullPointerException("Argument cn must not be null.");
		}
		if (commentText == null)
		{
			throw new NullPointerException("Argument sCommentText must not be null.");
		}
		if (commentText.length() == 0)
		{
			throw new IllegalArgumentException("Argument sCommentText must not be an empty string.");
		}
		// Only checked when assertions are enabled. With strict checking also off, nothing here
		// confirms that the issue exists.
		assert issueId > 0;
		if (Configuration.isStrictDataCheckingEnabled())
		{
			if (!Utils.recordExists(db, cn, SQL_GET_ISSUE_DETAILS, new Object[] {issueId}))
			{
				throw new ApplicationException(
					-11000,
					"Can not create issue comment record " +
					"with reference to issue with id " + issueId + ". " +
					"Issue id does not exist in tblIssues.");					
			}
		}	

		Utils.checkIfValidParameter(commentText, 15728640);
	
		final String objectName = getObjectNameForIssue(issueId);
		// The comment is not stored in a table of its own. It is the NewFieldValue of the
		// EVENT_ISSUE_COMMENT_ADDED event logged below, which is what SQL_GET_ISSUE_COMMENTS reads
		// back.
		Alert.raiseAlertsForIssueCommentAdded(db, cn, currentUserId, issueId, commentText);
		Event.log(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_COMMENT_ADDED, 
			Integer.valueOf(issueId), 
			objectName, 
			"Comment", 
			commentText, 
			null);
		Search.rebuildSearchDictionaryForIssue(db, cn, issueId);
		
		return;
	}


	/**
	* Creates a relationship between two issues and logs an
	* EVENT_ISSUE_RELATED_ISSUE_ADDED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user creating the relationship.
	* @param issueId1 the id of the first issue involved in the relationship.
	* @param issueId2 the id of the second issue involved in the relationship.
	* @exception SQLException if a database error occurs.
	* @exception ApplicationException if an application specific error occurs.
	*/

	public static void createRelationshipBetweenIssues(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		int    issueId1,
		int    issueId2)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("Argument db must not be null.");
		}
		
		// Both ends must be real issues. Task set definitions (IssueType -1) are rejected.
		if (!Utils.recordExists(db, cn, SQL_GET_ISSUE_DETAILS_EXCLUDING_TASK_SET_DEFS, new Object[] {issueId1}))
		{
			throw new ApplicationException(
				-11000,
				"Can not create issue relationship record " +
				"with reference to issue with id " + issueId1 + ". " +
				"Issue id does not exist in tblIssues or is a task set definition.");					
		}	
		
		if (!Utils.recordExists(db, cn, SQL_GET_ISSUE_DETAILS_EXCLUDING_TASK_SET_DEFS, new Object[] {issueId2}))
		{
			throw new ApplicationException(
				-11031,
				"Can not create issue relationship record " +
				"with reference to issue with id " + issueId2 + ". " +
				"Issue id does not exist in tblIssues or is a task set definition.");					
		}			
		
		if (Utils.recordExists(db, cn, SQL_CHECK_ISSUE_RELATIONSHIP_DOES_NOT_EXIST, new Object[] {issueId1, issueId2, issueId1, issueId2}))
		{
			throw new ApplicationException(
				-11030,
				"Can not create issue relationship record " +
				"with references to issues with ids " + issueId1 + " and " + issueId2  + ". " +
				"The relationship already exists.");					
		}
		else if (issueId1 == issueId2)
		{
			// Self-relations are rejected with -11029. This test comes after the duplicate check,
			// so an existing self-relation reports -11030 instead.
			throw new ApplicationException(-11029); 
		}
						
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_INSERT_RELATIONSHIP_BETWEEN_ISSUES, new Object[] {issueId1, issueId2}, true);
		final String objectName = getObjectNameForIssue(issueId1);
		Alert.raiseAlertsForIssueRelatedIssueAdded(db, cn, currentUserId, issueId1, issueId2);
		Event.log(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_RELATED_ISSUE_ADDED,
			Integer.valueOf(issueId1), 
			objectName, 
			null, 
			Integer.toString(issueId2), 
			null);
		return;
	}	
	
	/**
	* Updates an issue in the database and logs any necessary issue
	* related events.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user updating the issue.
	* @param issueId the id of the issue that is being updated.
	* @param newSummary the new summary of the issue, may be an empty string.
	* @param originalSummary the original summary of the issue; must be the current
	*        value of the summary field in tblIssues.
	* @param newDescription the new description of the issue, may be an empty string.
	* @param originalDescription the original description of the issue; must be the current
	*        value of the Description field in tblIssues.
	* @param newIssueType the id of the new issue type to use for the issue.
	* @param originalIssueType the id of the original issue type currently used in the issue;
	*        must be the current value of the issue type in tblIssues.
	* @param newStateType the id of the new state to use for the issue.
	* @param originalStateType the id of the original state currently used in the issue; must
	*        be the current value of the state for the issue in tblIssues.
	* @param newSeverityType the id of the new severity to use for the issue.
	* @param originalSeverityType the id of the original severity currently used in the issue;
	*        must be the current value of the severity for the issue in tblIssues.
	* @param newComponentId the id of the new component to use for the issue.
	* @param originalComponentId the id of the original component currently used for the issue;
	*        must be the current value of the component for the issue in tblIssues.
	* @param newComponentVersionId the id of the new component version to use for the issue as a
	*        string, or a zero length string for no component version.
	* @param originalComponentVersionId the id (as a string) of the component version used for the issue;
	*        must be the current value of the component version in tblIssues.
	* @param newComponentBuild the new build identifier.
	* @param originalComponentBuild the original build identifier; must be the current value of
	*        the build number in tblIssues.
	* @param newFixedInComponentVersionId the id of the new fixed in component version to use for
	*        the issue as a string, or a zero length string for no fixed in component version.
	* @param originalFixedInComponentVersionId the id (as a string) of the fixed in component version
	*        used for the issue; must be the current value of the fixed in component version in tblIssues.
	* @param newFixedInBuild the new fixed in build identifier.
	* @param originalFixedInBuild the original fixed in build identifier; must be the current value
	*        of the fixed in build in tblIssues.
	* @return the details of the issue state update.
	* @exception SQLException if a underlying SQL call fails.
	* @exception ApplicationException if an application specific error occurs.
	*/

	public static IssueDetails updateIssue(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     issueId,
		String      newSummary,
		String      originalSummary,
		String      newDescription,
		String      originalDescription,
		Integer     newIssueType,
		Integer     originalIssueType,
		Integer     newStateType,
		Integer     originalStateType,
		Integer     newSeverityType,
		Integer     originalSeverityType,
		Integer     newComponentId,
		Integer     originalComponentId,
		String      newComponentVersionId,
		String      originalComponentVersionId,
		String      newComponentBuild,
		String      originalComponentBuild,
		String      newFixedInComponentVersionId,
		String      originalFixedInComponentVersionId,
		String      newFixedInBuild,
		String      originalFixedInBuild)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (newComponentId == null)
		{
			throw new NullPointerException("iComponentId must not be null.");
		}
		if (currentUserId == null)
		{
			throw new NullPointerException("iCurrentUserId must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (newSeverityType == null)
		{
			throw new NullPointerException("iSeverityType must not be null.");
		}
		if (newStateType == null)
		{
			throw new NullPointerException("iStateType must not be null.");
		}
		if (newIssueType == null)
		{
			throw new NullPointerException("IssueType must not be null.");
		}
		if (newFixedInComponentVersionId == null)
		{
			throw new NullPointerException("sFixedInComponentVersionId must not be null.");
		}
		if (newComponentVersionId == null)
		{
			throw new NullPointerException("sComponentVersionId must not be null.");
		}
		if (newSummary != null)
		{
			newSummary = Utils.removeCRLFs(newSummary);
		}
		// Both descriptions are trimmed, so the integrity check and the equals test below compare
		// like with like. createIssue also stores descriptions trimmed.
		if (newDescription != null)
		{
			newDescription = newDescription.trim();
		}
		if (originalDescription != null)
		{
			originalDescription = originalDescription.trim();
		}
		
		// Each original value must equal the current column value, or
		// checkIntegrityOfOriginalFormDataAgainstDatabase fails; this rejects updates made from a
		// stale form. Version ids stay as the form's strings.
		Map mapOriginalFormFields = new HashMap();
		mapOriginalFormFields.put(COLNAME_ISSUE_SUMMARY, originalSummary);
		mapOriginalFormFields.put(COLNAME_ISSUE_DESCRIPTION, originalDescription);
		mapOriginalFormFields.put(COLNAME_ISSUE_TYPE, originalIssueType);
		mapOriginalFormFields.put("State", originalStateType);
		mapOriginalFormFields.put(COLNAME_ISSUE_COMPONENT_ID, originalComponentId);
		mapOriginalFormFields.put("ComponentBuild", originalComponentBuild);
		mapOriginalFormFields.put("FixedInBuild", originalFixedInBuild);
		mapOriginalFormFields.put("ComponentVersionId", originalComponentVersionId);
		mapOriginalFormFields.put("FixedInComponentVersionId", originalFixedInComponentVersionId);
		mapOriginalFormFields.put("Severity", originalSeverityType);
				
		// Lock tblIssues exclusively across the other validation and update steps...
		db.lockTable(db, cn, "tblIssues", true);
		// The original-value check runs after the table lock is taken and before any write.
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_ISSUE_DETAILS, new Object[] { issueId }, mapOriginalFormFields);
		// State is handled first, with the task-set add on and the cache refresh off. The refresh
		// is done once below, after the other columns are written.
		final IssueDetails issueDetails = updateStateForIssue(
			db,
			cn,
			issueId,
			newStateType,
			originalStateType,
			newComponentId,
			originalComponentId,
			currentUserId,
			true,
			false);
		// The stored state can differ from newStateType, because determineAppropriateIssueState
		// resets a state the component does not allow to OPEN. The events log this effective
		// value.
		final Integer newValueForIssueIssueState = issueDetails.getNewStateId();		
		
		// A zero-length version id string is written as NULL. Any other value must parse as an
		// integer.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_ISSUE, new Object[] {
			newSummary,
			newIssueType,
			newSeverityType,
			newComponentId,
			newDescription,
			newComponentVersionId.length()==0? null : Integer.valueOf(newComponentVersionId),
			newFixedInComponentVersionId.length()==0? null : Integer.valueOf(newFixedInComponentVersionId),
			newFixedInBuild,
			newComponentBuild,
			issueId
		}, true);		
		refreshIssueWorkValuesCachesForIssue(db, cn, new int[]{issueId});
		
		// originalDescription and originalSummary must be non-null here. The search dictionary is
		// rebuilt only when summary or description changed.
		if (!originalDescription.equals(newDescription) || !originalSummary.equals(newSummary))
		{
			Search.rebuildSearchDictionaryForIssue(db, cn, issueId);
		}		
		// Deal with any alerts related to the updated issue fields...
		Alert.raiseAlertsIfRequiredForIssueTopicUpdated(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			newComponentId,
			originalComponentId);
		Alert.raiseAlertsIfRequiredForIssueSummaryUpdated(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			originalSummary);
		Alert.raiseAlertsIfRequiredForIssueReportedInUpdated(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			newComponentVersionId,
			originalComponentVersionId);
		Alert.raiseAlertsIfRequiredForIssueReportedInBuildUpdated(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			newComponentBuild,
			originalComponentBuild);		
		Alert.raiseAlertsIfRequiredForIssueFixedInUpdated(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			newFixedInComponentVersionId,
			originalFixedInComponentVersionId);
		Alert.raiseAlertsIfRequiredForIssueFixedInBuildUpdated(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			newFixedInBuild,
			originalFixedInBuild);
		Alert.raiseAlertsIfRequiredForIssueTypeUpdated(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			newIssueType,
			originalIssueType);
		Alert.raiseAlertsIfRequiredForIssueSeverityUpdated(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			newSeverityType,
			originalSeverityType);
		Alert.raiseAlertsIfRequiredForIssueDescriptionUpdated(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			newDescription,
			originalDescription);			
		// Log any associated events...
		logIssueEvents(
			db,
			cn,
			currentUserId,
			issueId,
			newSummary,
			originalSummary,
			newDescription,
			originalDescription,
			newIssueType,
			originalIssueType,
			newValueForIssueIssueState,
			originalStateType,
			newSeverityType,
			originalSeverityType,
			newComponentId,
			originalComponentId,
			newComponentVersionId,
			originalComponentVersionId,
			newComponentBuild,
			originalComponentBuild,
			newFixedInComponentVersionId,
			originalFixedInComponentVersionId,
			newFixedInBuild,
			originalFixedInBuild);			
		return issueDetails;
	}


	/**
	* Updates a task set in the database and logs any necessary task set
	* related events.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user updating the task set.
	* @param issueId the id of the task set that is being updated.
	* @param newSummary the new summary of the task set.
	* @param originalSummary the original summary of the task set; must be the current
	*        value of the summary field in tblIssues.
	* @param newDescription the new description of the task set.
	* @param originalDescription the original description of the task set; must be the current
	*        value of the Description field in tblIssues.
	* @param newTaskSetCategory the new task set category of the task set.
	* @param originalTaskSetCategory the original task set category of the task set; must be the current
	*        value of the Category field associated with the task set.
	* @exception SQLException if a underlying SQL call fails.
	* @exception ApplicationException if an application specific error occurs.
	*/

	public static void updateTaskSet(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     issueId,
		String      newSummary,
		String      originalSummary,
		String      newDescription,
		String      originalDescription,
		String		newTaskSetCategory,
		String 		originalTaskSetCategory)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (currentUserId == null)
		{
			throw new NullPointerException("iCurrentUserId must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (newSummary == null)
		{
			throw new NullPointerException("sSummary must not be null.");
		}
		if (newDescription == null)
		{
			throw new NullPointerException("sDescription must not be null.");
		}
		if (newTaskSetCategory == null)
		{
			throw new NullPointerException("sTaskSetCategory must not be null.");
		}
		// Unlike updateIssue, null summary, description and category are rejected, and the
		// description is not trimmed.
		newSummary = Utils.removeCRLFs(newSummary);
		
		
		Map mapOriginalFormFields = new HashMap();
		mapOriginalFormFields.put(COLNAME_ISSUE_SUMMARY, originalSummary);
		mapOriginalFormFields.put(COLNAME_ISSUE_DESCRIPTION, originalDescription);
		mapOriginalFormFields.put("Category", originalTaskSetCategory);
			
		
		// Check that the original issues field values used for the update match those in the database...
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_TASK_SET_DETAILS, new Object[] { issueId}, mapOriginalFormFields);
		
		
		// Give existing task sets whose category matches case-insensitively the same category spelling
		Utils.executeUpdateProcedureAndReturnRowCount(db, 
													  cn, 
													  SQL_SET_EXISTING_TASK_SETS_CATEGORY, 
													  new Object[] {newTaskSetCategory, newTaskSetCategory.toUpperCase()}, 
													  false);

		// Apply the update to the task set...
		Utils.executeUpdateProcedureAndReturnRowCount(	db, 
														cn, 
														SQL_UPDATE_TASK_SET, 
														new Object[] {
															newSummary,
															newDescription,
															newTaskSetCategory,
															issueId}, 
														true);
		
		// Log any associated events...
		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_TASK_SET_SUMMARY_MODIFIED, 
			issueId, 
			getObjectNameForTaskSet(issueId), 
			"Summary", 
			newSummary, 
			originalSummary);
		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_TASK_SET_NOTES_MODIFIED, 
			issueId, 
			getObjectNameForTaskSet(issueId), 
			"Description", 
			newDescription, 
			originalDescription);
		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_TASK_SET_CATEGORY_ID_MODIFIED, 
			issueId, 
			getObjectNameForTaskSet(issueId), 
			"Category", 
			newTaskSetCategory, 
			originalTaskSetCategory);
		return;
	}
	

	/**
	* Updates an issue type in the database and logs an EVENT_ISSUE_TYPE_MODIFIED
	* event, if appropriate.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user updating the issue type.
	* @param issueTypeId the id of the issue type to update.
	* @param newName the new name of the issue type, must not be null and have a
	*        length of greater than 0.
	* @param originalName the original name of the issue type, must be the current value
	*        of the Name field in tblIssueTypes.
	* @param newDescription the new description of the issue type, must not be null;
	*        may have a length of 0.
	* @param originalDescription the original description of the issue type, must be the
	*        current value of the Description field in tblIssueTypes.
	* @param newDefaultIssueDescription the new default issue description of the issue type, 
	*        must not be null; may have a length of 0.
	* @param originalDefaultIssueDescription the original default issue description of the issue type 
	*        must be the current value of the IssueDescriptionDefault field in tblIssueTypes.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void updateIssueType(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     issueTypeId,
		String      newName,
		String      originalName,
		String      newDescription,
		String      originalDescription,
		String      newDefaultIssueDescription,
		String      originalDefaultIssueDescription)
	throws ApplicationException,
	       SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		Utils.checkIfValidParameter(newName, 64);
		
		Map mapOriginalFormFields = new HashMap();
		mapOriginalFormFields.put("Name", originalName);
		mapOriginalFormFields.put("Description", originalDescription);
		mapOriginalFormFields.put("IssueDescriptionDefault", originalDefaultIssueDescription);

		// Check to see that the original issue type data submitted on the form matches that currently stored in the database...
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_ISSUE_TYPE_DETAILS, new Object[] { issueTypeId}, mapOriginalFormFields);		
		
		updateIssueTypeInDatabase(
			db, cn, currentUserId, issueTypeId, newName, originalName, newDescription, originalDescription, newDefaultIssueDescription, originalDefaultIssueDescription);
		return;
	}	
	
	
	private static void updateIssueTypeInDatabase(
			IDatabase   db,
			Connection  cn,
			Integer     currentUserId,
			Integer     issueTypeId,
			String      newName,
			String      originalName,
			String      newDescription,
			String      originalDescription,
			String      newDefaultIssueDescription,
			String      originalDefaultIssueDescription)
		throws ApplicationException,
		       SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		

		Utils.checkIfValidParameter(newName, 64);
		
		if (issueTypeId == null)
		{
			throw new NullPointerException("iIssueTypeId must not be null");			
		}
		
		// The name comparison ignores case and excludes this type's own row, so changing only the
		// capitalisation of its own name is allowed.
		if (Utils.recordExists(db, cn, SQL_CHECK_ISSUE_TYPE_NAME_IS_UNIQUE_FOR_UPDATE, new Object[] {newName, issueTypeId}))
		{
			throw new ApplicationException(-11002);
		}

		Utils.executeUpdateProcedureAndReturnRowCount(
			db, 
			cn, 
			SQL_UPDATE_ISSUE_TYPE, 
			new Object[] { newName, newDescription, newDefaultIssueDescription, issueTypeId }, 
			true);

		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_TYPE_MODIFIED, 
			issueTypeId, 
			newName, 
			"Name", 
			newName, 
			originalName);
		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_TYPE_MODIFIED, 
			issueTypeId, 
			newName, 
			"Description", 
			newDescription, 
			originalDescription);
		return;
	}	


	/**
	* Updates an issue severity type in the database and logs an
	* EVENT_ISSUE_SEVERITY_TYPE_MODIFIED event, if appropriate.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user updating the issue severity type.
	* @param severityTypeId the id of the issue severity type to update.
	* @param newName the new name of the issue severity type, must not be null and have
	*        a length of greater than 0.
	* @param originalName the original name of the issue severity type, must be the current
	*        value of the Name field in tblIssueSeverityTypes.
	* @param newDescription the new description of the severity type, must not be null;
	*        may have a length of 0.
	* @param originalDescription the original description of the severity type, must be the current
	*        value of the description field in tblIssueSeverityTypes.
	* @param newWeight the new weight of the severity type
	* @param originalWeight the original weight of the severity type; must be the current value of
	*        the weight field in tblIssueSeverityTypes.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void updateIssueSeverityType(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     severityTypeId,
		String      newName,
		String      originalName,
		String      newDescription,
		String      originalDescription,
		int    newWeight,
		int    originalWeight)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}

		Utils.checkIfValidParameter(newName, 64);
		
		Map mapOriginalFormFields = new HashMap();
		mapOriginalFormFields.put("Name", originalName);
		mapOriginalFormFields.put("Description", originalDescription);
		mapOriginalFormFields.put("Weight", originalWeight);
		

		// Check to see that the original issue severity type data submitted on the form matches that currently stored in the database...
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_ISSUE_SEVERITY_TYPE_DETAILS, new Object[] { severityTypeId}, mapOriginalFormFields);		
		
		updateIssueSeverityTypeInDatabase(
			db,
			cn,
			currentUserId,
			severityTypeId,
			newName,
			originalName,
			newDescription,
			originalDescription,
			newWeight,
			originalWeight);
		return;
	}	


	/**
	* Updates the planned work of all the tasks of an issue to the sum of the actual work done
	* and the work remaining.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user resetting the task planned work hours.
	* @param issueId the id of the issue to reset the planned work of the tasks.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void setIssueTaskPlannedWorkToExpectedWork(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     issueId)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}		
		final Vector vecTasks = getVectorHashMapsForIssueTasks(db, cn, new Object[]{issueId, null});
		final Iterator iterTasks = vecTasks.iterator();
		while (iterTasks.hasNext())
		{
			final HashMap mapTaskFields = (HashMap)iterTasks.next();
			final Integer taskId = (Integer)mapTaskFields.get("TaskId");
			Task.setPlannedWorkToSumOfWorkDoneAndWorkRemaining(db, cn, currentUserId, taskId);
		}	
		return;
	}
	

	private static void updateIssueSeverityTypeInDatabase(
			IDatabase   db,
			Connection  cn,
			Integer     currentUserId,
			Integer     severityTypeId,
			String      newName,
			String      originalName,
			String      newDescription,
			String      originalDescription,
			Integer     newWeight,
			Integer     originalWeight)
		throws ApplicationException,
		       SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		Utils.checkIfValidParameter(newName, 64);
		
		if (severityTypeId == null)
		{
			throw new NullPointerException("iIssueSeverityTypeId must not be null");			
		}
		
		// Same case-insensitive uniqueness rule as for issue types, excluding the row being
		// updated.
		if (Utils.recordExists(db, cn, SQL_CHECK_ISSUE_SEVERITY_TYPE_NAME_IS_UNIQUE_FOR_UPDATE, new Object[] {newName, severityTypeId}))
		{
			throw new ApplicationException(-11002);
		}
		Utils.executeUpdateProcedureAndReturnRowCount(
			db, 
			cn, 
			SQL_UPDATE_ISSUE_SEVERITY_TYPE, 
			new Object[] { newName, newDescription, newWeight, severityTypeId }, 
			true);
		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_SEVERITY_TYPE_MODIFIED, 
			severityTypeId, 
			newName, 
			"Name", 
			newName, 
			originalName);
		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_SEVERITY_TYPE_MODIFIED, 
			severityTypeId, 
			newName, 
			"Description", 
			newDescription,
			originalDescription);
		Event.logIfChanged(
				db, 
				cn, 
				currentUserId, 
				EventType.EVENT_ISSUE_SEVERITY_TYPE_MODIFIED, 
				severityTypeId, 
				newName, 
				"Weight", 
				String.valueOf(newWeight),
				String.valueOf(originalWeight));
		return;
	}
	
	
	/**
	* Returns the number of issue severity type records in tblIssueSeverityTypes,
	* excluding the task set severity record.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @return the number of rows in tblIssueSeverityTypes.
	* @exception ApplicationException if a non database specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static Integer getCountOfIssueSeverityTypes(
		IDatabase   db,
		Connection  cn)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		// Stays 0 if the count query returns no row.
		int nCountOfRecords = 0;
		final QueryProcedure sp = new QueryProcedure(SQL_GET_COUNT_OF_ISSUE_SEVERITY_TYPES, 0);
		try
		{
			db.execute(cn, sp);
			// Check to see whether or not there are any rows in the result set...
			final InMemoryResultSet rs = sp.getInMemoryResultSet(db);						
			if (rs.getCountRows() > 0)
			{
				// Get the 1st column result...
				nCountOfRecords = Utils.getNumber(rs.getObject(0, 1)).intValue();
			}
		}
		finally
		{
			sp.close();
		}
		return nCountOfRecords;
	}

	
	/**
	* Returns the number of issue type records in tblIssueTypes, excluding the
	* task set issue type.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @return the number of rows in tblIssueTypes.
	* @exception ApplicationException if a non database specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static Integer getCountOfIssueTypes(
		IDatabase   db,
		Connection  cn)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		int nCountOfRecords = 0;
		final QueryProcedure sp = new QueryProcedure(SQL_GET_COUNT_OF_ISSUE_TYPES, 0);
		try
		{
			db.execute(cn, sp);
			// Check to see whether or not there are any rows in the result set...
			final InMemoryResultSet rs = sp.getInMemoryResultSet(db);						
			if (rs.getCountRows() > 0)
			{
				// Get the 1st column result...
				nCountOfRecords = Utils.getNumber(rs.getObject(0, 1)).intValue();
			}
		}
		finally
		{
			sp.close();
		}
		return nCountOfRecords;
	}
	
	
	/**
	* Gets the issue severity type name for a record in tblIssueSeverityTypes.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param severityTypeId the id of the severity type record to get the name for.
	* @return the severity type name.
	* @exception SQLException if a JDBC call fails.
	* @exception ApplicationException if a non database specific error occurs.
	*/

	public static String getIssueSeverityTypeName(
		IDatabase   db,
		Connection  cn,
		Integer     severityTypeId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (severityTypeId == null)
		{
			throw new NullPointerException("iSeverityType cannot be null.");
		}
		final String sName = Utils.getRecordItem(db, cn, SQL_GET_NAME_OF_SEVERITY_ID, new Object[] { severityTypeId}, "Name").toString();
		return sName;
	}
	
	
	/**
	* Gets the issue related info of an issue record from tblIssues.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueId specify the issue id of the issue to get the details of.
	* @return the issue details.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/
	
	public static InMemoryResultSet getIssueInfo(
		IDatabase   db,
		Connection  cn,
		Integer     issueId)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		final InMemoryResultSet rs = Utils.getInMemoryResultSet(db, cn, SQL_GET_ISSUE_DETAILS, new Object[] { issueId }, true);
		return rs;
	}
	
	
	/**
	* Gets the content of an issue field.
	* 
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueId the id of the issue to get the details for.
    * @param columnName the column name used to specify the field.
	* @return the value of the item specified.
	*/

	private static Object getIssueField(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		String      columnName)
	throws ApplicationException,
		   SQLException
	{
		if ((columnName == null) || (columnName.length() == 0))
		{
			throw new NullPointerException("sColumnName must not be null or a zero length string.");
		}
		final InMemoryResultSet rs = getIssueInfo(db, cn, issueId);
		// Reads row 0 of SQL_GET_ISSUE_DETAILS, so columnName must be one of the columns that
		// query selects.
		return rs.getObject(0, columnName);
	}


	/**
	* Gets the issue state type name for the specified state type id.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param stateId the id of the issue state type to get the name for.
	* @return the name associated with the state type record.
	* @exception SQLException if a JDBC call fails.
	* @exception ApplicationException if a non database specific error occurs.
	*/

	public static String getIssueStateTypeName(
		IDatabase   db,
		Connection  cn,
		Integer     stateId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (stateId == null)
		{
			throw new NullPointerException("iStateType cannot be null.");
		}
		final String sName = Utils.getRecordItem(db, cn, SQL_GET_NAME_OF_STATE_ID, new Object[] { stateId }, "Name").toString();
		return sName;
	}


	/**
	* Gets the name of the issue type for a given issue type record in tblIssueTypes.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueTypeId the id of the issue type record to get the details for.
	* @return the issue type name.
	* @exception SQLException if a JDBC call fails.
	* @exception ApplicationException if an application specific error occurs.
	*/

	public static String getIssueTypeName(
		IDatabase   db,
		Connection  cn,
		Integer     issueTypeId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (issueTypeId == null)
		{
			throw new NullPointerException("iIssueType cannot be null.");
		}
		final String sName = Utils.getRecordItem(
			db, cn, SQL_GET_ISSUE_TYPE_DETAILS, new Object[] { issueTypeId }, "Name").toString();
		return sName;
	}
	
	
	/**
	* Gets the default issue description for a given issue type record in tblIssueTypes.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueTypeId the id of the issue type record to get the details for.
	* @return the default issue description.
	* @exception SQLException if a JDBC call fails.
	* @exception ApplicationException if an application specific error occurs.
	*/

	public static String getIssueTypeDefaultIssueDescription(
		IDatabase   db,
		Connection  cn,
		Integer     issueTypeId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (issueTypeId == null)
		{
			throw new NullPointerException("iIssueType cannot be null.");
		}
		final String sDefaultIssueDescription = 
			(String)Utils.getRecordItem(
				db, 
				cn, 
				SQL_GET_ISSUE_TYPE_DETAILS, 
				new Object[] { issueTypeId }, 
				"IssueDescriptionDefault");
		return sDefaultIssueDescription;
	}

		
	/**
	* Updates an issue state type in the database and logs an
	* EVENT_ISSUE_STATE_TYPE_MODIFIED event, if appropriate.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user updating the issue state type.
	* @param stateTypeId the id of the issue state type to update.
	* @param newName the new name of the issue state type, must not be null and have
	*        a length of greater than 0.
	* @param originalName the original name of the issue state type, must be the current
	*        value of the Name field in tblIssueStateTypes.
	* @param newDescription the new description of the state type, must not be null;
	*        may have a length of 0.
	* @param originalDescription the original description of the state type, must be the current
	*        value of the description field in tblIssueStateTypes.
	* @param newIsActive TRUE if the issue state is to be active, FALSE if it is
	*        to be inactive.
	* @param originalIsActive must represent the current value of the isactive field in
	*        tblIssueStateTypes.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void updateIssueStateType(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     stateTypeId,
		String      newName,
		String      originalName,
		String      newDescription,
		String      originalDescription,
		Boolean     newIsActive,
		Boolean     originalIsActive)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		Utils.checkIfValidParameter(newName, 64);
		
		Map mapOriginalFormFields = new HashMap();
		mapOriginalFormFields.put("Name", originalName);
		mapOriginalFormFields.put("Description", originalDescription);
		mapOriginalFormFields.put("IsActive", originalIsActive);
		

		// Check to see that the original issue state type data submitted on the form matches that currently stored in the database...
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_ISSUE_STATE_TYPE_DETAILS, new Object[] { stateTypeId}, mapOriginalFormFields);		

		
		
		updateIssueStateTypeInDatabase(
			db,
			cn,
			currentUserId,
			stateTypeId,
			newName,
			originalName,
			newDescription,
			originalDescription,
			newIsActive,
			originalIsActive);
		return;
	}
	

	private static void updateIssueStateTypeInDatabase(
			IDatabase   db,
			Connection  cn,
			Integer     currentUserId,
			Integer     stateTypeId,
			String      newName,
			String      originalName,
			String      newDescription,
			String      originalDescription,
			Boolean     newIsActive,
			Boolean     originalIsActive)
		throws ApplicationException,
		       SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (stateTypeId == null)
		{
			throw new NullPointerException("iIssueSeverityTypeId must not be null");			
		}
		Utils.checkIfValidParameter(newName, 64);
		
		// Same case-insensitive uniqueness rule, excluding the state being updated.
		if (Utils.recordExists(db, cn, SQL_CHECK_ISSUE_STATE_TYPE_NAME_IS_UNIQUE_FOR_UPDATE, new Object[] {newName, stateTypeId}))
		{
			throw new ApplicationException(-11002);
		}
		
		
		Utils.executeUpdateProcedureAndReturnRowCount(
			db, 
			cn, 
			SQL_UPDATE_ISSUE_STATE_TYPE, 
			new Object[] { newName, newDescription, newIsActive, stateTypeId }, 
			true);
		
		// Runs on any change of IsActive, in either direction, after the new value is stored.
		if (newIsActive.booleanValue() != originalIsActive.booleanValue())
		{
			// Update cache fields...
			Component.resetMarkExistingTasksAsCompleteStateForAllComponents(db, cn, stateTypeId);			
		}
		
		// Only an active-to-inactive change removes saved filter preferences. Making the state
		// active again does not restore them.
		if (originalIsActive.booleanValue() && !newIsActive.booleanValue())
		{
			// State made inactive - remove any issue list filter preferences of this type for this state type.
			UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(db, cn, UserPropertiesRemover.USER_PROPERTIES_REMOVER, Constants.FILTER_PREFIXES, stateTypeId.toString());
		}
		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_STATE_TYPE_MODIFIED, 
			stateTypeId, 
			newName, 
			"Name", 
			newName, 
			originalName);

		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_STATE_TYPE_MODIFIED, 
			stateTypeId, 
			newName, 
			"Description", 
			newDescription, 
			originalDescription);
		Event.logIfChanged(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_STATE_TYPE_MODIFIED, 
			stateTypeId, 
			newName, 
			"IsActive", 
			newIsActive, 
			originalIsActive);
		return;
	}	
	

	/**
	* Deletes an issue from the database along with all the tasks associated with it
	* and any associated attachments and then logs an EVENT_ISSUE_DELETED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user deleting the issue.
	* @param issueId the id of the issue to delete.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void deleteIssueWithCommit(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     issueId)
	throws ApplicationException, 
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null");			
		}
		// Discards any uncommitted work already on cn, so the commit below makes only this
		// deletion durable.
		db.rollback(cn);
		// Serialises the deletion with any other code that synchronises on
		// SCHEDULER_DATE_CACHE_UPDATER_EXCLUSION_LOCK. The helper's name requires this lock to be
		// held. The lock spans the whole delete, the event and the commit.
		synchronized(SchedulerDateCacheUpdater.SCHEDULER_DATE_CACHE_UPDATER_EXCLUSION_LOCK)
		{
			try
			{
				// Alerts are raised before anything is removed, while the issue row and its alert
				// subscriptions still exist. The subscriptions are deleted at the end of the
				// helper.
				Alert.raiseAlertsForIssueDeleted(db, cn, currentUserId, issueId);
				deleteIssueOrTaskSetThatMustBeCalledWithinSchedulerDateCacheUpdaterSynchronizationBlock(db, cn, currentUserId, issueId);
				// getObjectNameForIssue only formats the id, so it still works after the row is
				// gone.
				Event.log(db, cn, currentUserId, EventType.EVENT_ISSUE_DELETED, Integer.valueOf(issueId), getObjectNameForIssue(issueId), null, null, null);	
				db.commit(cn);
			}
			finally
			{
				// After a successful commit this rollback has nothing to undo. After an exception
				// it discards every partial delete made above.
				db.rollback(cn);
			}
		}
		return;
	}

	
	/**
	 * Removes everything attached to an issue or task set and then its tblIssues row. It neither
	 * commits nor locks. Callers must hold SCHEDULER_DATE_CACHE_UPDATER_EXCLUSION_LOCK and commit
	 * or roll back themselves.
	 */
	private static void deleteIssueOrTaskSetThatMustBeCalledWithinSchedulerDateCacheUpdaterSynchronizationBlock(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     issueId)
		throws SQLException, ApplicationException
	{
		// Remove associated issue search keywords...
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ALL_EXISTING_WORDS_ASSOCIATED_WITH_ISSUE,  new Object[] {issueId}, false);
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ISSUE_FROM_TBL_ISSUE_ATTACHEMENTS, new Object[] { issueId }, false);
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ISSUE_FROM_TBL_ISSUE_CONTACTS, new Object[] { issueId }, false);
		// Relations are removed whichever side the issue is on, hence the id is bound twice.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ISSUE_RELATION, new Object[] {issueId, issueId}, false);

		// Tasks are deleted one at a time through Task.deleteTask rather than by one DELETE, so
		// that method's per-task handling applies to each.
		deleteIssueTasks(db, cn, currentUserId, getHashMapsForIssueTasks(db, cn, currentUserId, issueId));
		Milestone.removeIssueFromAllMilestones(db, cn, currentUserId, issueId);
		Issue.removeIssueIdFromCaches(db, cn, issueId);
		SCM.deleteAllAssociationsForIssue(db, cn, new Integer[] { issueId });
		// The tblIssues row is deleted after every table above that refers to it by IssueId.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ISSUE, new Object[] { issueId }, true);
		Alert.deleteAlertSubscriptionsForIssue(db, cn, issueId);
	}


	/**
	* Deletes a task set and all the tasks associated with it and any associated
	* attachments and then logs an EVENT_TASK_SET_DELETED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user deleting the task set.
	* @param taskSetId the id of the task set to delete.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void deleteTaskSetWithCommit(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     taskSetId)
	throws ApplicationException, 
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (taskSetId == null)
		{
			throw new NullPointerException("iIssueId must not be null");			
		}
		db.rollback(cn);
		synchronized(SchedulerDateCacheUpdater.SCHEDULER_DATE_CACHE_UPDATER_EXCLUSION_LOCK)
		{
			try
			{
				final String sql= SQL_CHECK_TASK_SET_ASSOCIATED_WITH_ANY_ISSUE_STATES;
				// A task set still referenced by tblIssueStateTaskSet cannot be deleted. The
				// -12049 is thrown before anything is removed.
				if (Utils.recordExists(db, cn, sql, new Object[] {taskSetId}))
				{
					throw new ApplicationException(-12049);
				}			
				deleteIssueOrTaskSetThatMustBeCalledWithinSchedulerDateCacheUpdaterSynchronizationBlock(db, cn, currentUserId, taskSetId);
				Event.log(db, cn, currentUserId, EventType.EVENT_TASK_SET_DELETED, taskSetId, getObjectNameForTaskSet(taskSetId), null, null, null);	
				db.commit(cn);
			}			
			finally
			{
				db.rollback(cn);
			}
		}
	}
	
	
	/**
	* Add an attachment to an issue in the database and logs an
	* EVENT_ISSUE_ATTACHMENT_ADDED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param locale the locale used for alerts.
	* @param issueId the id of the issue to associate the attachment with.
	* @param filename the filename (excluding the full path) of the attachment to
 	*        add; may not be null or of length 0.
	* @param description the description of the attachment that was added.
	* @param contentType the MimeType of attachment; may be null but not a zero length string.
	* @param sizeInBytes the size of the attachment in bytes for processing.
	* @param abAttachment the stream providing the content of the file.
	* @param currentUserId the id of the user adding an attachment to an issue.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void addAttachment(
		IDatabase   db,
		Connection  cn,
		Locale      locale,
		Integer     issueId,
		String      filename,
		String      description,
		String      contentType,
		long   	sizeInBytes,
		InputStream abAttachment,
		Integer     currentUserId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (filename == null)
		{
			throw new NullPointerException("sFileName must not be null.");
		}
		if (filename.length() == 0)
		{
			throw new IllegalArgumentException("sFileName must not be an empty string.");
		}
		if (contentType != null && contentType.length() == 0)
		{
			throw new IllegalArgumentException("sContentType must not be an empty string if not null.");
		}
		// Zero-length attachments are rejected.
		if (sizeInBytes < 1)
		{
			throw new IllegalArgumentException("lSizeInBytes must have a value greater than 0.");
		}
		if (abAttachment == null)
		{
			throw new NullPointerException("abAttachment must not be null.");
		}
		if (!issueExists(db, cn, issueId)) 
		{
			throw new ApplicationException(-11000, "iIssueId does not exist.");
		}
		final AddAttachment sp = new AddAttachment();
		try
		{
			db.execute(cn, sp,
				new Object[] { 
					contentType, 
					new Date(), 
					description,
					filename,
					issueId,
					Long.valueOf(sizeInBytes),
					abAttachment,
					currentUserId});
		}
		finally
		{
			sp.close();
		}
		final String issueIdAlphaNumericFormat = Issue.getObjectNameForIssue(issueId);
		
		Alert.raiseAlertsForIssueRelatedAttachmentAdded(
			db, 
			cn, 
			locale,
			currentUserId, 
			issueId, 
			filename, 
			description);
		Event.log(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_ATTACHMENT_ADDED, 
			issueId, 
			issueIdAlphaNumericFormat, 
			null, 
			description, 
			null);
		return;
	}
	

	/**
	* Deletes an attachment from an issue in the database and logs an
	* EVENT_ISSUE_ATTACHMENT_REMOVED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param locale the locale used for alerts.
	* @param currentUserId the id of the user removing an attachment from
	*        an issue.
	* @param attachmentId the id of the attachment to remove from the issue.
	* @param issueId the id of the issue to remove the attachment from.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void deleteAttachment(
		IDatabase   db,
		Connection  cn,
		Locale      locale,
		Integer     currentUserId,
		Integer     attachmentId,
		Integer     issueId)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (attachmentId == null)
		{
			throw new NullPointerException("iAttachmentId must not be null");			
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		// Filename and description are read before the delete, because the alert and the event
		// still need them.
		InMemoryResultSet rs = Utils.getInMemoryResultSet(db, cn, new Object[] { attachmentId }, SQL_GET_ATTACHMENT_FILENAME_AND_DESCRIPTION);
		final String fileName = (String) rs.getObject(0, "Filename");
		final String sDescription = (String) rs.getObject(0, "Description");
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ATTACHMENT, new Object[] { attachmentId }, true);
		final String issueIdAlphaNumericFormat = Issue.getObjectNameForIssue(issueId);
		Alert.raiseAlertsForIssueRelatedAttachmentRemoved(db, cn, locale, currentUserId, issueId, fileName, sDescription);
		Event.log(db, cn, currentUserId, EventType.EVENT_ISSUE_ATTACHMENT_REMOVED, issueId, issueIdAlphaNumericFormat, null, null, sDescription);
		return;
	}
	

	/**
	* Associates a contact with an issue in the database and logs an 
	* EVENT_ISSUE_CONTACT_ADDED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueId the id of the issue to add the contact to.
	* @param contactId the id of the contact that is to be added.
	* @param currentLoggedOnUserId the id of current logged on user.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void addContactToIssue(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		Integer     contactId,
		Integer     currentLoggedOnUserId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (contactId == null)
		{
			throw new NullPointerException("iContactId must not be null.");
		}
		if (currentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		Utils.executeUpdateProcedureAndReturnRowCount(
			db, 
			cn, 
			SQL_ADD_ISSUE_CONTACT, 
			new Object[] {issueId, contactId},  
			true);
		final String issueIdAlphaNumericFormat = Issue.getObjectNameForIssue(issueId);
		final String contactName = Contact.getObjectName(db, cn, contactId);			
		Alert.raiseAlertsForIssueRelatedContactAdded(
			db, 
			cn, 
			currentLoggedOnUserId, 
			issueId, 
			contactId, 
			contactName);
		Event.log(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_CONTACT_ADDED, 
			issueId, 
			issueIdAlphaNumericFormat, 
			null, 
			contactName, 
			null);
		return;
	}


	/**
	* Deletes a contact associated with an issue in the database and logs an 
	* EVENT_ISSUE_CONTACT_REMOVED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueId the id of the issue where the contact is to be removed.
	* @param contactId the id of the contact that is to be removed.
	* @param currentLoggedOnUserId the id of the current logged on user.
	* @exception SQLException if a JDBC call failus.
	* @exception ApplicationException if an application specific error occurs.
	*/

	public static void deleteContactFromIssue(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		Integer     contactId,
		Integer     currentLoggedOnUserId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (contactId == null)
		{
			throw new NullPointerException("iContactId must not be null.");
		}
		if (currentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		Utils.executeUpdateProcedureAndReturnRowCount(
			db, 
			cn, 
			SQL_DELETE_ISSUE_CONTACT, 
			new Object[] {contactId, issueId},  
			true);
		final String contactName = Contact.getObjectName(db, cn, contactId);	
		Alert.raiseAlertsForIssueRelatedContactRemoved(
			db, 
			cn, 
			currentLoggedOnUserId, 
			issueId, 
			contactId, 
			contactName);
		Event.log(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_CONTACT_REMOVED, 
			issueId, 
			getObjectNameForIssue(issueId), 
			null, 
			contactName, 
			null);
		return;
	}
	
	
	/**
	* Deletes a relationship between two issues in the database and logs an
	* EVENT_ISSUE_RELATED_ISSUE_REMOVED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user deleting the relationship.
	* @param issueId1 the id of the first issue involved in the relationship.
	* @param issueId2 the id of the second issue involved in the relationship.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void deleteRelatedIssue(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer     issueId1,
		Integer     issueId2)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId1 == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (issueId2 == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (currentUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		if (!Utils.recordExists(db, cn, SQL_GET_ISSUE_ID, new Object[] {issueId1}))
		{
			throw new ApplicationException(-11000);	
		}
		if (!Utils.recordExists(db, cn, SQL_GET_ISSUE_ID, new Object[] {issueId2}))
		{
			throw new ApplicationException(-11000);	
		}
		Utils.executeUpdateProcedureAndReturnRowCount(
			db, 
			cn, 
			SQL_DELETE_RELATED_ISSUE, 
			new Object[] {issueId1, issueId2, issueId1, issueId2},  
			true);
		Alert.raiseAlertsForIssueRelatedIssueRemoved(db, cn, currentUserId, issueId1, issueId2);
		Event.log(
			db, 
			cn, 
			currentUserId, 
			EventType.EVENT_ISSUE_RELATED_ISSUE_REMOVED, 
			issueId1, 
			getObjectNameForIssue(issueId1), 
			null, 
			issueId2.toString(), 
			null);
		return;
	}
	
	
	/**
	* Updates the associated component for an issue and reassigns any tasks if
	* the state has been changed and logs an EVENT_ISSUE_COMPONENT_ID_MODIFIED event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueId specify the id of the issue to update.
	* @param componentId the new component id to be associated with the issue.
	* @param currentLoggedOnUserId the id of the current logged on user.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void updateIssueComponent(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		Integer     componentId,
		Integer     currentLoggedOnUserId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (componentId == null)
		{
			throw new NullPointerException("iComponentId must not be null.");
		}
		if (currentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
	
		final InMemoryResultSet rs = Issue.getIssueInfo(db, cn, issueId);
		final Integer originalComponentId = (Integer) rs.getObject(0, Issue.COLNAME_ISSUE_COMPONENT_ID);
	
		// No-op when the component is unchanged: no update, no state check and no event.
		if (originalComponentId.equals(componentId))
		{
			return;
		}
		// Both version ids are cleared to NULL on every component change, since they were chosen
		// within the old component.
		Utils.executeUpdateProcedureAndReturnRowCount(
			db, 
			cn, 
			SQL_UPDATE_ISSUE_Component, 
			new Object[] {componentId, null, null, issueId}, 
			true);
		
	
			// The component has changed so the state may need to change for this issue...
			final Integer stateId = (Integer)rs.getObject(0, "State");
			
			// stateId was read before the UPDATE, and that UPDATE leaves State alone, so it still
			// matches the row when updateStateForIssue checks it.
			final Integer newStateTypeForIssue = determineAppropriateIssueState(
				db, cn, stateId, componentId);
							
			if (newStateTypeForIssue.intValue() != stateId.intValue())
			{
				updateStateForIssue(
					db,
					cn,
					issueId,
					newStateTypeForIssue,
					stateId,
					componentId,
					originalComponentId,
					currentLoggedOnUserId,
					true,
					true);				
			}
			else
			{			
				// With the state unchanged, the new component's configured actions still run: its
				// task set for this state and a cache refresh.
				performConfiguredActionsForChangeOfIssueState(
					db,
					cn,
					componentId,
					issueId, 
					newStateTypeForIssue,
					currentLoggedOnUserId,
					true,
					true,
					new HashSet());
			}
		
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_COMPONENT_ID_MODIFIED, 
			issueId, 
			getObjectNameForIssue(issueId), 
			COLNAME_ISSUE_COMPONENT_ID, 
			Utils.getRecordItem(
				db, 
				cn, 
				SQL_GET_NAME_OF_COMPONENT_ID, 
				new Object[] {componentId}, 
				"Name").toString(), 
			Utils.getRecordItem(
				db, 
				cn, 
				SQL_GET_NAME_OF_COMPONENT_ID, 
				new Object[] {originalComponentId}, 
				"Name").toString());
			return;
	}
	
	
	/**
	* Marks all the tasks of an issue as complete even if some work has been
	* entered against in the work journal but not completed.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user marking the tasks as complete.
	* @param issueIds an array of issue ids where the tasks of the specified issues
	*        are to be marked as complete.
	* @param refreshCaches true to refresh the issue work value caches afterwards.
	* @exception SQLException if a JDBC call fails.
	* @exception ApplicationException if an application specific error occurs.
	*/

	private static void markTasksOfIssuesAsComplete(
		IDatabase   db,
		Connection  cn,
		Integer     currentUserId,
		Integer[]   issueIds,
		boolean refreshCaches)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		// An empty array is rejected the same way as null.
		if (issueIds == null || issueIds.length == 0)
		{
			throw new NullPointerException("iIssueIds must not be null.");
		}
		final Object[][] parameters = new Object[issueIds.length][1];
		final int[] issueIdsUnderConsideration = new int[issueIds.length];
		for (int i = 0; i < issueIds.length; i++)
		{
			if (issueIds[i] == null)
			{
				throw new NullPointerException("iIssueIds[" + i + "] must not be null.");
			}
			parameters[i] = new Object[]{issueIds[i]};
			issueIdsUnderConsideration[i] = issueIds[i].intValue();
		}
		// Alerts are raised before the UPDATE, while the tasks still carry their previous values.
		Alert.raisePossibleAlertNotificationsTriggeredByAllTasksOfAnIssueMarkedAsComplete(db, cn, currentUserId, issueIds);
		// One batch row per issue. Every task of each issue gets WorkRemaining 0, Complete 1 and
		// InProgress 0, whatever work was already logged.
		Utils.executeBatchUpdateProcedureAndReturnRowCounts(
			db, 
			cn, 
			SQL_MARK_NON_DELETED_TASKS_OF_ISSUE_AS_COMPLETE, 
			parameters, 
			false);
		// Callers that refresh later in the same transaction pass false to avoid a second rebuild.
		if (refreshCaches) {
			refreshCacheIssueValues(db, cn, issueIdsUnderConsideration);
			refreshTblCacheIssueWorkByUser(db, cn, issueIdsUnderConsideration);
		}
	}

	public static boolean isIssueStateActive(
		IDatabase   db,
		Connection  cn,
		Integer     issueId)
	throws SQLException, ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		final boolean fIsStateActive = // true only if the issue exists and its state is active
			Utils.recordExists(
				db,
				cn,
				SQL_IS_ISSUE_IN_ACTIVE_STATE,
				new Object[]{issueId});
		return fIsStateActive;
	}
	
	/**
	 * Moves an issue to newState, or to OPEN when the component allows no transition into
	 * newState, and then runs that state's configured actions. The result carries the effective
	 * state. Its added task ids are null when neither state nor component changed.
	 */
	public static IssueDetails updateStateForIssue(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		Integer     newState,
		Integer     originalState,
		Integer     newComponentId,
		Integer     originalComponentId,
		Integer     currentLoggedOnUserId,
		boolean addStateTaskSet,
		boolean refreshCaches)
	throws SQLException, ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (newState == null)
		{
			throw new NullPointerException("iNewState must not be null.");
		}
		if (originalState == null)
		{
			throw new NullPointerException("iOriginalState must not be null.");
		}
		if (newComponentId == null)
		{
			throw new NullPointerException("iNewComponentId must not be null.");
		}
		if (originalComponentId == null)
		{
			throw new NullPointerException("iOriginalComponentId must not be null.");
		}
		if (currentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		
		Map mapOriginalFormFields = new HashMap();
		mapOriginalFormFields.put("State", originalState);
		// The caller's originalState must match the stored State, so a stale form cannot overwrite
		// a state changed by someone else.
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_ISSUE_DETAILS, new Object[] { issueId }, mapOriginalFormFields);		
		
		final Integer newStateTypeForIssue = determineAppropriateIssueState(
			db, cn, newState, newComponentId);

		// The method does nothing only when both state and component are unchanged. A component
		// change alone still runs the configured actions below.
		if (originalState.equals(newStateTypeForIssue) && originalComponentId.equals(newComponentId))
		{
			return new IssueDetails(
				issueId,
				null,
				newStateTypeForIssue,
				false); // status of unassigned tasks - n.a.
		}
		if (!originalState.equals(newStateTypeForIssue))
		{
			// Only update the state if the new state is different from the old state.
			Utils.executeUpdateProcedureAndReturnRowCount(
				db, 
				cn, 
				SQL_UPDATE_ISSUE_STATE, 
				new Object[] { newStateTypeForIssue, issueId }, 
				true);
			final String issueIdAlphaNumericFormat = Issue.getObjectNameForIssue(issueId);
			final String newStateName = Utils.getRecordItem(
				db, 
				cn, 
				SQL_GET_NAME_OF_STATE_ID, 
				new Object[] { newStateTypeForIssue }, 
				"Name").toString();
			final String originalStateName = Utils.getRecordItem(
				db, 
				cn, 
				SQL_GET_NAME_OF_STATE_ID, 
				new Object[] { originalState }, 
				"Name").toString();
			// When the new state is inactive, the issue's alerts are cleared before the
			// state-change alerts are raised.
			if (!isIssueStateTypeActive(
				db,
				cn,
				newStateTypeForIssue))
			{
				Alert.clearAlertsForIssueMovedToAnInactiveState(db, cn, currentLoggedOnUserId, issueId);
			}
			Alert.raiseAlertsIfRequiredForIssueStateUpdated(
				db,
				cn,
				currentLoggedOnUserId,
				issueId,
				newStateName,
				originalStateName);
			Event.logIfChanged(
				db, 
				cn, 
				currentLoggedOnUserId, 
				EventType.EVENT_ISSUE_STATE_MODIFIED, 
				issueId, 
				issueIdAlphaNumericFormat, 
				"State", 
				newStateName, 
				originalStateName);
		}		
		// Filled by addIssueStateTaskSet with the ids of any tasks copied in.
		final HashSet addedTaskIds = new HashSet();
		final boolean unassignedTasksAdded = performConfiguredActionsForChangeOfIssueState(
			db,
			cn,
			newComponentId,
			issueId, 
			newStateTypeForIssue,
			currentLoggedOnUserId,
			addStateTaskSet,
			refreshCaches,
			addedTaskIds);
		return new IssueDetails(
			issueId,
			addedTaskIds,
			newStateTypeForIssue,
			unassignedTasksAdded);
	}
	
	
	public static boolean isIssueStateTypeActive(
		IDatabase  db,
		Connection cn,
		Integer    issueStateTypeId)
	throws ApplicationException,
		   SQLException
	{
		final boolean fIsActive = 
			Utils.recordExists(
				db, 
				cn, 
				SQL_IS_ISSUE_STATE_TYPE_ACTIVE, 
				new Object[] { issueStateTypeId });
		return fIsActive;
	}


	/**
	 * The transition map's keys are not consulted: newState is accepted if any value list contains
	 * it, whatever state the issue is in now. An empty map sends every state to OPEN.
	 */
	private static Integer determineAppropriateIssueState(
		IDatabase   db,
		Connection  cn,
		Integer     newState,
		Integer     newComponentId)
	throws ApplicationException,
		   SQLException
	{
		// Determine if valid state selected for current problem state and component...
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (newState == null)
		{
			throw new NullPointerException("iNewState must not be null.");
		}		
		if (newComponentId == null)
		{
			throw new NullPointerException("iNewComponentId must not be null.");
		}
		boolean validTransition = false;
		final Map mapStateTransitions = Component.getMapOfIssueStateTransitionForComponent(db, cn, newComponentId);		
		final Iterator iter = mapStateTransitions.entrySet().iterator();
		
		while (iter.hasNext())
		{
			final Map.Entry transition = (Map.Entry)iter.next();
			final Vector allowedToNewTransitions = (Vector)transition.getValue();
			if (allowedToNewTransitions.contains(newState))
			{
				validTransition = true;
				break;
			}
		}
		if (!validTransition)
		{
			// Transition not valid...reset problem state to "open"...
			newState = com.valdalor.webapp.ketura.constants.Constants.NEW_ISSUE_STATE_TYPE;
		}
		return newState;
	}


	public static boolean performConfiguredActionsForChangeOfIssueState(
		IDatabase  db,
		Connection cn,
		Integer    componentId, 
		Integer    issueIdToReassign,
		Integer    newState,
		Integer    currentLoggedOnUserId,
		boolean    addRelatedStateTaskSet,
		boolean  	refreshCaches,
		Set<Integer> addedTaskIds)
	throws ApplicationException,
		   SQLException
	{
		// Marking complete skips its own cache refresh. The refresh at the end of this method,
		// when requested, covers it.
		if (Component.shouldIssueStateMarkExistingTasksAsComplete(db, cn, componentId, newState))
		{
			markTasksOfIssuesAsComplete(
					db,
					cn,
					currentLoggedOnUserId,			
					new Integer[]{issueIdToReassign},
					false);
			// Running work timers on the issue are stopped at the current time.
			WorkJournal.stopWorkTimersForIssueIfTimed(
				db,
				cn,
				currentLoggedOnUserId,
				issueIdToReassign,
				new Timestamp(new java.util.Date().getTime()));
		}
		boolean unassignedTasksAdded = false;
		if (addRelatedStateTaskSet)
		{
			unassignedTasksAdded = addIssueStateTaskSet(
				db, 
				cn, 
				currentLoggedOnUserId, 
				true,
				componentId,
				issueIdToReassign,
				newState,
				addedTaskIds);
		}
		if (refreshCaches)
		{
			refreshIssueWorkValuesCachesForIssue(db, cn, new int[]{issueIdToReassign});
		}
		return unassignedTasksAdded;
	}
	
	
	/**
	* Updates the severity for an issue and logs an EVENT_ISSUE_SEVERITY_MODIFIED
	* event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use. 
	* @param issueId specify the id of the issue to update.
	* @param severityTypeId specify the id of the issue severity type to be associated with the issue.
	* @param currentLoggedOnUserId specifies the id of the current logged on user performing
	*        the update action.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void updateSeverityForIssue(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		Integer     severityTypeId,
		Integer     currentLoggedOnUserId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (severityTypeId == null)
		{
			throw new NullPointerException("iSeverity must not be null.");
		}
		if (currentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		final Integer sOrigSeverityTypeId = (Integer)Utils.getRecordItem(
				db,
				cn,
				SQL_GET_ISSUE_SEVERITY,
				new Object[]{issueId},
				"Severity");		
		if (!sOrigSeverityTypeId.equals(severityTypeId)) 
		{
			Utils.executeUpdateProcedureAndReturnRowCount(
				db,
				cn,
				SQL_UPDATE_ISSUE_SEVERITY,
				new Object[]{severityTypeId, issueId},
				true);
			Event.logIfChanged(
				db, 
				cn, 
				currentLoggedOnUserId, 
				EventType.EVENT_ISSUE_SEVERITY_MODIFIED, 
				issueId, 
				getObjectNameForIssue(issueId), 
				"Severity", 
				Utils.getRecordItem(
					db, 
					cn, 
					SQL_GET_NAME_OF_SEVERITY_ID, 
					new Object[] { severityTypeId }, 
					"Name").toString(), 
				Utils.getRecordItem(
					db, 
					cn, 
					SQL_GET_NAME_OF_SEVERITY_ID, 
					new Object[] { sOrigSeverityTypeId }, 
					"Name").toString());				
		}
		return;
	}
	
	
	/**
	* Updates the issue type for an issue and logs an EVENT_ISSUE_TYPE_MODIFIED
	* event.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use. 
	* @param issueId specify the id of the issue to update.
	* @param issueTypeId specify the id of the issue type to be associated with the issue.
	* @param currentLoggedOnUserId specifies the id of the current logged on user performing
	*        the update action.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void updateIssueType(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		Integer     issueTypeId,
		Integer     currentLoggedOnUserId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (issueTypeId == null)
		{
			throw new NullPointerException("IssueType must not be null.");
		}
		if (currentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		final Integer originalIssueTypeId = (Integer)Utils.getRecordItem(
			db,
			cn,
			SQL_GET_ISSUE_TYPE,
			new Object[]{issueId},
			Issue.COLNAME_ISSUE_TYPE);		
		if (!originalIssueTypeId.equals(issueTypeId))
		{
			Utils.executeUpdateProcedureAndReturnRowCount(
				db,
				cn,
				SQL_UPDATE_ISSUE_TYPE_FOR_ISSUE,
				new Object[]{issueTypeId, issueId},
				true);
			refreshIssueWorkValuesCachesForIssue(db, cn, new int[]{issueId});
			Event.logIfChanged(
				db, 
				cn, 
				currentLoggedOnUserId, 
				EventType.EVENT_ISSUE_TYPE_MODIFIED, 
				issueId, 
				getObjectNameForIssue(issueId), 
				Issue.COLNAME_ISSUE_TYPE, 
				Utils.getRecordItem(
					db, 
					cn, 
					SQL_GET_NAME_OF_ISSUE_TYPE_ID, 
					new Object[] { issueTypeId }, 
					"Name").toString(),
				Utils.getRecordItem(
					db, 
					cn, 
					SQL_GET_NAME_OF_ISSUE_TYPE_ID, 
					new Object[] { originalIssueTypeId }, 
					"Name").toString());					
		}
		return;
	}
	
	
	/**
	* Updates the planned start and end date of an issue.
	* 
	* @param db
	* @param cn
	* @param issueId
	* @param currentLoggedOnUserId
	* @param tsNewMustStartBy
	* @param tsOriginalMustStartBy
	* @param tsNewMustEndBy
	* @param tsOriginalMustEndBy
	* @throws ApplicationException
	* @throws SQLException
	*/
	public static void updateIssueMustStartAndMustEndDates(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		Integer     currentLoggedOnUserId,
		Timestamp   tsNewMustStartBy,
		Timestamp   tsOriginalMustStartBy,
		Timestamp   tsNewMustEndBy,
		Timestamp   tsOriginalMustEndBy)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (currentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		
		// All four timestamps must be null or exactly midnight UTC.
		if (!DateUtils.isSetToStartOfDayUTCOrNull(tsNewMustStartBy))
		{
			throw new IllegalArgumentException("tsMustStartBy must be a date only.");
		}
		
		if (!DateUtils.isSetToStartOfDayUTCOrNull(tsOriginalMustStartBy))
		{
			throw new IllegalArgumentException("tsMustStartByOrig must be a date only.");
		}
		
		if (!DateUtils.isSetToStartOfDayUTCOrNull(tsNewMustEndBy))
		{
			throw new IllegalArgumentException("tsMustEndBy must be a date only.");
		}
		
		if (!DateUtils.isSetToStartOfDayUTCOrNull(tsOriginalMustEndBy))
		{
			throw new IllegalArgumentException("tsMustEndByOrig must be a date only.");
		}
		
		final Map mapOriginalFormFields = new HashMap(2);
		mapOriginalFormFields.put(COLNAME_ISSUE_MUST_START_BY_DATE, tsOriginalMustStartBy);
		mapOriginalFormFields.put(COLNAME_ISSUE_MUST_END_BY_DATE, tsOriginalMustEndBy);
		
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_ISSUE_DETAILS, new Object[] { issueId }, mapOriginalFormFields);
		// Returns before the order check when each new date equals its original, with two nulls
		// counting as equal. Example: new and original start both 2 Jan and both ends null means
		// no update.
		if ((tsNewMustStartBy == null && tsOriginalMustStartBy == null ||
			(tsNewMustStartBy != null && tsNewMustStartBy.equals(tsOriginalMustStartBy))) &&
			(tsNewMustEndBy == null && tsOriginalMustEndBy == null ||
			(tsNewMustEndBy != null && tsNewMustEndBy.equals(tsOriginalMustEndBy))))
		{
			// No update required as new dates match the current database values...
			return;
		}
		// Only checked when both dates are set. A start equal to the end is allowed.
		if (tsNewMustStartBy != null && tsNewMustEndBy != null)
		{
			if (tsNewMustStartBy.after(tsNewMustEndBy))
			{
				throw new ApplicationException(-12065);
			}
		}	
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_UPDATE_ISSUE_MUST_START_BY_AND_MUST_END_BY_DATES,
			new Object[]{tsNewMustStartBy, tsNewMustEndBy, issueId},
			true);
		final String objectName = getObjectNameForIssue(issueId);
		final String issueSummary = getIssueSummary(db, cn, issueId);
		Alert.raiseAlertsIfRequiredForIssueDesiredStartDateUpdated(
			db,
			cn,
			issueId,
			issueSummary,
			currentLoggedOnUserId,
			tsNewMustStartBy,
			tsOriginalMustStartBy);
		Alert.raiseAlertsIfRequiredForIssueDesiredEndDateUpdated(
			db,
			cn,
			issueId,
			issueSummary,
			currentLoggedOnUserId,
			tsNewMustEndBy,
			tsOriginalMustEndBy);
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_START_DATE_MODIFIED, 
			issueId, 
			objectName, 
			Issue.COLNAME_ISSUE_MUST_START_BY_DATE, 
			tsNewMustStartBy, 
			tsOriginalMustStartBy);
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_END_DATE_MODIFIED, 
			issueId, 
			objectName, 
			Issue.COLNAME_ISSUE_MUST_END_BY_DATE, 
			tsNewMustEndBy, 
			tsOriginalMustEndBy);
		return;
	}

	
	/**
	* Conditionally reassigns all tasks of an issue to the passed user id.
	* 
	* @param db the database connection to use
	* @param cn the database connection to use
	* @param issueId specify the id of the issue to update.
	* @param assignedUserId specify the id the user to assign tasks to.
	* @param currentLoggedOnUserId specifies the id of the current logged on user performing
	*        the update action.
	* @param dataCheckOption the data check option passed on to the reassignment.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void assignTasksInIssueToUserId(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		Integer     assignedUserId,
		Integer     currentLoggedOnUserId,
		int    dataCheckOption)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (currentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		final Vector vecTasks = getVectorHashMapsForIssueTasks(db, cn, new Object[]{issueId, null});
		final Iterator iterTasks = vecTasks.iterator();
		while (iterTasks.hasNext())
		{
			final HashMap mapTaskFields = (HashMap)iterTasks.next();
			final Integer origAssignedUserId = (Integer)mapTaskFields.get("AssignedUserId");
			// CompleteFlag holds the Complete column cast to Boolean, so a null there would throw.
			final boolean completeFlag = ((Boolean)mapTaskFields.get("CompleteFlag")).booleanValue();
			
			Task.conditionallyReassignTask(db, cn, currentLoggedOnUserId, getTaskIdFromTaskHashMap(mapTaskFields), assignedUserId, dataCheckOption, origAssignedUserId, completeFlag);
		}
	}
	
	/**
	* Update the assigned user id of all tasks of an issue if the original assigned user id matches what is stored.
	* 
	* @param db the database connection to use
	* @param cn the database connection to use
	* @param issueId specify the id of the issue to update.
	* @param originalAssignedUserId specify the original assigned user id
	* @param newAssignedUserId specify the id the user to assign tasks to
	* @param currentLoggedOnUserId specifies the id of the current logged on user performing
	*        the update action.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static void updateTaskAssignedUserId(
		IDatabase   db,
		Connection  cn,
		Integer     issueId,
		Integer     originalAssignedUserId,
		Integer     newAssignedUserId,
		Integer     currentLoggedOnUserId)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (currentLoggedOnUserId == null)
		{
			throw new NullPointerException("iCurrentLoggedOnUserId must not be null.");
		}
		final Vector vecTasks = getVectorHashMapsForIssueTasks(db, cn, new Object[]{issueId, null});
		final Iterator iterTasks = vecTasks.iterator();
		while (iterTasks.hasNext())
		{
			final HashMap mapTaskFields = (HashMap)iterTasks.next();
			final Integer assignedUserId = (Integer)mapTaskFields.get("AssignedUserId");
			// A null original assignee matches tasks whose assignee is also null, so unassigned
			// tasks can be reassigned in bulk.
			if ((assignedUserId == null && originalAssignedUserId == null) || (assignedUserId != null && assignedUserId.equals(originalAssignedUserId)))
			{
				Task.updateAssignedUser(db, cn, currentLoggedOnUserId, getTaskIdFromTaskHashMap(mapTaskFields), newAssignedUserId, assignedUserId);
			}
		}
	}

	
	/**
	* Log events for the updated issue...
	*/

	private static void logIssueEvents(
		IDatabase  db,
		Connection cn,
		Integer    currentLoggedOnUserId,
		Integer    issueId,
		String     newSummary,
		String     originalSummary,
		String     newDescription,
		String     originalDescription,
		Integer    newIssueTypeId,
		Integer    originalIssueTypeId,
		Integer    newValueForIssueIssueState,
		Integer    originalIssueStateType,
		Integer    newSeverityTypeId,
		Integer    originalSeverityTypeId,
		Integer    newComponentId,
		Integer    originalComponentId,
		String     newComponentVersionId,
		String     originalComponentVersionId,
		String     newComponentBuild,
		String     originalComponentBuild,
		String     newFixedInComponentVersionId,
		String     originalFixedInComponentVersionId,
		String     newFixedInBuild,
		String     originalFixedInBuild)
		throws SQLException, 
			ApplicationException
	{	
		final String objectName = getObjectNameForIssue(issueId);
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_DESCRIPTION_MODIFIED, 
			issueId, 
			objectName, 
			Issue.COLNAME_ISSUE_DESCRIPTION, 
			newDescription, 
			originalDescription);
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_SUMMARY_MODIFIED, 
			issueId, 
			objectName, 
			Issue.COLNAME_ISSUE_SUMMARY, 
			newSummary, 
			originalSummary);				
		// Log issue type if necessary...
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_ISSUE_TYPE_MODIFIED, 
			issueId, 
			objectName, 
			COLNAME_ISSUE_TYPE, 
			Utils.getRecordItem(
				db,
				cn,
				SQL_GET_NAME_OF_ISSUE_TYPE_ID,
				new Object[]{newIssueTypeId},
				"Name").toString(),
			Utils.getRecordItem(
				db, 
				cn,
				SQL_GET_NAME_OF_ISSUE_TYPE_ID,
				new Object[]{originalIssueTypeId},
				"Name").toString());		
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_SEVERITY_MODIFIED, 
			issueId, 
			objectName, 
			"Severity", 
			Utils.getRecordItem(
				db,
				cn,				
				SQL_GET_NAME_OF_SEVERITY_ID,
				new Object[] { newSeverityTypeId },
				"Name").toString(),
			Utils.getRecordItem(
				db,
				cn,				
				SQL_GET_NAME_OF_SEVERITY_ID,
				new Object[] { originalSeverityTypeId },
				"Name").toString());						
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_COMPONENT_ID_MODIFIED, 
			issueId, 
			objectName, 
			Issue.COLNAME_ISSUE_COMPONENT_ID, 
			Utils.getRecordItem(
				db,
				cn,				
				SQL_GET_NAME_OF_COMPONENT_ID,
				new Object[]{newComponentId},
				"Name").toString(),
			Utils.getRecordItem(
				db,
				cn,				
				SQL_GET_NAME_OF_COMPONENT_ID,
				new Object[]{originalComponentId},
				"Name").toString());						
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_COMPONENT_VERSION_ID_MODIFIED, 
			issueId, 
			objectName, 
			"ComponentVersionId", 
			
			newComponentVersionId.length() == 0 ? "" :
			Utils.getRecordItem(
				db,
				cn,				
				SQL_GET_NAME_OF_COMPONENT_VERSION_ID,
				new Object[]{Integer.valueOf(newComponentVersionId)},
				"Version").toString(),
			
			originalComponentVersionId.length() == 0 ? "" :
			Utils.getRecordItem(
				db,
				cn,				
				SQL_GET_NAME_OF_COMPONENT_VERSION_ID,
				new Object[]{Integer.valueOf(originalComponentVersionId)},
				"Version").toString());						
	
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_COMPONENT_BUILD_MODIFIED, 
			issueId, 
			objectName, 
			"ComponentBuild", 
			newComponentBuild, 
			originalComponentBuild);	
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_FIXED_IN_COMPONENT_VERSION_ID_MODIFIED, 
			issueId, 
			objectName, 
			"FixedInComponentVersionId", 

			newFixedInComponentVersionId.length() == 0 ? "" :
			Utils.getRecordItem(
				db,
				cn,				
				SQL_GET_NAME_OF_COMPONENT_VERSION_ID,
				new Object[]{Integer.valueOf(newFixedInComponentVersionId)},
				"Version").toString(),			
					
			originalFixedInComponentVersionId.length() == 0 ? "" :
			Utils.getRecordItem(
				db,
				cn,				
				SQL_GET_NAME_OF_COMPONENT_VERSION_ID,
				new Object[]{Integer.valueOf(originalFixedInComponentVersionId)},
				"Version").toString());						
		Event.logIfChanged(
			db, 
			cn, 
			currentLoggedOnUserId, 
			EventType.EVENT_ISSUE_FIXED_IN_BUILD_MODIFIED, 
			issueId, 
			objectName, 
			"FixedInBuild", 
			newFixedInBuild, 
			originalFixedInBuild);		
	}
	
	
	/**
	 * Returns the latest work entry end date of the specified issues, whether they have
	 * work remaining and whether they have completed work entries.
	 * 
	 * @param db
	 * @param cn
	 * @param issueIds
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static InMemoryResultSet getLastEndDateOfIssues(
		IDatabase    db, 
		Connection   cn, 
		Integer[]    issueIds) 
	throws ApplicationException, SQLException
	{
		if (issueIds == null)
		{
			throw new NullPointerException("iIssueIds must not be null");			
		}
		// The ids are written into the SQL text, not bound. {3, 7} gives "... IssueId IN (3, 7)
		// ...".
		final StringBuffer getEndDatesSQL = new StringBuffer(SQL_GET_END_DATE_INFO_OF_A_SET_OF_ISSUES_PART_1_OF_2);
		for (int n = 0; n < issueIds.length; n++)
		{
			if (n > 0)
			{
				getEndDatesSQL.append(", ");				
			}
			getEndDatesSQL.append(issueIds[n]);
		}
		getEndDatesSQL.append(SQL_GET_END_DATE_INFO_OF_A_SET_OF_ISSUES_PART_2_OF_2);
		return Utils.getInMemoryResultSet(
			db,
			cn,
			getEndDatesSQL.toString(),
			null,
			false);		
	}


	/**
	* Gets the issue type of an issue in tblIssues.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueId the id of the issue to get the issue type for.
	* @return the issue type.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static Integer getIssueType(
		IDatabase  db,
		Connection cn,
		Integer    issueId)
	throws SQLException, 
		   ApplicationException
	{
		return (Integer)getIssueField(
			db, cn, issueId, COLNAME_ISSUE_TYPE);
	}
	
	
	/**
	* Gets the summary of an issue in tblIssues.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueId the id of the issue to get the summary for.
	* @return the summary.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static String getIssueSummary(
		IDatabase  db,
		Connection cn,
		Integer    issueId)
	throws SQLException, 
		   ApplicationException
	{
		return (String)getIssueField(
			db, cn, issueId, COLNAME_ISSUE_SUMMARY);
	}
	
	
	/**
	* Gets the Component Id of an issue in tblIssues.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueId the id of the issue to get the Component Id for.
	* @return the Component Id.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static Integer getIssueComponent(
		IDatabase  db,
		Connection cn,
		Integer    issueId)
	throws SQLException,
		   ApplicationException
	{
		return (Integer)getIssueField(
			db, cn, issueId, COLNAME_ISSUE_COMPONENT_ID);
		
	}
	
	
	/**
	 * Gets the id of the active project associated with the issue..
	 * 
	 * @param db
	 * @param cn
	 * @param issueId
	 * @return the project associated with the issue or NULL if the issue is not associated with 
	 *         an active project plan.
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static Integer getIssueProjectPlanId(
		IDatabase  db,
		Connection cn,
		Integer    issueId)
 	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		final QueryProcedure qp= new QueryProcedure(SQL_GET_ACTIVE_PROJECT_ID_FOR_ISSUE, 0);
		try
		{
			db.execute(cn, qp, new Object[] { issueId });
			final InMemoryResultSet rs = qp.getInMemoryResultSet(db);
			// null when the issue is in no milestone of an active plan.
			if (rs.getCountRows() <= 0)
			{
				return null;
			}
			return (Integer)rs.getObject(0, "ProjectPlanId");
		}
		finally
		{
			qp.close();
		}
	}


	public static Timestamp getIssueMustStartDate(
		IDatabase  db,
		Connection cn,
		Integer    issueId)
	throws SQLException,
		   ApplicationException
	{
		return (Timestamp)getIssueField(
			db, cn, issueId, COLNAME_ISSUE_MUST_START_BY_DATE);		
	}
	
	public static Timestamp getIssueMustEndDate(
		IDatabase  db,
		Connection cn,
		Integer    issueId)
	throws SQLException,
		   ApplicationException
	{
		return (Timestamp)getIssueField(
			db, cn, issueId, COLNAME_ISSUE_MUST_END_BY_DATE);		
	}

	
    /**
	* Gets the description field of an issue in tblIssues.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param issueId the id of the issue to get the Description for.
	* @return the description.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static String getIssueDescription(
		IDatabase  db,
		Connection cn,
		Integer    issueId)
	throws SQLException,
		   ApplicationException
	{
		return (String)getIssueField(db, cn, issueId, COLNAME_ISSUE_DESCRIPTION);
	}
	
	
	public static String getIssueComments(
		IDatabase   db,
		Connection  cn, 
		Integer		issueId)
	throws SQLException,
		   ApplicationException
	{
		// Each comment is preceded by a space, so comments "a" and "b" give " a b". No comments
		// give an empty string.
		final StringBuffer comments = new StringBuffer(8 * 1024);
		final QueryProcedure sp = new QueryProcedure(SQL_GET_ISSUE_COMMENTS, 0);
		try
		{
			db.execute(cn, sp, new Object[] { issueId });
			final ResultSetRowWalker rw = sp.getResultSetRowWalker(db);
			while (rw.next())
			{
				comments.append(' ');
				comments.append(rw.getObject(1));
			}
		}
		finally
		{
			sp.close();
		}
		return comments.toString();
	}

	
	/**
	* Copies all the tasks that are not already owned by the specified
	* issue from the task set.
	*
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param currentUserId the id of the user who is updating the task data of an issue. 
	* @param allowAutoAssignmentOfNewTasksToCurrentUser set to TRUE to bypass the
	*        "ModifyTasks" permission check.
	* @param srcIssueId the id of the source issue id to add the tasks from.
    * @param dstIssueId the id of the issue to add the tasks of the task set to.
	* @param addedTaskIds task ids copied associated with the destination
	*        issue are added to this set.
	* @return true if any new task copies are associated with the destination
	*        issue and are unassigned, otherwise return false.
	* @exception ApplicationException if an application specific error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static boolean copyTasksFromTaskSet(
		IDatabase    db,
		Connection   cn,
		Integer      currentUserId,
		boolean      allowAutoAssignmentOfNewTasksToCurrentUser,
		Integer      srcIssueId,
		Integer      dstIssueId,
		Set<Integer> addedTaskIds)
	throws SQLException,
		   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (srcIssueId == null)
		{
			throw new NullPointerException("iSrcIssueId must not be null.");
		}
		if (dstIssueId == null)
		{
			throw new NullPointerException("iDstIssueId must not be null.");
		}
		// Returns before any parameter or permission check. SQL_IS_ISSUE_IN_ACTIVE_STATE finds no
		// row for a missing issue or an inactive state, so both cases are a silent no-op returning
		// false.
		if (!isIssueStateActive(db, cn, dstIssueId))
		{
			// Inactive state selected - do nothing...
			return false;
		}
		Utils.checkIfValidParameter(srcIssueId, FieldDisplaySizes.SIZE_INTEGER); 
		Utils.checkIfValidParameter(dstIssueId, FieldDisplaySizes.SIZE_INTEGER); 
		Utils.checkIfValidParameter(currentUserId, FieldDisplaySizes.SIZE_INTEGER);
		final Vector tasksNeedingCheck = getVectorHashMapsForIssueTasks(db, cn, new Object[] { srcIssueId, null});
		// The permission check is skipped when allowAutoAssignmentOfNewTasksToCurrentUser is true.
		// Every call made from within this class passes true.
		if (!User.hasPermission(db, cn, currentUserId, Permission.PERMISSION_MODIFY_TASKS.getPermissionId()) && !allowAutoAssignmentOfNewTasksToCurrentUser)
		{
			throw new ApplicationException(-106);
		}
		// The destination list is fetched with Boolean.TRUE as the filter parameter, while the
		// source list above uses null. Duplicate detection therefore only sees the destination
		// tasks that filter selects.
		return copyTasksIfAppropriate(
			db,
			cn,
			currentUserId,
			allowAutoAssignmentOfNewTasksToCurrentUser,
			dstIssueId,
			getVectorHashMapsForIssueTasks(db, cn, new Object[]{dstIssueId, Boolean.TRUE}),
			tasksNeedingCheck,
			addedTaskIds);
	}	
	
	
	public static Vector<HashMap<String, Object>> getVectorHashMapsForIssueTasks(
		IDatabase  db,
		Connection cn,
		Object[]     parameters)
		throws SQLException, ApplicationException
	{
		final Vector tasks = new Vector();
		final InMemoryResultSet taskSummaryInfo = null;

		// Fetch all tasks for the issue...
		final QueryProcedure sp = new QueryProcedure(SQL_TASK_LIST_FOR_ISSUE_ID, 0);
		try
		{
			// parameters is {issueId, filter}. The filter value feeds the IFNOTNULL condition of
			// SQL_TASK_LIST_FOR_ISSUE_ID; callers in this class pass null or Boolean.TRUE. Rows
			// come back in TaskOrder.
			db.execute(cn, sp, parameters);
			InMemoryResultSet rs = sp.getInMemoryResultSet(db);			
			for (int nTaskLoop = 0; nTaskLoop < rs.getCountRows(); nTaskLoop++)
			{
				final HashMap taskInfoMap = new HashMap();
				taskInfoMap.put("AssignedUserId", rs.getObject(nTaskLoop, "AssignedUserId"));
				taskInfoMap.put("TaskId", rs.getObject(nTaskLoop, "TaskId"));
				taskInfoMap.put("UserName", (String)rs.getObject(nTaskLoop, "UserName"));
				taskInfoMap.put("WorkPlanned", rs.getObject(nTaskLoop, "WorkPlanned"));
				taskInfoMap.put("TaskSummary", (String)rs.getObject(nTaskLoop, "TaskSummary"));
				taskInfoMap.put("CompleteFlag", rs.getObject(nTaskLoop, "Complete"));
				taskInfoMap.put("TaskDescription", (String)rs.getObject(nTaskLoop, "TaskDescription"));				
				tasks.add(taskInfoMap);
			}
		}
		finally
		{
			sp.close();
		}
		return tasks;
	}
	
	// Get all the task ids associate with a particular issue
	
	public static HashMap<Integer,Integer> getHashMapsForIssueTasks(
			IDatabase  db,
			Connection cn,
			Integer    currentLoggedOnUserId,
			Integer    issueId)
			throws SQLException, ApplicationException
	{
		final InMemoryResultSet taskSummaryInfo = null;
		
		final HashMap<Integer,Integer> tasks = new HashMap<Integer,Integer>();
	
		final QueryProcedure sp = new QueryProcedure(SQL_GET_ISSUE_TASKS, 0);
		try
		{
			db.execute(cn, sp, new Object[] {issueId});
			InMemoryResultSet rs = sp.getInMemoryResultSet(db);			
			for (int nTaskLoop = 0; nTaskLoop < rs.getCountRows(); nTaskLoop++)
			{
			
				// Key and value are both the task id, so the map is used as a set.
				tasks.put((Integer) rs.getObject(nTaskLoop, "TaskId"), (Integer) rs.getObject(nTaskLoop, "TaskId"));
				
			}
		}
		finally
		{
			sp.close();
		}
		return tasks;
	}
	
	// Delete a set of tasks
	
	public static void deleteIssueTasks(
		IDatabase  db,
		Connection cn,
		Integer    currentLoggedOnUserId,
		HashMap<Integer,Integer> taskMap)
			throws ApplicationException, SQLException {

		Iterator taskterator = taskMap.entrySet().iterator();
		Map.Entry mapEntry = null;
		while((taskterator.hasNext()))
		{
			mapEntry = (Map.Entry)taskterator.next();
			Task.deleteTask(db, 
					cn, 
					currentLoggedOnUserId, 
					(Integer) mapEntry.getKey());	
		}
	}
	
	// Delete all the tasks of an issue
	
	public static void deleteIssueTasks(
		IDatabase  db,
		Connection cn,
		Integer    currentLoggedOnUserId,
		Integer    issueId)
			throws ApplicationException, SQLException {
		
		deleteIssueTasks(db,
				cn,
				currentLoggedOnUserId,
				getHashMapsForIssueTasks(db,cn,currentLoggedOnUserId,issueId));
	}
	
	// Delete the tasks of an issue that have no work done
	
	public static void deleteIssueTasksWithNoWorkDone(
			IDatabase  db,
			Connection cn,
			Integer    currentLoggedOnUserId,
			Integer    issueId)
				throws ApplicationException, SQLException {
			
			// Get set of tasks with no work done
		
			final QueryProcedure sp = new QueryProcedure(SQL_GET_ISSUE_TASKS_WITH_NO_WORK_DONE, 0);
			try
			{
				// The LEFT JOIN in the query treats a task with no tblCacheTaskValues row as
				// having no work done, so such tasks are deleted too.
				db.execute(cn, sp, new Object[] {issueId});
				InMemoryResultSet rs = sp.getInMemoryResultSet(db);			
				for (int nTaskLoop = 0; nTaskLoop < rs.getCountRows(); nTaskLoop++)
				{
				
					Task.deleteTask(db, 
							cn, 
							currentLoggedOnUserId, 
							(Integer) rs.getObject(nTaskLoop, "TaskId"));
				}
			}
			finally
			{
				sp.close();
			}
		}
		
	
	/**
	 * Note the argument positions. copyTasksFromTaskSet passes the destination issue's task list
	 * as vecTasksNeedingCheck and the source task set's list as vecAllSrcTaskFields. Every source
	 * task is tried, and the result is true if any copy was unassigned. Tasks created here are not
	 * added to vecTasksNeedingCheck, so two identical tasks in the source set are both copied.
	 */
	private static boolean copyTasksIfAppropriate(
		IDatabase db, 
		Connection cn, 
		Integer loggedOnUserId, 
		boolean fBypassPermissionChecks, 
		Integer targetIssueId,
		Vector<HashMap<String, Object>> vecTasksNeedingCheck, 
		Vector<HashMap<String, Object>> vecAllSrcTaskFields, 
		Set<Integer> setAddedTaskIds) 
	throws ApplicationException, SQLException 
	{
		boolean fNewTaskListed = false;
		final Iterator srcTaskIter = vecAllSrcTaskFields.iterator();
		while (srcTaskIter.hasNext())
		{
			final HashMap mapTaskFields = (HashMap)srcTaskIter.next(); 
			if (copyTaskIfAppropriate(db, cn, loggedOnUserId, fBypassPermissionChecks, mapTaskFields, vecTasksNeedingCheck, targetIssueId, setAddedTaskIds))
			{
				fNewTaskListed = true;
			}
		}
		return fNewTaskListed;
	}


	/**
	 * Copies one task-set task into the target issue unless getIdOfMatchingDstTask finds an
	 * equivalent there. The new task id is added to setAddedTaskIds. The result is true only when
	 * the created task has no assignee.
	 */
	private static boolean copyTaskIfAppropriate(
		IDatabase db,
		Connection cn, 
		Integer loggedOnUserId, 
		boolean fBypassPermissionChecks, 
		HashMap<String, Object> mapTaskFields, // task to be copied
		Vector<HashMap<String, Object>> vecAllOtherTasks, 
		Integer targetIssueId,
		Set<Integer> setAddedTaskIds) 
	throws ApplicationException,
		   SQLException 
	{
		// Copy the task only if no existing task assigned to the same user with the same summary exists
		// (a matching task id of 0 means no such task)...
		final Integer origCopiedTaskId = getIdOfMatchingDstTask(loggedOnUserId, mapTaskFields, vecAllOtherTasks);
		if (origCopiedTaskId.equals(0))
		{
			// Copy task...
			Integer taskAssignedUserId;
			// The 998 check is repeated here so the new task gets the same resolved assignee that
			// the duplicate check compared against.
			if (getAssignedUserIdFromTaskHashMap(mapTaskFields) != null && getAssignedUserIdFromTaskHashMap(mapTaskFields).intValue() == com.valdalor.webapp.ketura.constants.Constants.USER_PERFORMING_ACTION_USER_ID)
			{
				// Copying a task to an issue that assigns the task to the current user...
				taskAssignedUserId = loggedOnUserId;
			}
			else
			{
				taskAssignedUserId = getAssignedUserIdFromTaskHashMap(mapTaskFields);
			}
			setAddedTaskIds.add(Task.createTask(db,
				cn, loggedOnUserId, 
				taskAssignedUserId, 
				targetIssueId, 
				Boolean.FALSE, 
				getSummaryFromTaskHashMap(mapTaskFields), 
				getWorkPlannedFromTaskHashMap(mapTaskFields), 
				getWorkPlannedFromTaskHashMap(mapTaskFields), 
				null, 
				getDescriptionFromTaskHashMap(mapTaskFields)));
			// True means the copy was left unassigned. Through addIssueStateTaskSet this becomes
			// IssueDetails.wereOneOrMoreUnassignedTasksAdded.
			return taskAssignedUserId == null;
		}
		return false;
	}

	
	public static boolean addIssueStateTaskSet(
		IDatabase   db,
		Connection  cn,
		Integer     currentLoggedOnUserId,
		boolean     fAllowAutoAssignmentOfNewTasksToCurrentUser,
		Integer     iComponentId,
		Integer     iIssueId,
		Integer     nIssueState,
		Set<Integer> setAddedTaskIds)
	throws ApplicationException,
		   SQLException
	{
		boolean fNewTasksUnassigned = false;
		final Integer iTaskSetIdAssociatedWithIssueStateChange = getTaskSetIdAssociatedWithIssueStateChange(db, cn, iComponentId, nIssueState);
		if (iTaskSetIdAssociatedWithIssueStateChange != null)
		{
			fNewTasksUnassigned = copyTasksFromTaskSet(
				db, 
				cn, 
				currentLoggedOnUserId, 
				fAllowAutoAssignmentOfNewTasksToCurrentUser, 
				iTaskSetIdAssociatedWithIssueStateChange, 
				iIssueId, 
				setAddedTaskIds);
		}
		return fNewTasksUnassigned;
	}


	public static Integer getTaskSetIdAssociatedWithIssueStateChange(IDatabase db,
			Connection cn, Integer iComponentId, Integer nIssueState) throws SQLException,
			ApplicationException {
		Integer iTaskSetIdAssociatedWithIssueStateChange = null;
		final QueryProcedure sp = new QueryProcedure(
			SQL_TASK_SET_AND_ISSUE_STATE_ASSOCIATION_FOR_COMPONENT, 0);
		try
		{
			db.execute(cn, sp, new Object[] { iComponentId, nIssueState });

			final InMemoryResultSet rs = sp.getInMemoryResultSet(db);

			// Only the first row is used if more than one task set is linked to this component and
			// state. The result is null when none is linked.
			if (rs.getCountRows() > 0) {
				iTaskSetIdAssociatedWithIssueStateChange = (Integer) rs.getObject(0, 1);
			}
		}
		finally {
			sp.close();
		}
		return iTaskSetIdAssociatedWithIssueStateChange;
	}


	/**
	 * Looks through the destination issue's tasks for one equivalent to the source task and
	 * returns its id, or 0. An assignee of 998 on the source side is resolved to loggedOnUserId
	 * for each call, so the same task-set task can match different destination tasks for different
	 * logged-on users.
	 */
	private static Integer getIdOfMatchingDstTask(
		Integer loggedOnUserId, 
		HashMap<String, Object> mapSrcTaskToBeCopiedFields, 
		Vector<HashMap<String, Object>> vecAllOtherTasks)
	{
		// Compare all tasks
		final Iterator otherTaskIter = vecAllOtherTasks.iterator();
		while (otherTaskIter.hasNext())
		{
			final HashMap mapOtherTaskFields = (HashMap)otherTaskIter.next();
			// A null assigned user id is replaced by
			// REPLACEMENT_VALUE_FOR_NULL_FOR_COMPARISON_PURPOSES_ONLY (-9999) on both sides, so
			// Integer.equals can match two unassigned tasks. A null on only one side never matches
			// a real user id.
			Integer assignedUserIdOfEntryBeingReviewed = getAssignedUserIdFromTaskHashMap(mapOtherTaskFields) == null ? REPLACEMENT_VALUE_FOR_NULL_FOR_COMPARISON_PURPOSES_ONLY : getAssignedUserIdFromTaskHashMap(mapOtherTaskFields);
			final Integer assignedUserIdOfCopiedTask = getAssignedUserIdFromTaskHashMap(mapSrcTaskToBeCopiedFields) == null ? REPLACEMENT_VALUE_FOR_NULL_FOR_COMPARISON_PURPOSES_ONLY : getAssignedUserIdFromTaskHashMap(mapSrcTaskToBeCopiedFields);
			// 998 stands for the current user
			final Integer assignedUserIdOfCopiedTaskResolved = (assignedUserIdOfCopiedTask.intValue() == com.valdalor.webapp.ketura.constants.Constants.USER_PERFORMING_ACTION_USER_ID) ? loggedOnUserId : assignedUserIdOfCopiedTask;

			// A destination task counts as already present only when the resolved assignee and the
			// summary both match. Summaries are compared case-sensitively with equals, and
			// description and planned work are ignored.
			if (assignedUserIdOfEntryBeingReviewed.equals(assignedUserIdOfCopiedTaskResolved))
			{
				if (getSummaryFromTaskHashMap(mapOtherTaskFields).equals(getSummaryFromTaskHashMap(mapSrcTaskToBeCopiedFields)))
				{
					return getTaskIdFromTaskHashMap(mapOtherTaskFields);
				}
			}
		}
		// 0 is the "no match" result that copyTaskIfAppropriate tests with equals(0), so a
		// destination task whose id is 0 could not be told apart from no match.
		return 0;
	}


	private static Integer getAssignedUserIdFromTaskHashMap(HashMap<String, Object> mapTaskFields)
	{
		if (!mapTaskFields.containsKey("AssignedUserId"))
		{
			throw new IllegalStateException("mapTaskFields should contain an item with key AssignedUserId.");
		}
		return (Integer)mapTaskFields.get("AssignedUserId");
	}


	private static Long getWorkPlannedFromTaskHashMap(HashMap<String, Object> mapTaskFields)
	{
		if (!mapTaskFields.containsKey("WorkPlanned"))
		{
			throw new IllegalStateException("mapTaskFields should contain an item with key WorkPlanned.");
		}
		return ((Number)mapTaskFields.get("WorkPlanned")).longValue();
	}


	private static Integer getTaskIdFromTaskHashMap(HashMap<String, Object> mapTaskFields)
	{
		if (!mapTaskFields.containsKey("TaskId"))
		{
			throw new IllegalStateException("mapTaskFields should contain an item with key TaskId.");
		}
		return (Integer)mapTaskFields.get("TaskId");
	}


	private static String getSummaryFromTaskHashMap(HashMap<String, Object> mapTaskFields)
	{
		if (!mapTaskFields.containsKey("TaskSummary"))
		{
			throw new IllegalStateException("mapTaskFields should contain an item with key TaskSummary.");
		}
		return (String)mapTaskFields.get("TaskSummary");
	}
	
	private static String getDescriptionFromTaskHashMap(HashMap<String, Object> mapTaskFields)
	{
		if (!mapTaskFields.containsKey("TaskDescription"))
		{
			throw new IllegalStateException("mapTaskFields should contain an item with key TaskDescription.");
		}
		return (String)mapTaskFields.get("TaskDescription");
	}
	
	/**
	* Does the associated issue for the given id exist?
	*
	* @param db the database  connection.
	* @param cn the database  connection.
	* @param issueId the issue id to check for existence.
	* @return TRUE if the issue record exist, FALSE otherwise.
	* @exception ApplicationException if a non database error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static boolean issueExists(
		IDatabase  db,
		Connection cn,
		Integer    issueId)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		// A null id returns false without a query. Task set definitions are not issues here.
		return issueId == null ? false : Utils.recordExists(
			db, cn, SQL_DOES_ISSUE_EXIST, new Object[] { issueId });
	}
	
	/**
	* Does the task set for the given task set definition id exist?
	*
	* @param db the database  connection to use.
	* @param cn the database  connection to use.
	* @param issueId the issue id to check for existence.
	* @return TRUE if the task set record exist, FALSE otherwise.
	* @exception ApplicationException if a non database error occurs.
	* @exception SQLException if a JDBC call fails.
	*/

	public static boolean taskSetExists(
		IDatabase  db,
		Connection cn,
		Integer    issueId)
	throws ApplicationException,
		   SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		// The mirror of issueExists: only rows with IssueType -1 count.
		return issueId == null ? false : Utils.recordExists(
			db, cn, SQL_DOES_TASK_SET_EXIST, new Object[] { issueId });
	}
	/**
	* Returns a numeric id extracted from a string. The purpose is to parse strings that may have been formatted by
	* a particular method for display (checked by referring to the prefix used as specified in {@link Issue#getObjectNameForIssue(Integer)}).
	* A numeric value in the string is extracted an parsed.
	* 
	* @param sFormattedString specifies the string to be parsed
	* @return the id extracted and parsed from a string
	* @throws ApplicationException
	*/
	public static int parseId(String sFormattedString)
	throws ApplicationException
	{
		// check the character value is a letter and if so see that it is either an I
		if (Character.isLetter(sFormattedString.charAt(0)) && sFormattedString.charAt(0) != 'I' && sFormattedString.charAt(0) != Character.toLowerCase('I'))
		{
			  throw new ApplicationException(-12031, "String prefix must be an i or an I");
		}
		// Accepts "I42", "i42" or "42", each giving 42. Any other leading letter, as in "T42",
		// fails above with -12031. "I" alone leaves an empty number and also fails with -12031.
		try
		{

		    // parse the numeric part, skipping a letter prefix if present
		    return Character.isLetter(sFormattedString.charAt(0)) ? Integer.parseInt(sFormattedString.substring(1, sFormattedString.length())) : Integer.parseInt(sFormattedString.substring(0, sFormattedString.length()));
		}
		catch(NumberFormatException exception)
		{
			throw new ApplicationException(-12031, "Failed to parse string as object id. The format of the string is not a number.", exception);
		}
	}
	/**
	 * Gets a hashmap containing the related issues of iIssueId
	 * @param db
	 * @param cn
	 * @param IsdirectRelation
	 * @param hashmapofRelatedIssues to store related issues
	 * @param issueId
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static void getHashMapOfRelatedIssues(IDatabase db, Connection cn, Boolean IsdirectRelation, HashMap<Integer, Boolean> hashmapofRelatedIssues, Integer issueId)
	throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		InMemoryResultSet RelatedIssues;
		QueryProcedure sp = new QueryProcedure(SQL_GET_RELATED_ISSUES1, 0);
		try
		{
			db.execute(cn, sp, new Object[] {issueId});
			RelatedIssues = sp.getInMemoryResultSet(db);
		}
		finally
		{
			sp.close();
		}
		// Relations are stored as ordered pairs. The two queries cover the issue appearing as
		// IssueId1 and as IssueId2.
		for (int rowNo = 0; rowNo < RelatedIssues.getCountRows(); rowNo++)
		{
			// A key already in the map keeps its flag, so the first pass that reaches an issue
			// decides whether it is direct.
			if (!hashmapofRelatedIssues.containsKey(RelatedIssues.getObject(rowNo,1)))
			{	// if does not exist then add into map
				hashmapofRelatedIssues.put((Integer) RelatedIssues.getObject(rowNo,1), IsdirectRelation);
			}
		}
				sp = new QueryProcedure(SQL_GET_RELATED_ISSUES2, 0);
				try
				{
					db.execute(cn, sp, new Object[] {issueId});
					RelatedIssues = sp.getInMemoryResultSet(db);
				}
				finally
				{
					sp.close();
				}
		for (int rowNo = 0; rowNo < RelatedIssues.getCountRows(); rowNo++)
		{
			if (!hashmapofRelatedIssues.containsKey(RelatedIssues.getObject(rowNo,1)))
			{ // if does not exist then add into map
				hashmapofRelatedIssues.put((Integer) RelatedIssues.getObject(rowNo,1), IsdirectRelation);
			}
		}
	}
	
	
	/**
	 * loops through the map untill no new values are added.
	 * @param db
	 * @param cn
	 * @param IsdirectRelation
	 * @param hashmapofRelatedIssues
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static void setRelatedIssues(IDatabase db, Connection cn, Boolean IsdirectRelation, HashMap<Integer, Boolean> hashmapofRelatedIssues)
	throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		// Expands the map by one relation hop per call, until a pass adds no new key. Only the
		// first pass uses the caller's flag; each recursive pass uses false, so issues first
		// reached two or more hops away are stored as false. The recursion ends because the map
		// only grows and a pass must add a key to continue. Each pass re-queries every key already
		// in the map.
		int count= hashmapofRelatedIssues.size();
		Object arrayIssueID[]= hashmapofRelatedIssues.keySet().toArray();
		 for (int i = 0; i < arrayIssueID.length; i++)
		 { 
			 getHashMapOfRelatedIssues(db, cn, IsdirectRelation, hashmapofRelatedIssues, (Integer) arrayIssueID[i]);
		}
		 if (count == hashmapofRelatedIssues.size())
		 {//if no new item added into map stop
			 return;
		 }
		 setRelatedIssues(db, cn, Boolean.valueOf(false), hashmapofRelatedIssues);
	}
	
	
	/**
	 * initialises a hashmap and calls a function setRelatedIssues and returns the issues
	 * directly related to the specified issue.

	 * @param db
	 * @param cn
	 * @param issueId
	 * @return
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static HashMap<Integer, Boolean> getDirectRelatedIssues(IDatabase db, Connection cn, Integer issueId)
	throws ApplicationException, SQLException
	{
		
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		HashMap<Integer, Boolean> hashmapofRelatedIssues = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> directRelatedIssues = new HashMap<Integer, Boolean>();
		// Seeds the map with the issue itself marked true, so it also appears in the result.
		// Example with relations A-B and B-C: the first pass adds B as true, the second adds C as
		// false, and the third adds nothing. The result is {A, B}.
		hashmapofRelatedIssues.put(issueId, true);
		setRelatedIssues(db, cn, Boolean.valueOf(true), hashmapofRelatedIssues);
		Iterator entries = hashmapofRelatedIssues.entrySet().iterator();
		while (entries.hasNext()) {
		    Map.Entry thisEntry = (Map.Entry) entries.next();
		    if ((Boolean) thisEntry.getValue())
		    {
		    	directRelatedIssues.put((Integer) thisEntry.getKey(), Boolean.valueOf(true));
			}
		}
		return directRelatedIssues;
	}
	
	/**
	 * This prefixes the passed issue id with some characters for display purposes so that the user is aware
	 * as they step through the system that they are dealing with related but different objects (Issues,
	 * Tasks, etc.).
	 * @param iIssueId the id of the issue for which the object name with prefix is to be generated.
	 * @return the object name for the issue specified as a string with characters attached to the front of the
	 * 		   issue numeric id for user identification clarification purposes.  
	 * @throws NullPointerException if iIssueId is null.
	 */
	public static String getObjectNameForIssue(Integer iIssueId)
	{
		if (iIssueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");			
		}
		// parseId accepts this "I" prefix, so the two must change together.
		return "I" + iIssueId.toString();		
	}
	
	
	/**
	 * This prefixes the passed task set id with some characters for display purposes so that the user is aware
	 * as they step through the system that they are dealing with related but different objects (Issues,
	 * Tasks, etc.).
	 * @param iIssueId the id of the task set for which the object name with prefix is to be generated.
	 * @return the object name for the task set specified as a string with characters attached to the front of the
	 * 		   numeric id for user identification clarification purposes.  
	 * @throws NullPointerException if iIssueId is null.
	 */
	private static String getObjectNameForTaskSet(Integer iIssueId)
	{
		if (iIssueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");			
		}
		// Task sets use "TS", which parseId does not accept.
		return "TS" + iIssueId.toString();		
	}


	
	public static void removeIssueIdFromCaches(IDatabase db, Connection cn, Integer issueIdToInvalidate) throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (issueIdToInvalidate == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		// Clears the three cache tables keyed by issue id, without rebuilding them.
		Utils.executeUpdateProcedureAndReturnRowCount(
				db,
				cn,
				SQL_DELETE_ISSUE_FROM_CACHE_BY_ISSUE_ID,
				new Object[] { issueIdToInvalidate },
				false);	
		Utils.executeUpdateProcedureAndReturnRowCount(
				db,
				cn,
				SQL_DELETE_USER_ISSUE_VALUES_FROM_CACHE_BY_ISSUE_ID,
				new Object[] { issueIdToInvalidate },
				false);
		Utils.executeUpdateProcedureAndReturnRowCount(
				db,
				cn,
				SQL_DELETE_ROWS_FROM_USER_SCHEDULE_DATES_CACHE,
				new Object[] { issueIdToInvalidate },
				false);		
	}
	
	
	/**
	* Updates the values in the two work value caches (tblCacheIssueValues and
	* tblCacheIssueWorkByUser) for the specified issues. This should only be called by
	* methods that enter and terminate transactions correctly as the caches for
	* an issue need to be refreshed only once in a transaction after all
	* the steps for a functional delta (e.g. add task, update task, delete task,
    * etc.) have completed and before a commit is issued on the connection.
    * 
    * Note: This method does not commit.
    * 
    * @param db the database connection to use.
    * @param cn the database connection to use.
    * @param issueIds specify the ids of the issues
    * @throws ApplicationException 
    * @throws SQLException 
	*/
	public static void refreshIssueWorkValuesCachesForIssue(final IDatabase db, final Connection cn, int[] issueIds) throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		// tblCacheIssueValues is rebuilt before tblCacheIssueWorkByUser, and neither step commits.
		refreshCacheIssueValues(db, cn, issueIds);
		refreshTblCacheIssueWorkByUser(db, cn, issueIds);
	}
	
	
	/**
	* Updates the values in the two work value caches (tblCacheIssueValues and
	* tblCacheIssueWorkByUser) for the issue of a task. This should only be called by
	* methods that enter and terminate transactions correctly as the caches for
	* an issue need to be refreshed only once in a transaction after all
	* the steps for a functional delta (e.g. add task, update task, delete task,
    * etc.) have completed and before a commit is issued on the connection.
    * 
    * Note: This method does not commit.
    * 
    * @param db the database connection to use.
    * @param cn the database connection to use.
    * @param taskId specify the id of the task
    * @throws ApplicationException 
    * @throws SQLException 
	*/
	public static void refreshIssueWorkValuesCachesForIssueOfTask(final IDatabase db, final Connection cn, final int taskId) throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		final int[] issueIds = new int[1];
		try
		{
			issueIds[0] = Task.getIssueIdOfTask(db, cn, taskId);
		}
		catch(RuntimeException runExc)
		{
			// Runtime exceptions pass through unchanged. Checked ones are wrapped as -10000.
			throw runExc;
		}
		catch(Exception exc)
		{
			throw new ApplicationException(-10000, "Failed get issue id of task when refreshing work value cache tables for a task id..", exc);
		}
		refreshCacheIssueValues(db, cn, issueIds);
		refreshTblCacheIssueWorkByUser(db, cn, issueIds);
	}
	
	
	private static void refreshCacheIssueValues(IDatabase db, Connection cn, int[] issueIds) throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		final Object[][] parameters = new Object[issueIds.length][1];
		for (int i = 0; i < issueIds.length; i++)
		{
			parameters[i] = new Object[]{issueIds[i]};
		}
		try
		{
			// Delete then insert for each issue, so each issue keeps exactly one cache row.
			Utils.executeBatchUpdateProcedureAndReturnRowCounts(
				db,
				cn,
				SQL_DELETE_ISSUE_FROM_CACHE_BY_ISSUE_ID,
				parameters,
				false);		
			// The insert LEFT JOINs tasks to the issue, so an issue with no tasks still gets a row
			// of zeros with both flags 0. An id with no tblIssues row gets no row. The first flag
			// is 1 if any incomplete task has WorkPlanned 0. The second is 1 if any unassigned
			// task has WorkRemaining above 0.
			Utils.executeBatchUpdateProcedureAndReturnRowCounts(
				db,
				cn,
				SQL_INSERT_ISSUE_INTO_CACHE_BY_ISSUE_ID,
				parameters,
				true);
		}
		catch(Exception exc)
		{
			// Every failure, ApplicationException included, is rewrapped as -10000, whereas
			// refreshTblCacheIssueWorkByUser passes ApplicationException through unchanged.
			throw new ApplicationException(-10000, "Failed to update issue values cache for issue ids " + Arrays.toString(issueIds), exc);
		}
	}
	
	
	private static void refreshTblCacheIssueWorkByUser(IDatabase db, Connection cn, int[] issueIds) throws ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		final Object[][] parametersDelete = new Object[issueIds.length][1];
		// The insert binds the issue id twice, once for each half of its UNION ALL.
		final Object[][] parametersInsert = new Object[issueIds.length][2];
		for (int i = 0; i < issueIds.length; i++)
		{
			final Integer iIssueId = Integer.valueOf(issueIds[i]);
			parametersDelete[i] = new Object[]{iIssueId};
			parametersInsert[i] = new Object[]{iIssueId, iIssueId};
		}		
		try
		{
			Utils.executeBatchUpdateProcedureAndReturnRowCounts(
				db,
				cn,
				SQL_DELETE_USER_ISSUE_VALUES_FROM_CACHE_BY_ISSUE_ID,
				parametersDelete,
				false);
			// Per-user rows come from two sources joined by UNION ALL: logged durations per user
			// who logged them, and WorkPlanned/WorkRemaining per assigned user. Unassigned tasks
			// produce a row with a null UserId, which the readers here exclude. ActualEndDateTime
			// is filled from the latest work entry EndDateTime. Example: user 5 logs 3 on a task
			// assigned to user 7 with 10 planned and 4 remaining; this gives user 5 with done 3,
			// planned 0, remaining 0, and user 7 with done 0, planned 10, remaining 4.
			Utils.executeBatchUpdateProcedureAndReturnRowCounts(
				db,
				cn,
				SQL_INSERT_USER_ISSUE_VALUES_INTO_CACHE_BY_ISSUE_ID,
				parametersInsert,
				false);
		}
		catch(ApplicationException appExc)
		{
			// Rethrow application exceptions unchanged...
			throw appExc;
		}
		catch(Exception exc)
		{
			throw new ApplicationException(-10000, "Failed to update user issue values cache for issue ids " + Arrays.toString(issueIds), exc);
			
		}	
	}
	
	
	/**
	 * Returns true if work is remaining for the specified issue (not necessarily assigned to any user).
	 * @param db
	 * @param cn
	 * @param iIssueId
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static boolean isWorkLeftOnIssue(IDatabase db, Connection cn, Integer iIssueId)
	throws SQLException, ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iIssueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		// A task set id fails this check, as does an unknown id.
		if (!issueExists(db, cn, iIssueId))
		{
			throw new IllegalArgumentException("iIssueId must exist.");
		}
		final QueryProcedure qp = new QueryProcedure(
			SQL_GET_TASKS_LEFT_ON_ISSUE_WITH_WORK_LEFT, 0);
		try
		{
			db.execute(cn, qp, new Object[] { iIssueId });
			final InMemoryResultSet rs = qp.getInMemoryResultSet(db);
			if (rs.getCountRows() > 0)
			{
				return true;
			}
		}
		finally
		{
			qp.close();
		}
		return false;
	}
	
	
	/**
	 * Returns true if work is remaining for the specified issue and not assigned to any user.
	 * @param db
	 * @param cn
	 * @param iIssueId
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static boolean isWorkLeftOnIssueNotAssignedToUsers(IDatabase db, Connection cn, Integer iIssueId)
	throws SQLException, ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iIssueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (!issueExists(db, cn, iIssueId))
		{
			throw new IllegalArgumentException("iIssueId must exist.");
		}
		final QueryProcedure qp = new QueryProcedure(
			SQL_GET_TASKS_LEFT_ON_ISSUE_WITH_WORK_LEFT_AND_NOT_ASSIGNED_TO_A_USER, 0);
		try
		{
			db.execute(cn, qp, new Object[] { iIssueId });
			final InMemoryResultSet rs = qp.getInMemoryResultSet(db);
			if (rs.getCountRows() > 0)
			{
				return true;
			}
		}
		finally
		{
			qp.close();
		}
		return false;
	}
	
	
	/**
	 * Returns a mapping of user id to work done plus work remaining for each user for
	 * a specified issue
	 * @param db
	 * @param cn
	 * @param iIssueId specify the id of the issues to be considered
	 * @return a mapping of user id to work done plus work remaining for each user for
	 *         a specified issue
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static HashMap<Integer, Long> work(
		IDatabase db, 
		Connection cn, 
		Integer iIssueId)
	throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		// A null or unknown id, including a task set id, ends in the NullPointerException below.
		if (iIssueId != null && issueExists(db, cn, iIssueId))
		{
			final HashMap<Integer, Long> mapUserIdToWorkLeft = new HashMap<Integer, Long>();
			final QueryProcedure qp = new QueryProcedure(
				SQL_GET_TOTAL_WORK_DONE_PLUS_WORK_REMAINING_FOR_USER_ON_ISSUE, 0);
			try
			{
				db.execute(cn, qp, new Object[]{iIssueId});
				final InMemoryResultSet rs = qp.getInMemoryResultSet(db);
				for (int nRowIndex = 0; nRowIndex < rs.getCountRows(); nRowIndex++)
				{
					final Integer iUserId = (Integer)rs.getObject(nRowIndex, "UserId");
					// rows with a null user id (items not assigned to a user) are skipped.
					if (iUserId != null)
					{
						// Both totals are cast to Long, so the SUM columns must come back from
						// Utils.getNumber as Long. Example: done 6 and remaining 4 give 10.
						final long totalWorkLeft = ((Long)Utils.getNumber(rs.getObject(nRowIndex, "TotalWorkDone"))).longValue() +
							                       ((Long)Utils.getNumber(rs.getObject(nRowIndex, "TotalWorkRemaining"))).longValue();
						mapUserIdToWorkLeft.put(iUserId, Long.valueOf(totalWorkLeft));					
					}
				}
			}
			finally
			{
				qp.close();
			}
			return mapUserIdToWorkLeft;
		}
		else
		{
			throw new NullPointerException("iIssueId must not be null and must exist.");	
		}
	}

	
	/**
	 * Returns a mapping of user ids to the work left for each user using a efficient cache query.
	 * @param db
	 * @param cn
	 * @param issueIds an array of issue ids to be considered.
	 * @return a mapping of user ids to the work left for each user using a efficient cache query.
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static HashMap<Integer, Long> workByUser(
		IDatabase db, 
		Connection cn, 
		Integer[] issueIds)
	throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		final HashMap<Integer, Long> mapUserIdToWorkLeft = new HashMap<Integer, Long>();
		// A null or empty array returns an empty map without querying.
		if (issueIds != null && issueIds.length != 0)
		{
			String sListOfIssueIds = Utils.convertArrayToCommaSeperatedList(issueIds);
			// replaceFirst treats its first argument as a regex and the second as a replacement.
			// The id list is inserted literally as long as it holds no '$' or '\\'.
			final String sGetWorkSQL = SQL_GET_TOTAL_WORK_DONE_PLUS_WORK_REMAINING_FOR_USER_ON_ISSUES.replaceFirst(
				"%LIST_OF_ISSUE_IDS%", sListOfIssueIds);		
			
			final QueryProcedure qp = new QueryProcedure(sGetWorkSQL, 0);
			try
			{
				db.execute(cn, qp);
				final ResultSetRowWalker rw = qp.getResultSetRowWalker(db);
				while (rw.next())
				{
					final Integer iUserId = (Integer)rw.getObject("UserId");
					// rows with a null user id (items not assigned to a user) are skipped.
					if (iUserId != null)
					{
						final long totalWorkLeft = ((Long)Utils.getNumber(rw.getObject("TotalWorkDone"))).longValue() +
							                       ((Long)Utils.getNumber(rw.getObject("TotalWorkRemaining"))).longValue();
						mapUserIdToWorkLeft.put(iUserId, Long.valueOf(totalWorkLeft));					
					}
				}
			}
			finally
			{
				qp.close();
			}
		}
		return mapUserIdToWorkLeft;
	}


	/**
	 * Returns the earliest date any work associated with an issue has been started for a specified milestone.
	 * @param db
	 * @param cn
	 * @param iMilestoneId specify the milestone id
	 * @param iIssueId specify the issue id
	 * @return the earliest date any work associated with an issue has been started for a specified milestone.
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static final Timestamp getActualStartDateOfIssue(
		IDatabase db,
		Connection cn, 
		Integer iMilestoneId,
		Integer iIssueId)
	throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iMilestoneId == null)
		{
			throw new NullPointerException("iMilestoneId must not be null.");
		}	
		final InMemoryResultSet ActualDates = getActualDatesOfIssue(
			db,
			cn,
			iMilestoneId,
			iIssueId);
		// The aggregate query always returns one row. MinStartDateTime is null when no per-user
		// cache row exists for the issue, or when the issue is not in that milestone.
		final Timestamp tsActualStartDate = (Timestamp)ActualDates.getObject(0, "MinStartDateTime");
		return tsActualStartDate;
	}
	
	
	/**
	 * Returns the latest date any work associated with an issue has ended for a specified milestone.
	 * @param db
	 * @param cn
	 * @param iMilestoneId specify the milestone id
	 * @param iIssueId specify the issue id
	 * @return the latest date any work associated with an issue has ended for a specified milestone.
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static final Timestamp getActualEndDateOfIssue(
		IDatabase db,
		Connection cn, 
		Integer iMilestoneId,
		Integer iIssueId)
	throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iMilestoneId == null)
		{
			throw new NullPointerException("iMilestoneId must not be null.");
		}	
		final InMemoryResultSet ActualDates = getActualDatesOfIssue(
			db,
			cn,
			iMilestoneId,
			iIssueId);
		final Timestamp tsActualEndDate = (Timestamp)ActualDates.getObject(0, "MaxEndDateTime");
		return tsActualEndDate;
	}
	
	
	private static InMemoryResultSet getActualDatesOfIssue(
		IDatabase db,
		Connection cn, 
		Integer iMilestoneId,
		Integer iIssueId)
	throws ApplicationException, SQLException
	{
		// These hold only with assertions enabled. The public callers check db, cn and
		// iMilestoneId, but not iIssueId.
		assert(db != null);
		assert(cn != null);
		assert(iMilestoneId != null);
		assert(iIssueId != null);
		final InMemoryResultSet ActualDates = Utils.getInMemoryResultSet(
			db,
			cn,
			SQL_GET_ACTUAL_START_AND_END_DATES_OF_ISSUE,
			new Object[] { iMilestoneId, iIssueId },
			true);
		return ActualDates;
	}
	
	
	/**
	* Fetches the issues associated with the specified user in the user issue work
	* cache and refreshes their cache values.
	*  
	* @param db the database connection to use.
	* @param dbConnection the database connection to use.
	* @param userId the id of the user that needs all the issue cache values
	*        re-calculated.
	* @throws  SQLException 
	* @throws  ApplicationException 
	*/
	public static void refreshIssueWorkValuesCachesForUser(IDatabase db, Connection dbConnection, Integer userId)
	throws SQLException, ApplicationException
	{
		final InMemoryResultSet oSearchResults;
		int aiIssueIds[];
		final QueryProcedure oQueryProcedure = new QueryProcedure(
			SQL_GET_ALL_ISSUE_IDS_ASSOCIATED_WITH_USER_ID_FROM_TBL_CACHE_USER_ISSUE_VALUES,
			0);   
		try
		{
			db.execute(dbConnection, oQueryProcedure, new Object[]{userId});
			oSearchResults = oQueryProcedure.getInMemoryResultSet(db);
			// A user with no cached issue rows needs no refresh.
			if (oSearchResults.getCountRows() == 0)
			{
				// no rows for user, so no updates to perform
				return;
			}
			aiIssueIds = new int[oSearchResults.getCountRows()];
			for (int i = 0; i < aiIssueIds.length; i++)
			{
				aiIssueIds[i] = Utils.getNumber(oSearchResults.getObject(i, "IssueId")).intValue();
			}
		}
		finally
		{
			oQueryProcedure.close();
		}
		// Runs after the query is closed. The ids come from the user's cache rows before they are
		// rebuilt.
		refreshIssueWorkValuesCachesForIssue(db, dbConnection, aiIssueIds);
	}
	
	
	/**
	 * returns true if the issue has a task with incomplete status
	 * @param db
	 * @param cn
	 * @param issueId
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static boolean hasIncompleteTasks(IDatabase db, Connection cn, Integer issueId) throws SQLException, ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}		
		if (issueId == null)
		{
			throw new NullPointerException("iIssueId must not be null.");
		}
		if (!issueExists(db, cn, issueId))
		{
			throw new IllegalArgumentException("iIssueId must exist.");
		}
		// Counts tasks with Complete = 0, regardless of their WorkRemaining.
		final int count = ((Number)Utils.getRecordItem(db, cn, SQL_GET_COUNT_OF_INCOMPLETE_TASKS_OF_AN_ISSUE, new Object[]{issueId}, "CountOfIncompleteTasks")).intValue();
		if (count > 0)
		{
			// at least one task is incomplete
			return true;
		}
		// no incomplete tasks
		return false;	
	}
	
	public static boolean isIssueStateTypeValidForComponent(final IDatabase db, final Connection cn, final Integer issueStateTypeId, final Integer componentId) throws ApplicationException, SQLException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}		
		if (issueStateTypeId == null)
		{
			throw new NullPointerException("iIssueStateTypeId must not be null.");
		}
		if (componentId == null)
		{
			throw new NullPointerException("iComponentId must not be null.");
		}
		// Same acceptance rule as determineAppropriateIssueState: the state must appear in some
		// transition list of the component.
		final Map issueStateTransitionsForComponent = Component.getMapOfIssueStateTransitionForComponent(db, cn, componentId);
		final Iterator iter = issueStateTransitionsForComponent.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			if (((Vector)entry.getValue()).contains(issueStateTypeId))
			{
				return true;
			}
		}
		return false;
	}
	
	
	public static final boolean doesDefaultNewIssueStateAddUnassignedTasks(
		final IDatabase db, 
		final Connection cn, 
		final Integer componentId)
	throws ApplicationException, SQLException
	{
		if ((db == null)||(cn == null))
		{
			throw new NullPointerException("db and/or cn must not be null.");
		}
		// -1 is the state every new issue starts in. A row means the component's task set for that
		// state has at least one unassigned task. This overload takes the parameters before the
		// SQL.
		final InMemoryResultSet rs = Utils.getInMemoryResultSet(
			db, 
			cn, 
			new Object[]{componentId, Integer.valueOf(-1)}, 
			SQL_DOES_DEFAULT_NEW_ISSUE_STATE_ADD_UNASSIGNED_TASKS);
		return rs.getCountRows() > 0;   
	}

	
	/**
	* This method retrieves issue type id using provided issue type Name
	* The result is returned as an Integer object.
	* 
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param sIssueTypeName issue type name associated with the Issue ID
	* @return issue type id associated with supplied issue type name from Database
	* @throws SQLException if a JDBC call fails.
	* @throws ApplicationException is a non databse specific error occurs.
	*/
	public static Integer getIssueTypeIdByIssueTypeName(
		final IDatabase   db,
		final Connection  cn,
		final String	  sIssueTypeName)
		throws SQLException,
			   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		
		// The name must match exactly. Unlike the uniqueness checks, this lookup does not ignore
		// case.
		final Integer iIssueTypeId = 
			(Integer) Utils.getRecordItem(
				db,
				cn,
				SQL_GET_ISSUE_TYPE_ID_BY_ISSUE_TYPE_NAME,
				new Object[] { sIssueTypeName },
				COLNAME_ISSUE_TYPE
			);
		
		return iIssueTypeId;
	}
	
	/**
	* This method retrieves issue severity id using provided issue severity Name
	* The result is returned as an Integer object.
	* 
	* @param db the database connection to use.
	* @param cn the database connection to use.
	* @param sIssueSeverityName issue severity name associated with the Issue ID
	* @return issue severity id associated with supplied issue severity name from Database
	* @throws SQLException if a JDBC call fails.
	* @throws ApplicationException is a non databse specific error occurs.
	*/
	public static Integer getIssueSeverityIdByIssueSeverityName(
		final IDatabase   db,
		final Connection  cn,
		final String	  sIssueSeverityName)
		throws SQLException,
			   ApplicationException
	{
		if ((db == null) || (cn == null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		
		final Integer iIssueSeverityId = 
			(Integer) Utils.getRecordItem(
				db,
				cn,
				SQL_GET_ISSUE_SEVERITY_ID_BY_ISSUE_SEVERITY_NAME,
				new Object[] { sIssueSeverityName },
				"Severity"
			);
		
		return iIssueSeverityId;
	}
	

	/**
	 * Contains miscellaneous details of a created or updated issue.
 	 */
	public static class IssueDetails
	{
		private Integer  m_iNewIssueId;
		/**
		 * null when updateStateForIssue returns early with nothing changed.
		 */
		private Set<Integer> m_setAddedTaskIds; 
		private Integer  m_iNewStateId;
		private boolean m_fOneOrMoreUnassignedTasksAdded;
		/**
		 * Constructs a new issue details object recording attributes as specified.
		 * @param issueId id of the related issue
		 * @param newChildTaskIds list of system generated task ids copied from task sets
		 * @param newStateId id of the state added
		 * @param oneOrMoreUnassignedTasksAdded true if unassigned tasks were added, otherwise false
		 */
		public IssueDetails(
			Integer  issueId,
			Set<Integer> newChildTaskIds, 
			Integer  newStateId,
			boolean oneOrMoreUnassignedTasksAdded)
		{
			m_iNewIssueId = issueId;
			m_setAddedTaskIds = newChildTaskIds;
			m_iNewStateId = newStateId;
			m_fOneOrMoreUnassignedTasksAdded = oneOrMoreUnassignedTasksAdded;
		}
		public Integer getNewIssueId()
		{
			return m_iNewIssueId;
		}
		public void setNewIssueId(Integer newIssueId)
		{
			m_iNewIssueId = newIssueId;
		}
		public Set<Integer> getAddedTaskIds()
		{
			return m_setAddedTaskIds;
		}
		/**
		 * Takes a HashSet, although the getter and the constructor use Set.
		 */
		public void setAddedTaskIds(HashSet<Integer> newChildTaskIds)
		{
			m_setAddedTaskIds = newChildTaskIds;
		}
		public Integer getNewStateId()
		{
			return m_iNewStateId;
		}
		public boolean wereOneOrMoreUnassignedTasksAdded()
		{
			return m_fOneOrMoreUnassignedTasksAdded;
		}
		public void setNewStateId(Integer newStateId)
		{
			m_iNewStateId = newStateId;
		}
	}
}
