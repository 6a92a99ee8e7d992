package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;

/**
 * Static operations on task rows in tblTasks and the rows tied to them: work entries and the
 * tblCacheTaskValues row. Changes raise alerts and log events as they go. Tasks of one issue are
 * ordered by TaskOrder.
 */
public class Task {
   public static final int ASSIGN_ALL_TASKS_TO_USER_ID = 0;
   public static final int ASSIGN_ASSIGNED_TASKS_TO_USER_ID = 1;
   public static final int ASSIGN_UNASSIGNED_TASKS_TO_USER_ID = 2;
   public static final int ASSIGN_INCOMPLETE_TASKS_TO_USER_ID = 3;

   /**
    * This order is the order getAssignOptions returns, not the numeric order of the constants.
    */
   private static final String[] ASSIGN_OPTIONS = new String[]{
           String.valueOf(Task.ASSIGN_ASSIGNED_TASKS_TO_USER_ID),
           String.valueOf(Task.ASSIGN_INCOMPLETE_TASKS_TO_USER_ID),
           String.valueOf(Task.ASSIGN_ALL_TASKS_TO_USER_ID),
           String.valueOf(Task.ASSIGN_UNASSIGNED_TASKS_TO_USER_ID),
   };

   /**
    * The token is replaced by a comma-separated id list before the query runs.
    */
   private static final String DOES_ANY_TASK_HAVE_WORK_ENTRY = "SELECT TaskId FROM tblWorkEntries WHERE TaskId IN (%LIST_OF_TASK_IDS%)";

   private static final String SQL_GET_UNIQUE_ISSUE_IDS_OF_TASKS =
           "SELECT DISTINCT IssueId FROM tblTasks WHERE tblTasks.TaskId IN ({0})";
   private static final String SQL_GET_ISSUE_ID_OF_TASK = "SELECT IssueId FROM tblTasks WHERE TaskId = ?";
   private static final String SQL_GET_TASK_SUMMARY = "SELECT Summary FROM tblTasks WHERE TaskId = ?";
   private static final String SQL_DOES_TASK_HAVE_TIMED_WORK_ENTRY = "SELECT COUNT(*) FROM tblWorkEntries WHERE tblWorkEntries.TaskId = ? AND Timed = 1";
   private static final String SQL_DOES_TASK_ID_EXIST = "SELECT TaskId FROM tblTasks WHERE TaskId = ?";
   private static final String SQL_CHECK_ASSIGNED_USER_ID_EXIST = "SELECT UserId FROM tblUsers WHERE ? = UserId ";
   private static final String SQL_CHECK_ISSUE_ID_EXIST = "SELECT IssueId FROM tblIssues WHERE IssueId = ? ";
   private static final String SQL_IS_TASK_ASSIGNED_TO_A_USER = "SELECT AssignedUserId FROM tblTasks WHERE TaskId = ?";
   private static final String SQL_IS_TASK_ASSOCIATED_WITH_WORK_ENTRY =
           "Select WorkEntryId From tblWorkEntries WHERE TaskId = ?";
   private static final String SQL_GET_TASK_WORK_DONE_VALUE =
           "Select SUM(tblWorkEntries.Duration) AS WorkDone "
                   + "From tblWorkEntries WHERE TaskId = ?";
   private static final String SQL_INSERT_TASK
           = "INSERT INTO tblTasks (AssignedUserId,CreatedBy, IssueId,InProgress,Summary,TaskOrder,WorkPlanned,WorkRemaining,Complete, Description) VALUES (?,?,?,?,?,?,?,?,?,?)";
   private static final String SQL_GET_TASK_ORDER = "SELECT MAX(TaskOrder) FROM tblTasks WHERE IssueId = ?";
   /**
    * A null for InProgress or Complete keeps the stored value.
    */
   private static final String SQL_UPDATE_TASK
           = "UPDATE tblTasks SET Summary = ?, AssignedUserId = ?, InProgress = COALESCE(?, InProgress), WorkPlanned = ?, WorkRemaining = ?, Complete = COALESCE(?, Complete), Description = ? WHERE  TaskId = ?";
   private static final String SQL_MARK_TASK_AS_COMPLETE =
           "UPDATE tblTasks SET WorkRemaining = 0, Complete = 1 WHERE TaskId = ?";
   private static final String SQL_UPDATE_ASSIGNED_USER =
           "UPDATE tblTasks SET AssignedUserId = ?, InProgress = 0 WHERE  TaskId = ?";
   /**
    * Only a row still assigned to the given user is updated.
    */
   private static final String SQL_UPDATE_TASK_IN_PROGRESS_FLAG =
           "UPDATE tblTasks SET InProgress = ? WHERE  TaskId = ? AND AssignedUserId = ?";
   private static final String SQL_UPDATE_TASK_PLANNED_WORK =
           "UPDATE tblTasks SET  WorkPlanned = ? WHERE  TaskId = ?";
   private static final String SQL_UPDATE_TASK_DETAILS =
           "UPDATE tblTasks SET WorkPlanned = ?, WorkRemaining= ?, AssignedUserId = ?, Complete = COALESCE(?, Complete), "
                   + "InProgress = COALESCE(?, InProgress) WHERE TaskId = ?";
   private static final String SQL_SET_TASK_TO_IN_PROGRESS = "UPDATE tblTasks SET InProgress = 1 WHERE TaskId = ?";
   private static final String SQL_GET_TASK_LIST_FOR_TASK_SET = "SELECT TaskId FROM tblTasks WHERE IssueId = ?";

   private static final String SQL_DELETE_TASK_WORK_ENTRIES = "DELETE FROM tblWorkEntries WHERE TaskId = ?";
   private static final String SQL_CHECKED_DELETE_TASK = "DELETE FROM tblTasks WHERE TaskId = ?";

   private static final String SQL_GET_CURRENT_TASK_ORDER
           = "SELECT TaskOrder, IssueId FROM tblTasks WHERE TaskId = ?";
   private static final String SQL_GET_NEW_MIN_TASK_ORDER
           = "SELECT MIN(TaskOrder) As MinimumTaskOrder FROM tblTasks WHERE IssueId = ? AND TaskOrder > ? ";
   private static final String SQL_UPDATE_CURRENT_TASK_ORDER
           = "UPDATE tblTasks SET TaskOrder = ? WHERE IssueId= ? AND TaskOrder = ?";
   private static final String SQL_UPDATE_TASK_ORDER
           = "UPDATE tblTasks SET TaskOrder = 1 WHERE IssueId = ? AND TaskId = ?";
   private static final String SQL_UPDATE_NEW_TASK_ORDER
           = "UPDATE tblTasks SET TaskOrder = ? WHERE IssueId= ? AND TaskId = ?";
   private static final String SQL_GET_NEW_MAX_TASK_ORDER
           = "SELECT MAX(TaskOrder)AS MaximumTaskOrder FROM tblTasks WHERE IssueId = ? AND TaskOrder < ? ";

   /**
    * Returns one row with the task, its issue type and summary, and WorkDone from the cache.
    * IsActiveAndCurrent is 1 when the issue sits in a current milestone of an active project plan.
    */
   private static final String SQL_GET_TASK_DETAILS =
           "      SELECT     tblVirtual3.*,   CAST(tblVirtual4.IsActiveAndCurrent AS SMALLINT) AS IsActiveAndCurrent FROM (         SELECT             tblVirtual2.*,             tblIssues.IssueType AS IssueType,             tblIssues.Summary AS IssueSummary         FROM (             SELECT                 tblVirtual1.*,                 COALESCE(tblCacheTaskValues.WorkDone,0) AS WorkDone             FROM (                 SELECT                     AssignedUserId,                     CreatedBy,                     IssueId,                     InProgress,                     Summary,                     Description,                     TaskId,                     TaskOrder,                     WorkPlanned,                     WorkRemaining,                     Complete                 FROM                     tblTasks                 WHERE                     TaskId = ?             ) AS tblVirtual1             LEFT JOIN tblCacheTaskValues ON tblVirtual1.TaskId = tblCacheTaskValues.TaskId         ) AS tblVirtual2         INNER JOIN tblIssues ON tblVirtual2.IssueId = tblIssues.IssueId   ) AS tblVirtual3 INNER JOIN (        SELECT          tblTasks.TaskId,         IF (qry1.IssueId IS NOT NULL , 1 , 0 ) AS IsActiveAndCurrent    FROM tblTasks     LEFT JOIN     (         SELECT  tblMilestoneIssues.IssueId FROM tblMilestoneIssues         INNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId         INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId         WHERE tblProjectPlans.Active = 1 AND tblMilestones.IsCurrent = 1    ) AS qry1     ON tblTasks.IssueId = qry1.IssueId  WHERE tblTasks.TaskId = ?  ) AS tblVirtual4 ON tblVirtual4.TaskId = tblVirtual3.TaskId ";
   private static final String SQL_GET_ISSUE_TYPE =
           "SELECT     tblIssues.IssueType FROM (     SELECT         IssueId     FROM         tblTasks     WHERE         tblTasks.TaskId = ?     ) AS vwTasks     INNER JOIN tblIssues ON vwTasks.IssueId = tblIssues.IssueId";

   private static final String SQL_DELETE_TASK_FROM_CACHE = "DELETE FROM tblCacheTaskValues WHERE TaskId = ?";
   private static final String SQL_INSERT_TASK_INTO_CACHE =
           "  INSERT INTO tblCacheTaskValues (TaskId,WorkDone,Timed)  VALUES (?,?,?)";

   private static final String COLNAME_COUNT_TASKS_NOT_ASSIGNED_TO_USER_FROM_GROUP_OF_TASKS =
           "OtherUsersTasksCount";
   /**
    * Unassigned tasks count as not assigned to the user.
    */
   private static final String SQL_COUNT_TASKS_NOT_ASSIGNED_TO_USER_FROM_GROUP_OF_TASKS =
           " SELECT COUNT(*) AS " + COLNAME_COUNT_TASKS_NOT_ASSIGNED_TO_USER_FROM_GROUP_OF_TASKS +
                   " FROM tblTasks  WHERE (AssignedUserId IS NULL OR  AssignedUserId <> ?)  AND  TaskId IN ({0})";

   /**
    * A task is in a user's lists when it is incomplete and assigned to that user, its issue is not
    * of type -1 and is in an active state, and the issue belongs to a current milestone of an
    * active plan. COUNT makes the query return exactly one row.
    */
   private static final String SQL_IS_TASK_IN_PENDING_OR_IN_PROGRESS_LIST_FOR_USER =
           " SELECT     CAST(IF( COUNT(*) = 0,  0, 1) AS SMALLINT) AS IsTaskInPendingOrInProgressListsForUser  FROM tblTasks  INNER JOIN tblIssues       ON tblIssues.IssueId = tblTasks.IssueId      AND tblTasks.Complete = 0     AND tblTasks.AssignedUserId = ?     AND tblTasks.TaskId = ?      AND tblIssues.IssueType <> -1 INNER JOIN tblIssueStateTypes      ON tblIssueStateTypes.State = tblIssues.State      AND tblIssueStateTypes.IsActive = 1  INNER JOIN tblMilestoneIssues      ON tblMilestoneIssues.IssueId = tblTasks.IssueId  INNER JOIN tblMilestones       ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId AND tblMilestones.IsCurrent = 1 INNER JOIN tblProjectPlans       ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId      AND tblProjectPlans.Active = 1";

   /**
    * Subtracts the amount and stops at 0; complete tasks are untouched.
    */
   private static final String SQL_UPDATE_TASK_WORK_REMAINING_FOR_INCOMPLETE_TASKS_ONLY =
           " UPDATE      tblTasks  SET      tblTasks.WorkRemaining = IF (tblTasks.WorkRemaining > ?, tblTasks.WorkRemaining - ?, 0) WHERE      tblTasks.TaskId = ? "
                   + "AND tblTasks.Complete = 0";

   private static final String SQL_GET_ASSIGNED_USER_OF_TASK_IF_IN_PENDING_OR_PROGRESS_EXCLUDING_GIVEN_USER =
           " SELECT      tblTasks.AssignedUserId FROM tblTasks  INNER JOIN tblIssues ON      tblTasks.TaskId = ?      AND tblTasks.AssignedUserId <> ?     AND tblTasks.Complete = 0     AND tblTasks.InProgress = ?     AND tblIssues.IssueId = tblTasks.IssueId      AND tblIssues.IssueType <> -1 INNER JOIN tblIssueStateTypes      ON tblIssueStateTypes.State = tblIssues.State      AND tblIssueStateTypes.IsActive = 1  INNER JOIN tblMilestoneIssues      ON tblMilestoneIssues.IssueId = tblTasks.IssueId  INNER JOIN tblMilestones       ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId AND tblMilestones.IsCurrent = 1 INNER JOIN tblProjectPlans       ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId      AND tblProjectPlans.Active = 1";

   /**
    * Moves every task at or after the given order one place later.
    */
   private static final String SQL_MAKE_SPACE_FOR_NEW_TASK_IN_TASK_ORDER_OF_ISSUE =
           " UPDATE tblTasks "
                   + " SET TaskOrder = TaskOrder + 1 "
                   + " WHERE IssueId = ? AND TaskOrder >= ? ";

   /**
    * Prevent instantiation.
    */
   private Task( ) {
   }

   /**
    * Returns task name.
    */
   public static String getObjectName(IDatabase db, Connection cn, Integer taskId) {
      if ( taskId == null ) {
         throw new NullPointerException( "iTaskId must not be null." );
      }

      // This is the form parseTaskId accepts back. Example: 42 gives "T42".
      return "T" + taskId.toString( );
   }

   /** Checks if a particular task exists. */
   public static boolean taskExists(IDatabase db, Connection cn, Integer taskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      // A null id gives false without a query.
      return taskId != null && Utils.recordExists( db, cn, SQL_DOES_TASK_ID_EXIST, new Object[]{taskId} );
   }

   /** Checks if a particular task id is assigned to a user. */
   public static boolean taskIsAssigned(IDatabase db, Connection cn, Integer taskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      return taskId != null && taskExists( db, cn, taskId ) && getAssignedUserIdOfTask( db, cn, taskId ) != null;
   }

   /**
    * Checks if a particular task belongs to an work entry.
    *
    * @param taskId
    * @return true if taskId belongs to work entry and false otherwise
    * @throws ApplicationException
    * @throws SQLException
    */
   public static boolean taskIsAssociatedWithWorkEntry(IDatabase db, Connection cn, Integer taskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      return taskId != null && Utils.recordExists( db, cn, SQL_IS_TASK_ASSOCIATED_WITH_WORK_ENTRY, new Object[]{taskId} );
   }

   /**
    * Creates a task. If iTaskOrder is provided, then this is used as the task order, otherwise
    * the next available task order is established (at the end of the list).
    *
    * @param db
    * @param cn
    * @param iActingUserId
    * @param iAssignedUserId
    * @param iIssueId
    * @param fInProgress      If true, task is marked as "in progress", usually not...
    * @param sSummary
    * @param lWorkPlanned
    * @param lWorkRemaining
    * @param iTaskOrder
    * @param description
    * @return Returns the id of the new task.
    * @throws ApplicationException
    * @throws SQLException
    */
   public static int createTask(IDatabase db, Connection cn, Integer iActingUserId, Integer iAssignedUserId, Integer iIssueId,
                                Boolean fInProgress, String sSummary, Long lWorkPlanned, Long lWorkRemaining, Integer iTaskOrder, String description)
           throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }

      if ( fInProgress == null ) {
         throw new NullPointerException( "fInProgress cannot be null." );
      }

      if ( sSummary != null ) {
         sSummary = Utils.removeCRLFs( sSummary );
      }

      if ( description != null ) {
         description = description.trim( );
      }

      if ( Configuration.isStrictDataCheckingEnabled( ) ) {
         boolean fDoesUserExist = Utils.recordExists( db, cn, SQL_CHECK_ASSIGNED_USER_ID_EXIST, new Object[]{iAssignedUserId} );
         // A null assigned user passes, since an unassigned task is allowed even when no user row
         // matches.
         if ( !fDoesUserExist && iAssignedUserId != null ) {
            throw new ApplicationException( -11000 );
         }
         // The issue must exist whenever strict checking is on.
         if ( !Utils.recordExists( db, cn, SQL_CHECK_ISSUE_ID_EXIST, new Object[]{iIssueId} ) ) {
            throw new ApplicationException( -11000 );
         }
      }

      validateWorkValues( lWorkPlanned, lWorkRemaining );

      // Create space for the new task if necessary, otherwise determine the task order.
      if ( iTaskOrder != null ) {
         // The shift runs before the insert, so the new row alone takes iTaskOrder. Example:
         // orders 1, 2, 3 and iTaskOrder 2 leave the old tasks at 1, 3, 4, and the new task gets
         // 2.
         Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_MAKE_SPACE_FOR_NEW_TASK_IN_TASK_ORDER_OF_ISSUE,
                 new Object[]{iIssueId, iTaskOrder}, false );
      }

      int iId = Utils.executeUpdateProcedureAndReturnIdentity( db, cn, SQL_INSERT_TASK,
              new Object[]{iAssignedUserId, iActingUserId, iIssueId, fInProgress, sSummary, iTaskOrder == null ? getTaskOrder( db, cn, iIssueId ) : iTaskOrder,
                      lWorkPlanned, lWorkRemaining, Boolean.FALSE, description} );

      // The issue caches are refreshed after the insert, so they count the new task.
      Issue.refreshIssueWorkValuesCachesForIssue( db, cn, new int[]{iIssueId} );

      Alert.raiseAlertsForIssueTaskAdded( db, cn, iActingUserId, iIssueId, sSummary, iId );
      // These alerts need the new id, so they run after the insert.
      Alert.raisePossibleAlertNotificationForTaskAddedToPendingList( db, cn, iActingUserId, iId );
      // The creation event is left out only when reduced logging is configured.
      if ( !Configuration.isLoggingReducedForBigTestDbCreation( ) ) {
         Event.log( db, cn, iActingUserId, EventType.EVENT_TASK_CREATED, iId, getObjectName( db, cn, iId ),
                 null, null, null, iIssueId );
      }
      return iId;
   }

   private static Integer getTaskOrder(IDatabase db, Connection cn, Integer iIssueId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      QueryProcedure qry = new QueryProcedure( SQL_GET_TASK_ORDER, 0 );
      int iResult = 0;
      try {
         db.execute( cn, qry, new Object[]{iIssueId} );
         InMemoryResultSet imrs = qry.getInMemoryResultSet( db );
         if ( imrs.getCountRows( ) > 0 ) {
            // The next order is one past the highest in the issue. Example: highest order 4 gives
            // 5.
            iResult = Utils.getNumber( imrs.getObject( 0, 1 ) ).intValue( ) + 1;
         }
      } finally {
         qry.close( );
      }
      return iResult;
   }

   /**
    * Updates the database with the changes specified.
    *
    * @param db
    * @param cn
    * @param iActingUserId
    * @param iTaskId
    * @param newSummary
    * @param originalSummary
    * @param newAssignedUserId
    * @param originalAssignedUserId
    * @param newWorkPlanned
    * @param originalWorkPlanned
    * @param newWorkRemaining
    * @param originalWorkRemaining
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void updateTask(IDatabase db, Connection cn, Integer iActingUserId, Integer iTaskId, String newSummary, String originalSummary,
                                 Integer newAssignedUserId, Integer originalAssignedUserId, Long newWorkPlanned, Long originalWorkPlanned, Long newWorkRemaining,
                                 Long originalWorkRemaining, String newDescription, String originalDescription)
           throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      // Trim (no CR/LF newlines allowed in summaries).
      if ( newSummary != null ) {
         newSummary = Utils.removeCRLFs( newSummary );
      }

      // Trim (no outer whitespace in descriptions).
      if ( newDescription != null ) {
         newDescription = newDescription.trim( );
      }
      if ( originalDescription != null ) {
         originalDescription = originalDescription.trim( );
      }
      // Check we can update the task and that the original form data matches the data in the database.
      HashMap<String, Object> originalData = new HashMap<String, Object>( );
      originalData.put( "Summary", originalSummary );
      originalData.put( "WorkPlanned", originalWorkPlanned );
      originalData.put( "WorkRemaining", originalWorkRemaining );
      originalData.put( "AssignedUserId", originalAssignedUserId );
      originalData.put( "Description", originalDescription );
      // SQL_GET_TASK_DETAILS has two task id placeholders, hence the id twice.
      Utils.checkIntegrityOfOriginalFormDataAgainstDatabase( db, cn, SQL_GET_TASK_DETAILS, new Object[]{iTaskId, iTaskId},
              originalData );

      // If the remaining work of a task changes from zero to non-zero, then mark the task as incomplete.
      Boolean markTaskAsIncomplete = null;
      // originalWorkRemaining is unboxed here, so it must not be null whenever newWorkRemaining is
      // given. A null markTaskAsIncomplete leaves Complete unchanged through COALESCE.
      if ( newWorkRemaining != null && originalWorkRemaining.intValue( ) == 0 && newWorkRemaining.intValue( ) > 0 ) {
         markTaskAsIncomplete = Boolean.FALSE;
      }

      // When the assignee changes, raise the "removed" alerts before the update and the "added to pending" alert
      // after it; otherwise raise the "added to pending" alert if the task was not yet in the assignee's lists
      // and its remaining work has changed.
      if ( !ObjectUtils.equals( originalAssignedUserId, newAssignedUserId ) ) {
         // These are raised before the update, while the task still sits in the previous
         // assignee's lists.
         Alert.raisePossibleAlertNotificationForTaskRemovedFromPendingList( db, cn, iActingUserId, iTaskId );
         Alert.raisePossibleAlertNotificationForTaskRemovedFromInProgressList( db, cn, iActingUserId, iTaskId );
      }
      // This is read before the update, because the update can change the assignee and the
      // in-progress flag that decide list membership. The value settles whether an "added to
      // pending" alert is raised later.
      boolean wasTaskAlreadyInThisPendingOrProgressListBeforeTaskUpdate =
              isTaskInPendingOrInProgressListsForUser( db, cn, iTaskId, originalAssignedUserId );

      updateTaskInDatabase( db, cn, iTaskId, newSummary, newAssignedUserId, newWorkPlanned, newWorkRemaining, markTaskAsIncomplete, newDescription );
      Alert.raiseAlertsForIssueTaskModified( db, cn, iActingUserId, iTaskId, newSummary, getIssueIdOfTask( db, cn, iTaskId ) );
      if ( !ObjectUtils.equals( originalAssignedUserId, newAssignedUserId ) ) {
         // This is raised after the update, so the check sees the task in the new assignee's
         // lists.
         Alert.raisePossibleAlertNotificationForTaskAddedToPendingList( db, cn, iActingUserId, iTaskId );
      } else if ( !wasTaskAlreadyInThisPendingOrProgressListBeforeTaskUpdate &&
              !ObjectUtils.equals( originalWorkRemaining, newWorkRemaining ) ) {
         Alert.raisePossibleAlertNotificationForTaskAddedToPendingList( db, cn, iActingUserId, iTaskId );
      }

      // Log all changes as events.
      Integer iIssueId = getIssueIdOfTask( db, cn, iTaskId );
      Event.logIfChanged( db, cn, iActingUserId, EventType.EVENT_TASK_MODIFIED, iTaskId, getObjectName( db, cn, iTaskId ),
              "Summary", newSummary, originalSummary, iIssueId );
      Event.logIfChanged( db, cn, iActingUserId, EventType.EVENT_TASK_MODIFIED, iTaskId, getObjectName( db, cn, iTaskId ),
              "Description", newDescription, originalDescription, iIssueId );
      Event.logIfChanged( db, cn, iActingUserId, EventType.EVENT_TASK_MODIFIED, iTaskId, getObjectName( db, cn, iTaskId ),
              "AssignedUserId", newAssignedUserId == null ? "unassigned user" : User.getUserName( db, cn, newAssignedUserId ),
              originalAssignedUserId == null ? "unassigned user" : User.getUserName( db, cn, originalAssignedUserId ), iIssueId );
   }


   /**
    * Sets the planned work of task as sum of work done and work remaining.
    *
    * @param db
    * @param cn
    * @param iActingUserId
    * @param iTaskId
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void setPlannedWorkToSumOfWorkDoneAndWorkRemaining(IDatabase db, Connection cn, Integer iActingUserId, Integer iTaskId)
           throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      if ( !Utils.recordExists( db, cn, SQL_DOES_TASK_ID_EXIST, new Object[]{iTaskId} ) ) {
         throw new ApplicationException( -11000 );
      }
      // Work done is summed from the work entries themselves, not read from the cache.
      long lWorkDone = getTaskWorkDoneValue( db, cn, iTaskId );
      InMemoryResultSet imrs = getTaskDetails( db, cn, iTaskId );
      Long lWorkRemaining = (Long) imrs.getObject( 0, "WorkRemaining" );
      // WorkRemaining must come back as a non-null Long. Example: work done 90 and remaining 30
      // set planned to 120.
      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_TASK_PLANNED_WORK,
              new Object[]{lWorkRemaining.longValue( ) + lWorkDone, iTaskId},
              true );
      Utils.refreshIssueAndTaskWorkCaches( db, cn, iTaskId );
   }

   /**
    * Updates the assigned user, work planned, and work remaining fields
    * of an existing task. If existing task is complete, the task will be marked as
    * incomplete upon an update of the task that changes the work remaining from 0 to > 0.
    *
    * @param db
    * @param cn
    * @param iActingUserId
    * @param iTaskId
    * @param newAssignedUserId
    * @param originalAssignedUserId
    * @param newWorkPlanned
    * @param originalWorkPlanned
    * @param newWorkRemaining
    * @param originalWorkRemaining
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void updateTask(IDatabase db, Connection cn, Integer iActingUserId, Integer iTaskId, Integer newAssignedUserId,
                                 Integer originalAssignedUserId, Long newWorkPlanned, Long originalWorkPlanned, Long newWorkRemaining, Long originalWorkRemaining)
           throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }

      // Check that there is a record corresponding to the supplied task id.
      if ( !Utils.recordExists( db, cn, SQL_DOES_TASK_ID_EXIST, new Object[]{iTaskId} ) ) {
         throw new ApplicationException( -11000 );
      }

      // Check we can update the task and that the original form data matches the data in the database.
      HashMap<String, Object> originalData = new HashMap<String, Object>( );
      originalData.put( "WorkPlanned", originalWorkPlanned );
      originalData.put( "WorkRemaining", originalWorkRemaining );
      originalData.put( "AssignedUserId", originalAssignedUserId );
      Utils.checkIntegrityOfOriginalFormDataAgainstDatabase( db, cn, SQL_GET_TASK_DETAILS, new Object[]{iTaskId, iTaskId},
              originalData );

      // If the remaining work of a task changes from zero to non-zero, then mark the task as incomplete.
      Boolean markTaskAsIncomplete = null;
      // Both work-remaining values are unboxed here, so neither may be null. Example: original 0
      // and new 30 reopen the task.
      if ( originalWorkRemaining == 0 && newWorkRemaining > 0 ) {
         markTaskAsIncomplete = Boolean.FALSE;
      }

      // If task change user, mark as not "now".
      boolean assigneeChanged = hasAssignedUserChanged( newAssignedUserId, originalAssignedUserId );
      // FALSE clears InProgress through the COALESCE in SQL_UPDATE_TASK_DETAILS, which moves the
      // task to pending. Null leaves the flag as it is.
      Boolean markTaskAsNotNow = null;
      if ( assigneeChanged ) {
         markTaskAsNotNow = Boolean.FALSE;
      }

      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_TASK_DETAILS,
              new Object[]{newWorkPlanned, newWorkRemaining, newAssignedUserId, markTaskAsIncomplete, markTaskAsNotNow, iTaskId}, true );
      // The timer is stopped only after the row holds the new assignee.
      if ( assigneeChanged ) {
         // If we are moving from one user to another, stop their work timer!
         WorkJournal.stopWorkTimerForTaskIfTimed( db, cn, iActingUserId, iTaskId );
      }
      Utils.refreshIssueAndTaskWorkCaches( db, cn, iTaskId );
   }

   /**
    * Moves the task from the pending list to the in progress list of the assigned user. It will report an error
    * if the task does not exist.
    *
    * @param db
    * @param cn
    * @param iTaskId
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void setTaskToInProgress(IDatabase db, Connection cn, Integer iTaskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      // Check that there is a record corresponding to the supplied task id.
      if ( !Utils.recordExists( db, cn, SQL_DOES_TASK_ID_EXIST, new Object[]{iTaskId} ) ) {
         throw new ApplicationException( -11000 );
      }
      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_SET_TASK_TO_IN_PROGRESS, new Object[]{iTaskId}, true );
      Utils.refreshIssueAndTaskWorkCaches( db, cn, iTaskId );
   }

   /**
    * Logs the passed in data (if the values represent a change) as generic task events.
    *
    * @param db
    * @param cn
    * @param activityUserId
    * @param taskId
    * @param workPlannedNew
    * @param workPlannedOriginal
    * @param workPlannedFallback
    * @param workRemainingNew
    * @param workRemainingOriginal
    * @param workRemainingFallback
    * @param workRemainingAlreadyLogged If this flag is true, then we don't log the remaining work.
    * @throws SQLException
    * @throws ApplicationException
    */
   public static void log(IDatabase db, Connection cn, Integer activityUserId, Integer taskId, Long workPlannedNew, Long workPlannedOriginal,
                          String workPlannedFallback, Long workRemainingNew, Long workRemainingOriginal, String workRemainingFallback, boolean workRemainingAlreadyLogged)
           throws SQLException, ApplicationException {
      Map globals = GlobalProperty.getGlobalPropertiesCached( db, cn );
      // The WorkEffortDisplayUnits global must hold an integer string; anything else throws
      // NumberFormatException.
      int workEffortDisplayUnits = Integer.parseInt( (String) globals.get( "WorkEffortDisplayUnits" ) );
      String timeUnitName = XMLGeneratorUtils.timeUnitsString( globals, workEffortDisplayUnits );
      if ( Event.hasFieldValueChanged( workPlannedNew, workPlannedOriginal ) ) {
         Event.log( db, cn, activityUserId, EventType.EVENT_TASK_MODIFIED, taskId, getObjectName( db, cn, taskId ), "WorkPlanned",
                 workPlannedNew == null ? workPlannedFallback
                         : XMLGeneratorUtils.formatWorkValue( XMLGeneratorUtils.getFormatterForTimeUnit( globals ), globals, workEffortDisplayUnits,
                         workPlannedNew.longValue( ) ) + " " + timeUnitName,
                 workPlannedFallback, getIssueIdOfTask( db, cn, taskId ) );
      }
      // When workRemainingAlreadyLogged is set, work remaining is never logged, even if it
      // changed.
      if ( !workRemainingAlreadyLogged && Event.hasFieldValueChanged( workRemainingNew, workRemainingOriginal ) ) {
         Event.log( db, cn, activityUserId, EventType.EVENT_TASK_MODIFIED, taskId, getObjectName( db, cn, taskId ), "WorkRemaining",
                 workRemainingNew == null ? workRemainingFallback
                         : XMLGeneratorUtils.formatWorkValue( XMLGeneratorUtils.getFormatterForTimeUnit( globals ), globals, workEffortDisplayUnits,
                         workRemainingNew.longValue( ) ) + " " + timeUnitName,
                 workRemainingFallback, getIssueIdOfTask( db, cn, taskId ) );
      }
   }


   /**
    * This API call is used to offer users that are about to be deleted, a mechanism for converting "in progress", "pending" tasks
    * into "unassigned" tasks. In some cases it may be desirable to assign all user work to the unassigned user. All of these
    * are accomplished via the same API call by specifying the "to" user id appropriately.
    * <p>
    * The task is only re-assigned if its current assigned user id is the same as the "from" user id provided.
    * If the current assigned user is not as expected, this method silently ignores the request to re-assign the user.
    *
    * @param db
    * @param cn
    * @param activityUserId
    * @param taskId
    * @param fromUser
    * @param toUser
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void changeTaskAssignedToUserIdToAnotherUser(IDatabase db, Connection cn, Integer activityUserId, Integer taskId, Integer fromUser, Integer toUser)
           throws ApplicationException, SQLException {
      // A null fromUser selects only unassigned tasks; otherwise the stored assignee must equal
      // fromUser.
      InMemoryResultSet imrs = getTaskDetails( db, cn, taskId );
      // Get the current assigned user id.
      Object oCurrentAssignedUserId = imrs.getObject( 0, "AssignedUserId" );

      // Re-assign task only if the current assigned user id equals the supplied one.
      if ( ( oCurrentAssignedUserId == null && fromUser == null ) || ( oCurrentAssignedUserId != null && oCurrentAssignedUserId.equals( fromUser ) ) ) {
         updateAssignedUser( db, cn, activityUserId, taskId, toUser, (Integer) oCurrentAssignedUserId );
      }
   }


   /**
    * Re-assigns a task according to the given type of operation, using the task's current
    * assigned user and completion state.
    *
    * @param db
    * @param cn
    * @param request
    * @param actingUserId
    * @param taskId
    * @param desiredAssignedUserId
    * @param typeOfOperation
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void conditionallyReassignTask(IDatabase db, Connection cn, HttpServletRequest request, Integer actingUserId, Integer taskId,
                                                Integer desiredAssignedUserId, int typeOfOperation)
           throws ApplicationException, SQLException {
      InMemoryResultSet imrs = getTaskDetails( db, cn, taskId );
      // The Complete column must be a non-null Boolean, since it is unboxed here.
      Task.conditionallyReassignTask( db, cn, actingUserId, taskId, desiredAssignedUserId, typeOfOperation,
              (Integer) imrs.getObject( 0, "AssignedUserId" ), ( (Boolean) imrs.getObject( 0, "Complete" ) ).booleanValue( ) );
   }

   /**
    * Re-assigns a task if the task satisfies the "type of operation" condition passed in. The
    * four conditions are:
    * <p>
    * (a) if current task assigned user (if any) should be re-assigned.<br>
    * (b) if unassigned tasks should be re-assigned.<br>
    * (c) all incomplete tasks (including those assigned to the desired user) should be re-assigned.<br>
    * (d) all tasks, regardless of task completion state, should be re-assigned.<br>
    *
    * @param db
    * @param cn
    * @param actingUserId
    * @param taskId
    * @param desiredAssignedUserId
    * @param typeOfOperation
    * @param currentAssignedUserId
    * @param isTaskComplete
    * @throws ApplicationException
    * @throws SQLException
    */
   static void conditionallyReassignTask(IDatabase db, Connection cn, Integer actingUserId, Integer taskId, Integer desiredAssignedUserId,
                                         int typeOfOperation, Integer currentAssignedUserId, boolean isTaskComplete) throws ApplicationException, SQLException {

      // Only the four ASSIGN_ constants are accepted.
      if ( typeOfOperation != Task.ASSIGN_ASSIGNED_TASKS_TO_USER_ID && typeOfOperation != Task.ASSIGN_UNASSIGNED_TASKS_TO_USER_ID &&
              typeOfOperation != ASSIGN_ALL_TASKS_TO_USER_ID && typeOfOperation != ASSIGN_INCOMPLETE_TASKS_TO_USER_ID ) {
         throw new IllegalArgumentException(
                 "iTypeOfOperation " +
                         "must be one of the recognized values" );
      }


      // Re-assign task only if it satisfies the condition of the requested type of operation.
      if ( ( typeOfOperation == ASSIGN_ASSIGNED_TASKS_TO_USER_ID && currentAssignedUserId != null ) ||
              ( typeOfOperation == ASSIGN_UNASSIGNED_TASKS_TO_USER_ID && currentAssignedUserId == null ) ||
              ( typeOfOperation == ASSIGN_ALL_TASKS_TO_USER_ID ) ||
              ( typeOfOperation == ASSIGN_INCOMPLETE_TASKS_TO_USER_ID && !isTaskComplete ) ) {
         // ASSIGN_ALL ignores completion and the current assignee. ASSIGN_INCOMPLETE also takes
         // tasks already held by the desired user, which updateAssignedUser then leaves unchanged.
         updateAssignedUser( db, cn, actingUserId, taskId, desiredAssignedUserId, currentAssignedUserId );
      }
   }

   /**
    * Updates the task fields in the database. If the assigned user changes, the task is moved out of
    * the in progress list.
    *
    * @param db
    * @param cn
    * @param iTaskId
    * @param sNewSummary
    * @param iNewAssignedUserId
    * @param lNewWorkPlanned
    * @param lNewWorkRemaining
    * @param fSetCompletionTo             Specify if we want to alter the completion status; null means
    *                                     ignore, TRUE means mark as complete, and FALSE means mark as incomplete.
    * @param newDescription
    * @throws ApplicationException
    * @throws SQLException
    */
   private static void updateTaskInDatabase(IDatabase db, Connection cn, Integer iTaskId, String sNewSummary, Integer iNewAssignedUserId,
                                            Long lNewWorkPlanned, Long lNewWorkRemaining, Boolean fSetCompletionTo, String newDescription)
           throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }

      validateWorkValues( lNewWorkPlanned, lNewWorkRemaining );

      // Move task to pending when task is reassigned to a user
      Integer iCurrentAssignedUserId = getAssignedUserIdOfTask( db, cn, iTaskId );
      // The assignee is read from the database, not taken from the caller, so the in-progress
      // reset follows the stored value.
      Boolean markTaskAsNotNow = null;
      if ( hasAssignedUserChanged( iNewAssignedUserId, iCurrentAssignedUserId ) ) {
         markTaskAsNotNow = Boolean.FALSE;
      }

      // Update the task fields.
      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_TASK,
              new Object[]{sNewSummary, iNewAssignedUserId, markTaskAsNotNow, lNewWorkPlanned, lNewWorkRemaining, fSetCompletionTo,
                      newDescription, iTaskId}, true );
      // The caches are refreshed after the row is written, so they reflect the new work values.
      Utils.refreshIssueAndTaskWorkCaches( db, cn, iTaskId );

   }

   /**
    * Update the in progress flag for the task. The flag is only updated if the passed in assigned user id
    * matches the assigned user id of the task in the database.
    *
    * @param db
    * @param cn
    * @param iTaskId
    * @param iAssignedUserId
    * @param fInProgress
    * @param iActingUserId
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void updateTaskInProgressFlag(IDatabase db, Connection cn,
                                               Integer iTaskId, Integer iAssignedUserId, Boolean fInProgress, Integer iActingUserId)
           throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }

      try {
         Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_TASK_IN_PROGRESS_FLAG,
                 new Object[]{fInProgress, iTaskId, iAssignedUserId}, true );
      } catch ( ApplicationException ae ) {
         // A -201 failure from the update is reported to callers as -12000. Any other code is
         // rethrown unchanged.
         if ( ae.getErrorCode( ) == -201 ) {
            throw new ApplicationException( -12000, ae );
         } else {
            throw ae;
         }
      }

      // fInProgress is unboxed to choose the event type, so it must not be null.
      Event.log( db, cn, iActingUserId, ( fInProgress.booleanValue( ) ) ? EventType.EVENT_TASK_MOVED_TO_IN_PROGRESS : EventType.EVENT_TASK_MOVED_TO_PENDING,
              iTaskId, getObjectName( db, cn, iTaskId ), null, null, null, getIssueIdOfTask( db, cn, iTaskId ) );
      Utils.refreshIssueAndTaskWorkCaches( db, cn, iTaskId );
   }

   /** Returns the assigned user for a task (can return null). */
   private static Integer getAssignedUserIdOfTask(IDatabase db, Connection cn, Integer iTaskId) throws ApplicationException, SQLException {
      return (Integer) Utils.getRecordItem( db, cn, SQL_IS_TASK_ASSIGNED_TO_A_USER, new Object[]{iTaskId},
              "AssignedUserId" );
   }

   /**
    * Marks a task as complete.
    * <p>
    * If the task does not exist, an error is generated.
    *
    * @param db
    * @param cn
    * @param iActingUserId
    * @param iTaskId
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void markTaskAsComplete(IDatabase db, Connection cn, Integer iActingUserId, Integer iTaskId)
           throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      if ( !Utils.recordExists( db, cn, SQL_DOES_TASK_ID_EXIST, new Object[]{iTaskId} ) ) {
         throw new ApplicationException( -11000 );
      }
      // The alert is raised before the update, so it sees the task as it was before completion.
      Alert.raisePossibleAlertNotificationsTriggeredByTaskMarkedAsComplete( db, cn, iActingUserId, iTaskId );
      // Completing a task also sets WorkRemaining to 0.
      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_MARK_TASK_AS_COMPLETE, new Object[]{iTaskId}, true );
      Utils.refreshIssueAndTaskWorkCaches( db, cn, iTaskId );

      // We ALWAYS stop work timers for completed tasks:
      WorkJournal.stopWorkTimerForTaskIfTimed( db, cn, iActingUserId, iTaskId );

      Event.log( db, cn, iActingUserId, EventType.EVENT_TASK_COMPLETED, iTaskId, getObjectName( db, cn, iTaskId ),
              null, null, null, getIssueIdOfTask( db, cn, iTaskId ) );
   }

   /**
    * Verifies if the task exists in the list of tasks in the task set.
    *
    * @param db
    * @param cn
    * @param iTaskSetId
    * @param iTaskId
    * @return Returns true if the task exists, false if it does not.
    * @throws SQLException
    * @throws ApplicationException
    */
   public static boolean verifyTaskExistInTaskSet(IDatabase db, Connection cn, Integer iTaskSetId, Integer iTaskId)
           throws SQLException, ApplicationException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      boolean fTaskExists = false;
      Procedure qry = new QueryProcedure( SQL_GET_TASK_LIST_FOR_TASK_SET, 0 );
      try {
         db.execute( cn, qry, new Object[]{iTaskSetId} );
         InMemoryResultSet imrs = qry.getInMemoryResultSet( db );
         for ( int i = 0; i < imrs.getCountRows( ); i += 1 ) {
            // iTaskId is unboxed, so it must not be null. An issue without tasks gives false.
            if ( Utils.getNumber( imrs.getObject( i, "TaskId" ) ).intValue( ) == iTaskId.intValue( ) ) {
               fTaskExists = true;
               break;
            }
         }
      } finally {
         qry.close( );
      }
      return fTaskExists;
   }

   /**
    * Ascertains whether task id belongs to an issue of type task set. An error is generated if no issue is found
    * for the task.
    *
    * @param db
    * @param cn
    * @param iTaskId
    * @return true if task belongs to a task set or false otherwise
    * @throws SQLException
    * @throws ApplicationException
    */
   public static boolean doesTaskBelongToIssueOfTypeTaskSet(IDatabase db, Connection cn, Integer iTaskId)
           throws SQLException, ApplicationException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn must not be null." );
      }
      if ( iTaskId == null ) {
         throw new NullPointerException( "iTaskId must not be null." );
      }

      // The task belongs to a task set if its issue is of issue type -1.
      Procedure qry = new QueryProcedure( SQL_GET_ISSUE_TYPE, 0 );
      try {
         db.execute( cn, qry, new Object[]{iTaskId} );
         InMemoryResultSet imrs = qry.getInMemoryResultSet( db );
         // No row means the task does not exist or its issue row is missing, because the join is
         // an inner join.
         if ( imrs.getCountRows( ) < 1 ) {
            throw new ApplicationException( -11000 );
         }

         // The IssueType column must be a non-null Integer.
         return ( (Integer) imrs.getObject( 0, "IssueType" ) ).intValue( ) == -1;
      } finally {
         qry.close( );
      }
   }

   /**
    * Deletes a task together with its work entries.
    * If the task does not exist, an error is generated.
    *
    * @param db
    * @param cn
    * @param iActingUserId
    * @param iTaskId
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void deleteTask(IDatabase db, Connection cn, Integer iActingUserId, Integer iTaskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      if ( iTaskId == null ) {
         throw new NullPointerException( "iTaskId cannot be null" );
      }

      // First, get the issue id and the summary of the task.
      InMemoryResultSet imrs = getTaskDetails( db, cn, iTaskId );
      // The issue id and summary are read first, because the task row is gone once the delete
      // runs.
      int iIssueId = ( (Integer) imrs.getObject( 0, "IssueId" ) ).intValue( );
      String sTaskSummary = getTaskSummary( db, cn, iTaskId );

      // These alerts are raised while the task still exists and is still in the assignee's lists.
      Alert.raisePossibleAlertNotificationForTaskRemovedFromPendingList( db, cn, iActingUserId, iTaskId );
      Alert.raisePossibleAlertNotificationForTaskRemovedFromInProgressList( db, cn, iActingUserId, iTaskId );

      // Delete all work entries associated with the identified task.
      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_DELETE_TASK_WORK_ENTRIES, new Object[]{iTaskId}, false );

      // Update the task values cache to remove the corresponding task entry.
      removeTaskIdFromCache( db, cn, iTaskId );

      // Delete the information from the database.
      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_CHECKED_DELETE_TASK, new Object[]{iTaskId}, true );

      // Refresh caches for corresponding issue.
      Issue.refreshIssueWorkValuesCachesForIssue( db, cn, new int[]{iIssueId} );

      // Use a single alert for the task delete operation.
      Alert.raiseAlertsForIssueTaskRemoved( db, cn, iActingUserId, iTaskId, iIssueId, sTaskSummary );

      // Log the operation as an event.
      Event.log( db, cn, iActingUserId, EventType.EVENT_TASK_DELETED, iTaskId, getObjectName( db, cn, iTaskId ),
              null, null, null, Integer.valueOf( iIssueId ) );
   }


   /**
    * Removes a task id from the task values cache.
    *
    * @param db
    * @param cn
    * @param iTaskId
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void removeTaskIdFromCache(IDatabase db, Connection cn, Integer iTaskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn must not be null." );
      }
      if ( iTaskId == null ) {
         throw new NullPointerException( "iIssueId must not be null." );
      }
      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_DELETE_TASK_FROM_CACHE,
              new Object[]{iTaskId}, false );
   }

   /**
    * Swaps the positions of the task with the following task (in terms of task order). No effect if the last task in
    * task set is being swapped.
    *
    * @param db
    * @param cn
    * @param iActingUserId
    * @param iTaskId
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void swapTaskWithNext(IDatabase db, Connection cn, Integer iActingUserId, Integer iTaskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      if ( iTaskId == null ) {
         throw new NullPointerException( "iTaskId must not be null" );
      }
      // Get the current task order and issue id.
      InMemoryResultSet imrs = null;
      Integer iNewMinimumTaskOrder, iCurrentTaskOrder, iIssueId;
      iNewMinimumTaskOrder = iCurrentTaskOrder = iIssueId = null;
      imrs = Utils.getInMemoryResultSet( db, cn, SQL_GET_CURRENT_TASK_ORDER, new Object[]{iTaskId}, true );
      iCurrentTaskOrder = (Integer) imrs.getObject( 0, "TaskOrder" );
      iIssueId = (Integer) imrs.getObject( 0, "IssueId" );

      // Get the task order of the following task.
      imrs = Utils.getInMemoryResultSet( db, cn, SQL_GET_NEW_MIN_TASK_ORDER, new Object[]{iIssueId, iCurrentTaskOrder}, true );
      iNewMinimumTaskOrder = (Integer) imrs.getObject( 0, "MinimumTaskOrder" );

      // Swap the task orders of the two tasks.
      if ( iNewMinimumTaskOrder != null ) {
         // Order matters here. The following task is moved first, matched by its TaskOrder, and
         // only then is this task moved, matched by its id. Run the other way round, both tasks
         // would briefly hold the same order and the by-order update would move both. Example:
         // this task at 3 and the next at 5; the next becomes 3, then this task becomes 5.
         Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_CURRENT_TASK_ORDER,
                 new Object[]{iCurrentTaskOrder, iIssueId, iNewMinimumTaskOrder}, false );
         Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_NEW_TASK_ORDER,
                 new Object[]{iNewMinimumTaskOrder, iIssueId, iTaskId}, false );
      }
      Event.logIfChanged( db, cn, iActingUserId, EventType.EVENT_TASK_MODIFIED, iTaskId,
              getObjectName( db, cn, iTaskId ), "TaskOrder", iNewMinimumTaskOrder, iCurrentTaskOrder, iIssueId );
   }

   /**
    * Swaps the positions of the task with the preceding task (in terms of task order). If there is no preceding
    * task, the task order of the task is set to 1.
    *
    * @param db
    * @param cn
    * @param iActingUserId
    * @param iTaskId
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void swapTaskWithPrevious(IDatabase db, Connection cn, Integer iActingUserId, Integer iTaskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      if ( iTaskId == null ) {
         throw new NullPointerException( "iTaskId must not be null" );
      }
      // Get the current task order and issue id from the task id.
      InMemoryResultSet imrs = null;
      Integer iNewMaximumTaskOrder, iCurrentTaskOrder, iIssueId;
      iNewMaximumTaskOrder = iCurrentTaskOrder = iIssueId = null;
      imrs = Utils.getInMemoryResultSet( db, cn, SQL_GET_CURRENT_TASK_ORDER, new Object[]{iTaskId}, true );
      iCurrentTaskOrder = (Integer) imrs.getObject( 0, "TaskOrder" );
      iIssueId = (Integer) imrs.getObject( 0, "IssueId" );
      // Get the task order of the preceding task.
      imrs = Utils.getInMemoryResultSet( db, cn, SQL_GET_NEW_MAX_TASK_ORDER, new Object[]{iIssueId, iCurrentTaskOrder}, true );
      iNewMaximumTaskOrder = (Integer) imrs.getObject( 0, "MaximumTaskOrder" );

      // Swap the task orders of the two tasks, or set the task order to 1 if there is no preceding task.
      if ( iNewMaximumTaskOrder != null ) {
         // Same order as in swapTaskWithNext: the neighbour is matched by TaskOrder before this
         // task takes that order, so only one row ever holds each value. Example: this task at 5
         // and the preceding one at 3; the preceding one becomes 5, then this task becomes 3.
         Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_CURRENT_TASK_ORDER,
                 new Object[]{iCurrentTaskOrder, iIssueId, iNewMaximumTaskOrder}, false );
         Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_NEW_TASK_ORDER,
                 new Object[]{iNewMaximumTaskOrder, iIssueId, iTaskId}, false );
      } else {
         // There is no lower TaskOrder in the issue, so the task is moved to order 1. Example: a
         // first task at order 4 becomes 1.
         Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_TASK_ORDER, new Object[]{iIssueId, iTaskId}, false );
      }
   }

   /**
    * Checks that both work values are present and not negative.
    *
    * @param lWorkPlanned
    * @param lWorkRemaining
    * @throws ApplicationException
    */
   private static void validateWorkValues(Long lWorkPlanned, Long lWorkRemaining) throws ApplicationException {
      if ( lWorkPlanned == null || lWorkPlanned < 0L ) {
         throw new ApplicationException( -10002,
                 "Parameter \"" + lWorkPlanned + "\" must not be null or less than " + 0 );
      }
      if ( lWorkRemaining == null || lWorkRemaining < 0L ) {
         throw new ApplicationException( -10002,
                 "Parameter \"" + lWorkRemaining + "\" must not be null or less than " + 0 );
      }
   }

   /**
    * Checks that the acting user has the permissions required to change each modified task field.
    *
    * @param db
    * @param cn
    * @param request
    * @param actingUserId
    * @param taskId
    * @param newSummary
    * @param newAssignedUserId
    * @param newWorkPlanned
    * @param newWorkRemaining
    * @param originalSummary
    * @param originalAssignedUserId
    * @param originalWorkPlanned
    * @param originalWorkRemaining
    * @param permissions
    * @param newDescription
    * @param originalDescription
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void checkTaskFieldPermissions(IDatabase db, Connection cn, HttpServletRequest request, Integer actingUserId, Integer taskId,
                                                String newSummary, Integer newAssignedUserId, Long newWorkPlanned, Long newWorkRemaining,
                                                String originalSummary, Integer originalAssignedUserId, Long originalWorkPlanned,
                                                Long originalWorkRemaining, Set<Integer> permissions, String newDescription,
                                                String originalDescription) throws ApplicationException, SQLException {
      assert actingUserId != null;
      // An unassigned original gives false here, so no one owns an unassigned task.
      boolean isOwnTask = actingUserId.equals( originalAssignedUserId );
      boolean canModifyOwnTasks = permissions.contains( Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId( ) );
      // Summary, description and assignee may change with the general modify permission, or with
      // the own-tasks permission on one's own task.
      boolean canModifyTask = permissions.contains( Integer.valueOf( Permission.PERMISSION_MODIFY_TASKS.getPermissionId( ) ) )
              || ( isOwnTask && canModifyOwnTasks );
      assert newSummary != null;
      assert originalSummary != null;
      assert newDescription != null;
      assert originalDescription != null;
      // Unchanged fields need no permission, so an unchanged form always passes.
      if ( !newSummary.equals( originalSummary ) && !canModifyTask ) {
         throw new ApplicationException( -106 );
      }
      if ( !newDescription.equals( originalDescription ) && !canModifyTask ) {
         throw new ApplicationException( -106 );
      }
      if ( hasAssignedUserChanged( newAssignedUserId, originalAssignedUserId ) && !canModifyTask ) {
         throw new ApplicationException( -106 );
      }

      boolean canModifyWorkValues = permissions.contains( Permission.PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING.getPermissionId( ) );
      // Work planned and work remaining each have an own-task permission; the shared work-values
      // permission covers both for any task.
      boolean canModifyWorkPlanned = canModifyWorkValues || ( isOwnTask
              && permissions.contains( Integer.valueOf( Permission.PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED.getPermissionId( ) ) ) );
      assert newWorkPlanned != null;
      assert originalWorkPlanned != null;
      if ( !newWorkPlanned.equals( originalWorkPlanned ) && !canModifyWorkPlanned ) {
         throw new ApplicationException( -106 );
      }
      boolean canModifyWorkRemaining = canModifyWorkValues || ( isOwnTask
              && permissions.contains( Integer.valueOf( Permission.PERMISSION_MODIFY_OWN_TASK_WORK_REMAINING.getPermissionId( ) ) ) );
      assert newWorkRemaining != null;
      assert originalWorkRemaining != null;
      if ( !newWorkRemaining.equals( originalWorkRemaining ) && !canModifyWorkRemaining ) {
         throw new ApplicationException( -106 );
      }
   }

   /**
    * Given a list of task ids, adds to the set the ids of those tasks that have work entries.
    *
    * @param db
    * @param cn
    * @param taskIdList
    * @param taskIdSet
    * @throws SQLException
    * @throws ApplicationException
    */
   public static void addTasksToSetIfWorkEntriesExist(IDatabase db, Connection cn, Integer[] taskIdList, Set<Integer> taskIdSet)
           throws SQLException, ApplicationException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn must not be null." );
      }
      Procedure qry = new QueryProcedure( DOES_ANY_TASK_HAVE_WORK_ENTRY.replaceFirst( "%LIST_OF_TASK_IDS%",
              Utils.convertArrayToCommaSeperatedList( taskIdList ) ), 0 );
      try {
         db.execute( cn, qry );
         InMemoryResultSet imrs = qry.getInMemoryResultSet( db );
         for ( int i = 0; i < imrs.getCountRows( ); i += 1 ) {
            // Ids go into the caller's set, so entries already there stay and repeated ids
            // collapse.
            taskIdSet.add( (Integer) imrs.getObject( i, "TaskId" ) );
         }
      } finally {
         qry.close( );
      }
   }

   /**
    * Updates only the assigned user, taking care of switching off the work timer if the assigned user is changed.
    *
    * @param db
    * @param cn
    * @param actingUserId
    * @param taskId
    * @param newAssignedUserId
    * @param originalAssignedUserId
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void updateAssignedUser(IDatabase db, Connection cn, Integer actingUserId, Integer taskId, Integer newAssignedUserId,
                                         Integer originalAssignedUserId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      // Check we can update the assigned user and that the original form data matches the data in the database.
      HashMap<String, Object> originalData = new HashMap<String, Object>( );
      originalData.put( "AssignedUserId", originalAssignedUserId );
      // This comparison runs before the no-change return, so it also covers calls that end up
      // changing nothing.
      Utils.checkIntegrityOfOriginalFormDataAgainstDatabase( db, cn, SQL_IS_TASK_ASSIGNED_TO_A_USER,
              new Object[]{taskId}, originalData );

      // If there is no change in assignee, then do nothing!
      boolean assigneeChanged = hasAssignedUserChanged( newAssignedUserId, originalAssignedUserId );
      if ( !assigneeChanged ) {
         // With the same assignee, nothing is written and no alert or event is produced.
         return;
      }

      // Raise alerts for the task leaving the lists of the previous assignee.
      if ( !ObjectUtils.equals( originalAssignedUserId, newAssignedUserId ) ) {
         Alert.raisePossibleAlertNotificationForTaskRemovedFromPendingList( db, cn, actingUserId, taskId );
         Alert.raisePossibleAlertNotificationForTaskRemovedFromInProgressList( db, cn, actingUserId, taskId );
      }

      // The reassigned task is moved to the pending list.
      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_ASSIGNED_USER,
              new Object[]{newAssignedUserId, taskId}, true );
      // The timer is stopped after the reassignment, for any change of assignee.
      WorkJournal.stopWorkTimerForTaskIfTimed( db, cn, actingUserId, taskId );
      Utils.refreshIssueAndTaskWorkCaches( db, cn, taskId );
      if ( !ObjectUtils.equals( originalAssignedUserId, newAssignedUserId ) ) {
         // This is raised after the update so the new assignee's pending list already contains the
         // task.
         Alert.raisePossibleAlertNotificationForTaskAddedToPendingList( db, cn, actingUserId, taskId );
      }

      Event.logIfChanged( db, cn, actingUserId, EventType.EVENT_TASK_MODIFIED, taskId, getObjectName( db, cn, taskId ),
              "AssignedUserId", newAssignedUserId == null ? "unassigned user" : User.getUserName( db, cn, newAssignedUserId ),
              originalAssignedUserId == null ? "unassigned user" : User.getUserName( db, cn, originalAssignedUserId ),
              getIssueIdOfTask( db, cn, taskId ) );
   }

   /**
    * Gets issue id of task (if task exists).
    *
    * @param db
    * @param cn
    * @param taskId
    * @return Returns issue identifier of task.
    * @throws ApplicationException
    * @throws SQLException
    */
   public static Integer getIssueIdOfTask(IDatabase db, Connection cn, Integer taskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }

      // A task id that does not exist also raises NullPointerException, not ApplicationException.
      if ( taskId == null || !taskExists( db, cn, taskId ) ) {
         throw new NullPointerException( "iTaskId cannot be null and must exist." );
      }
      return (Integer) Utils.getRecordItem( db, cn, SQL_GET_ISSUE_ID_OF_TASK, new Object[]{taskId},
              "IssueId" );
   }

   /**
    * Returns the summary of a task.
    *
    * @param db
    * @param cn
    * @param taskId
    * @return Returns the summary of the task.
    * @throws ApplicationException
    * @throws SQLException
    */
   public static String getTaskSummary(IDatabase db, Connection cn, Integer taskId) throws ApplicationException, SQLException {
      return (String) Utils.getRecordItem( db, cn, SQL_GET_TASK_SUMMARY, new Object[]{taskId}, "Summary" );
   }

   /**
    * Returns a count indicating the number of tasks in the supplied taskIds list whose assigned user id
    * is different from the supplied user id. This method indicates what if any, of the supplied list of tasks is not
    * assigned to the given user.
    *
    * @param db
    * @param cn
    * @param taskIdList
    * @param actingUserId
    * @return Returns the number of tasks for which the supplied user is not the assigned user.
    * @throws SQLException
    * @throws ApplicationException
    */
   public static int countTasksNotAssignedToUserFromGroupOfTasks(IDatabase db, Connection cn, Integer[] taskIdList, Integer actingUserId)
           throws SQLException, ApplicationException {
      // One placeholder is generated per task id. Example: three ids turn "IN ({0})" into "IN
      // (?,?,?)".
      String sQuery = I18nUtils.replace( SQL_COUNT_TASKS_NOT_ASSIGNED_TO_USER_FROM_GROUP_OF_TASKS,
              DbUtils.getSQLPreparedStatementParameterPlaceholders( taskIdList.length ) );
      Object[] oParams = new Object[taskIdList.length + 1];
      // The first placeholder in the SQL is the user id and the task ids follow. Example: ids {4,
      // 9} give parameters {user, 4, 9}.
      oParams[0] = actingUserId;
      for ( int i = 1; i < oParams.length; i += 1 ) {
         oParams[i] = taskIdList[i - 1];
      }
      return ( (Number) Utils.getRecordItem( db, cn, sQuery, oParams,
              COLNAME_COUNT_TASKS_NOT_ASSIGNED_TO_USER_FROM_GROUP_OF_TASKS ) ).intValue( );
   }

   /**
    * Determines if the task is in the pending or the in progress list of the "assigned" user of the task.
    * A task may only be in one of the two, its "pending" or its "in progress" list. If the task is
    * not assigned to anyone, then the task is NOT in any user's list.
    *
    * @param db
    * @param cn
    * @param taskId
    * @param assignedUserId
    * @return Returns a boolean result indicating if the existing task is in the pending or in progress list of the assigned user.
    * If there is no assigned user to the task (while the task exists), then the result will be false.
    */
   public static boolean isTaskInPendingOrInProgressListsForUser(IDatabase db, Connection cn, Integer taskId, Integer assignedUserId)
           throws SQLException, ApplicationException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      if ( taskId == null ) {
         throw new NullPointerException( "iTaskId cannot be null." );
      }
      // A null assignedUserId gives false, because AssignedUserId = NULL is never true in SQL.
      return ( (Boolean) Utils.getRecordItem( db, cn, SQL_IS_TASK_IN_PENDING_OR_IN_PROGRESS_LIST_FOR_USER,
              new Object[]{assignedUserId, taskId},
              "IsTaskInPendingOrInProgressListsForUser" ) ).booleanValue( );
   }

   /**
    * @param db
    * @param cn
    * @param taskId
    * @param excludedUserId
    * @return the id of the user who has this task in the pending list other than the given user
    *
    * @throws SQLException
    * @throws ApplicationException
    */
   public static Integer getUserIdAssignedToTaskIfTaskInUsersPendingListExcludingGivenUser(IDatabase db,
                                                                                           Connection cn, Integer taskId, Integer excludedUserId) throws SQLException, ApplicationException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      if ( taskId == null ) {
         throw new NullPointerException( "iTaskId cannot be null." );
      }
      InMemoryResultSet retVal = Utils.getInMemoryResultSet( db, cn,
              SQL_GET_ASSIGNED_USER_OF_TASK_IF_IN_PENDING_OR_PROGRESS_EXCLUDING_GIVEN_USER,
              new Object[]{taskId, excludedUserId, 0},
              false );
      // No row means no other user has the task in that list, or the task is complete or outside
      // an active, current milestone.
      if ( retVal.getCountRows( ) == 0 ) {
         return null;
      } else {
         return (Integer) retVal.getObject( 0, "AssignedUserId" );
      }
   }

   /**
    * @param db
    * @param cn
    * @param taskId
    * @param excludedUserId
    * @return the id of the user who has this task in the in progress list other than the given user
    */
   public static Integer getUserIdAssignedToTaskIfTaskInProgressListExcludingGivenUser(IDatabase db,
                                                                                       Connection cn, Integer taskId, Integer excludedUserId) throws SQLException, ApplicationException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      if ( taskId == null ) {
         throw new NullPointerException( "iTaskId cannot be null." );
      }
      InMemoryResultSet retVal = Utils.getInMemoryResultSet( db, cn,
              SQL_GET_ASSIGNED_USER_OF_TASK_IF_IN_PENDING_OR_PROGRESS_EXCLUDING_GIVEN_USER,
              new Object[]{taskId, excludedUserId, 1},
              false );
      if ( retVal.getCountRows( ) == 0 ) {
         return null;
      } else {
         return (Integer) retVal.getObject( 0, "AssignedUserId" );
      }
   }

   /**
    * Returns the strings representing the reassign options.
    *
    * @return an array of the assign options.
    */
   public static String[] getAssignOptions( ) {
      return ASSIGN_OPTIONS;
   }

   /**
    * Updates the task work remaining only if the task is incomplete. If the value to be subtracted is more than the existing value, then
    * this is reset to zero.
    *
    * @param db
    * @param cn
    * @param iTaskId
    * @param lValue
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void updateTaskWorkRemainingForIncompleteTasksOnly(IDatabase db, Connection cn, Integer iTaskId, long lValue)
           throws ApplicationException, SQLException {
      // A zero amount would change nothing, so no update is sent.
      if ( lValue == 0 ) {
         return;
      }
      Long l = lValue;
      // The amount is passed twice because the SQL uses it both in the comparison and in the
      // subtraction. Example: remaining 60 minus 45 leaves 15; remaining 30 minus 45 becomes 0.
      Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_TASK_WORK_REMAINING_FOR_INCOMPLETE_TASKS_ONLY,
              new Object[]{l, l, iTaskId}, false );
   }

   /**
    * Gets the task work done value, the sum of the durations of the work entries of the task.
    *
    * @param db
    * @param cn
    * @param iTaskId
    * @return work done value sum of duration of work entries of task.
    */
   private static long getTaskWorkDoneValue(IDatabase db, Connection cn, Integer iTaskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      long lResult = 0;
      QueryProcedure qry = new QueryProcedure( SQL_GET_TASK_WORK_DONE_VALUE, 0 );
      try {
         db.execute( cn, qry, new Object[]{iTaskId} );
         InMemoryResultSet imrs = qry.getInMemoryResultSet( db );
         if ( imrs.getCountRows( ) > 0 ) {
            lResult = Utils.getNumber( imrs.getObject( 0, 1 ) ).longValue( );
         }
      } finally {
         qry.close( );
      }
      return lResult;
   }

   /**
    * Returns a single row in memory result set containing the values of task.
    *
    * @param db
    * @param cn
    * @param taskId
    * @return Returns an in memory result set with the single row being that of the passed in task Id.
    *
    * @throws SQLException
    * @throws ApplicationException
    */
   public static InMemoryResultSet getTaskDetails(IDatabase db, Connection cn, Integer taskId) throws SQLException, ApplicationException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      // Both placeholders take the task id. WorkDone is 0 when the task has no cache row.
      return Utils.getInMemoryResultSet( db, cn, SQL_GET_TASK_DETAILS, new Object[]{taskId, taskId}, true );
   }

   /**
    * Returns true if task is complete, false if it is not.
    *
    * @param db
    * @param cn
    * @param taskId
    * @return Returns true if the pre connected database has a completed task with the given task id.
    */
   public static boolean isTaskComplete(IDatabase db, Connection cn, Integer taskId) throws SQLException, ApplicationException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }

      if ( taskId == null ) {
         throw new NullPointerException( "iTaskId cannot be null." );
      }
      InMemoryResultSet imrs = getTaskDetails( db, cn, taskId );
      return ( (Boolean) imrs.getObject( 0, "Complete" ) ).booleanValue( );
   }

   /** Returns an Integer object representing a taskId (e.g., input to the method may include "T" in front of task number). */
   public static Integer parseTaskId(String sTaskId) throws ApplicationException {
      Integer result = null;
      if ( sTaskId == null || sTaskId.trim( ).length( ) == 0 ) {
         return result;
      }
      sTaskId = sTaskId.trim( );

      // The task id string may or may not start with "T".
      if ( sTaskId.startsWith( "T" ) || sTaskId.startsWith( "t" ) ) {
         // Only one leading "T" or "t" is stripped. Example: " T42 " gives 42.
         sTaskId = sTaskId.substring( 1 );
      }

      // Check if the remaining characters can indeed be parsed into a number.
      try {
         Integer.parseInt( sTaskId );
      } catch ( Exception e ) {
         // Any parse failure, including a lone "T", is reported as -11007.
         throw new ApplicationException( -11007 );
      }
      return Integer.valueOf( sTaskId );
   }

   /**
    * Refreshes task related work values caches.
    *
    * @param db
    * @param cn
    * @param iTaskId
    */
   public static void refreshTaskWorkValuesCache(IDatabase db, Connection cn, int iTaskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn must not be null." );
      }
      try {
         // Deleting first keeps a single cache row per task when the insert follows.
         Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_DELETE_TASK_FROM_CACHE, new Object[]{iTaskId}, false );
         Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_INSERT_TASK_INTO_CACHE,
                 new Object[]{iTaskId, getTaskWorkDoneValue( db, cn, iTaskId ),
                         doesTaskHaveATimedWorkEntry( db, cn, iTaskId )},
                 true );
      } catch ( Exception ex ) {
         // Every failure in either statement, SQL errors included, is rethrown as -10000.
         throw new ApplicationException( -10000,
                 "Failed to update tasks values cache for task " +
                         "id " + iTaskId, ex );
      }
   }

   /**
    * Returns true if the task has at least one timed work entry or false for all other cases.
    *
    * @param db
    * @param cn
    * @param taskId
    * @return The boolean result based on the existence of a timed work entry for the task.
    */
   public static Boolean doesTaskHaveATimedWorkEntry(IDatabase db, Connection cn, int taskId) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn must not be null." );
      }
      Boolean result = null;
      Procedure qry = new QueryProcedure( SQL_DOES_TASK_HAVE_TIMED_WORK_ENTRY, 1 );
      try {
         int iCount = db.execute( cn, qry, new Object[]{Integer.valueOf( taskId )} );
         result = ( iCount == 0 ) ? Boolean.FALSE : Boolean.TRUE;
      } finally {
         qry.close( );
      }
      return result;
   }

   /**
    * This is a null-safe comparison: null and null means no change; null against a value means a
    * change; two values are compared by their int value.
    */
   private static boolean hasAssignedUserChanged(Integer proposedAssignedUserId, Integer currentAssignedUserId) {
      // If both are null -> no change in assignee.
      if ( proposedAssignedUserId == null && currentAssignedUserId == null ) {
         return false;
      }
      // Proposal is to unassign a task and the current assignee is not null -> assigned user has changed!
      if ( proposedAssignedUserId == null && currentAssignedUserId != null ) {
         return true;
      }
      // Proposal is to assign the task to some user and it is currently unassigned -> assigned user has changed!
      if ( currentAssignedUserId == null ) {
         return true;
      }
      // Both are not null -> compare:
      return proposedAssignedUserId.intValue( ) != currentAssignedUserId.intValue( );
   }

   /**
    * Returns a set of unique issue ids of a set of task ids. The order of the issue ids is as determined by the DBMS.
    *
    * @param db
    * @param cn
    * @param taskIds
    * @return Returns all the unique issue ids of the task ids provided.
    * @throws ApplicationException
    * @throws SQLException
    */
   public static Integer[] getIssueIdsOfTasks(IDatabase db, Connection cn, Integer[] taskIds) throws ApplicationException, SQLException {
      if ( db == null || cn == null ) {
         throw new NullPointerException( "db and/or cn cannot be null." );
      }
      String query = I18nUtils.replace( SQL_GET_UNIQUE_ISSUE_IDS_OF_TASKS,
              DbUtils.getSQLPreparedStatementParameterPlaceholders( taskIds.length ) );
      Object[] params = new Object[taskIds.length];
      for ( int i = 0; i < params.length; i += 1 ) {
         params[i] = taskIds[i];
      }
      // The order of the ids is whatever the database returns.
      InMemoryResultSet imrs = Utils.getInMemoryResultSet( db, cn, params, query );
      Integer[] issueIds = new Integer[imrs.getCountRows( )];
      for ( int i = 0; i < imrs.getCountRows( ); i += 1 ) {
         issueIds[i] = (Integer) imrs.getObject( i, "IssueId" );
      }
      return issueIds;
   }

}
