package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DefaultDatabaseImpl;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.AlertSubscriptionTypes;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.L10n;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that write alert notifications as tblEvents rows, one per recipient (ForUserId)
 * with a Cleared flag, and manage the tblAlertSubscriptions rows that decide who receives them.
 * All methods use the caller's connection and do not commit.
 */
public class Alert {
   /**
    * The alert type ids are concatenated into the SQL when the class loads. Only the project plan
    * id is bound.
    */
   private static final String SQL_TO_DELETE_ALERT_SUBSCRIPTIONS_FOR_ALL_MILESTONES_OF_A_PROJECT =
      "DELETE FROM tblAlertSubscriptions "
      + "WHERE ObjectId IN (SELECT MilestoneId FROM tblMilestones WHERE tblMilestones.ProjectPlanId = ?) AND "
      + "AlertTypeId IN (" + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_EXPECTED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE
      + ", " + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_PLANNED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE  + ")";
   
   private static final String SQL_TO_DELETE_ALERT_SUBSCRIPTIONS_FOR_A_MILESTONE =
      "DELETE FROM tblAlertSubscriptions "
      + "WHERE ObjectId = ? AND "
      + "AlertTypeId IN (" + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_EXPECTED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE
      + ", " + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_PLANNED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE  + ")";
   
   /**
    * Removes only the three issue subscription types listed. Other subscriptions whose ObjectId is
    * the issue id are kept.
    */
   private static final String SQL_TO_DELETE_ALERT_SUBSCRIPTIONS_FOR_AN_ISSUE =
      "DELETE FROM tblAlertSubscriptions "
      + "WHERE ObjectId = ? AND "
      + "AlertTypeId IN (" + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE
      + "," + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_PLANNED_SCHEDULE_DATE
      + ", " + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_EXPECTED_SCHEDULE_DATE  + ")";
      
   /**
    * One row per incomplete task of the issue and per matching home page subscription of its
    * assigned user. A user subscribed to both types yields two rows for the same task. Tasks
    * assigned to the completing user are left out.
    */
   private static final String SQL_TO_GET_ALERTS_TO_BE_TRIGGERED_BY_ALL_TASKS_OF_AN_ISSUE_MARKED_AS_COMPLETE =
      "SELECT " +
      "    tblTasks.TaskId, " +
      "    tblTasks.AssignedUserId, " +
      "    tblTasks.InProgress, " +
      "    tblTasks.IssueId, " +
      "    tblIssues.Summary, " +      
      "    tblTasks.Summary AS TaskSummary, " +      
      "    tblAlertSubscriptions.AlertTypeId " +      
      "FROM " +      
      "    tblTasks " +      
      "    INNER JOIN tblAlertSubscriptions ON tblTasks.AssignedUserId = tblAlertSubscriptions.UserId AND (tblAlertSubscriptions.AlertTypeId = "
                                                                        + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_REMOVED_FROM_MY_IN_PROGRESS_LIST + " " +
      "    OR tblAlertSubscriptions.AlertTypeId =" + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_ADDED_TO_REMOVED_FROM_MY_PENDING_LIST
      + "    )" +
      "     INNER JOIN tblIssues ON tblTasks.IssueId =tblIssues.IssueId" +      
      " WHERE" +      
      "     tblTasks.IssueId = ?" +         // issue id 
      "     AND tblTasks.Complete = 0" +
      "     AND tblTasks.AssignedUserId <> ?"    // the user who completed the task
      ;

   /**
    * Same columns and joins as the all-tasks query, but keyed on a single TaskId. The column
    * aliases must match the DATABASE_COLUMN_NAME_* constants read by the helper.
    */
   private static final String SQL_TO_GET_ALERTS_TO_BE_TRIGGERED_BY_TASK_MARKED_AS_COMPLETE =
      "SELECT " +
      "    tblTasks.TaskId, " +
      "    tblTasks.AssignedUserId, " +
      "    tblTasks.InProgress, " +
      "    tblTasks.IssueId, " +
      "    tblIssues.Summary, " +      
      "    tblTasks.Summary AS TaskSummary, " +      
      "    tblAlertSubscriptions.AlertTypeId " +      
      "FROM " +      
      "    tblTasks " +      
      "    INNER JOIN tblAlertSubscriptions ON tblTasks.AssignedUserId = tblAlertSubscriptions.UserId AND (tblAlertSubscriptions.AlertTypeId = "
                                                                        + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_REMOVED_FROM_MY_IN_PROGRESS_LIST + " " +
      "    OR tblAlertSubscriptions.AlertTypeId =" + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_ADDED_TO_REMOVED_FROM_MY_PENDING_LIST
      + "    )" +
      "     INNER JOIN tblIssues ON tblTasks.IssueId =tblIssues.IssueId" +      
      " WHERE" +      
      "     tblTasks.TaskId = ?" +         // the id of the task marked as completed 
      "     AND tblTasks.Complete = 0" +
      "     AND tblTasks.AssignedUserId <> ?"    // the user who completed the task
      ;
   
   /**
    * Only issues whose type is not -1, whose state is active, and that belong to a current
    * milestone of an active project qualify. Bind order: alert type, issue id, then the excluded
    * user twice for the IFNOTNULL clause.
    */
   private static final String SQL_TO_GET_USERS_WHO_HAVE_TASK_OF_ISSUE_IN_IN_PROGRESS_OR_PENDING_LIST_AND_SUBSCRIBED_TO_AN_ALERT =
      "SELECT " +
      "     tblTasks.AssignedUserId AS UserId" +
      "     FROM tblTasks" +
      "     INNER JOIN tblIssues ON tblTasks.IssueId = tblIssues.IssueId AND tblIssues.IssueType <> -1" +
      "   INNER JOIN tblIssueStateTypes ON tblIssueStateTypes.State = tblIssues.State AND tblIssueStateTypes.IsActive = 1" +   
      "   INNER JOIN tblMilestoneIssues ON tblMilestoneIssues.IssueId = tblTasks.IssueId" +
      "   INNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId AND tblMilestones.IsCurrent = 1" +
      "   INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId AND tblProjectPlans.Active = 1" +
      "   INNER JOIN tblAlertSubscriptions ON tblAlertSubscriptions.UserId = tblTasks.AssignedUserId AND tblAlertSubscriptions.AlertTypeId = ?" +       
      "         WHERE " +
      "             tblTasks.IssueId = ? AND" + 
      "             tblTasks.Complete = 0" + 
      "             AND IFNOTNULL(?, ~tblTasks.AssignedUserId <> ?~)" ;
   
   /**
    * Used by the time-triggered alerts so that an alert stays single while an earlier one of the
    * same type is still uncleared.
    */
   private static final String SQL_TO_DETERMINE_IF_AN_UNCLEARED_NOTIFICATION_EXISTS =
      "SELECT EventId FROM tblEvents WHERE tblEvents.ForUserId = ? AND tblEvents.ObjectId = ? AND tblEvents.EventTypeId = ? AND tblEvents.Cleared = 0";
                    
   private static final String SQL_TO_GET_SUBSCRIPTIONS_FOR_ISSUES_OF_A_PROJECT =
      "SELECT tblAlertSubscriptions.UserId, tblAlertSubscriptions.ObjectId, tblAlertSubscriptions.Parameter1, tblAlertSubscriptions.Parameter2 " +
      "FROM tblAlertSubscriptions " + 
      "INNER JOIN tblMilestoneIssues ON tblMilestoneIssues.IssueId = tblAlertSubscriptions.ObjectId " +
      "INNER JOIN tblMilestones On tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
      "WHERE tblAlertSubscriptions.AlertTypeId = ? AND tblMilestones.ProjectPlanId = ?";

   private static final String SQL_TO_GET_SUBSCRIPTIONS_FOR_MILESTONES_OF_A_PROJECT =
      "SELECT tblAlertSubscriptions.UserId, tblAlertSubscriptions.ObjectId, tblAlertSubscriptions.Parameter1, tblAlertSubscriptions.Parameter2 " +
      "FROM tblAlertSubscriptions " + 
      "INNER JOIN tblMilestones On tblMilestones.MilestoneId = tblAlertSubscriptions.ObjectId " +
      "WHERE tblAlertSubscriptions.AlertTypeId = ? AND tblMilestones.ProjectPlanId = ?";
   
   /**
    * Package-private so that scheduling code in this package can use the text. The alert types are
    * fixed in the SQL when the class loads.
    */
   static final String SQL_TO_GET_PROJECTS_INVOLVED_IN_ISSUE_RELATED_TIME_TRIGGERED_NOTIFICATIONS =
      "SELECT DISTINCT tblMilestones.ProjectPlanId FROM " +
      "tblAlertSubscriptions " +
      "INNER JOIN tblMilestoneIssues ON tblMilestoneIssues.IssueId = tblAlertSubscriptions.ObjectId " +
      "INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId " +
      "WHERE AlertTypeId = " + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_EXPECTED_SCHEDULE_DATE
      + " OR AlertTypeId = " + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_PLANNED_SCHEDULE_DATE;
   
   static final String SQL_TO_GET_PROJECTS_INVOLVED_IN_MILESTONE_RELATED_TIME_TRIGGERED_NOTIFICATIONS =
      "SELECT DISTINCT tblMilestones.ProjectPlanId FROM " +
      "tblAlertSubscriptions " +
      "INNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblAlertSubscriptions.ObjectId " +
      "WHERE AlertTypeId = " + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_EXPECTED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE
      + " OR AlertTypeId = " + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_PLANNED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE;

   /**
    * Every parameter array built in this class must follow these 16 columns in this order. Index
    * 10 (Cleared) is always false when alerts are raised here.
    */
   private static final String SQL_INSERT_ALERT_NOTIFICATION =
      "INSERT INTO tblEvents " +
      "(DateTimestamp, EventTypeId, ObjectId, ObjectName, FieldName, NewFieldValue, OldFieldValue, UserId, UserName, ForUserId, Cleared, " +
      "Parameter1, Parameter2, ObjectId2, Info1, Info2) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?)";
   
   /**
    * The object id fills both placeholders of the IFNOTNULL clause. The other-users variant leaves
    * out the acting user, while the variants below do not.
    */
   private static final String SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_OBJECT_AND_ALL_OTHER_USERS =
      "SELECT AlertTypeId, UserId, ObjectId FROM tblAlertSubscriptions WHERE AlertTypeId =  ? AND UserId <> ? AND IFNOTNULL(?, ~ObjectId = ?~)";
   
   private static final String SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_OBJECT =
      "SELECT AlertTypeId, UserId, ObjectId FROM tblAlertSubscriptions WHERE AlertTypeId =  ? AND IFNOTNULL(?, ~ObjectId = ?~)";

   private static final String SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_OBJECT_AND_USER =
      "SELECT AlertTypeId, UserId, ObjectId FROM tblAlertSubscriptions WHERE AlertTypeId =  ? AND UserId = ? AND IFNOTNULL(?, ~ObjectId = ?~)";
   
   private static final String SQL_CLEAR_ALERT = "UPDATE tblEvents SET Cleared = 1 WHERE EventId = ?";
   
   private static final String SQL_GET_ALL_UNCLEARED_ALERTS_FOR_A_USER = 
      "SELECT EventId FROM "
      + " tblEvents WHERE "
      + " ForUserId = ? AND Cleared = 0";

   /**
    * A null first parameter makes the ObjectId test true, so one call removes the type for all of
    * the user's objects. Both ObjectId placeholders must get the same value.
    */
   private static final String SQL_REMOVE_ALERT_SUBSCRIPTIONS = 
      "DELETE FROM tblAlertSubscriptions "
      + "WHERE "
      + " (? IS NULL OR ObjectId = ?) AND AlertTypeId = ? AND UserId = ?";
   
   private static final String SQL_ADD_ALERT_SUBSCRIPTIONS = 
      "INSERT INTO tblAlertSubscriptions "
      + "(ObjectId, AlertTypeId, UserId, Parameter1, Parameter2) VALUES (?, ?, ?, ?, ?)";

   private static final String SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_ISSUES_AND_ALL_OTHER_USERS =
      "SELECT AlertTypeId, UserId, ObjectId FROM tblAlertSubscriptions WHERE AlertTypeId =  ? AND UserId <> ? AND ObjectId = ?";

   // Clears the uncleared alerts on an issue (as first or second object) for users subscribed to
   // automatic clearing of alerts for issues moved to an inactive state
   private static final String SQL_AUTOMATICALLY_CLEAR_ALERTS = 
      "  UPDATE"
      +"     tblEvents"
      +" SET"
      +"     Cleared = 1"
      +" WHERE"
      +"    tblEvents.EventId IN"
      +"    ("
      +"        SELECT"
      +"          tblUnclearedEvents.EventId"
      +"        FROM"
      +"           tblAlertSubscriptions"
      +"               INNER JOIN"
      +"                ("
      +"                    SELECT"
      +"                        tblEvents.EventId,"
      +"                       tblEvents.ForUserId"
      +"                   FROM"
      +"                       tblEvents"
      +"                    WHERE"
      +"                    ("
      +"                        tblEvents.ObjectId = ? AND"
      +"                        tblEvents.Cleared = 0 AND"
      +"                        tblEvents.EventTypeId >=-20999"    
      +"                        AND tblEvents.EventTypeId <=-20000"
      +"                   )"
      +"                    OR"
      +"                    ("
      +"                        tblEvents.ObjectId2 = ? AND"  
      +"                        tblEvents.Cleared = 0 AND"
      +"                        tblEvents.EventTypeId >=-21999" 
      +"                        AND tblEvents.EventTypeId <= -21000"
      +"                    )"
      +"               )"
      +"               AS tblUnclearedEvents ON tblAlertSubscriptions.UserId = tblUnclearedEvents.ForUserId"
      +"       WHERE"
      +"           tblAlertSubscriptions.AlertTypeId = " + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_AUTOMATICALLY_CLEAR_ALERTS_FOR_ISSUES_MOVED_TO_AN_INACTIVE_STATE
      +"   )";

   /**
    * The inner selection must stay identical to SQL_AUTOMATICALLY_CLEAR_ALERTS so that each alert
    * cleared there gets exactly one log row. Each logged row stores the cleared event's EventId as
    * its ObjectId. Its event type is fixed in the text at class load, not bound.
    */
   private static final String SQL_LOG_EVENTS_FOR_AUTOMATICALLY_CLEARED_ALERTS = 
        " INSERT INTO tblEvents " +
        "    (DateTimestamp, EventTypeId, ObjectId, ObjectName, FieldName,NewFieldValue,OldFieldValue,UserId, UserName) SELECT " + 
        "    ?," + EventType.EVENT_ALERT_AUTOMATICALLY_CLEARED.getEventTypeId() + 
        "     ,tblEvents.EventId," +
        "     ?," +
        "     ?," +
        "     ?," +
        "     ?," +
        "     ?," +
        "     ?" +
        " FROM" +
        "     tblEvents" +
        " WHERE" +
        "    tblEvents.EventId IN" +
        "    (" +
        "        SELECT" +
        "          tblUnclearedEvents.EventId" +
        "        FROM" +
        "           tblAlertSubscriptions" +
        "               INNER JOIN" +
        "                (" +
        "                    SELECT" +
        "                        tblEvents.EventId," +
        "                       tblEvents.ForUserId" +
        "                   FROM" +
        "                       tblEvents" +
        "                    WHERE" +
        "                    (" +
        "                        tblEvents.ObjectId = ? AND"  +
        "                        tblEvents.Cleared = 0 AND" + 
        "                        tblEvents.EventTypeId >=-20999" + 
        "                        AND tblEvents.EventTypeId <=-20000" +
        "                   )" +
        "                    OR"   +
        "                    (" +
        "                        tblEvents.ObjectId2 = ? AND"  +
        "                        tblEvents.Cleared = 0 AND" +
        "                        tblEvents.EventTypeId >=-21999" + 
        "                        AND tblEvents.EventTypeId <= -21000" +
        "                    )" +
        "               )" +
        "               AS tblUnclearedEvents ON tblAlertSubscriptions.UserId = tblUnclearedEvents.ForUserId" +
        "       WHERE" +
        "           tblAlertSubscriptions.AlertTypeId = " + AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_AUTOMATICALLY_CLEAR_ALERTS_FOR_ISSUES_MOVED_TO_AN_INACTIVE_STATE +
        "   )"       
    ; 


   /**
    * These names must match the column names or aliases in the queries above. TaskSummary is an
    * alias for tblTasks.Summary, and Summary is the issue summary.
    */
   private static final String DATABASE_COLUMN_NAME_USER_ID = "UserId";
   private static final String DATABASE_COLUMN_NAME_ASSIGNED_USER_ID = "AssignedUserId";
   private static final String DATABASE_COLUMN_NAME_IN_PROGRESS = "InProgress";
   private static final String DATABASE_COLUMN_NAME_TASK_ID = "TaskId";
   private static final String DATABASE_COLUMN_NAME_ISSUE_ID = "IssueId";
   private static final String DATABASE_COLUMN_NAME_ISSUE_SUMMARY = "Summary";
   private static final String DATABASE_COLUMN_NAME_TASK_SUMMARY = "TaskSummary";
   private static final String DATABASE_COLUMN_NAME_OBJECT_ID = "ObjectId";
   private static final String DATABASE_COLUMN_NAME_PARAMETER_1 = "Parameter1";
   
   private static final String DATABASE_COLUMN_NAME_ALERT_TYPE_ID = "AlertTypeId";
   
   /**
    * Null markers passed into unused alert columns, so each slot of a parameter array stays
    * readable by name.
    */
   public static final Integer OBJECT_ID_2_NOT_APPLICABLE = null;
   public static final String INFO_1_NOT_APPLICABLE = null;
   public static final String INFO_2_NOT_APPLICABLE = null;
   
   /**
    * The LIKELY_* values are initial collection capacities only and never limit how many rows are
    * handled.
    */
   private static final int LIKELY_NUMBER_OF_USERS_ASSIGNED_TO_AN_ISSUE = 5;
   /**
    * Must equal the number of home page subscription rows written per user in
    * subscribeAllUsersToAllHomePageAlerts, which uses it both to size and to step the array.
    */
   private static final int TOTAL_NUMBER_OF_HOME_PAGE_ALERTS = 3;
   
   private static final int LIKELY_NUMBER_OF_LATE_ISSUES = 50;
   private static final int LIKELY_NUMBER_OF_SUBSCRIBED_USERS = 25;

   private static final int LIKELY_NUMBER_OF_ALERT_SUBSCRIPTIONS_TO_BE_ADDED_OR_REMOVED = 10;
   
   private static final int LIKELY_NUMBER_OF_PROJECTS_INVOLVED_IN_ISSUE_AND_MILESTONE_RELATED_TIME_TRIGGERED_NOTIFICATIONS = 100;
   private static final int LIKELY_NUMBER_OF_ALERT_SUBSCRIPTIONS_FOR_MILESTONES_OF_A_SINGLE_PROJECT = 50;
   private static final int LIKELY_NUMBER_OF_ALERT_SUBSCRIPTIONS_FOR_ISSUES_OF_A_SINGLE_PROJECT = 100;

   /**
    * These two flags select the event type in raiseAlertsForIssuesAddedOrRemovedFromMilestone.
    * Alerts are raised in both cases.
    */
   private static final boolean RAISE_ALERTS_FOR_ISSUES_ADDED_TO_MILESTONE = true;
   private static final boolean RAISE_ALERTS_FOR_ISSUES_REMOVED_FROM_MILESTONE = false;
   
   /**
    * Automatically clears the uncleared alerts for a single issue moved to an inactive state, for all users subscribed
    * to automatic clearing of such alerts. An event is logged for each cleared alert.
    * 
    * @param iUserId an Integer specifying the user that changed the state of the issue
    * @param iIssueId an Integer specifying the issue moved to an inactive state
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void clearAlertsForIssueMovedToAnInactiveState(IDatabase db, Connection cn, Integer iUserId, Integer iIssueId) throws ApplicationException, SQLException
   {
      // The events are logged before the alerts are cleared because both statements select only
      // events with Cleared = 0. Clearing first would leave nothing for the log insert to find.
      // Bind order follows the placeholders: the timestamp, then ObjectName, FieldName,
      // NewFieldValue, OldFieldValue, UserId and UserName, and last the issue id twice, once for
      // the ObjectId range and once for the ObjectId2 range.
      Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_LOG_EVENTS_FOR_AUTOMATICALLY_CLEARED_ALERTS,
         new Object[]
         {
            new Timestamp(new Date().getTime()),
            null, // ObjectName
            null, // FieldName
            DefaultDatabaseImpl.NULL_CLOB,   // NewFieldValue
            DefaultDatabaseImpl.NULL_CLOB,   // OldFieldValue
            iUserId,
            (iUserId == null) ? null : User.getUserName(db,cn,iUserId),
            iIssueId,
            iIssueId
         }
         ,false);
      
      // clear the alerts the events were logged for above
      Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_AUTOMATICALLY_CLEAR_ALERTS, new Object[]{iIssueId,iIssueId},false);
   }

   /**
    * This method will clear the specified alert notification <i>for all users</i>
    * 
    * @param iEventIdForAlertNotification an int specifying the id of the event for the alert notification to be cleared. The notification will be cleared
    *                                    regardless of what user it was raised for
    * @param iCurrentLoggedOnUserId      and int specifying the id of the currently loggen on user. Used in Alert Clear event
    * @param db                          an IDatabase object for database access
    * @throws ApplicationException
    * @throws SQLException
    * @postcondition the specified alert will be cleared, regardless of the user the alert was raised for. If an alert was cleared,
    *                an event will be logged indicating the alert was cleared
    */
   public static void clearAlertNotification(IDatabase db,Connection cn, Integer iCurrentLoggedOnUserId, Integer iEventIdForAlertNotification) throws ApplicationException ,SQLException
   {
      // PRECONDITION CHECKS
      if ((db == null) || (cn == null))
         throw new NullPointerException("db and/or cn cannot be null.");

      // The user id is not checked; it is passed unchanged to Event.log.
      if(iEventIdForAlertNotification == null)
         throw new NullPointerException("iEventIdForAlertNotification must not be null.");
   
      int iRowsUpdated = 0;
   
      // Clear the alert
   
      iRowsUpdated = Utils.executeUpdateProcedureAndReturnRowCount(db,cn,SQL_CLEAR_ALERT,new Object[] { iEventIdForAlertNotification },false);
   
      // The update count is nonzero only when a row with this EventId exists. An unknown id
      // updates nothing and logs nothing.
      if (iRowsUpdated != 0)
      {
         Event.log(db,cn,iCurrentLoggedOnUserId,EventType.EVENT_ALERT_CLEARED, iEventIdForAlertNotification,null,null,null,null);
      }
   }

   /**
    * This method will clear all alert notifications for the specified user
    * 
    * @param iCurrentLoggedOnUserId  and int specifying the id of the currently loggen on user
    * @param db                      an IDatabase object for database access
    * @throws ApplicationException
    * @throws SQLException
    * @postcondition all uncleared alerts for the user will be cleared, and an event will be logged for each cleared alert
    */
   public static void clearAllAlertNotifications(IDatabase db,Connection cn, Integer iCurrentLoggedOnUserId) throws ApplicationException ,SQLException
   {
   // PRECONDITION CHECKS
      if((db == null) || (cn == null))
         throw new NullPointerException("db and/or cn cannot be null.");

      if(iCurrentLoggedOnUserId == null)
         throw new NullPointerException("iCurrentLoggedOnUserId cannot be null."); 
   
      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db,cn,new Object[] { iCurrentLoggedOnUserId }, SQL_GET_ALL_UNCLEARED_ALERTS_FOR_A_USER);
      
      // With no uncleared alerts, nothing is batched or logged.
      if (imrs.getCountRows() == 0)
         return;
         
      // One single-column parameter row per uncleared event. Example: 3 events make a 3x1 array of
      // event ids.
      Object[][] arrParameterLists = new Object[imrs.getCountRows()][1];
      for(int i=0;i < imrs.getCountRows();i++)
      {
         arrParameterLists[i][0] = imrs.getObject(i,"EventId");
      }
      
      // The batch flag is true here, while the other batches in this class pass false.
      Utils.executeBatchUpdateProcedureAndReturnRowCounts(db, cn,SQL_CLEAR_ALERT, arrParameterLists, true);
      
      // Logs one clear event per alert read above, from the same result set, so the logged ids
      // match the ids cleared.
      for(int i=0;i < imrs.getCountRows();i++)
      {
         Event.log(db,cn,iCurrentLoggedOnUserId,EventType.EVENT_ALERT_CLEARED,(Integer)imrs.getObject(i,"EventId"),null,null,null,null);
      }
   }
   
   /**
    * One alert type's wanted state for a user, as passed to setAlertSubscriptions. A null object
    * id means the subscription is not tied to one object.
    */
   public static class AlertSubscriptionState
   {      
      private Integer m_iAlertTypeId;
      private Integer m_iObjectId;
      
      // changed subscriptions are always deleted first; subscribed ones are then inserted again
      private Boolean m_fSubscribed;
      
      private String m_sParameter1Value;
      private String m_sParameter2Value;

     public AlertSubscriptionState(Integer iAlertTypeId, Integer iObjectId, Boolean fAdded, String sParameter1Value,String sParameter2Value) 
     {
        // The alert type is required because it keys the delete and the insert in
        // setAlertSubscriptions.
        if(iAlertTypeId == null)
           throw new NullPointerException("iAlertTypeId must not be null");
        m_iAlertTypeId = iAlertTypeId;
        m_iObjectId = iObjectId;
        m_fSubscribed = fAdded;
        m_sParameter1Value = sParameter1Value;
        m_sParameter2Value = sParameter2Value;        
     }
      
      
      public Boolean isSubscribed()
      {
         return m_fSubscribed;
      }
      
      public void setSubscribedState(Boolean fAdded)
      {
         m_fSubscribed = fAdded;
      }
      
      public String getParameter1Value()
      {
         return m_sParameter1Value;
      }
      
      public void setParameter1Value(String sParameter1Value)
      {
         m_sParameter1Value = sParameter1Value;
      }
      
      public String getParameter2Value()
      {
         return m_sParameter2Value;
      }
      
      public void setParameter2Value(String sParameter2Value)
      {
         m_sParameter2Value = sParameter2Value;
      }
      
      public Integer getAlertTypeId()
      {
         return m_iAlertTypeId;
      }
      
      public void setAlertTypeId(Integer iAlertTypeId)
      {
         m_iAlertTypeId = iAlertTypeId;
      }
      
      public Integer getObjectId()
      {
         return m_iObjectId;
      }
      
      public void setObjectId(Integer m_iObjectId)
      {
         this.m_iObjectId = m_iObjectId;
      }
      
      
   }
      
   /**
    * Applies changed subscriptions for one user. All changed types are deleted first, then the
    * subscribed ones are inserted with their parameters. The iObjectId argument is not read; each
    * state carries its own object id.
    */
   public static void setAlertSubscriptions(IDatabase db, Connection cn, Integer iUserId,Integer iObjectId, HashMap<Integer,AlertSubscriptionState> mapAlertTypeIdToStateForChangedAlertSubscriptions) throws ApplicationException, SQLException
   {
      // PRECONDITION CHECKS
      if ((db == null) || (cn == null))
         throw new NullPointerException("db and/or cn cannot be null.");
      
      if(iUserId == null)
         throw new NullPointerException("iUserId cannot be null.");
      
      if(mapAlertTypeIdToStateForChangedAlertSubscriptions == null)
         throw new NullPointerException("mapAlertTypeIdToStateForChangedAlertSubscriptions cannot be null.");
      
      HashSet<AlertSubscriptionState> setSubscribedAlertSubscriptionChanges = new HashSet<AlertSubscriptionState>(LIKELY_NUMBER_OF_ALERT_SUBSCRIPTIONS_TO_BE_ADDED_OR_REMOVED);
      HashSet<AlertSubscriptionState> setUnsubscribedAlertSubscriptionChanges = new HashSet<AlertSubscriptionState>(LIKELY_NUMBER_OF_ALERT_SUBSCRIPTIONS_TO_BE_ADDED_OR_REMOVED);
      
      // The map key is never read. The alert type comes from each state's own getAlertTypeId(). An
      // empty map leads to zero-length batches for both the delete and the insert.
      for(Map.Entry<Integer,AlertSubscriptionState> entry: mapAlertTypeIdToStateForChangedAlertSubscriptions.entrySet())
      {
         AlertSubscriptionState state = entry.getValue();
         // A null subscribed state throws NullPointerException when unboxed here. Callers must set
         // it to true or false.
         if(!state.isSubscribed())
            setUnsubscribedAlertSubscriptionChanges.add(state);
         else
            setSubscribedAlertSubscriptionChanges.add(state);
      }
      
      // After this line the delete set holds every changed state. Subscribed ones are deleted too
      // and then re-inserted below. A changed Parameter1 or Parameter2 therefore replaces the old
      // row instead of adding a second one.
      setUnsubscribedAlertSubscriptionChanges.addAll(setSubscribedAlertSubscriptionChanges);

      Object[][] arrParameterListsToDeleteAlertSubscriptions = new Object[setUnsubscribedAlertSubscriptionChanges.size()][4];
      int i=0;
      for(AlertSubscriptionState ast: setUnsubscribedAlertSubscriptionChanges)
      {
         // ObjectId is bound twice for "(? IS NULL OR ObjectId = ?)". A null object id removes the
         // user's subscriptions of that type for every object.
         arrParameterListsToDeleteAlertSubscriptions[i][0] = ast.getObjectId();
         arrParameterListsToDeleteAlertSubscriptions[i][1] = ast.getObjectId();
         arrParameterListsToDeleteAlertSubscriptions[i][2] = ast.getAlertTypeId();
         arrParameterListsToDeleteAlertSubscriptions[i][3] = iUserId;         
         i++;
      }
            
      // remove all changed subscriptions first so that the re-added ones are not duplicated
      Utils.executeBatchUpdateProcedureAndReturnRowCounts(db,cn, SQL_REMOVE_ALERT_SUBSCRIPTIONS, arrParameterListsToDeleteAlertSubscriptions,false);
         
      // Only states still subscribed are re-inserted, with Parameter1 and Parameter2 taken from
      // the state.
      Object[][] arrParameterListsToAddAlertSubscriptions = new Object[setSubscribedAlertSubscriptionChanges.size()][5];
      i=0;
      for(AlertSubscriptionState ast: setSubscribedAlertSubscriptionChanges)
      {
         arrParameterListsToAddAlertSubscriptions[i][0] = ast.getObjectId();
         arrParameterListsToAddAlertSubscriptions[i][1] = ast.getAlertTypeId();
         arrParameterListsToAddAlertSubscriptions[i][2] = iUserId;
         arrParameterListsToAddAlertSubscriptions[i][3] = ast.getParameter1Value();
         arrParameterListsToAddAlertSubscriptions[i][4] = ast.getParameter2Value();
         i++;
      }
            
      Utils.executeBatchUpdateProcedureAndReturnRowCounts(db,cn, SQL_ADD_ALERT_SUBSCRIPTIONS, arrParameterListsToAddAlertSubscriptions,false);
   }
   
/***
    * Helper function added to avoid duplicated code. Issues an alert for the ones subscribed to iAlertType for iObjectId.
    * Note that an alert is not raised for iCurrentLoggedOnUserId, nor for users already notified because the issue is
    * in their in-progress or pending list.
    * 
    * @param iAlertType            an int specifying the alert subscription type
    * @param iEventTypeId          an int specifying the event type of the alert notification - used on the UI
    * @param iCurrentLoggedOnUserId an int specifying the currently loggegd on user. This user will NOT see this alert notification
    * @param iObjectId             an int specifying the object id of the alert notification - used for filtering
    * @param sObjectName           a String specifying the object name of the alert notification - use on the UI
    * @param sFieldName            a String specifying the field name of the alert notification - use on the UI
    * @param oOldValue             an Object specifying the old value of the field - use on the UI
    * @param oNewValue             an Object specifying the new value of the alert notification - use on the UI
    * @param iObjectId2            an int specifying the second object id of the alert notification
    * @param sIssueSummary         a String specifying the issue summary of the issue
    * @param sInfo2                a String specifying the info 2 of the alert notification
    * @param db                   an IDatabase object for database access
    * @throws ApplicationException
    * @throws SQLException
    */
   private static void raiseAlertsForIssue
   (
      IDatabase db, 
      Connection cn,
      Integer iAlertType, 
      Integer iEventTypeId, 
      Integer iCurrentLoggedOnUserId,
      Integer iObjectId, 
      String sObjectName,
      String sFieldName,
      Object oOldValue,
      Object oNewValue,
      Integer iObjectId2,
      String sIssueSummary,
      String sInfo2
   ) throws ApplicationException, SQLException
   {       
      // PRECONDITION CHECKS
      if((db == null) || (cn == null))
         throw new NullPointerException("db and/or cn cannot be null.");
      
      // The summary is required because every alert raised here stores it in Info1.
      if (sIssueSummary == null)
         throw new NullPointerException("sIssueSummary cannot be null.");
      
      String sOldValue = null;
      if (oOldValue != null)
         sOldValue = oOldValue.toString();   

      String sNewValue = null;
      if (oNewValue != null)
         sNewValue = oNewValue.toString();
      
      // users notified because the issue is in their in-progress or pending list are not notified again below
      HashSet<Integer> setUserIdsThatAreAssignedCurrentLocalTasks = null;
      // For the updates-this-issue type, users with an incomplete task of the issue in their
      // in-progress or pending list are notified first, through the home page subscription. The
      // returned set keeps them out of the general subscriber loop below, so no one gets two
      // alerts for one change.
      if (iAlertType.equals(AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE))
      {
         setUserIdsThatAreAssignedCurrentLocalTasks = raisePossibleAlertNotificationsForSomeoneElseChangesAnIssueInMyInProgressOrPendingList(db, cn, iEventTypeId, iCurrentLoggedOnUserId, iObjectId, iObjectId, sObjectName, sFieldName, oOldValue, oNewValue, iObjectId2, sIssueSummary, sInfo2);
      }
      
      // get subscriptions that don't id the current logged on user
      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db, cn,SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_OBJECT_AND_ALL_OTHER_USERS,
         new Object[]
         {
            iAlertType,
            iCurrentLoggedOnUserId, // we don't want to raise this for whoever made the alert
            iObjectId,
            iObjectId
         }
      ,false);

      // setUserIdsThatAreAssignedCurrentLocalTasks stays null for every other alert type. The
      // equals(...) == false test on the left has to short-circuit before contains() is reached,
      // and reordering the two tests would throw NullPointerException for those types.
      for(int j = 0; j < imrs.getCountRows(); j++)
      {
         // don't send a notification to the user if they have a task in their local task list
         // for this issue
         if (iAlertType.equals(AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE)== false ||
            setUserIdsThatAreAssignedCurrentLocalTasks.contains(imrs.getObject(j,DATABASE_COLUMN_NAME_USER_ID)) == false 
            )
         { 
            // The acting user's name is looked up again for every recipient row.
            Utils.executeUpdateProcedureAndReturnIdentity(db, cn,
               SQL_INSERT_ALERT_NOTIFICATION, 
               new Object[]
               {
                  new Timestamp(new Date().getTime()),
                  iEventTypeId,
                  iObjectId,
                  sObjectName,
                  sFieldName,
                  (sOldValue == null) ? DefaultDatabaseImpl.NULL_CLOB : sOldValue,
                  (sNewValue == null) ? DefaultDatabaseImpl.NULL_CLOB : sNewValue,
                  iCurrentLoggedOnUserId,
                  (iCurrentLoggedOnUserId == null) ? null : User.getUserName(db,cn,iCurrentLoggedOnUserId),
                  imrs.getObject(j,DATABASE_COLUMN_NAME_USER_ID),
                  false, // not Cleared
                  INFO_1_NOT_APPLICABLE,
                  INFO_2_NOT_APPLICABLE,
                  iObjectId2, 
                  sIssueSummary,
                  (sInfo2 == null) ? DefaultDatabaseImpl.NULL_CLOB : sInfo2
               }          
            );
         }
      }  
   }
   
   /**
    * Raises the home page alert for users whose incomplete task of the issue is in their
    * in-progress or pending list, excluding the acting user. Returns the ids notified.
    */
   public static HashSet<Integer> raisePossibleAlertNotificationsForSomeoneElseChangesAnIssueInMyInProgressOrPendingList(IDatabase db, Connection cn,
      Integer iEventTypeId, 
      Integer iCurrentLoggedOnUserId,
      Integer iTaskId, 
      Integer iIssueId,
      String sTaskName,
      String sFieldName,
      Object oOldValue,
      Object oNewValue,
      Integer iObjectId2,
      String sTaskDescription,
      String sInfo2
   ) throws ApplicationException, SQLException
   {
      if((db == null) || (cn == null))
         throw new NullPointerException("db and/or cn cannot be null.");
      
      String sOldValue = null;
      if (oOldValue != null)
         sOldValue = oOldValue.toString();   

      String sNewValue = null;
      if (oNewValue != null)
         sNewValue = oNewValue.toString();
       
      // Holds every user notified here. The capacity is a first guess only.
      HashSet<Integer> setUserIdsNotified = new HashSet<Integer>(LIKELY_NUMBER_OF_USERS_ASSIGNED_TO_AN_ISSUE);
      
      // get users who have a task of this issue in their in progress or pending back log list
      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db, cn,
         SQL_TO_GET_USERS_WHO_HAVE_TASK_OF_ISSUE_IN_IN_PROGRESS_OR_PENDING_LIST_AND_SUBSCRIBED_TO_AN_ALERT,
         new Object[]
         {
            AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CHANGES_AN_ISSUE_IN_MY_IN_PROGRESS_OR_PENDING_LIST,
            iIssueId,
            iCurrentLoggedOnUserId,
            iCurrentLoggedOnUserId  
         },false
      );
     
      // Always returns a set, possibly empty, and never null. raiseAlertsForIssue relies on that
      // when it calls contains().
      if(imrs.getCountRows() == 0)
         return setUserIdsNotified;
      
      Integer iCurrentUserId;
      
      for(int i = 0; i < imrs.getCountRows(); i++)
      {        
         iCurrentUserId = (Integer) imrs.getObject(i,DATABASE_COLUMN_NAME_USER_ID);
         
         // One row comes back per incomplete task, so a user holding several tasks of the issue
         // would otherwise be notified once per task.
         if (setUserIdsNotified.contains(iCurrentUserId) == false)
         {            
            setUserIdsNotified.add(iCurrentUserId);
            
            // ObjectId is the issue id, Info1 the task description or NULL_CLOB, and Info2 the
            // extra info or NULL_CLOB.
            Utils.executeUpdateProcedureAndReturnIdentity(db, cn,
               SQL_INSERT_ALERT_NOTIFICATION,
               new Object[]
               {
                  new Timestamp(new Date().getTime()),
                  iEventTypeId,
                  iIssueId,
                  sTaskName,
                  sFieldName,
                  (sOldValue == null) ? DefaultDatabaseImpl.NULL_CLOB : sOldValue,
                  (sNewValue == null) ? DefaultDatabaseImpl.NULL_CLOB : sNewValue,
                  iCurrentLoggedOnUserId,
                  (iCurrentLoggedOnUserId == null) ? null : User.getUserName(db,cn,iCurrentLoggedOnUserId),
                  iCurrentUserId,
                  false, // not Cleared
                  INFO_1_NOT_APPLICABLE,
                  INFO_2_NOT_APPLICABLE,
                  iObjectId2,
                  (sTaskDescription == null) ? DefaultDatabaseImpl.NULL_CLOB : sTaskDescription,
                  (sInfo2 == null) ? DefaultDatabaseImpl.NULL_CLOB : sInfo2 
               }          
            );           
         }       
      }
      
      return setUserIdsNotified;
       
   }
   
   /** 
   * Raise alerts for the following issue for all other subscribers of the alert:
   *     The task is in the in-progress list and a user other then the assigned user has completed the task.
   *     The task is in the pending list and a user other then the assigned user has completed the task.
   * 
   * @param db                  an IDatabase object for database access
   * @param iUserWhoMarkedTaskAsComplete and int specifying the user who completed the task. This user will NOT see this alert notification
   * @param iTaskId          and int specifying the id of the task. 
   * @throws SQLException
   * @throws ApplicationException
   */
   public static void raisePossibleAlertNotificationsTriggeredByTaskMarkedAsComplete(IDatabase db, Connection cn, Integer iUserWhoMarkedTaskAsComplete, Integer iTaskId) throws SQLException, ApplicationException
   {
      // PRECONDITION CHECKS
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iTaskId == null)
         throw new NullPointerException("iTaskId must not be null.");       
     
      // The query matches only tasks whose Complete flag is still 0. It has to run before the
      // completion is stored, or no row comes back. A null iUserWhoMarkedTaskAsComplete is passed
      // to "AssignedUserId <> ?", which under SQL null rules matches no row.
      addAlertNotificationsForTasksRemovedFromInProgressOrPendingListHelper(db, cn, iUserWhoMarkedTaskAsComplete, 
         Utils.getInMemoryResultSet(db,cn,SQL_TO_GET_ALERTS_TO_BE_TRIGGERED_BY_TASK_MARKED_AS_COMPLETE, new Object[] {iTaskId,iUserWhoMarkedTaskAsComplete},false));
      
      
   }
   
   /** 
   * Raise alerts for the following issues for all other subscribers of the alert:
   *     A task is in the in-progress list and a user other then the assigned user has completed <i>all</i> tasks of its issue
   *     A task is in the pending list and a user other then the assigned user has completed <i>all</i> tasks of its issue
   * 
   * @param db                  an IDatabase object for database access
   * @param iUserWhoMarkedTaskAsComplete and int specifying the user who completed the tasks. This user will NOT see this alert notification
   * @param iIssueIds           an array of ints specifying the ids of the issues having all their tasks marked as complete
   * @throws SQLException
   * @throws ApplicationException
   */
   public static void raisePossibleAlertNotificationsTriggeredByAllTasksOfAnIssueMarkedAsComplete(IDatabase db, Connection cn, Integer iUserWhoMarkedTaskAsComplete, Integer iIssueIds[]) throws SQLException, ApplicationException
   {      
      // PRECONDITION CHECKS
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      // An empty array is rejected with NullPointerException, the same as a null one.
      if(iIssueIds == null || iIssueIds.length == 0)
         throw new NullPointerException("iIssueIds must not be null.");
      
      // Each issue is checked just before its own alerts are raised. A null further on throws
      // after the earlier issues' alerts are already written.
      for(int i=0;i<iIssueIds.length;i++)
      {
         if(iIssueIds[i] == null)
            throw new NullPointerException("iIssueIds[" + i + "] must not be null.");

         addAlertNotificationsForTasksRemovedFromInProgressOrPendingListHelper(db, cn, iUserWhoMarkedTaskAsComplete, 
            Utils.getInMemoryResultSet(db,cn,SQL_TO_GET_ALERTS_TO_BE_TRIGGERED_BY_ALL_TASKS_OF_AN_ISSUE_MARKED_AS_COMPLETE,new Object[] {iIssueIds[i], iUserWhoMarkedTaskAsComplete} ,false));
      }
   }
   
   /**
    * iCurrentUserId is the user who completed the task or tasks. It is recorded as the alert's
    * originator and is never a recipient.
    */
   private static void addAlertNotificationsForTasksRemovedFromInProgressOrPendingListHelper(IDatabase db, Connection cn, Integer iCurrentUserId,InMemoryResultSet imrs) throws SQLException, ApplicationException
   {    
      Integer iTaskId;
      Boolean fInProgress;
      Integer iIssueId;
      String sIssueSummary;
      String sTaskDescription;
      String sTaskName;
      Integer iAlertTypeId;
      boolean fRaiseAlertForTaskRemovedFromMyInProgressList;
      HashSet<Integer> setIssueIdsAlertedForUpdate = new HashSet<Integer>();
   
      for(int i = 0; i < imrs.getCountRows(); i++)
      {      
         iTaskId = (Integer) imrs.getObject(i,DATABASE_COLUMN_NAME_TASK_ID);
         fInProgress =  (Boolean) imrs.getObject(i,DATABASE_COLUMN_NAME_IN_PROGRESS);
         iIssueId = (Integer) imrs.getObject(i,DATABASE_COLUMN_NAME_ISSUE_ID);
         sIssueSummary = (String) imrs.getObject(i,DATABASE_COLUMN_NAME_ISSUE_SUMMARY);
         sTaskDescription = (String) imrs.getObject(i,DATABASE_COLUMN_NAME_TASK_SUMMARY);
         // The issue's object name, stored as ObjectName of the issue-level alert.
         sTaskName = Issue.getObjectNameForIssue(iIssueId);
         iAlertTypeId = (Integer) imrs.getObject(i,DATABASE_COLUMN_NAME_ALERT_TYPE_ID);
         // Compared by intValue() because == on two Integer objects compares references.
         fRaiseAlertForTaskRemovedFromMyInProgressList = iAlertTypeId.intValue() == AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_REMOVED_FROM_MY_IN_PROGRESS_LIST.intValue();
      
         // The first result row of each issue also raises the general issue-updated alerts for
         // the issue. The completing user is excluded from these.
         if (setIssueIdsAlertedForUpdate.add(iIssueId))
         raiseAlertsForIssue
         (
                     db,
                     cn,
                     AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
                     EventType.ALERT_ISSUE_TASK_MODIFIED.getEventTypeId(),
                     iCurrentUserId,
              iIssueId,
              sTaskName,
              null,
                     null,
                     null,   
              iTaskId,
              sIssueSummary,
              sTaskDescription);    
         
       // notify the assigned user only if the subscription matches the list the task is in:
       // in progress with the in-progress subscription, or pending with the pending subscription
       if ((fInProgress || fRaiseAlertForTaskRemovedFromMyInProgressList == false) && 
               (fInProgress == false || fRaiseAlertForTaskRemovedFromMyInProgressList)
               )
            {
               // Reached only when the task's list matches the subscription row. In progress with
               // the in-progress row gives the removed-from-in-progress event. Pending with the
               // pending row gives the removed-from-pending event. The two mixed pairings are
               // skipped. The two clauses above reduce to fInProgress ==
               // fRaiseAlertForTaskRemovedFromMyInProgressList, so a user subscribed to both types
               // gets two rows but only one assigned-user alert. A null InProgress value throws
               // NullPointerException when unboxed.
               Utils.executeUpdateProcedureAndReturnIdentity(db, cn,
                  SQL_INSERT_ALERT_NOTIFICATION,
                  new Object[]
                  {
                     new Timestamp(new Date().getTime()),
                     (fInProgress) ? EventType.ALERT_TASK_REMOVED_FROM_IN_PROGRESS_LIST.getEventTypeId() : EventType.ALERT_TASK_REMOVED_FROM_PENDING_LIST.getEventTypeId(),
                     iTaskId,
                     Task.getObjectName(db, cn, iTaskId),
                     null,
                     DefaultDatabaseImpl.NULL_CLOB,
                     DefaultDatabaseImpl.NULL_CLOB,
                     iCurrentUserId,
                     (iCurrentUserId == null) ? null : User.getUserName(db,cn,iCurrentUserId),
                     imrs.getObject(i, DATABASE_COLUMN_NAME_ASSIGNED_USER_ID),
                     false, // not Cleared
                     INFO_1_NOT_APPLICABLE,
                     INFO_2_NOT_APPLICABLE,
                     iIssueId,
                     Task.getTaskSummary(db, cn, iTaskId),
                     (sIssueSummary == null) ? DefaultDatabaseImpl.NULL_CLOB : sIssueSummary
                  }          
               );          
            }
      }
   }   
 
   /**
    * Call this method when a task has been added to another users pending list. Postcondition:
    *  if the user who added the task to the pending list (iCurrentLoggedOnUserId) is
    *  not assigned to the given task (iTaskId), then an alert is raised for the
    *  assigned user (only if the assigned user is subscribed to the alert).
    * 
    * @param db                       an IDatabase object for database access
    * @param iCurrentLoggedOnUserId   and int specifying the currently loggegd on user. This user will NOT see the alert notification
    * @param iTaskId                 and int specifying the id of the task added to the users pending task. Note: the assigned user id for the task is not necessarily the same as the end user who the current logged on user added the task for!
    * @throws SQLException
    * @throws ApplicationException
    */
   public static void raisePossibleAlertNotificationForTaskAddedToPendingList(IDatabase db, Connection cn, Integer iCurrentLoggedOnUserId, Integer iTaskId) throws SQLException, ApplicationException
   {
      // PRECONDITION CHECKS
      
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iTaskId == null)
         throw new NullPointerException("iTaskId must not be null");

      // A null result means there is no one to notify, so the method ends without an alert.
      Integer iAssignedUserId = Task.getUserIdAssignedToTaskIfTaskInUsersPendingListExcludingGivenUser(db, cn, iTaskId, iCurrentLoggedOnUserId);
      
      if(iAssignedUserId == null)
         return;
      
      // don't send the notification if the user who has the task assigned does not have a subscription
      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db,cn,SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_OBJECT_AND_USER,
         new Object[] { 
            AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_ADDED_TO_REMOVED_FROM_MY_PENDING_LIST ,
            iAssignedUserId,
            null,
            null
         },
         false
      );
      
      // No subscription of this type for the assigned user means no alert.
      if(imrs.getCountRows() == 0)
         return;
      
      Integer iIssueId = Task.getIssueIdOfTask(db, cn,iTaskId);
      // A null summary is stored as NULL_CLOB in Info2 below.
      String sIssueSummary = Issue.getIssueSummary(db, cn, iIssueId);

      Utils.executeUpdateProcedureAndReturnIdentity(db, cn,
         SQL_INSERT_ALERT_NOTIFICATION, 
         new Object[]
         {
            new Timestamp(new Date().getTime()),
            EventType.ALERT_TASK_ADDED_TO_PENDING_LIST.getEventTypeId(),
            iTaskId,
            Task.getObjectName(db, cn, iTaskId),
            null,
            DefaultDatabaseImpl.NULL_CLOB,
            DefaultDatabaseImpl.NULL_CLOB,
            iCurrentLoggedOnUserId,
            (iCurrentLoggedOnUserId == null) ? null : User.getUserName(db, cn, iCurrentLoggedOnUserId),
            iAssignedUserId,
            false, // not Cleared
            INFO_1_NOT_APPLICABLE,
            INFO_2_NOT_APPLICABLE,
            iIssueId,
            Task.getTaskSummary(db, cn, iTaskId),
            (sIssueSummary == null) ? DefaultDatabaseImpl.NULL_CLOB : sIssueSummary
         }
      );
   }

   
   /**
    * Call this method when a task has been removed  from another users pending list. Postcondition:
    *  if the user who removed the task from the pending list (iCurrentLoggedOnUserId) is not the
    *  assigned user of the task (iTaskId), then an alert is raised for the assigned user, if the
    *  assigned user is subscribed to the alert.
    *    
    * @param db                      an IDatabase object for database access
    * @param iCurrentLoggedOnUserId  and int specifying the currently loggegd on user. This user will NOT see the alert notification
    * @param iTaskId                 and int specifying the id of the task removed from the users pending list
    * @throws SQLException
    * @throws ApplicationException
    */
   public static void raisePossibleAlertNotificationForTaskRemovedFromPendingList(IDatabase db, Connection cn, Integer iCurrentLoggedOnUserId, Integer iTaskId) throws SQLException, ApplicationException
   {
      // PRECONDITION CHECKS
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iTaskId == null)
         throw new NullPointerException("iTaskId must not be null");

      // Uses the same pending-list lookup as the added case. Only the event type of the alert
      // differs.
      Integer iAssignedUserId = Task.getUserIdAssignedToTaskIfTaskInUsersPendingListExcludingGivenUser(db, cn, iTaskId, iCurrentLoggedOnUserId);
             
      if(iAssignedUserId == null)
         return;
      
      // don't send the notification if the user who has the task assigned does not have a subscription
      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db,cn,SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_OBJECT_AND_USER,
         new Object[] { 
            AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_ADDED_TO_REMOVED_FROM_MY_PENDING_LIST ,
            iAssignedUserId,
            null,
            null
         },
         false
      );
      
      if(imrs.getCountRows() == 0)
         return;
      
      Integer iIssueId = Task.getIssueIdOfTask(db, cn,iTaskId);
      String sIssueSummary = Issue.getIssueSummary(db, cn, iIssueId);

      Utils.executeUpdateProcedureAndReturnIdentity(db, cn,
         SQL_INSERT_ALERT_NOTIFICATION, 
         new Object[]
         {
            new Timestamp(new Date().getTime()),
            EventType.ALERT_TASK_REMOVED_FROM_PENDING_LIST.getEventTypeId(),
            iTaskId,
            Task.getObjectName(db, cn, iTaskId),
            null,
            DefaultDatabaseImpl.NULL_CLOB,
            DefaultDatabaseImpl.NULL_CLOB,
            iCurrentLoggedOnUserId,
            (iCurrentLoggedOnUserId == null) ? null : User.getUserName(db, cn, iCurrentLoggedOnUserId),
            iAssignedUserId,
            false, // not Cleared
            INFO_1_NOT_APPLICABLE,
            INFO_2_NOT_APPLICABLE,
            iIssueId,
            Task.getTaskSummary(db, cn, iTaskId),
            (sIssueSummary == null) ? DefaultDatabaseImpl.NULL_CLOB : sIssueSummary
         }
      );
   }

   /**
    * Call this method when a task has been removed  from another users in-progress list. Postcondition:
    *  if the user who removed the task from the in-progress list (iCurrentLoggedOnUserId) is  not the
    *  assigned user of the task (iTaskId), then an alert is raised for the assigned user, if the
    *  assigned user is subscribed to the alert.
    *    
    * @param db                      an IDatabase object for database access
    * @param iCurrentLoggedOnUserId  and int specifying the currently loggegd on user. This user will NOT see the alert notification
    * @param iTaskId                 and int specifying the id of the task removed from the users in-progress list
    * @throws SQLException
    * @throws ApplicationException
    */
   public static void raisePossibleAlertNotificationForTaskRemovedFromInProgressList(IDatabase db, Connection cn, Integer iCurrentLoggedOnUserId, Integer iTaskId) throws SQLException, ApplicationException
   {
      // PRECONDITION CHECKS
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iTaskId == null)
         throw new NullPointerException("iTaskId must not be null");

      // Uses the in-progress lookup and the in-progress subscription type, unlike the two
      // pending-list methods.
      Integer iAssignedUserId = Task.getUserIdAssignedToTaskIfTaskInProgressListExcludingGivenUser(db, cn, iTaskId, iCurrentLoggedOnUserId);
             
      if(iAssignedUserId == null)
         return;
      
      // don't send the notification if the user who has the task assigned does not have a subscription
      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db,cn,SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_OBJECT_AND_USER,
         new Object[] { 
            AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_REMOVED_FROM_MY_IN_PROGRESS_LIST,
            iAssignedUserId,
            null,
            null
         },
         false
      );
      
      if(imrs.getCountRows() == 0)
         return;
      
      // The issue summary is looked up directly for Info2 here. The pending-list methods fetch it
      // beforehand.
      Integer iIssueId = Task.getIssueIdOfTask(db, cn,iTaskId);

      Utils.executeUpdateProcedureAndReturnIdentity(db, cn,
         SQL_INSERT_ALERT_NOTIFICATION, 
         new Object[]
         {
            new Timestamp(new Date().getTime()),
            EventType.ALERT_TASK_REMOVED_FROM_IN_PROGRESS_LIST.getEventTypeId(),
            iTaskId,
            Task.getObjectName(db, cn, iTaskId),
            null,
            DefaultDatabaseImpl.NULL_CLOB,
            DefaultDatabaseImpl.NULL_CLOB,
            iCurrentLoggedOnUserId,
            (iCurrentLoggedOnUserId == null) ? null : User.getUserName(db, cn, iCurrentLoggedOnUserId),
            iAssignedUserId,
            false, // not Cleared
            INFO_1_NOT_APPLICABLE,
            INFO_2_NOT_APPLICABLE,
            iIssueId,
            Task.getTaskSummary(db, cn, iTaskId),
            Issue.getIssueSummary(db, cn, iIssueId)
         }
      );
   }

   /**
    * Time-triggered: raises issue desired-start-date alerts for the scheduler's project.
    * fPlannedScheduleDate selects the planned or the expected subscription and event type
    * together.
    */
   public static void raiseAlertNotificationsTriggeredByIssueDesiredStartDatesNotMeetingScheduleDates(IDatabase db,Connection cn, Scheduler scheduler,boolean fPlannedScheduleDate) throws SQLException,ApplicationException
   {
      Integer iAlertTypeId = fPlannedScheduleDate ? AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_PLANNED_SCHEDULE_DATE 
                                                       : AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_EXPECTED_SCHEDULE_DATE;
      Integer iEventTypeId = fPlannedScheduleDate ? EventType.ALERT_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_PLANNED_SCHEDULE_DATE.getEventTypeId() 
                                                       : EventType.ALERT_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_EXPECTED_SCHEDULE_DATE.getEventTypeId();

      // scheduler.getProjectInfo() must not be null. Only subscriptions on issues of that project
      // plan are read.
      InMemoryResultSet amrs = getAlertSubscriptionsForIssuesOfAProject(db, cn, iAlertTypeId, scheduler.getProjectInfo().getProjectPlanId());
      
      // Maps each late issue to the users to notify. The set removes duplicate subscriptions of
      // one user to one issue.
      HashMap<Integer,Set<Integer>> mapLateIssueIdToListOfUserIds = new HashMap<Integer,Set<Integer>>(LIKELY_NUMBER_OF_LATE_ISSUES);
      
      for(int i=0;i < amrs.getCountRows();i++)
      {
         Integer iIssueId = (Integer) amrs.getObject(i,DATABASE_COLUMN_NAME_OBJECT_ID);
         Integer iUserId = (Integer) amrs.getObject(i,DATABASE_COLUMN_NAME_USER_ID);
         
         // The scheduler is asked only when an issue is first seen. A late issue is put in the
         // map, and its later rows only add users. An on-time issue never enters the map, so the
         // scheduler is asked again for each further row of that issue.
         if (mapLateIssueIdToListOfUserIds.containsKey(iIssueId) == false) 
         {
            if (scheduler.isScheduledToMeetDesiredStartDate(iIssueId, fPlannedScheduleDate) == false)
            {
               Set<Integer> setListOfUserIds = new HashSet<Integer>(LIKELY_NUMBER_OF_SUBSCRIBED_USERS);
               setListOfUserIds.add(iUserId);
               mapLateIssueIdToListOfUserIds.put(iIssueId, setListOfUserIds);
            }
         }
         else
         {
            mapLateIssueIdToListOfUserIds.get(iIssueId).add(iUserId);
         }        
      }
      
      ArrayList<Object[]> alParameterLists = new ArrayList<Object[]>(LIKELY_NUMBER_OF_ALERT_SUBSCRIPTIONS_FOR_ISSUES_OF_A_SINGLE_PROJECT);
      boolean fNotificationAdded = false;
      
      for(Map.Entry<Integer,Set<Integer>> entry: mapLateIssueIdToListOfUserIds.entrySet())
      {
         Integer iIssueId = entry.getKey();
         Set<Integer> setUserIds = entry.getValue();
         // Looked up once per late issue and shared by all of its recipients.
         String sIssueSummary = Issue.getIssueSummary(db, cn, iIssueId);
               
         for(Integer iUserId : setUserIds)
         {
            // Skips a user who still has an uncleared alert of this event type for the issue.
            // Repeated scheduler runs therefore add a new alert only after the earlier one was
            // cleared.
            if(doesUnclearedNotificationExist(db,cn,iUserId,iIssueId,iEventTypeId) == false)
            {
               alParameterLists.add
               (
                  new Object[]
                  {
                     new Timestamp(new Date().getTime()),
                     iEventTypeId, 
                     iIssueId,
                     Issue.getObjectNameForIssue(iIssueId),
                     null,
                     null,
                     null,
                     null,
                     null,
                     iUserId,
                     false,
                     INFO_1_NOT_APPLICABLE,
                     INFO_2_NOT_APPLICABLE,
                     OBJECT_ID_2_NOT_APPLICABLE,
                     sIssueSummary,
                     DefaultDatabaseImpl.NULL_CLOB
                  }
               );
               
               fNotificationAdded = true;
            }
         }
      }
      
      // The batch runs only when at least one row was added, so no empty batch is sent.
      if(fNotificationAdded)
      {
         Utils.executeBatchUpdateProcedureAndReturnRowCounts(db, cn, 
            SQL_INSERT_ALERT_NOTIFICATION,
            alParameterLists.toArray(new Object[alParameterLists.size()][]), 
            false);
      }
   }
   
   /**
    * Time-triggered: raises milestone end-date alerts per subscription. Each subscription carries
    * its own day allowance in Parameter1.
    */
   public static void raiseAlertNotificationsTriggeredByMilestoneScheduleDateIsMoreThanNDaysAfterDesiredEndDate(IDatabase db, Connection cn, Scheduler scheduler,boolean fPlannedScheduleDate) throws SQLException,ApplicationException
   {
      Integer iAlertTypeId = fPlannedScheduleDate ? AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_PLANNED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE
                                                       : AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_EXPECTED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE;
      Integer iEventTypeId = fPlannedScheduleDate ? EventType.ALERT_MILESTONE_PLANNED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE.getEventTypeId()
                                                       : EventType.ALERT_MILESTONE_EXPECTED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE.getEventTypeId();

      InMemoryResultSet amrs = getAlertSubscriptionsForMilestonesOfAProject(db, cn, iAlertTypeId, scheduler.getProjectInfo().getProjectPlanId());

      // The capacity is an initial size only; more subscriptions simply grow the list.
      ArrayList<Object[]> arrParameterLists = new ArrayList<Object[]>(LIKELY_NUMBER_OF_ALERT_SUBSCRIPTIONS_FOR_MILESTONES_OF_A_SINGLE_PROJECT);
      boolean fNotificationAdded = false;

      for(int i=0;i < amrs.getCountRows();i++)
      {      
         Integer iMilestoneId = (Integer) amrs.getObject(i,DATABASE_COLUMN_NAME_OBJECT_ID);
         Integer iUserId = (Integer) amrs.getObject(i,DATABASE_COLUMN_NAME_USER_ID);
         // Parameter1 is read as a String. The subscription stores it as text, as set through
         // AlertSubscriptionState.
         String  sNumberOfDays =  (String) amrs.getObject(i,DATABASE_COLUMN_NAME_PARAMETER_1) ;
         Timestamp tsActualOrScheduledEndDateForMilestone = scheduler.getActualOrScheduledEndDateForMilestone(iMilestoneId, fPlannedScheduleDate);
                  
         String sProjectName = ProjectPlan.getObjectName(db, cn, scheduler.getProjectInfo().getProjectPlanId());
         
         // Example: desired end on day D with Parameter1 "3" makes this calendar day D+3. The
         // alert is skipped only if the milestone has a real scheduled date and that date falls
         // before the end of day D+3. When Scheduler.isScheduledDate is false, the alert is always
         // considered.
         GregorianCalendar gcScheduledEndDatePlusXDays = DateUtils.getNewUTCGregorianCalendar(scheduler.getDesiredEndDateForMilestone(iMilestoneId));
         // Parameter1 of these subscriptions holds the number of days as text. A null or
         // non-numeric value throws NumberFormatException and stops the whole run for the project.
         gcScheduledEndDatePlusXDays.add(GregorianCalendar.DAY_OF_MONTH, Integer.valueOf(sNumberOfDays).intValue());
         
         // don't send a notification if the milestone is scheduled to end before the end of the
         // desired end date plus the given number of days
         if(Scheduler.isScheduledDate(tsActualOrScheduledEndDateForMilestone) &&
            tsActualOrScheduledEndDateForMilestone.before(DateUtils.getEndOfDay(gcScheduledEndDatePlusXDays)))
            continue;
         
         if(doesUnclearedNotificationExist(db, cn, iUserId, iMilestoneId, iEventTypeId) == false)
         {
            // Column mapping for this row: Parameter1 carries the number of days, Info1 the
            // project name and Info2 the milestone name. UserId and UserName are null because no
            // user triggered the alert.
            arrParameterLists.add(
                  new Object[]
                  {
                     new Timestamp(new Date().getTime()),
                     iEventTypeId,
                     iMilestoneId,
                     Milestone.getObjectName(db,cn,iMilestoneId),
                     null,
                     null,
                     null,
                     null,
                     null,
                     iUserId,
                     false,
                     sNumberOfDays,
                     INFO_2_NOT_APPLICABLE,
                     OBJECT_ID_2_NOT_APPLICABLE,
                     sProjectName,
                     Milestone.getObjectName(db, cn, iMilestoneId)
                  }
            );
            fNotificationAdded = true;
         }
      }


       // As with the issue dates, the batch is skipped when every subscription was filtered out or
       // already had an uncleared alert.
       if(fNotificationAdded)
       {
         Utils.executeBatchUpdateProcedureAndReturnRowCounts(db, cn, 
            SQL_INSERT_ALERT_NOTIFICATION,
            arrParameterLists.toArray(new Object[arrParameterLists.size()][]), 
            false);
       }
   }
   
   /**
    * Returns every subscription of the given type on issues of the project's milestones. An issue
    * in several milestones of the project returns the same subscription more than once.
    */
   public static InMemoryResultSet getAlertSubscriptionsForIssuesOfAProject(IDatabase db, Connection cn, Integer iAlertTypeId, Integer iProjectPlanId ) throws ApplicationException, SQLException
   {
      // PRECONDITION CHECK
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iAlertTypeId == null)
         throw new NullPointerException("iAlertTypeId must not be null.");
      
      if(iProjectPlanId == null)
         throw new NullPointerException("iProjectPlanId must not be null.");

      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db, cn,
         SQL_TO_GET_SUBSCRIPTIONS_FOR_ISSUES_OF_A_PROJECT,
         new Object [] {iAlertTypeId, iProjectPlanId}, false);

      return imrs;
   }

   /**
    * Gets all milestone alert subscriptions for a given project
    * 
    * @param db            an IDatabase object for database access
    * @param iAlertTypeId  an int specifying the id of alert subscriptions to get
    * @param iProjectPlanId an int specifying the id of the project plan whose milestones the alert subscriptions are for
    * @return an InMemoryResultSet consisting of all the matching alert subscriptions for the given project
    * @throws ApplicationException
    * @throws SQLException
    */
   public static InMemoryResultSet getAlertSubscriptionsForMilestonesOfAProject(IDatabase db,Connection cn, Integer iAlertTypeId, Integer iProjectPlanId) throws ApplicationException, SQLException
   {
      // PRECONDITION CHECK
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iAlertTypeId == null)
         throw new NullPointerException("iAlertTypeId must not be null.");
      
      if(iProjectPlanId == null)
         throw new NullPointerException("iProjectPlanId must not be null.");

      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db, cn,
         SQL_TO_GET_SUBSCRIPTIONS_FOR_MILESTONES_OF_A_PROJECT,
         new Object [] {iAlertTypeId, iProjectPlanId}, false);

      return imrs;
   }
   
   /**
    * Determines if an uncleared alert for the specified details exists
    * 
    * @param db                 an IDatabase object for database access
    * @param iUserId           an int specifying the user the alert was raised for
    * @param iObjectId         an int specifying the object the alert was raised on
    * @param iEventTypeId      an int specifying the type of event that the alert is raised for
    * @return true if an alert exists for the given parameters, false otherwise
    * @throws ApplicationException
    * @throws SQLException
    */
   public static boolean doesUnclearedNotificationExist(IDatabase db, Connection cn,Integer iUserId, Integer iObjectId, Integer iEventTypeId) throws ApplicationException, SQLException
   {
      // PRECONDITION CHECK
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      // The user id is not checked, and a null one is bound as-is to the ForUserId comparison.
      if(iObjectId == null)
         throw new NullPointerException("iObjectId must not be null.");
      
      if(iEventTypeId == null)
         throw new NullPointerException("iEventTypeId must not be null.");
      
      return Utils.recordExists(db, cn, SQL_TO_DETERMINE_IF_AN_UNCLEARED_NOTIFICATION_EXISTS, new Object[] {iUserId,iObjectId,iEventTypeId});
   }
   
   public static void deleteAlertSubscriptionsForIssue(IDatabase db,Connection cn, Integer iIssueId) throws SQLException, ApplicationException
   {
      // PRECONDITION CHECK
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iIssueId == null)
         throw new NullPointerException("iIssueId must not be null.");
      
      Utils.executeUpdateProcedureAndReturnRowCount(db,cn, SQL_TO_DELETE_ALERT_SUBSCRIPTIONS_FOR_AN_ISSUE,new Object[] {iIssueId},false);      
   } 
   
   public static void deleteAlertSubscriptionsForMilestone(IDatabase db,Connection cn, Integer iMilestoneId) throws SQLException, ApplicationException
   {
      // PRECONDITION CHECK
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iMilestoneId == null)
         throw new NullPointerException("iMilestoneId must not be null.");
      
      Utils.executeUpdateProcedureAndReturnRowCount(db,cn, SQL_TO_DELETE_ALERT_SUBSCRIPTIONS_FOR_A_MILESTONE,new Object[] {iMilestoneId},false);
   }   
      
   /**
    * Removes only the two milestone end-date subscription types, for every milestone of the plan.
    */
   public static void deleteAlertSubscriptionsForAllMilestonesInAProject(IDatabase db,Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException
   {
      // PRECONDITION CHECK
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iProjectPlanId == null)
         throw new NullPointerException("iMilestoneId must not be null.");
      
      Utils.executeUpdateProcedureAndReturnRowCount(db,cn, SQL_TO_DELETE_ALERT_SUBSCRIPTIONS_FOR_ALL_MILESTONES_OF_A_PROJECT,new Object[] {iProjectPlanId},false);
   }
   
   /**
    * Inserts the three home page subscription types for iUserId with a null ObjectId and no
    * parameters. iCurrentUserId is not read.
    */
   public static void subscribeUserToAllHomePageAlerts(IDatabase db,Connection cn, Integer iCurrentUserId,Integer iUserId) throws SQLException,ApplicationException
   {
      // PRECONDITION CHECK
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      if(iUserId == null)
         throw new NullPointerException("iMilestoneId must not be null.");
      
      Utils.executeUpdateProcedureAndReturnRowCount(db,cn, SQL_ADD_ALERT_SUBSCRIPTIONS, new Object[]
                                                                                                      { 
                                                                                                         null,
                     AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_ADDED_TO_REMOVED_FROM_MY_PENDING_LIST,
                     iUserId,
                     null,
                     null
                                                                                                      }     
                                                                                                    ,false);
      
      Utils.executeUpdateProcedureAndReturnRowCount(db,cn, SQL_ADD_ALERT_SUBSCRIPTIONS, new Object[]
                                                                                                      { 
                                                                                                         null,
                  AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_REMOVED_FROM_MY_IN_PROGRESS_LIST,
                  iUserId,
                  null,
                  null                                                              
                                                                                                      }     
                                                                                                    ,false);
      
      Utils.executeUpdateProcedureAndReturnRowCount(db,cn, SQL_ADD_ALERT_SUBSCRIPTIONS, new Object[]
                                                                                                      { 
                                                                                                         null,
                  AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CHANGES_AN_ISSUE_IN_MY_IN_PROGRESS_OR_PENDING_LIST,
                  iUserId,
                  null,
                  null                                                                 
                                                                                                      }     
                                                                                                    ,false);
   }

   /**
    * Subscribes every user returned by User.getUserIds to all three home page alerts in one batch.
    */
   public static void subscribeAllUsersToAllHomePageAlerts(IDatabase db,Connection cn) throws SQLException,ApplicationException
   {
      // PRECONDITION CHECK
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");

      ArrayList<Integer> alUserIds = User.getUserIds(db,cn);
         
      // Exactly TOTAL_NUMBER_OF_HOME_PAGE_ALERTS rows are written per user, and i steps by that
      // constant. Example: 4 users make 12 rows, with user k at indexes 3k to 3k+2. Adding a home
      // page alert type needs both the constant and a further row below.
      Object[][] arrParameterLists = new Object[alUserIds.size() * TOTAL_NUMBER_OF_HOME_PAGE_ALERTS][5];
   
      int i=0;
      for(Integer iUserId: alUserIds)
      {         
         // The preallocated inner arrays are replaced whole. Each row is in
         // SQL_ADD_ALERT_SUBSCRIPTIONS order: ObjectId (null), AlertTypeId, UserId, Parameter1,
         // Parameter2.
         arrParameterLists[i] = new Object[]
                                          { 
                  null,
                  AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_ADDED_TO_REMOVED_FROM_MY_PENDING_LIST,
                  iUserId,
                  null ,
                  null
                                          };
         
         arrParameterLists[i+1] = new Object[]
                                            { 
                  null,
                  AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_REMOVED_FROM_MY_IN_PROGRESS_LIST,
                  iUserId,
                  null ,
                  null
                                            };
         
         arrParameterLists[i+2] = new Object[]
                                             { 
                  null,
                  AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CHANGES_AN_ISSUE_IN_MY_IN_PROGRESS_OR_PENDING_LIST,
                  iUserId,
                  null,
                  null                                                                     
                                             };
         
         i += TOTAL_NUMBER_OF_HOME_PAGE_ALERTS;
               
      }

      Utils.executeBatchUpdateProcedureAndReturnRowCounts(db,cn, SQL_ADD_ALERT_SUBSCRIPTIONS, arrParameterLists,true);
   }

   /**
    * Returns the distinct project plans that have issue or milestone time-triggered subscriptions;
    * an empty set means none.
    */
   public static HashSet<Integer> getProjectsInvolvedInTimeTriggeredNotifications(IDatabase db,Connection cn) throws SQLException, ApplicationException
   {
      // PRECONDITION CHECK
      if ((db == null) || (cn == null)) 
         throw new NullPointerException("db and/or cn must not be null.");
      
      // A null parameter list is passed because both statements have their alert types fixed in
      // the SQL text.
      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db,cn,SQL_TO_GET_PROJECTS_INVOLVED_IN_ISSUE_RELATED_TIME_TRIGGERED_NOTIFICATIONS,null,false); 
      
      HashSet<Integer> setProjectPlanIds = new HashSet<Integer>(LIKELY_NUMBER_OF_PROJECTS_INVOLVED_IN_ISSUE_AND_MILESTONE_RELATED_TIME_TRIGGERED_NOTIFICATIONS);
            
      // Both queries return ProjectPlanId. The set merges projects that have both issue and
      // milestone time-triggered subscriptions.
      for(int i=0; i<imrs.getCountRows(); i++)
         setProjectPlanIds.add((Integer) imrs.getObject(i, "ProjectPlanId"));

      imrs = Utils.getInMemoryResultSet(db,cn,SQL_TO_GET_PROJECTS_INVOLVED_IN_MILESTONE_RELATED_TIME_TRIGGERED_NOTIFICATIONS,null,false); 
      
      for(int i=0; i<imrs.getCountRows(); i++)
         setProjectPlanIds.add((Integer) imrs.getObject(i, "ProjectPlanId"));
           
      return setProjectPlanIds;
   }
   
   public static void raiseAlertsIfRequiredForIssueTopicUpdated(IDatabase db,Connection cn, Integer iUserId, Integer iIssueId, String sIssueSummary, Integer iValueBeforeIssueTopicUpdated, Integer iValueAfterIssueTopicUpdated) throws ApplicationException, SQLException
   {
      // ObjectUtils.equals treats two nulls as equal, so an unchanged field raises nothing. The
      // same test opens each raiseAlertsIfRequired method below.
      if (org.apache.commons.lang.ObjectUtils.equals(iValueBeforeIssueTopicUpdated, iValueAfterIssueTopicUpdated))
         return;
      
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_TOPIC_UPDATED.getEventTypeId(),
         iUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "ComponentId",
         Utils.getRecordItem(db,cn,"SELECT Name FROM tblComponents WHERE ComponentId = ?",new Object[] {iValueBeforeIssueTopicUpdated},"Name").toString(),
         Utils.getRecordItem(db,cn,"SELECT Name FROM tblComponents WHERE ComponentId = ?",new Object[] {iValueAfterIssueTopicUpdated},"Name").toString(),
         OBJECT_ID_2_NOT_APPLICABLE,
         sIssueSummary,
         INFO_2_NOT_APPLICABLE
      );
   }
   
   public static void raiseAlertsIfRequiredForIssueSummaryUpdated(IDatabase db,Connection cn, Integer iUserId, Integer iIssueId, String sValueBeforeIssueSummaryUpdated, String sValueAfterIssueSummaryUpdated) throws ApplicationException, SQLException
   {
      // Info1 receives the summary before the update, so the alert shows the issue under its old
      // summary.
      if (org.apache.commons.lang.ObjectUtils.equals(sValueBeforeIssueSummaryUpdated, sValueAfterIssueSummaryUpdated))
         return;
      
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_SUMMARY_UPDATED.getEventTypeId(),
         iUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "Summary",
         sValueBeforeIssueSummaryUpdated,
         sValueAfterIssueSummaryUpdated,
         OBJECT_ID_2_NOT_APPLICABLE,
         sValueBeforeIssueSummaryUpdated,
         INFO_2_NOT_APPLICABLE
      );
   }

   public static void raiseAlertsIfRequiredForIssueReportedInUpdated(IDatabase db,Connection cn, Integer iUserId, Integer iIssueId, String sIssueSummary, String sValueBeforeIssueReportedInUpdated, String sValueAfterIssueReportedInUpdated) throws ApplicationException, SQLException
   {
      if (org.apache.commons.lang.ObjectUtils.equals(sValueBeforeIssueReportedInUpdated, sValueAfterIssueReportedInUpdated))
         return;
      
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_REPORTED_IN_UPDATED.getEventTypeId(),
         iUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "ComponentVersionId",
         (sValueBeforeIssueReportedInUpdated.length() == 0) ? "" : Utils.getRecordItem(db,cn,"SELECT Version FROM tblComponentVersions WHERE ComponentVersionId = ?",
            new Object[] {Integer.valueOf(sValueBeforeIssueReportedInUpdated)},
            "Version").toString(),
         (sValueAfterIssueReportedInUpdated.length() == 0) ? "" : Utils.getRecordItem(db,cn,"SELECT Version FROM tblComponentVersions WHERE ComponentVersionId = ?",
                 new Object[] {Integer.valueOf(sValueAfterIssueReportedInUpdated)},
                 "Version").toString(),
         OBJECT_ID_2_NOT_APPLICABLE,
         sIssueSummary,
         INFO_2_NOT_APPLICABLE
      );
   }
   
   public static void raiseAlertsIfRequiredForIssueReportedInBuildUpdated(IDatabase db,Connection cn, Integer iUserId, Integer iIssueId, String sIssueSummary, String sValueBeforeIssueReportedInBuildUpdated, String sValueAfterIssueReportedInBuildUpdated) throws ApplicationException, SQLException
   {
      if (org.apache.commons.lang.ObjectUtils.equals(sValueBeforeIssueReportedInBuildUpdated, sValueAfterIssueReportedInBuildUpdated))
         return;
      
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_REPORTED_IN_BUILD_UPDATED.getEventTypeId(),
         iUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "ComponentBuild",
         sValueBeforeIssueReportedInBuildUpdated,
         sValueAfterIssueReportedInBuildUpdated,
         OBJECT_ID_2_NOT_APPLICABLE,
         sIssueSummary,
         INFO_2_NOT_APPLICABLE
      );
   }
   
   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the current logged on user
    * @param iIssueId an Integer specifying the id of the object being changed
    * @param sIssueSummary a String specifying the issue summary of the issue fixed in has been updated
    * @param sValueBeforeIssueFixedInUpdated a String specifying the value of the field before the value changed
    * @param sValueAfterIssueFixedInUpdated a String specifying the value of the field after the value changed
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
   static void raiseAlertsIfRequiredForIssueFixedInUpdated
   (
      IDatabase db,
      Connection cn, 
      Integer iCurrentLoggedOnUserId,
      Integer iIssueId,
      String sIssueSummary,
      String sValueBeforeIssueFixedInUpdated,
      String sValueAfterIssueFixedInUpdated
   ) throws ApplicationException, SQLException
   {
      if (org.apache.commons.lang.ObjectUtils.equals(sValueBeforeIssueFixedInUpdated, sValueAfterIssueFixedInUpdated))
         return;
      
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_FIXED_IN_UPDATED.getEventTypeId(),
         iCurrentLoggedOnUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "FixedInComponentVersionId",
         (sValueBeforeIssueFixedInUpdated.length() == 0) ? "" : Utils.getRecordItem(db,cn,"SELECT Version FROM tblComponentVersions WHERE ComponentVersionId = ?",
                 new Object[] {Integer.valueOf(sValueBeforeIssueFixedInUpdated)},
                 "Version").toString(),
         (sValueAfterIssueFixedInUpdated.length() == 0) ? "" : Utils.getRecordItem(db,cn,"SELECT Version FROM tblComponentVersions WHERE ComponentVersionId = ?",
                   new Object[] {Integer.valueOf(sValueAfterIssueFixedInUpdated)},
                   "Version").toString(),
         OBJECT_ID_2_NOT_APPLICABLE,
         sIssueSummary,
         INFO_2_NOT_APPLICABLE
      );
   }
   
   public static void raiseAlertsIfRequiredForIssueFixedInBuildUpdated(IDatabase db,Connection cn, Integer iUserId, Integer iIssueId, String sIssueSummary, String sValueBeforeIssueFixedInBuildUpdated, String sValueAfterIssueFixedInBuildUpdated) throws ApplicationException, SQLException
   {
      if (org.apache.commons.lang.ObjectUtils.equals(sValueBeforeIssueFixedInBuildUpdated, sValueAfterIssueFixedInBuildUpdated))
         return;
      
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_FIXED_IN_BUILD_UPDATED.getEventTypeId(),
         iUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "FixedInBuild",
         sValueBeforeIssueFixedInBuildUpdated,
         sValueAfterIssueFixedInBuildUpdated,
         OBJECT_ID_2_NOT_APPLICABLE,
         sIssueSummary,
         INFO_2_NOT_APPLICABLE
      );
   }
   
   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the current logged on user
    * @param iIssueId an Integer specifying the id of the object being changed
    * @param sValueBeforeIssueStateUpdate a String specifying the value of the field before the value changed
    * @param sValueAfterIssueStateUpdated a String specifying the value of the field after the value changed
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
   static void raiseAlertsIfRequiredForIssueStateUpdated
   (
      IDatabase db,
      Connection cn, 
      Integer iCurrentLoggedOnUserId,
      Integer iIssueId,
      String sValueBeforeIssueStateUpdate,
      String sValueAfterIssueStateUpdated
   ) throws ApplicationException, SQLException
   {
      if (org.apache.commons.lang.ObjectUtils.equals(sValueBeforeIssueStateUpdate, sValueAfterIssueStateUpdated))
         return;
      
      // The summary is looked up here because this method has no summary parameter.
      raiseAlertsForIssue
         (
               db,
               cn,
               AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
               EventType.ALERT_ISSUE_STATE_UPDATED.getEventTypeId(),
               iCurrentLoggedOnUserId,
               iIssueId,
               Issue.getObjectNameForIssue(iIssueId),
               "State",
               sValueBeforeIssueStateUpdate,
               sValueAfterIssueStateUpdated,
               OBJECT_ID_2_NOT_APPLICABLE,
               Issue.getIssueSummary(db, cn, iIssueId),
               INFO_2_NOT_APPLICABLE
         );
   }
   
   public static void raiseAlertsIfRequiredForIssueTypeUpdated(IDatabase db,Connection cn, Integer iUserId, Integer iIssueId, String sIssueSummary, Integer iValueBeforeIssueTypeUpdated, Integer iValueAfterIssueTypeUpdated) throws ApplicationException, SQLException
   {
      if (org.apache.commons.lang.ObjectUtils.equals(iValueBeforeIssueTypeUpdated, iValueAfterIssueTypeUpdated))
         return;
      
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_TYPE_UPDATED.getEventTypeId(),
         iUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "IssueType",
         Utils.getRecordItem(db,cn,"SELECT Name FROM tblIssueTypes WHERE IssueType = ?",new Object[] {iValueBeforeIssueTypeUpdated},"Name").toString(),
         Utils.getRecordItem(db,cn,"SELECT Name FROM tblIssueTypes WHERE IssueType = ?",new Object[] {iValueAfterIssueTypeUpdated},"Name").toString(),
         OBJECT_ID_2_NOT_APPLICABLE,
         sIssueSummary,
         INFO_2_NOT_APPLICABLE
      );
   }
   
   public static void raiseAlertsIfRequiredForIssueSeverityUpdated(IDatabase db,Connection cn, Integer iUserId, Integer iIssueId, String sIssueSummary, Integer iValueBeforeIssueSeverityUpdated, Integer iValueAfterIssueSeverityUpdated) throws ApplicationException, SQLException
   {
      if (org.apache.commons.lang.ObjectUtils.equals(iValueBeforeIssueSeverityUpdated, iValueAfterIssueSeverityUpdated))
         return;
      
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_SEVERITY_UPDATED.getEventTypeId(),
         iUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "Severity",
         Utils.getRecordItem(db,cn,"SELECT Name FROM tblIssueSeverityTypes WHERE Severity = ?",new Object[] {iValueBeforeIssueSeverityUpdated},"Name").toString(),
         Utils.getRecordItem(db,cn,"SELECT Name FROM tblIssueSeverityTypes WHERE Severity = ?",new Object[] {iValueAfterIssueSeverityUpdated},"Name").toString(),
         OBJECT_ID_2_NOT_APPLICABLE,
         sIssueSummary,
         INFO_2_NOT_APPLICABLE
      );
   }
   
   public static void raiseAlertsIfRequiredForIssueDescriptionUpdated(IDatabase db,Connection cn, Integer iUserId, Integer iIssueId, String sIssueSummary, String sValueBeforeIssueDescriptionUpdated, String sValueAfterIssueDescriptionUpdated) throws ApplicationException, SQLException
   {
      if (org.apache.commons.lang.ObjectUtils.equals(sValueBeforeIssueDescriptionUpdated, sValueAfterIssueDescriptionUpdated))
         return;
      
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_DESCRIPTION_UPDATED.getEventTypeId(),
         iUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "Description",
         sValueBeforeIssueDescriptionUpdated,
         sValueAfterIssueDescriptionUpdated,
         OBJECT_ID_2_NOT_APPLICABLE,
         sIssueSummary,
         INFO_2_NOT_APPLICABLE
      );
   }
   
   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the user that created the comment. They will NOT receive this alert
    * @param iIssueId an int specifying the id of the issue the comment was added to
    * @param sIssueDescription a String specifying the added comment
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
   static void raiseAlertsForIssueCommentAdded
   (
      IDatabase db,
      Connection cn, 
      Integer iCurrentLoggedOnUserId,
      int iIssueId,
      String sIssueDescription
   ) throws ApplicationException, SQLException
   {
      // The comment text goes in the old-value slot and the new value is null. The issue summary
      // is looked up from the database.
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_COMMENT_ADDED.getEventTypeId(),
         iCurrentLoggedOnUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         "Comment",
         sIssueDescription, 
         null,
         OBJECT_ID_2_NOT_APPLICABLE,
         Issue.getIssueSummary(db, cn, iIssueId),
         INFO_2_NOT_APPLICABLE
      );
   }
   
   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the user that added the task. They will NOT receive this alert
    * @param iIssueId an Integer specifying the id of the issue the task was added to
    * @param sIssueSummary a String stored as the second info value of the alert
    * @param iTaskId an int specifying the id of the added task
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
   static void raiseAlertsForIssueTaskAdded
   (
      IDatabase db,
      Connection cn, 
      Integer iCurrentLoggedOnUserId,
      Integer iIssueId,
      String sIssueSummary,
      int iTaskId
   ) throws ApplicationException, SQLException
   {
      // ObjectId2 holds the new task id and Info2 the caller's sIssueSummary argument. Info1 is
      // looked up from the database.
      raiseAlertsForIssue
         (
               db,
               cn,
               AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
               EventType.ALERT_ISSUE_TASK_ADDED.getEventTypeId(),
               iCurrentLoggedOnUserId,
               iIssueId,
               Issue.getObjectNameForIssue(iIssueId),
               null,
               null, 
               null,
               iTaskId,
               Issue.getIssueSummary(db, cn, iIssueId),
               sIssueSummary
         );
   }
   
   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the user that removed the task. They will NOT receive this alert
    * @param iTaskId an Integer specifying the id of the removed task
    * @param iIssueId an int specifying the id of the issue the task was removed from
    * @param sTaskDescription a String specifying the description of the removed task
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
   public static void raiseAlertsForIssueTaskRemoved
   (
      IDatabase db,
      Connection cn, 
      Integer iCurrentLoggedOnUserId,
      Integer iTaskId,
      int iIssueId,
      String sTaskDescription
   ) throws ApplicationException, SQLException
   {
      raiseAlertsForIssue
      (
         db,
         cn,
         AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
         EventType.ALERT_ISSUE_TASK_REMOVED.getEventTypeId(),
         iCurrentLoggedOnUserId,
         iIssueId,
         Issue.getObjectNameForIssue(iIssueId),
         null,
         null, 
         null,
         iTaskId,
         Issue.getIssueSummary(db, cn, iIssueId),
         sTaskDescription
      );
   }
   
   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the user that modified the task. They will NOT receive this alert
    * @param iTaskId an Integer specifying the id of the modified task
    * @param sTaskDescription a String specifying the description of the modified task
    * @param iIssueId an Integer specifying the id of the issue of the task
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
   public static void raiseAlertsForIssueTaskModified
   (
      IDatabase db, 
      Connection cn,
      Integer iCurrentLoggedOnUserId,
      Integer iTaskId,
      String sTaskDescription,
      Integer iIssueId
   ) throws ApplicationException, SQLException
   {
      raiseAlertsForIssue
         (
               db,
               cn,
               AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
               EventType.ALERT_ISSUE_TASK_MODIFIED.getEventTypeId(),
               iCurrentLoggedOnUserId,
               iIssueId,
               Issue.getObjectNameForIssue(iIssueId),
               null,
               null, 
               null,
               iTaskId,
               Issue.getIssueSummary(db, cn, iIssueId),
               sTaskDescription
         );
   }
   
   /**
    * Raises an alert if required
    * 
    * @param iIssueId an Integer specifying the id of the object being changed
    * @param sIssueSummary a String specifying the value of the issue summary
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the currently logged on user
    * @param iValueBeforeIssueMustEndByDateUpdate a Timestamp specifying the value of the field before the value changed
    * @param iValueAfterIssueMustEndByDateUpdated a Timestamp specifying the value of the field after the value changed
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
   public static void raiseAlertsIfRequiredForIssueDesiredEndDateUpdated
   (
      IDatabase db,
      Connection cn, 
      Integer iIssueId,
      String sIssueSummary,
      Integer iCurrentLoggedOnUserId,
      Timestamp iValueBeforeIssueMustEndByDateUpdate,
      Timestamp iValueAfterIssueMustEndByDateUpdated
   )throws ApplicationException, SQLException
   {
      if (org.apache.commons.lang.ObjectUtils.equals(iValueBeforeIssueMustEndByDateUpdate, iValueAfterIssueMustEndByDateUpdated))
         return;
      
      raiseAlertsForIssue
      (
               db,
               cn,
               AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
               EventType.ALERT_ISSUE_DESIRED_END_DATE_UPDATED.getEventTypeId(),
               iCurrentLoggedOnUserId,
               iIssueId,
               Issue.getObjectNameForIssue(iIssueId),
               "MustEndByDate",
               iValueBeforeIssueMustEndByDateUpdate,
               iValueAfterIssueMustEndByDateUpdated,
               OBJECT_ID_2_NOT_APPLICABLE,
               sIssueSummary,
               INFO_2_NOT_APPLICABLE
      );
   }
   
   /**
    * Raises an alert if required
    * 
    * @param iIssueId an Integer specifying the id of the object being changed
    * @param sIssueSummary a String specifying the value of the issue summary
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the currently logged on user
    * @param iValueBeforeIssueMustEndByDateUpdate a Timestamp specifying the value of the field before the value changed
    * @param iValueAfterIssueMustEndByDateUpdated a Timestamp specifying the value of the field after the value changed
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
   public static void raiseAlertsIfRequiredForIssueDesiredStartDateUpdated
   (
      IDatabase db,
      Connection cn, 
      Integer iIssueId,
      String sIssueSummary,
      Integer iCurrentLoggedOnUserId,
      Timestamp iValueBeforeIssueMustEndByDateUpdate,
      Timestamp iValueAfterIssueMustEndByDateUpdated
    )throws ApplicationException, SQLException
    {
        if (org.apache.commons.lang.ObjectUtils.equals(iValueBeforeIssueMustEndByDateUpdate, iValueAfterIssueMustEndByDateUpdated))
            return;
      
        raiseAlertsForIssue
        (
            db,
            cn,
            AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
            EventType.ALERT_ISSUE_DESIRED_START_DATE_UPDATED.getEventTypeId(),
            iCurrentLoggedOnUserId,
            iIssueId,
            Issue.getObjectNameForIssue(iIssueId),
            "MustStartByDate",
            iValueBeforeIssueMustEndByDateUpdate,
            iValueAfterIssueMustEndByDateUpdated,
            OBJECT_ID_2_NOT_APPLICABLE,
            sIssueSummary,
            INFO_2_NOT_APPLICABLE
        );
    }

    /**
     * Raises an alert if required
     * 
     * @param iCurrentLoggedOnUserId an Integer specifying the id of the user performing the action, the alert will be raised for all other users
     * @param iIssueId an int representing the object's id that the action is performed on
     * @param iRelatedIssueId an int representing the issue id of the related issue 
     * @param db an IDatabase object for database access
     * @throws ApplicationException 
     */
    public static void raiseAlertsForIssueRelatedIssueAdded(IDatabase db, Connection cn, Integer iCurrentLoggedOnUserId, int iIssueId, int iRelatedIssueId) throws ApplicationException, SQLException
    {
       // The related issue id is passed both as display text and as ObjectId2. Info2 holds the
       // related issue's summary.
       raiseAlertsForIssue
       (
          db,
          cn,
          AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
          EventType.ALERT_ISSUE_RELATED_ISSUE_ADDED.getEventTypeId(),
          iCurrentLoggedOnUserId,
          iIssueId,
          Issue.getObjectNameForIssue(iIssueId),
          null,
          Integer.toString(iRelatedIssueId), 
          null,
          iRelatedIssueId,
          Issue.getIssueSummary(db, cn, iIssueId),
          Issue.getIssueSummary(db, cn,iRelatedIssueId)
       );
    }

    /**
     * Raises an alert if required
     * 
     * @param iCurrentLoggedOnUserId an Integer specifying the user who removed the related issue for which an alert is being raised
     * @param iIssueId an Integer specifying the id of the object the relation was removed from
     * @param iRelatedIssueId an Integer specifying the id of the related issue that was removed from the object
     * @param db an IDatabase object for database access
     * @throws ApplicationException 
     */
    public static void raiseAlertsForIssueRelatedIssueRemoved
    (
       IDatabase db, 
       Connection cn,
       Integer iCurrentLoggedOnUserId,
       Integer iIssueId,
       Integer iRelatedIssueId
    ) throws ApplicationException, SQLException
    {
       raiseAlertsForIssue
       (
          db,
          cn,
          AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
          EventType.ALERT_ISSUE_RELATED_ISSUE_REMOVED.getEventTypeId(),
          iCurrentLoggedOnUserId,
          iIssueId,
          Issue.getObjectNameForIssue(iIssueId),
          null,
          iRelatedIssueId.toString(), 
          null,
          iRelatedIssueId,
          Issue.getIssueSummary(db, cn, iIssueId),
          Issue.getIssueSummary(db, cn, iRelatedIssueId)
       );
    }

   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the user performing the action, the alert will be raised for all other users
    * @param iIssueId an Integer representing the id of the issue attachment was added to
    * @param placeholderValue a String specifying the placeholder in the localized text to replace
    * @param sAttachmentName a String representing the name of the attachment
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
    @SuppressWarnings("deprecation")
    public static void raiseAlertsForIssueRelatedAttachmentAdded
    (
       IDatabase db, 
       Connection cn,
       Locale locale,       
       Integer iCurrentLoggedOnUserId,
       Integer iIssueId,
       String placeholderValue,
       String sAttachmentName    
       ) throws ApplicationException, SQLException
    {
       // The localized text has placeholderValue replaced by the attachment name. The result is
       // passed as the old-value text of the alert.
       String sInfoParameter1 = I18nUtils.replace(L10n.getResourceString(locale, "2004"), placeholderValue, sAttachmentName);     
       
       raiseAlertsForIssue
       (
          db,
          cn,
          AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
          EventType.ALERT_ISSUE_RELATED_ATTACHMENT_ADDED.getEventTypeId(),
          iCurrentLoggedOnUserId,
          iIssueId,
          Issue.getObjectNameForIssue(iIssueId),
          null,
          sInfoParameter1, 
          null,
          OBJECT_ID_2_NOT_APPLICABLE,
          Issue.getIssueSummary(db, cn, iIssueId),
          INFO_2_NOT_APPLICABLE
       );
    }

   /**
    * Raises alerts for a change set added to issues, for users who have a task of an issue in their in-progress or
    * pending list and for users subscribed to updates of an issue. Each user is notified once per issue.
    * 
    * @param iChangeSetId an Integer specifying the id of the added change set
    * @param sChangeSetName a String specifying the name of the added change set
    * @param iIssueIds an array of Integers specifying the ids of the issues the change set was added to
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
    public static void raiseAlertsForIssueChangeSetAdded
    (
       IDatabase db, 
       Connection cn, 
       Integer iChangeSetId, 
       String sChangeSetName,
       Integer iIssueIds[]
    ) throws ApplicationException, SQLException
    {
       Integer iIssueId;
       boolean fInsertAlert = false;
       String sDescription;
       int j;
       
       // Sized by the issue count as a first guess only; several recipients per issue grow the
       // list.
       ArrayList<Object[]> parameterLists = new ArrayList<Object[]>(iIssueIds.length);
       
       for(int i=0;i < iIssueIds.length;i++)
       {
          iIssueId= iIssueIds[i];
          sDescription = Issue.getIssueSummary(db, cn, iIssueId);
          
          // The excluded-user parameters are null, unlike the call in
          // raisePossibleAlertNotificationsForSomeoneElseChangesAnIssueInMyInProgressOrPendingList,
          // which passes the acting user. This method has no acting user.
          InMemoryResultSet issueTaskIdRecords = Utils.getInMemoryResultSet
          (
                db, cn,
                SQL_TO_GET_USERS_WHO_HAVE_TASK_OF_ISSUE_IN_IN_PROGRESS_OR_PENDING_LIST_AND_SUBSCRIBED_TO_AN_ALERT,
                new Object[]
                {
                    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CHANGES_AN_ISSUE_IN_MY_IN_PROGRESS_OR_PENDING_LIST,
                   iIssueId,
                   null,
                   null 
                },false
             );
          
          // to whom will the user be notified
          // we don't want to notify a user more then once for local tasks (where a user was assigned multiple local tasks for a single issue)
          HashSet<Integer> setIdsOfUserNotifiedOfChangeSetAdded = new HashSet<Integer>(LIKELY_NUMBER_OF_SUBSCRIBED_USERS);
          
          // prevent duplicates
          for(j = 0; j < issueTaskIdRecords.getCountRows(); j++)
          {
             // The query returns one row per incomplete task, so a user with several tasks of the
             // issue appears several times. The set keeps one entry per user.
             Integer iCurrentUserId = (Integer) issueTaskIdRecords.getObject(j,DATABASE_COLUMN_NAME_USER_ID);
             if(!setIdsOfUserNotifiedOfChangeSetAdded.contains(iCurrentUserId))
                setIdsOfUserNotifiedOfChangeSetAdded.add(iCurrentUserId);            
          }
          
          // Users subscribed to updates of the issue are merged into the same set. Someone who is
          // both a task holder and a subscriber still gets one alert per issue.
          InMemoryResultSet userIdRecords = Utils.getInMemoryResultSet         
          (
             db,cn,SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_OBJECT,
             new Object [] {AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,iIssueId,iIssueId} , false
          );
   
          Integer iUserId;         
          // make sure a user isn't added twice 
          for(j = 0; j < userIdRecords.getCountRows(); j++)
          {
             iUserId = (Integer) userIdRecords.getObject(j,DATABASE_COLUMN_NAME_USER_ID);
             if(!setIdsOfUserNotifiedOfChangeSetAdded.contains(iUserId))
                setIdsOfUserNotifiedOfChangeSetAdded.add(iUserId);
          }          
          
          for(Integer iUserIdNotifiedOfChangeSetAdded: setIdsOfUserNotifiedOfChangeSetAdded)
          {
             // UserId and UserName are null because the method has no acting user. ObjectId2 holds
             // the change set id, Info1 the issue summary and Info2 the change set name.
             parameterLists.add(new Object[]
                  {
                     new Timestamp(new Date().getTime()),
                     EventType.ALERT_ISSUE_CHANGE_SET_ADDED.getEventTypeId(),
                     iIssueId,
                     Issue.getObjectNameForIssue(iIssueId),
                     null,
                     null,
                     null,
                     null,
                     null,
                     iUserIdNotifiedOfChangeSetAdded,
                     false,
                     INFO_1_NOT_APPLICABLE,
                     INFO_2_NOT_APPLICABLE,
                     iChangeSetId,
                     sDescription,
                     sChangeSetName
                  }
             );
             fInsertAlert = true;
          }
       }
          
       // All alerts for all issues go in one batch at the end. Nothing is written while issues are
       // still being read.
       if(fInsertAlert)
       {   
          Utils.executeBatchUpdateProcedureAndReturnRowCounts(db, cn,
                SQL_INSERT_ALERT_NOTIFICATION, 
                parameterLists.toArray(new Object[parameterLists.size()][]),
                false
          );          
       }
    }


    /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the user performing the action, the alert will be raised for all other users
    * @param iIssueId an Integer representing the id of the issue the attachment was removed from
    * @param placeholderValue a String specifying the placeholder in the localized text to replace
    * @param sAttachmentName a String representing the name of the attachment
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
    @SuppressWarnings("deprecation")
    public static void raiseAlertsForIssueRelatedAttachmentRemoved
    (
       IDatabase db, 
       Connection cn,
       Locale locale, 
       Integer iCurrentLoggedOnUserId,
       Integer iIssueId,
       String placeholderValue,
       String sAttachmentName        
    ) throws ApplicationException, SQLException
    {
       // Builds the same text as the attachment-added alert. Only the event type differs.
       String sInfoParameter1 = I18nUtils.replace(L10n.getResourceString(locale, "2004"), placeholderValue, sAttachmentName);       
       
       raiseAlertsForIssue
       (
          db,
          cn,
          AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
          EventType.ALERT_ISSUE_RELATED_ATTACHMENT_REMOVED.getEventTypeId(),
          iCurrentLoggedOnUserId,
          iIssueId,
          Issue.getObjectNameForIssue(iIssueId),
          null,
          sInfoParameter1, 
          null,
          OBJECT_ID_2_NOT_APPLICABLE,
          Issue.getIssueSummary(db, cn, iIssueId),
          INFO_2_NOT_APPLICABLE
       );
    }   


   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the currently logged on user
    * @param iIssueId an Integer specifying the id of the object the contact was added to
    * @param iContactId an Integer specifying the id of the contact who was added to the object
    * @param sContactName a String specifying the name of the contact
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
    public static void raiseAlertsForIssueRelatedContactAdded
    (
       IDatabase db,
       Connection cn, 
       Integer iCurrentLoggedOnUserId,
       Integer iIssueId,
       Integer iContactId,
       String sContactName
    ) throws ApplicationException, SQLException
    {
       // ObjectId2 holds the contact id and Info2 the contact name.
       raiseAlertsForIssue
       (
               db,
               cn,
               AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
               EventType.ALERT_ISSUE_RELATED_CONTACT_ADDED.getEventTypeId(),
               iCurrentLoggedOnUserId,
               iIssueId,
               Issue.getObjectNameForIssue(iIssueId),
               null,
               null,
               null,
               iContactId,
               Issue.getIssueSummary(db, cn, iIssueId),
               sContactName
       );
    }

   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the currently logged on user
    * @param iIssueId an Integer specifying the id of the object the contact was removed from
    * @param iContactId an Integer specifying the id of the contact who was removed from the object
    * @param sContactName a String specifying the name of the contact
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
   public static void raiseAlertsForIssueRelatedContactRemoved
   (
      IDatabase db, 
      Connection cn,
      Integer iCurrentLoggedOnUserId,
      Integer iIssueId,
      Integer iContactId,
      String sContactName
    ) throws ApplicationException, SQLException
    {
       raiseAlertsForIssue
          (
                  db,
                  cn,
                  AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
                  EventType.ALERT_ISSUE_RELATED_CONTACT_REMOVED.getEventTypeId(),
                  iCurrentLoggedOnUserId,
                  iIssueId,
                  Issue.getObjectNameForIssue(iIssueId),
                  null,
                  null,
                  null,
                  iContactId,
                  Issue.getIssueSummary(db, cn, iIssueId),
                  sContactName
          );
    }
   
   /**
    * Called when an issue has been deleted so that the users subscribed to updates of the issue are notified
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the currently logged on user
    * @param iIssueId an Integer specifying the id of the deleted issue
    * @param db an IDatabase object for database access
    * @throws ApplicationException 
    */
    public static void raiseAlertsForIssueDeleted
    (
       IDatabase db, 
       Connection cn,
       Integer iCurrentLoggedOnUserId,
       Integer iIssueId
    ) throws ApplicationException, SQLException
    {
       // Should be called while the issue row still exists, since its object name and summary are
       // looked up here.
       raiseAlertsForIssue
       (
               db,
               cn,
               AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
               EventType.ALERT_ISSUE_DELETED.getEventTypeId(),
               iCurrentLoggedOnUserId,
               iIssueId,
               Issue.getObjectNameForIssue(iIssueId),
               null,
               null,
               null,
               OBJECT_ID_2_NOT_APPLICABLE,
               Issue.getIssueSummary(db, cn, iIssueId),
               INFO_2_NOT_APPLICABLE
       );
    }
 
   /**
    * Raises an alert if required
    * 
    * @param iCurrentLoggedOnUserId an Integer specifying the id of the currently logged on user
    * @param iIssueId an Integer specifying the id of the object being changed
    * @param sIssueSummary a String specifying the issue summary of the issue
    * @param iTaskIdOfTaskBeingModified an Integer specifying the task id of the task being modified
    * @param sTaskSummaryOfTaskBeingModified a String specifying the summary of the task being modified
    * @param iValueBeforeTaskAssignedUserIdUpdated an Integer specifying the value of the field before the value changed
    * @param iValueAfterTaskAssignedUserIdUpdated an Integer specifying the value of the field after the value changed
    * @throws ApplicationException
    * @throws SQLException
    */
   public static void raiseAlertsIfRequiredForIssueTaskAssignedUserIdModified
   (
      IDatabase db, 
      Connection cn,
      Integer iCurrentLoggedOnUserId,
      Integer iIssueId,
      String sIssueSummary,
      Integer iTaskIdOfTaskBeingModified,
      String sTaskSummaryOfTaskBeingModified,
      Integer iValueBeforeTaskAssignedUserIdUpdated,
      Integer iValueAfterTaskAssignedUserIdUpdated
   ) throws ApplicationException, SQLException
    {
       if (org.apache.commons.lang.ObjectUtils.equals(iValueBeforeTaskAssignedUserIdUpdated, iValueAfterTaskAssignedUserIdUpdated))
          return;
       
       // The assigned user ids are passed as the old and new values and stored as text. ObjectId2
       // holds the task id and Info2 the task summary.
       raiseAlertsForIssue
       (
               db,
               cn,
               AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
               EventType.ALERT_ISSUE_TASK_MODIFIED.getEventTypeId(),
               iCurrentLoggedOnUserId,
               iIssueId,
               Issue.getObjectNameForIssue(iIssueId),
               DATABASE_COLUMN_NAME_ASSIGNED_USER_ID,
               iValueBeforeTaskAssignedUserIdUpdated,
               iValueAfterTaskAssignedUserIdUpdated,
               iTaskIdOfTaskBeingModified,
               sIssueSummary,
               sTaskSummaryOfTaskBeingModified
       );
    }

   /**
    * Raises an alert if required
    * 
    * @param iUserId an Integer specifying the id of the currently logged on user
    * @param iIssueId an Integer specifying the id of the object being changed
    * @param sIssueSummary a String specifying the issuesummary
    * @param iTaskIdOfTaskBeingModified an Integer specifying the task id of the task being modified
    * @param sTaskSummaryOfTaskBeingModified a String specifying the summary of the task being modified
    * @param sValueBeforeTaskWorkRemainingUpdated a String specifying the value of the field before the value changed
    * @param sValueAfterTaskWorkRemainingUpdated a String specifying the value of the field after the value changed
    * @throws ApplicationException 
    */
   public static void raiseAlertsIfRequiredForIssueTaskWorkRemainingModified
   (
      IDatabase db,
      Connection cn,
      Integer iUserId,
      Integer iIssueId,
      String sIssueSummary,
      Integer iTaskIdOfTaskBeingModified,
      String sTaskSummaryOfTaskBeingModified,
      String sValueBeforeTaskWorkRemainingUpdated,
      String sValueAfterTaskWorkRemainingUpdated
    ) throws ApplicationException, SQLException
    {
       if (org.apache.commons.lang.ObjectUtils.equals(sValueBeforeTaskWorkRemainingUpdated, sValueAfterTaskWorkRemainingUpdated))
          return;
       
       // The work values arrive as strings, and equal strings raise nothing even if they denote
       // the same amount differently.
       raiseAlertsForIssue
       (
               db,
               cn,
               AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
               EventType.ALERT_ISSUE_TASK_MODIFIED.getEventTypeId(),
               iUserId,
               iIssueId,
               Issue.getObjectNameForIssue(iIssueId),
               "WorkRemaining",
               sValueBeforeTaskWorkRemainingUpdated,
               sValueAfterTaskWorkRemainingUpdated,
               iTaskIdOfTaskBeingModified,
               sIssueSummary,
               sTaskSummaryOfTaskBeingModified
       );
    }

   /**
    * Raises an alert if required
    * 
    * @param iUserId an Integer specifying the id of the currently logged on user
    * @param iIssueId an Integer specifying the id of the object being changed
    * @param sIssueSummary a String specifying the summary of the issue being modified
    * @param iTaskIdOfTaskBeingModified an Integer specifying the id of the task being modified
    * @param sTaskSummaryOfTaskBeingModified a String specifying the summary of the task being modified
    * @param sValueBeforeTaskWorkPlannedUpdated a String specifying the value of the field before the value changed
    * @param sValueAfterTaskWorkPlannedUpdated a String specifying the value of the field after the value changed
    * @throws ApplicationException 
    */
    public static void raiseAlertsIfRequiredForIssueTaskWorkPlannedModified
    (
       IDatabase db, 
       Connection cn,
       Integer iUserId,
       Integer iIssueId,
       String sIssueSummary,
       Integer iTaskIdOfTaskBeingModified,
       String sTaskSummaryOfTaskBeingModified,
       String sValueBeforeTaskWorkPlannedUpdated,
       String sValueAfterTaskWorkPlannedUpdated
    ) throws ApplicationException, SQLException
    {
       if (org.apache.commons.lang.ObjectUtils.equals(sValueBeforeTaskWorkPlannedUpdated, sValueAfterTaskWorkPlannedUpdated))
          return;
       
       raiseAlertsForIssue
       (
               db,
               cn,
               AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE,
               EventType.ALERT_ISSUE_TASK_MODIFIED.getEventTypeId(),
               iUserId,
               iIssueId,
               Issue.getObjectNameForIssue(iIssueId),
               "WorkPlanned",
               sValueBeforeTaskWorkPlannedUpdated,
               sValueAfterTaskWorkPlannedUpdated,
               iTaskIdOfTaskBeingModified,
               sIssueSummary,
               sTaskSummaryOfTaskBeingModified
       );
    }

   public static void raiseAlertsForIssuesAddedToMilestone(IDatabase db,Connection cn, Integer iCurrentLoggedOnUserId,Set<Integer> setIssueIds,Integer iMilestoneId) throws ApplicationException, SQLException
   {
      // The constant only selects ALERT_ISSUE_ADDED_TO_MILESTONE as the event type.
      raiseAlertsForIssuesAddedOrRemovedFromMilestone(db, cn, iCurrentLoggedOnUserId,setIssueIds,iMilestoneId,RAISE_ALERTS_FOR_ISSUES_ADDED_TO_MILESTONE);
   }
   
   /**
    * Creates the alerts for all alert subscribers of the milestone id for the given issue id/milestone id combinations
    * 
    * @param db                an IDatabase object for database access
    * @param iCurrentLoggedOnUserId an int specifying the currently logged on user  
    * @param setIssueIds         a Set<Integer> specifying the ids of the issues
    * @param iMilestoneId        an int specifying the object id of the milestone 
    * @throws ApplicationException
    * @throws SQLException
    * @precondition setIssueIds cannot contain a null Integer
    * @postcondition foreach alert subsription (id -- milestone id) combination, an alert is created for the following with the specified user id
    */
   public static void raiseAlertsForIssuesRemovedFromMilestone(IDatabase db,Connection cn, Integer iCurrentLoggedOnUserId,Set<Integer> setIssueIds,Integer iMilestoneId) throws ApplicationException, SQLException
   {
      // The constant only selects ALERT_ISSUE_REMOVED_FROM_MILESTONE as the event type.
      raiseAlertsForIssuesAddedOrRemovedFromMilestone(db, cn, iCurrentLoggedOnUserId,setIssueIds,iMilestoneId,RAISE_ALERTS_FOR_ISSUES_REMOVED_FROM_MILESTONE);
   }

   /**
    * Helper function added to avoid duplicated code
    * 
    * @param db                an IDatabase object for database access
    * @param iCurrentLoggedOnUserId an int specifying the user id of the user conducted the action
    * @param setIssueIds       a Set<Integer> specifying the ids of the issues
    * @param iMilestoneId        an int specifying the object id of the milestone 
    * @param fAddedToMilestone   a boolean indicating if the even occured because an issue was added to a milestone (true) or if the event occurred because the issue was removed from a milestone (false)
    * @throws ApplicationException
    * @throws SQLException
    * @precondition setIssueIds cannot contain a null Integer
    * @postcondition foreach alert subsription (id -- milestone id) combination, an alert is created for the following with the specified user id
    */
   private static void raiseAlertsForIssuesAddedOrRemovedFromMilestone(IDatabase db,Connection cn,Integer iCurrentLoggedOnUserId,Set<Integer> setIssueIds,Integer iMilestoneId,boolean fAddedToMilestone) throws ApplicationException, SQLException
   {
       // PRECONDITION CHECKS
      if((db == null) || (cn == null))
         throw new NullPointerException("db and/or cn cannot be null.");

      if(setIssueIds == null)
         throw new NullPointerException("iIssueId cannot be null.");
      
      if(iMilestoneId == null)
         throw new NullPointerException("iMilestoneId cannot be null.");                        

      // The subscriptions are matched on the milestone id as ObjectId. Every issue in setIssueIds
      // goes to every subscriber of the milestone except the acting user.
      InMemoryResultSet imrs = Utils.getInMemoryResultSet(db,cn,SQL_GET_SUBSCRIPTIONS_TO_ALERT_FOR_ISSUES_AND_ALL_OTHER_USERS,new Object[]
                                                                                                            {AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_ADDED_OR_REMOVED_FROM_MILESTONE,
             iCurrentLoggedOnUserId,
                                                                                                             iMilestoneId
                                                                                                            },
                                                                                                             false
                                                                          );

      
      // With no subscribers, the batch is not built and nothing is written.
      if(imrs.getCountRows() == 0)
         return;
      
      // One parameter row per subscriber and issue. Example: 3 issues and 2 subscribers make 6
      // rows, filled subscriber by subscriber. The 16 columns follow
      // SQL_INSERT_ALERT_NOTIFICATION.
      Object[][] arrParameterListForBatch = new Object[setIssueIds.size() * imrs.getCountRows()][16];
      int iParameterListIndex = 0;
      
      Integer iEventTypeId = fAddedToMilestone ? EventType.ALERT_ISSUE_ADDED_TO_MILESTONE.getEventTypeId() : EventType.ALERT_ISSUE_REMOVED_FROM_MILESTONE.getEventTypeId();
      // The project name is resolved once and shared as Info1 by all rows.
      String sProjectName = ProjectPlan.getObjectName(db, cn, Milestone.getMilestoneProjectPlanId(db, cn, iMilestoneId));
      
      for(int i=0; i < imrs.getCountRows(); i ++)
      {         
         for(Integer iIssueId : setIssueIds)
         {
            arrParameterListForBatch[iParameterListIndex][0] = new Timestamp(new Date().getTime());
            arrParameterListForBatch[iParameterListIndex][1] = iEventTypeId;
            arrParameterListForBatch[iParameterListIndex][2] = iMilestoneId;
            arrParameterListForBatch[iParameterListIndex][3] = Milestone.getObjectName(db, cn, iMilestoneId);
            arrParameterListForBatch[iParameterListIndex][4] = null;
            arrParameterListForBatch[iParameterListIndex][5] = DefaultDatabaseImpl.NULL_CLOB; // NewFieldValue
            arrParameterListForBatch[iParameterListIndex][6] = DefaultDatabaseImpl.NULL_CLOB; // OldFieldValue
            arrParameterListForBatch[iParameterListIndex][7] = iCurrentLoggedOnUserId;
            arrParameterListForBatch[iParameterListIndex][8] = (iCurrentLoggedOnUserId == null) ? null : User.getUserName(db,cn,iCurrentLoggedOnUserId);
            arrParameterListForBatch[iParameterListIndex][9] = imrs.getObject(i,DATABASE_COLUMN_NAME_USER_ID);
            arrParameterListForBatch[iParameterListIndex][10] = false; // not Cleared
            arrParameterListForBatch[iParameterListIndex][11] = null; // Parameter1
            arrParameterListForBatch[iParameterListIndex][12] = null; // Parameter2
            arrParameterListForBatch[iParameterListIndex][13] = iIssueId; // ObjectId2
            arrParameterListForBatch[iParameterListIndex][14] = sProjectName;  // Info1
            // Info2 holds each issue's own summary. ObjectId2 above identifies the issue, while
            // ObjectId is the milestone.
            arrParameterListForBatch[iParameterListIndex][15] = Issue.getIssueSummary(db, cn, iIssueId);

            iParameterListIndex++;
         } 
      }
      
      Utils.executeBatchUpdateProcedureAndReturnRowCounts(db, cn,SQL_INSERT_ALERT_NOTIFICATION, arrParameterListForBatch,false);                                                                                             

   }

}
