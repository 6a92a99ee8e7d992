/*
 * Upgrades an existing database schema one step at a time until it reaches version 38. The one
 * public entry point takes the version the database is at and enters a switch with no breaks
 * between cases. Starting at version N therefore runs every step method from N up to the 37→38
 * step, in order, and then stores 38 in the DatabaseSchemaVersion global property. Every step
 * works through the IDatabase and Connection passed in: it adds or drops columns and tables,
 * rewrites data and commits where it chooses. A failure in any step, or an unknown starting
 * version, reaches the caller as an ApplicationException with code -11045.
 */
package com.valdalor.webapp.ketura.api.database;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.MSJDBCDatabaseImpl;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Alert;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.setup.CreateDb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has only static members, so callers use upgradeSchemaFromVersion directly without creating an
 * instance.
 */
public class Upgrade
{
   /**
    * Deletes only rows that match both the exact location string and the value alltime, for every
    * user at once; saved filters with any other value stay.
    */
   private static final String SQL_DELETE_USER_PROPERTIES_RELATED_TO_AUDIT_TRAIL_ALL_TIME_FILTER_OPTION = 
      "DELETE FROM tblUserProperties " +
      "WHERE Location = '/ketura/admin/audittrailf.xml' AND Value = 'alltime'";
         
   /**
    * The placeholder order is the ObjectId2 value first and the EventId second, which is why the
    * 32→33 step builds each row as {issueId, eventId}.
    */
   private static final String SQL_UPDATE_TASK_EVENTS_WITH_ISSUE_ID =
      "UPDATE " +
      "    tblEvents " +
      "SET " +
      "    ObjectId2 = ? " +
      "WHERE tblEvents.EventId = ?";

   /**
    * Limits both how many entries the pending list in the 32→33 step holds and how many updates go
    * into one batch before a commit.
    */
   private static final int NUMBER_OF_TASK_RELATED_EVENTS_TO_PROCESS_IN_A_SINGLE_BATCH = 2500;

   /**
    * The inner join drops events whose ObjectId has no matching task, so those keep a null
    * ObjectId2. The type range is inclusive at both ends, from -13006 to -13000. Only rows with
    * ObjectId2 still null are returned, which lets a rerun pick up where a committed run stopped.
    */
   private static final String SQL_GET_TASK_RELATED_EVENTS_WITHOUT_RELATED_ISSUE = 
      "SELECT " +
      "    tblTasks.IssueId, " +
      "    tblEvents.EventId " +
      "FROM " +
      "    tblEvents " +
      "        INNER JOIN tblTasks ON tblEvents.ObjectId = tblTasks.TaskId " +
      "WHERE " +
      "    tblEvents.EventTypeId <= -13000 " +
      "    AND tblEvents.EventTypeId >= -13006 " +
      "    AND tblEvents.ObjectId2 IS NULL";

   /*
    * Milestones not matched by this SQL keep the default value of the IsCurrent column, which leaves the flag unset.
    */
   private static final String SQL_TO_UPDATE_CURRENT_MILESTONE_FLAGS =
	   "UPDATE tblMilestones " +
       "SET " +
   	   "    tblMilestones.IsCurrent = 1 " +
   	   "WHERE " +
   	   "    tblMilestones.MilestoneId IN " +
   	   "    ( " +
   	   "        SELECT " +
   	   "            tblMilestones.MilestoneId " +
   	   "        FROM " +
   	   "            tblMilestones " +
   	   "        INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId " +
   	   "        LEFT JOIN tblMilestones as tblCurrentMilestone ON tblProjectPlans.CurrentMilestoneId = tblCurrentMilestone.MilestoneId " +
   	   "        WHERE " +
   	   "            tblMilestones.MilestoneOrder <= tblCurrentMilestone.MilestoneOrder " +
   	   "    )";
   
	/**
	 * The new id comes first and the old id second, so each pair in the 31→32 step is written
	 * {EventType id, old literal}. For example, the pair ending in -20030 moves every event of
	 * type -20030 to the id of ALERT_ISSUE_DELETED.
	 */
	private static final String SQL_TO_UPDATE_EVENT_TYPE_ID_IN_TBL_EVENTS =
		"UPDATE tblEvents " +
		"SET EventTypeId = ? " +
	    "WHERE EventTypeId = ?";

	/**
	 * Runs before the FromState <> ToState check constraint is created, so no existing row breaks
	 * the new check.
	 */
	private static final String SQL_TO_DELETE_INVALID_ISSUE_STATE_TRANSITIONS =
		"DELETE FROM tblIssueStateTransitions " +
	    "WHERE ToState = FromState";

	/**
	 * Supplies all four columns including ContactId, so the new contact gets an explicit id rather
	 * than a generated one.
	 */
	private static final String SQL_CREATE_CONTACT = 
	    "INSERT INTO " +
	    "tblContacts " +
        "(ContactId, ContactTypeId, FirstName,  LastName) " +
	    "VALUES " +
	    "(?, ?, ?, ?)";

	/**
	 * The eight placeholders follow the listed column order. The 34→35 step fills them with UserId
	 * 998, GroupId -1 and ContactId -3, and sets WorkJournalLockDate to the UTC start of the day
	 * of the database's earliest recorded use.
	 */
	private static final String SQL_CREATE_USER = 
	    "INSERT INTO " +
	    "tblUsers " +
	    "(UserId, UserName, PasswordHash, GroupId, ContactId, HourlyCost, Active, WorkJournalLockDate) " + 
	    "VALUES " +
	    "(?, ?, ?, ?, ?, ?, ?, ?)";

	
   /*
    * Falls through from the given version so that each later upgrade step runs in turn, then records the current database schema version.
    */
   public static final void upgradeSchemaFromVersion(final IDatabase database, final Connection connection, final int fromVersion) throws ApplicationException
   {
      // Both checked exception types from the steps and from the version write are caught below
      // and rewrapped, so callers see one error code.
      try
      {
         // There is no break between cases. Entering at 30 runs the 30→31, 31→32 and later steps
         // through 37→38 in that order, then breaks at case 38. Entering at 28 runs all ten steps.
         switch (fromVersion)
         {
            case 28:
               upgradeSchemaFromVersion28ToVersion29(database, connection);

            case 29:
               upgradeSchemaFromVersion29ToVersion30(database, connection);

            case 30:
               upgradeSchemaFromVersion30ToVersion31(database, connection, fromVersion);
               
            case 31:
            	upgradeSchemaFromVersion31ToVersion32(database, connection);
            	
            case 32:
            	upgradeSchemaFromVersion32ToVersion33(database, connection);
            	
            case 33:
            	upgradeSchemaFromVersion33ToVersion34(database, connection);

            case 34:
            	upgradeSchemaFromVersion34ToVersion35(database, connection);
            	
            case 35:
            	upgradeSchemaFromVersion35ToVersion36(database, connection);
            	
            case 36:
            	upgradeSchemaFromVersion36ToVersion37(database, connection);
            	
            case 37:
            	upgradeSchemaFromVersion37ToVersion38(database, connection);
            	
            case 38:
            	// Already the current version; only the schema version property is set below.
            	break;
            	
                
            // Any starting version outside 28 to 38, such as 27 or 39, lands here. The exception
            // is caught at the end of the method and rewrapped with code -11045.
            default:
               throw new ApplicationException(-10000, "Attempt has been made to upgrade an unknown database schema version.");
               
         }
         
         // Runs only after the switch finishes without throwing, so a failed step means this
         // method never writes the new version.
         setDatabaseSchemaVersionGlobalPropertyToCurrentVersion(database, connection);
      }
      catch (final ApplicationException ae)
      {
         // The first exception, including the -10000 unknown-version one, is kept as the cause
         // under code -11045.
         throw new ApplicationException(-11045, ae);
      }
      catch (final SQLException sqle)
      {
         throw new ApplicationException(-11045, sqle);
      }
   }

   /**
    * The literal 38 must equal the last case of the switch above; adding a new step means changing
    * both places.
    */
   private static void setDatabaseSchemaVersionGlobalPropertyToCurrentVersion(final IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      GlobalProperty.setGlobalPropertyWithoutRecordingEvent(database, connection, "DatabaseSchemaVersion", Integer.toString(38));
   }

   private static void upgradeSchemaFromVersion28ToVersion29(final IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      /*
       * Set the currency accuracy global property to its default setting of 0.
       */
      GlobalProperty.setGlobalPropertyWithoutRecordingEvent(database, connection, "CurrencyAccuracy", "0");
   }

   /**
    * Makes no explicit commit of its own. The next explicit commit in the fall-through comes
    * inside the 30→31 step.
    */
   private static void upgradeSchemaFromVersion29ToVersion30(final IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      /*
       * Add the PlannedStartDateTime column to the project and milestone snapshot tables...
       */
      database.addColumn(database, connection, "tblProjectSnapshots", "PlannedStartDateTime", 0, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, true, IDatabase.NO_DEFAULT_VALUE);
      database.addColumn(database, connection, "tblMilestoneSnapshots", "PlannedStartDateTime", 0, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, true, IDatabase.NO_DEFAULT_VALUE);

      /*
       * ... and remove the five replaced ones.
       */
      database.dropColumn(database, connection, "tblProjectSnapshots", "PlannedDuration");
      database.dropColumn(database, connection, "tblProjectSnapshots", "PlannedVarianceToDesired");
      database.dropColumn(database, connection, "tblProjectSnapshots", "PlannedVarianceToDesiredPercentage");
      database.dropColumn(database, connection, "tblProjectSnapshots", "ActualOrExpectedVarianceToDesired");
      database.dropColumn(database, connection, "tblProjectSnapshots", "ActualOrExpectedVarianceToDesiredPercentage");

      /*
       * ...one of which is also removed from milestone snapshots.
       */
      database.dropColumn(database, connection, "tblMilestoneSnapshots", "PlannedDuration");

      /*
       * Drop the tblPriorTasks table.
       */
      database.dropTables(database, connection, new String[] { "tblPriorTasks" });
   }

   /**
    * Adds the new event columns and the alert subscription table, then replaces the project plan's
    * CurrentMilestoneId reference with an IsCurrent flag on each milestone before dropping that
    * column. The flag update has to run after IsCurrent exists and before CurrentMilestoneId is
    * dropped, because it reads that column through its join. Example: in a plan whose milestones
    * have orders 1, 2 and 3 and whose current milestone has order 2, milestones 1 and 2 get
    * IsCurrent = 1. In a plan with no current milestone, the comparison against NULL matches
    * nothing.
    */
   private static void upgradeSchemaFromVersion30ToVersion31(final IDatabase database, final Connection connection, final int fromVersion) throws ApplicationException, SQLException
   {
      /*
       * Add the new columns to the tblEvents table.
       */
      database.addColumn(database, connection, "tblEvents", "ForUserId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 1, true, IDatabase.NO_DEFAULT_VALUE);

      database.addColumn(database, connection, "tblEvents", "Cleared", 2, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 1, true, IDatabase.NO_DEFAULT_VALUE);

      database.addColumn(database, connection, "tblEvents", "Parameter1", 3, 64, 0, true, IDatabase.NO_DEFAULT_VALUE);

      database.addColumn(database, connection, "tblEvents", "Parameter2", 3, 64, 0, true, IDatabase.NO_DEFAULT_VALUE);

      database.addColumn(database, connection, "tblEvents", "ObjectId2", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, true, IDatabase.NO_DEFAULT_VALUE);

      database.addColumn(database, connection, "tblEvents", "Info1", 4, 255, 0, true, IDatabase.NO_DEFAULT_VALUE);

      database.addColumn(database, connection, "tblEvents", "Info2", 4, 255, 0, true, IDatabase.NO_DEFAULT_VALUE);

      /*
       * Create the tblAlertSubscriptions table used to record user subscriptions to alerts.
       */
      final IDatabase.Column AlertTypeIdCol = new IDatabase.Column("AlertTypeId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, false, false, IDatabase.IS_NOT_IDENTITY);
      final IDatabase.Column UserIdCol = new IDatabase.Column("UserId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 1, false, false, IDatabase.IS_NOT_IDENTITY);
      final IDatabase.Column ObjectIdCol = new IDatabase.Column("ObjectId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 1, true, false, IDatabase.IS_NOT_IDENTITY);
      final IDatabase.Column Parameter1Col = new IDatabase.Column("Parameter1", 3, 64, 1, true, false, IDatabase.IS_NOT_IDENTITY);
      final IDatabase.Column Parameter2Col = new IDatabase.Column("Parameter2", 3, 64, 1, true, false, IDatabase.IS_NOT_IDENTITY);
      final IDatabase.Column[] alertSubscriptionsTableDefinition = new IDatabase.Column[]
      {
         AlertTypeIdCol,
         UserIdCol,
         ObjectIdCol,
         Parameter1Col,
         Parameter2Col
      };                

      database.createTable(database, connection, "tblAlertSubscriptions", alertSubscriptionsTableDefinition);
      database.createForeignConstraint(database, connection, "conTblAlertSubscriptions1", "tblAlertSubscriptions", "UserId", "tblUsers", "UserId");

      /*
       * Commit the above. 
       */
      database.commit(connection);

      /*
       * On SQL Server, change the types of the FieldName and UserName columns of tblEvents.
       */
      if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
      {
         database.alterColumnType(database, connection, "tblEvents", "FieldName", 3, 128);
         database.alterColumnType(database, connection, "tblEvents", "UserName", 3, 32);
      }

      /*
       * Add a flag to milestones to indicate whether or not they are current. This replaces the CurrentMilestoneId column of
       * tblProjectPlans.
       */
      database.addColumn(database, connection, "tblMilestones", "IsCurrent", 2, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 1, false, 0);
      
      /*
       * Commit the above. 
       */
      database.commit(connection);
      

      /*
       * Switch on the is current flag for milestones whose milestone order is less than or equal to that of their project plan's current
       * milestone.
       */
      Utils.executeUpdateProcedureAndReturnRowCount(database, connection, SQL_TO_UPDATE_CURRENT_MILESTONE_FLAGS, null, false);

      /*
       * Drop the constraint on tblProjectPlans.CurrentMilestoneId, trying each of the names it may have.
       */
      boolean constraintDropped;
      // The three names are tried in order, and the first one that drops without an exception ends
      // the search. The exception from each failed attempt is discarded.
      try
      {
         database.dropConstraint(database, connection, "tblProjectPlans", "CONSd0e402");
         // Every path through the nested blocks assigns this flag, as Java's definite-assignment
         // rule requires before it is read below.
         constraintDropped = true;
      }
      catch (final Exception e)
      {
         try
         {
            database.dropConstraint(database, connection, "tblProjectPlans", "CONSd0e408");
            constraintDropped = true;
         }
         catch (final Exception e2)
         {
            try
            {
               database.dropConstraint(database, connection, "tblProjectPlans", "CONSd0e411");
               constraintDropped = true;
            }
            catch (final Exception e3)
            {
               // Reached only when all three drop attempts threw.
               constraintDropped = false;
            }
         }
      }

      /*
       * If none of the constraints could be dropped, fail with an error rather than attempt to drop the column.
       */
      if (!constraintDropped)
      {
         // Thrown before the column drop, so CurrentMilestoneId and the later steps of this method
         // are left untouched.
         throw new ApplicationException(-10000, "The expected constraint on tblProjectPlans.CurrentMilestoneId did not exist.");
      }

      /*
       * Now we can go ahead and drop the column from the project plans table.
       */
      database.dropColumn(database, connection, "tblProjectPlans", "CurrentMilestoneId");
      
      /*
       * Subscribe all users to all home page alerts to keep the existing behaviour of the home page by default.
       */
      Alert.subscribeAllUsersToAllHomePageAlerts(database, connection);
              
      
      /*
       * Create the foreign constraint from milestones to project plans.
       */
      database.createForeignConstraint(database, connection, "conTblMilestones2", "tblMilestones", "ProjectPlanId", "tblProjectPlans", "ProjectPlanId");

      /*
       * Enable the global property that causes a topic to be created automatically for new projects.
       */
      GlobalProperty.setGlobalProperty(database, connection, null, "AutomaticallyCreateTopicForNewProjects", "true");

      /*
       * Commit the above. 
       */
      database.commit(connection);
   }

   /**
    * Creates four tables in dependency order. tblScms comes first, then tblChangeSets, which
    * references it, then tblChanges and tblIssueChangeSets, which reference tblChangeSets. Each
    * foreign constraint is created only after its target table exists. The step then rewrites old
    * event type ids, removes same-state transitions, adds a check forbidding them, and commits
    * once at the end.
    */
   private static void upgradeSchemaFromVersion31ToVersion32(IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      /*
       * Create the tblScms, tblChanges, tblChangeSets and tblIssueChangeSets tables.
       */
      final HashMap mapOfTableNamesAndIdentityDefaultStartValues = CreateDb.getMapOfTableNamesAndIdentityDefaultStartValues();
      
      final IDatabase.Column[] tblScmsTableDefinition1 = new IDatabase.Column[]
      {
         new IDatabase.Column("ScmId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, false, true, (Integer) mapOfTableNamesAndIdentityDefaultStartValues.get("TBLSCMS")),
         new IDatabase.Column("Type", 3, 64, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("Name", 3, 64, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("Username", 3, 32, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("Password", 3, 32, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("ServerAddress", 3, 255, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("ExecutableLocation", 3, 255, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("LastChecked", 5, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 1, true, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("WebInterfaceId", 3, 255, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("WebInterfaceField1", 3, 255, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("WebInterfaceField2", 3, 255, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("WebInterfaceField3", 3, 255, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("WebInterfaceField4", 3, 255, 0, false, false, IDatabase.IS_NOT_IDENTITY)
      };

      database.createTable(database, connection, "tblScms", tblScmsTableDefinition1);


      final IDatabase.Column[] tblChangeSetsTableDefinition1 = new IDatabase.Column[]
      {
         new IDatabase.Column("ChangeSetId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, false, true, (Integer) mapOfTableNamesAndIdentityDefaultStartValues.get("TBLCHANGESETS")),
         new IDatabase.Column("ScmId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("ScmChangeSetId", 3, 32, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("Comment", 4, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("Submitter", 3, 32, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("SubmissionTimestamp", 0, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 1, false, false, IDatabase.IS_NOT_IDENTITY),
      };

      database.createTable(database, connection, "tblChangeSets", tblChangeSetsTableDefinition1);
      database.createForeignConstraint(database, connection, "conTblChangeSets1", "tblChangeSets", "ScmId", "tblScms", "ScmId");

      // Uniqueness covers the pair, so the same ScmChangeSetId may appear under different ScmId
      // values but only once per SCM.
      database.createUniqueConstraint(database, connection, "conTblChangeSets2", "tblChangeSets", new String[] { "ScmId", "ScmChangeSetId" });


      final IDatabase.Column[] tblChangesTableDefinition1 = new IDatabase.Column[]
      {
         new IDatabase.Column("ChangeId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, false, true, (Integer) mapOfTableNamesAndIdentityDefaultStartValues.get("TBLCHANGES")),
         new IDatabase.Column("ChangeSetId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 1, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("ScmPath", 3, 2048, 0, false, false, IDatabase.IS_NOT_IDENTITY)
      };

      database.createTable(database, connection, "tblChanges", tblChangesTableDefinition1);
      database.createForeignConstraint(database, connection, "conTblChanges1", "tblChanges", "ChangeSetId", "tblChangeSets", "ChangeSetId");

      
      final IDatabase.Column[] tblIssueChangeSetsTableDefinition1 = new IDatabase.Column[]
      {
         new IDatabase.Column("IssueId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 0, false, false, IDatabase.IS_NOT_IDENTITY),
         new IDatabase.Column("ChangeSetId", 1, IDatabase.COLUMN_SIZE_NOT_APPLICABLE, 1, false, false, IDatabase.IS_NOT_IDENTITY),
      };

      database.createTable(database, connection, "tblIssueChangeSets", tblIssueChangeSetsTableDefinition1);
      database.createForeignConstraint(database, connection, "conTblIssueChangeSets1", "tblIssueChangeSets", "IssueId", "tblIssues", "IssueId");
      database.createForeignConstraint(database, connection, "conTblIssueChangeSets2", "tblIssueChangeSets", "ChangeSetId", "tblChangeSets", "ChangeSetId");

      // Stops the same change set from being linked to the same issue more than once.
      database.createUniqueConstraint(database, connection, "conTblIssueChangeSets3", "tblIssueChangeSets", new String[] { "IssueId", "ChangeSetId" });

      
      /*
       * Normalise the existing event type identifiers to those given by the EventType class. The row counts are not checked.
       */
      Utils.executeBatchUpdateProcedureAndReturnRowCounts(database, connection, SQL_TO_UPDATE_EVENT_TYPE_ID_IN_TBL_EVENTS,
            new Object[][] {

                              { EventType.ALERT_ISSUE_DELETED.getEventTypeId(), -20030 },

                              { EventType.ALERT_ISSUE_ADDED_TO_MILESTONE.getEventTypeId(), -20031 },

                              { EventType.ALERT_ISSUE_REMOVED_FROM_MILESTONE.getEventTypeId(), -20032 },
                              
                              { EventType.ALERT_TASK_ADDED_TO_PENDING_LIST.getEventTypeId(), -20027 },

                              { EventType.ALERT_TASK_REMOVED_FROM_PENDING_LIST.getEventTypeId(), -20028 },

                              { EventType.ALERT_TASK_REMOVED_FROM_IN_PROGRESS_LIST.getEventTypeId(), -20029 },
                              
                              { EventType.ALERT_MILESTONE_EXPECTED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE.getEventTypeId(), -20025 },
                              
                              { EventType.ALERT_MILESTONE_PLANNED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE.getEventTypeId(), -20026 }
            },
            false);


      /*
       * Delete any issue state transitions whose from and to states are the same.
       */
      Utils.executeUpdateProcedureAndReturnRowCount(database, connection, SQL_TO_DELETE_INVALID_ISSUE_STATE_TRANSITIONS, null, false);


      /*
       * Ensure all future issue state transitions have different from and to states.
       */
      database.createCheckConstraint(database, connection, "conTblIssueStateTransitions5", "tblIssueStateTransitions", "FromState <> ToState");

      /*
       * Commit the above. 
       */
      database.commit(connection);
   }

   
   /**
    * Walks the task-related events that have no issue id and writes each task's IssueId into the
    * event's ObjectId2, in batches of 2500 with a commit after each. With 6000 matching events,
    * two full batches are flushed inside the loop and the remaining 1000 after it. With exactly
    * 5000, the list is empty at the end and the final flush is skipped.
    */
   private static void upgradeSchemaFromVersion32ToVersion33(final IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      /*
       * Set ObjectId2 on all events that relate to tasks to contain the unique id of the related issue.
       */
      final QueryProcedure retrieveTaskRelatedEventsWithoutIssueRelationshipQueryProcedure =
         new QueryProcedure(SQL_GET_TASK_RELATED_EVENTS_WITHOUT_RELATED_ISSUE, 0);

      // Sized to the batch limit up front, since the list is flushed and cleared as soon as it
      // reaches 2500 entries.
      final ArrayList taskRelatedEventOperations = new ArrayList(NUMBER_OF_TASK_RELATED_EVENTS_TO_PROCESS_IN_A_SINGLE_BATCH);
            
      try
      {
         // Passing null supplies no parameters, which suits a query with no placeholders.
         database.execute(connection, retrieveTaskRelatedEventsWithoutIssueRelationshipQueryProcedure, null);

         final ResultSetRowWalker retrieveTaskRelatedEventsWithoutIssueRelationshipQueryResultSetRowWalker = 
            retrieveTaskRelatedEventsWithoutIssueRelationshipQueryProcedure.getResultSetRowWalker(database);

         // Column positions are looked up by name once, before the loop, and then used for every
         // row.
         final int issueIdColumnIndex = retrieveTaskRelatedEventsWithoutIssueRelationshipQueryResultSetRowWalker.getRowObjectArrayIndexFromColumn("IssueId");
         final int eventIdColumnIndex = retrieveTaskRelatedEventsWithoutIssueRelationshipQueryResultSetRowWalker.getRowObjectArrayIndexFromColumn("EventId");
         
         while (retrieveTaskRelatedEventsWithoutIssueRelationshipQueryResultSetRowWalker.next())
         {
            final Object[] retrieveTaskRelatedEventsWithoutIssueRelationshipQueryResultRow = retrieveTaskRelatedEventsWithoutIssueRelationshipQueryResultSetRowWalker.getRow();
            // The casts expect both IssueId and EventId to arrive as Integer values in the row
            // array.
            final Integer issueId = (Integer) retrieveTaskRelatedEventsWithoutIssueRelationshipQueryResultRow[issueIdColumnIndex];
            final Integer eventId = (Integer) retrieveTaskRelatedEventsWithoutIssueRelationshipQueryResultRow[eventIdColumnIndex];

            taskRelatedEventOperations.add(new Object[] { issueId, eventId });
            
            if (taskRelatedEventOperations.size() == NUMBER_OF_TASK_RELATED_EVENTS_TO_PROCESS_IN_A_SINGLE_BATCH)
            {
               // The batch update and the commit run while the query's result set is still being
               // walked on the same connection.
               Utils.executeBatchUpdateProcedureAndReturnRowCounts(database, connection, SQL_UPDATE_TASK_EVENTS_WITH_ISSUE_ID, (Object[][]) taskRelatedEventOperations.toArray(new Object[taskRelatedEventOperations.size()][]), true);

               /*
                * Commit each batch so that a repeated run only picks up the events not yet updated.
                */
               database.commit(connection);
               
               // Emptied only after the commit, so the next batch starts fresh and no row is sent
               // twice.
               taskRelatedEventOperations.clear();
            }
         }
      }
      finally
      {
         // Closes the query even if a batch update or commit throws. The leftover batch below runs
         // only after the loop ends normally.
         retrieveTaskRelatedEventsWithoutIssueRelationshipQueryProcedure.close();
      }

      // Handles a final partial batch of fewer than 2500 rows. When the row count was zero or an
      // exact multiple of 2500, nothing is left and this is skipped.
      if (taskRelatedEventOperations.size() > 0)
      {
         Utils.executeBatchUpdateProcedureAndReturnRowCounts(database, connection, SQL_UPDATE_TASK_EVENTS_WITH_ISSUE_ID, (Object[][]) taskRelatedEventOperations.toArray(new Object[taskRelatedEventOperations.size()][]), true);

         /*
          * Commit the final batch.
          */
         database.commit(connection);
      }
   }

   
   /**
    * The size works out to 15 × 1024 × 1024 = 15728640. The step makes no explicit commit of its
    * own.
    */
   private static void upgradeSchemaFromVersion33ToVersion34(final IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      /* 
       * Add a Description column with a default of empty string to tasks.
       */
      database.addColumn(database, connection, "tblTasks", "Description", 4, 15 * 1024 * 1024, 0, false, "");
   }
   

   /**
    * The contact is inserted first because the user row refers to it through ContactId -3. On SQL
    * Server the explicit ids need IDENTITY_INSERT, which can be on for only one table at a time in
    * a session. So it is switched off for tblContacts before being switched on for tblUsers.
    */
   private static void upgradeSchemaFromVersion34ToVersion35(final IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      /*
       * Create an inactive user, with its own contact, to stand for the user performing an action in events recorded by the system.
       */
   	
      /*
       * First create a contact...
       */
      if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
      {
         ((MSJDBCDatabaseImpl) database).setIdentityInsert(database, connection, "tblContacts", true);
      }

      // The values follow SQL_CREATE_CONTACT's column order: ContactId -3, ContactTypeId -1, then
      // the first and last names.
      Utils.executeUpdateProcedureAndReturnRowCount(database, connection, SQL_CREATE_CONTACT, new Object[] { -3, -1, "User Performing Action", "User" }, true);

      if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
      {
         ((MSJDBCDatabaseImpl) database).setIdentityInsert(database, connection, "tblContacts", false);

         ((MSJDBCDatabaseImpl) database).setIdentityInsert(database, connection, "tblUsers", true);
      }
      
      /*
       * ...and then a user representing the user performing the action in these situations.
       */
      Utils.executeUpdateProcedureAndReturnRowCount(database, connection, SQL_CREATE_USER,
         new Object[]
         {
            998,
            "userperformingaction",
            User.getMessageHash(""),
            -1,
            -3,
            5000,
            Constants.USER_INACTIVE_FLAG,
            DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendar(Admin.getTimestampOfEarliestUseOfDatabase(database, connection)))
         },
         true);

      // Switched off once the user row is in, so later inserts into tblUsers go back to generated
      // ids.
      if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
      {
         ((MSJDBCDatabaseImpl) database).setIdentityInsert(database, connection, "tblUsers", false);
      }
   }


   /**
    * Does nothing on other database implementations, because of the same exact-class check used in
    * the 30→31 step.
    */
   private static void upgradeSchemaFromVersion35ToVersion36(final IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      /*
       * On SQL Server, set the type of the ContentType column of tblIssueAttachments to a 255 character string.
       */
      if (database.getClass().getName().equals(MSJDBCDatabaseImpl.class.getName()))
      {
         database.alterColumnType(database, connection, "tblIssueAttachments", "ContentType", 3, 255);
      }
   }
   

   /**
    * Runs a single delete and then commits it straight away.
    */
   private static void upgradeSchemaFromVersion36ToVersion37(final IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      /*
       * Remove saved audit trail filter preferences that are set to the "alltime" option.
       */
      Utils.executeUpdateProcedureAndReturnRowCount(database, connection, SQL_DELETE_USER_PROPERTIES_RELATED_TO_AUDIT_TRAIL_ALL_TIME_FILTER_OPTION, null, false);

      /*
       * Commit the above.
       */
      database.commit(connection);
   }
   

   /**
    * Runs for every implementation. A SQL Server database entering at 35 or earlier therefore goes
    * through this column change twice, once here and once in the 35→36 step.
    */
   private static void upgradeSchemaFromVersion37ToVersion38(final IDatabase database, final Connection connection) throws ApplicationException, SQLException
   {
      /*
       * Set the type of the ContentType column of tblIssueAttachments to a 255 character string on every database.
       */
      database.alterColumnType(database, connection, "tblIssueAttachments", "ContentType", 3, 255);

      /*
       * Commit the above.
       */
      database.commit(connection);
   }
   
}
