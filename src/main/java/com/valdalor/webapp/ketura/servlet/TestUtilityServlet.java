package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.ProjectPlan;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestUtilityServlet
    extends AuthenticatedArticleServlet
{
    /**
     * This constant value is used when dealing with the case when the servlet is being used to
     * set the application time zone via the action id.
     */
    public static final String ACTION_ID_VALUE_TO_UPDATE_APPLICATION_TIME_ZONE = "UpdateApplicationTimeZone";

    /**
     * This constant value is used when dealing with the case when the servlet is being used to
     * update the snapshot data in the database via the action id.
     */
    public static final String ACTION_ID_VALUE_TO_UPDATE_SNAPSHOT_TABLES_FOR_SINGLE_MILESTONE = "UpdateSnapShotTables";

    /**
     * This constant value is used when dealing with the case when the servlet is being used to
     * update the snapshot data in the database via the action id.
     */
    public static final String ACTION_ID_VALUE_TO_UPDATE_SNAPSHOT_TABLES = "UpdateAllSnapShotTables";

    /**
     * This constant value is used when dealing with the case when the servlet is being used to
     * update the snapshot data in the database via the action id.
     */
    public static final String ACTION_ID_VALUE_TO_UPDATE_SNAPSHOT_TABLES_FOR_GIVEN_DATE = "UpdateAllSnapShotTablesForGivenDate";

    /**
     * The name of the parameter which is required to be provided on the HTTP GET or HTTP POST request.
     * It's possible values are defined by the above ACTION_ID_VALUE_* constant values.
     */
    public static final String ACTION_ID_PARAMETER_NAME = "ActionId";

    /**
     * The name of the parameter which is required to be provided on the HTTP GET or HTTP POST request,
     * to identify the project plan that this servlet request will insert the snapshot data for.
     */
    public static final String PROJECT_PLAN_ID_PARAMETER_NAME = "ProjectPlanId";

    /**
     * The name of the parameter which is required to be provided on the HTTP GET or HTTP POST request,
     * to identify the milestone that this servlet request will insert the snapshot data for.
     */
    public static final String MILESTONE_ID_PARAMETER_NAME = "MilestoneId";

    /**
     * The name of the request parameter specifying the time zone id to use when setting the new application time zone.
     */
    public static final String REQUEST_PARAMETER_NAME_TIME_ZONE_ID = "TimeZoneId";

    /**
     * This method performs the action identified by the action id request parameter.
     * @param testDatabase The IDatabase object used to interface to the database.
     * @param testConnection An open connection to the database.
     * @param request The HttpServletRequest object that represents the request.
     * @param response The HttpServletResponse object that can be used to generate any content to be returned to the client.
     * @param requestApplied true if the request was flagged as redundant.
     * @throws ApplicationException
     * @throws IOException
     * @throws SQLException
     * @throws ServletException
     */
    @Override
    protected void doRequest(IDatabase testDatabase,
                             Connection testConnection,
                             HttpServletRequest request,
                             HttpServletResponse response,
                             boolean requestApplied)
        throws ApplicationException, IOException, SQLException, ServletException
    {
        String actionIdValueToUse = ValueVerifier.parseParameterValueAsString(request,
                                                            ACTION_ID_PARAMETER_NAME,
                                                            64,
                                                            true,
                                                            true);

        if (actionIdValueToUse.equals(ACTION_ID_VALUE_TO_UPDATE_SNAPSHOT_TABLES_FOR_SINGLE_MILESTONE))
        {
            // Update the snapshot table data for the given milestone and project plan.
            //
            handleInsertSnapshotDataForMilestoneAndProjectPlanAction(testDatabase, testConnection, request);
        }
        else if (actionIdValueToUse.equals(ACTION_ID_VALUE_TO_UPDATE_SNAPSHOT_TABLES))
        {
            // Update the snapshot table data for all the existing milestones and project plans.
            //
            handleInsertSnapshotDataForAllMilestonesAndProjectPlansForTodaysDate(testDatabase, testConnection);
        }
        else if (actionIdValueToUse.equals(ACTION_ID_VALUE_TO_UPDATE_SNAPSHOT_TABLES_FOR_GIVEN_DATE))
        {
            // Update the snapshot table data for all the existing milestones and project plans.
            //
            handleInsertSnapshotDataForAllMilestonesAndProjectPlans(testDatabase, testConnection, request);

        }
        else if (actionIdValueToUse.equals(ACTION_ID_VALUE_TO_UPDATE_APPLICATION_TIME_ZONE))
        {
            // Set the application time zone to the given time zone.
            //
            handleSetApplicationTimeZone(request, response);

        }
        else
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action id");
            return;
        }

        // Now commit our changes to the database.
        testDatabase.commit(testConnection);

        PrintWriter out = response.getWriter();
        out.println("<html><body><h1>Success</h1></body></html>");
        out.close();
    }

    /**
     * This method is responsible for setting the application time zone.
     * @param request The HttpServletRequest object that represents the request.
     * @param response The HttpServletResponse object that can be used to generate any content to be returned to the client.
     * @throws ApplicationException Occurs if the HTTP GET parameters were invalid.
     * @throws IOException Occurs if there is an error getting the output stream to write to.
     */
    private void handleSetApplicationTimeZone(HttpServletRequest request,
                                              HttpServletResponse response)
        throws ApplicationException,
               IOException
    {
        // Make sure we have valid parameters.
        if (request == null)
        {
            throw new NullPointerException("request must not be null");
        }

        // Parse the request parameters to determine the time zone id.
        String timeZoneId = ValueVerifier.parseParameterValueAsString(request,
                                                                      REQUEST_PARAMETER_NAME_TIME_ZONE_ID,
                                                                      64,
                                                                      true,
                                                                      true);

        // Save off the old application time zone.
        TimeZone oldTimeZone = DateUtils.getApplicationTimeZone();

        // Set the application time zone to the new time zone.
        DateUtils.setApplicationTimeZone(TimeZone.getTimeZone(timeZoneId));

        PrintWriter out = response.getWriter();

        // Output the id of the previous time zone.
        out.println(oldTimeZone.getID());

        out.close();
    }

    /**
     * This method is invoked when the test utility servlet has been asked to insert
     * the snapshot table data for a given milestone and project plan.
     * @param testDatabase The IDatabase object used to interface to the database.
     * @param testConnection An open connection to the database.
     * @param request The HttpServletRequest object that represents the request.
     * @throws NumberFormatException
     * @throws SQLException
     * @throws ApplicationException
     */
    private void handleInsertSnapshotDataForMilestoneAndProjectPlanAction(IDatabase testDatabase,
                                                                          Connection testConnection,
                                                                          HttpServletRequest request)
        throws NumberFormatException, SQLException, ApplicationException
    {
        // Get the milestone identifier, and then verify it.
        Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request,
                                                                                 MILESTONE_ID_PARAMETER_NAME,
                                                                                 true);

        // Get the project plan identifier, and then verify it.
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request,
                                                                                   PROJECT_PLAN_ID_PARAMETER_NAME,
                                                                                   true);

        // Store the milestone snapshot data in the database.
        Timestamp todaysDateTime = DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendarWithClearedTime());

        insertSnapshotDataForMilestone(testDatabase, testConnection, milestoneId,todaysDateTime);

        // Store the project snapshot data in the database.
        insertSnapshotDataForProjectPlan(testDatabase, testConnection, projectPlanId, todaysDateTime);
    }

    /**
     * This method is invoked when the test utility servlet has been asked to insert all of the snapshot
     * data in for milestone and project plan snapshot tables.
     * @param testDatabase The IDatabase object used to interface to the database.
     * @param testConnection An open connection to the database.
     * @param request The HttpServletRequest object that represents the request.
     * @throws ApplicationException
     * @throws SQLException
     */
    private void handleInsertSnapshotDataForAllMilestonesAndProjectPlans(IDatabase testDatabase,
                                                                         Connection testConnection,
                                                                         HttpServletRequest request)
        throws ApplicationException, SQLException
    {
        // Verify the request and get the date we want to update the snapshot records for.
        // We need to make sure that always work with UTC times until the data is output to
        // the client.  This means we must make sure the time is
        // always representing the start of the day.
        //
        Timestamp targetDatePlusTime = DateUtils.getStartOfDay(ValueVerifier.parseParameterValueAsDate(request,
                                                                       "ktDate",
                                                                       true,
                                                                       true,
                                                                       Admin.getSystemLongDateFormatAsString(
                                                                           testDatabase,
                                                                           testConnection),
                                                                       Localization.getPreferredSupportedLocaleFromRequest(
                                                                           this.getServletContext(),
                                                                           request)));

        // First delete the old stored snapshot data for this day.
        //
        Milestone.deleteSnapshotEntriesForDay(testDatabase, testConnection, targetDatePlusTime);
        ProjectPlan.deleteSnapshotEntriesForDay(testDatabase, testConnection, targetDatePlusTime);

        // Store the actual data in the database.
        //
        Milestone.updateMilestoneSnapshots(testDatabase, testConnection, targetDatePlusTime);
        ProjectPlan.updateProjectSnapshots(testDatabase, testConnection, targetDatePlusTime);
    }

    /**
     * This method is invoked when the test utility servlet has been asked to insert all of the snapshot
     * data in for milestone and project plan snapshot tables.  This version processes the current date.
     * @param testDatabase The IDatabase object used to interface to the database.
     * @param testConnection An open connection to the database.
     * @throws ApplicationException
     * @throws SQLException
     */
    private void handleInsertSnapshotDataForAllMilestonesAndProjectPlansForTodaysDate(IDatabase testDatabase,
                                                                                      Connection testConnection)
        throws ApplicationException, SQLException
    {
        // We need to make sure that always work with UTC times until the data is output to
        // the client.  This means we must make sure the time is
        // always representing the start of the day.
        //
        Timestamp todaysDateTime = DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendarWithClearedTime());

        // Stored snapshot metric data for milestones for todays date.
        //

        // Store the actual data in the database.
        //
        Milestone.updateMilestoneSnapshots(testDatabase, testConnection, todaysDateTime);

        // Store snapshot metric data for projects for todays date.
        //

        // Store the actual data in the database.
        //
        ProjectPlan.updateProjectSnapshots(testDatabase, testConnection, todaysDateTime);
    }

    /**
     * This method inserts a row of data in the tblProjectSnapshots, for the given project plan.  This client, at the
     * time of this writing, is for the test utility servlet only.
     * @param testDatabase The IDatabase object used to interface to the database.
     * @param testConnection An open connection to the database.
     * @param projectPlanId The project plan identifier this snapshot row is to be inserted for.
     * @param todaysDateTime The date and time we want to use for this snapshot information.
     * @throws SQLException
     * @throws ApplicationException
     */
    private void insertSnapshotDataForProjectPlan(IDatabase testDatabase,
                                                  Connection testConnection,
                                                  Integer projectPlanId,
                                                  Timestamp todaysDateTime) throws SQLException, ApplicationException
    {
        String command =
            "INSERT INTO tblProjectSnapshots " +
            " ( " +
                "    ProjectId, " +
                "        DayDateTime, " +
                "        WorkPlanned, " +
                "        WorkDone, " +
                "        WorkRemaining, " +
                "        WorkPlannedCost, " +
                "        WorkDoneCost, " +
                "        WorkRemainingCost, " +
                "        PlannedCompletionDateTime, " +
                "        ActualOrExpectedStartDateTime, " +
                "        ActualOrExpectedEndDateTime, " +
                "        HasUnassignedWorkRemaining, " +
                "        PlannedStartDateTime " +
            ") " +
            "VALUES " +
            "    (?,?,?,?,?,?,?,?,?,?,?,?,?)";

        Integer zero = 0;

        // Update the tblProjectSnapshots with a dummy data row with just the project plan id, and
        // the current date, set to correct value.
        UpdateProcedure sqlProcedure = new UpdateProcedure(command, false);
        try
        {
            testDatabase.execute(testConnection, sqlProcedure,
            		                             new Object[]{ projectPlanId,
            													todaysDateTime,
                                                             zero, zero, zero, zero, zero,
                                                             zero, // For now, leave this at 0.
                                                             todaysDateTime, todaysDateTime, todaysDateTime,
                                                             Boolean.FALSE,todaysDateTime});
        }
        finally
        {
            sqlProcedure.close();
        }
    }

    /**
     * This method inserts a row of data in the tblMilestoneSnapshots, for the given milestone.  This client, at the
     * time of this writing, is for the test utility servlet only.
     * @param testDatabase The IDatabase object used to interface to the database.
     * @param testConnection An open connection to the database.
     * @param milestoneId The milestone identifier this snapshot row is to be inserted for.
     * @param todaysDateTime The date and time we want to use for this snapshot information.
     * @throws SQLException
     * @throws ApplicationException
     */
    private void insertSnapshotDataForMilestone(IDatabase testDatabase,
                                                   Connection testConnection,
                                                   Integer milestoneId,
                                                   Timestamp todaysDateTime) throws SQLException, ApplicationException
    {
        String command =
            "INSERT INTO tblMilestoneSnapshots " +
            " ( " +
                "    MilestoneId, " +
                "        DayDateTime, " +
                "        WorkPlanned, " +
                "        WorkDone, " +
                "        WorkRemaining, " +
                "        WorkPlannedCost, " +
                "        WorkDoneCost, " +
                "        WorkRemainingCost, " +
                "        PlannedCompletionDateTime, " +
                "        ActualOrExpectedStartDateTime, " +
                "        ActualOrExpectedEndDateTime, " +
                "        HasUnassignedWorkRemaining, " +
                "        PlannedStartDateTime " +
            ") " +
            "VALUES " +
            "    (?,?,?,?,?,?,?,?,?,?,?,?,?)";

        Integer zero = 0;

        // Update the tblMilestoneSnapshots with a dummy data row with just the milestone id, and
        // the current date, set to correct value.
        //
        UpdateProcedure sqlProcedure = new UpdateProcedure(command, false);
        try
        {
            testDatabase.execute(testConnection, sqlProcedure,
            		                             new Object[]{ milestoneId,
                                                             todaysDateTime,
                                                             zero, zero, zero, zero, zero,
                                                             zero, // For now, leave this at 0.
                                                             todaysDateTime, todaysDateTime, todaysDateTime,
                                                             Boolean.FALSE,todaysDateTime});
        }
        finally
        {
            sqlProcedure.close();
        }
    }
}
