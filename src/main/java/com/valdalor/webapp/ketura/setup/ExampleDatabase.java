package com.valdalor.webapp.ketura.setup;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Availability;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.WorkJournal;
import com.valdalor.webapp.ketura.api.database.Import;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Contains methods for importing the example database and processing it
 * further.
 */
public class ExampleDatabase
{

    // #region Call These Methods To Import The Example Database And Process It
    // Further

    /**
     * Imports the given XML example database into the database pointed to by
     * the given database connection and then processes it further in the
     * following way:
     * <ol>
     * <li>All allocation, work entry, snapshot and availability exception data
     * is discarded.</li>
     * <li>The timestamps of all audit trail entries are set to now.</li>
     * <li>A new allocation and new random availability exceptions are
     * created.</li>
     * <li>New random work entries are created.</li>
     * <li>The desired start dates of projects and the desired end dates of
     * milestones are updated.</li>
     * <li>New random snapshot data is created.</li>
     * <li>All users' passwords and work journal lock dates are set.</li>
     * </ol>
     *
     * @param db
     *        A reference to the database object. It must not be null.
     * @param cn
     *        The database connection to use. It must not be null. The
     *        autocommit mode of the connection is not changed by this method.
     * @param p_sXMLTestDatabase
     *        The XML data representing the example data.
     * @param p_sXMLFileName
     *        The XML file name.
     * @param p_sXMLFileDirectory
     *        The name of the directory where the XML file is located.
     * @param password
     *        The password that should be set for all users.
     * @param fPasswordIsHashed
     *        If the given password is already hashed or not.
     * @throws SQLException
     *         If a database-related error occurs.
     * @throws ApplicationException
     *         If an application related error occurs.
     */
    static public void importExampleDatabaseAndCreateHistoricalData(IDatabase db, Connection cn, String p_sXMLTestDatabase, String p_sXMLFileName, String p_sXMLFileDirectory, String password,
            Boolean fPasswordIsHashed)
        throws ApplicationException, SQLException
    {
        // Both are checked before the seed is reset or anything is imported.
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }

        // Reset the random generator so that the generated data is always the
        // same
        m_random.setSeed(SEED);

        // The generator is reseeded before the import. Every later step draws from it in a fixed
        // order: availability exceptions, completed-task entries, project start dates, then
        // snapshots. Adding, removing or reordering any draw therefore changes all data generated
        // after it.
        Import.importAndOrVerifyFromXML(db, cn, null, p_sXMLTestDatabase, p_sXMLFileName, p_sXMLFileDirectory, 2);

        // Remove any allocations, work entries, snapshots and availability
        // exceptions existing in the example database
        clearExampleDatabaseOfUnwantedData(db, cn);
        // Each step is committed on its own, so a failure later on leaves the earlier steps
        // committed.
        db.commit(cn);

        // Set the timestamps of all entries of the audit trail to the current
        // time (now)
        setAllTimestampsOfAuditTrailEntriesToNow(db, cn);
        db.commit(cn);

        // Create allocation
        createAllocation(db, cn);
        db.commit(cn);

        // Create availability exceptions
        createAvailabilityExceptions(db, cn);
        db.commit(cn);

        // Create historical work entries for tasks that are already done.
        createWorkEntriesForAllCompletedTasks(db, cn);
        db.commit(cn);

        // Create some work entries for tasks that are still in progress
        createWorkEntriesForTasksInProgress(db, cn);
        db.commit(cn);

        // Set desired start dates of projects and end dates of milestones.
        setDesiredStartDatesOfProjectsAndDesiredEndDatesOfMilestones(db, cn);
        // Project start dates are derived from the earliest work entry of each project, so this
        // step must run after both work entry steps. The snapshot step below reads the start dates
        // it writes.
        db.commit(cn);

        // Create historical snapshots
        createSnapshotData(db, cn);

        // Set all users passwords to the same password
        setAllUsersPasswordsToGivenPassword(db, cn, password, fPasswordIsHashed);
        // No commit follows the snapshot step. Its inserts and deletes are committed here,
        // together with the password update.
        db.commit(cn);

        // Set work journal lock dates to a date one month in the past
        setWorkJournalLockDatesToOneMonthInThePast(db, cn);
        db.commit(cn);
    }

    /**
     * Sets the work journal lock date for all users to the start of the day
     * one month ago.
     *
     * @param db
     *        A reference to the database object.
     * @param cn
     *        An open database connection.
     * @throws SQLException
     *         If a database related error occurs.
     * @throws ApplicationException
     *         If an application related error occurs.
     */
    static private void setWorkJournalLockDatesToOneMonthInThePast(IDatabase db, Connection cn)
        throws SQLException, ApplicationException
    {
        GregorianCalendar gcStartDateTime;
        UpdateProcedure updateProcedure;

        // Example: run on 31 March, subtracting one month gives the last day of February, not an
        // invalid date.
        gcStartDateTime = DateUtils.getNewUTCGregorianCalendarWithClearedTime();
        gcStartDateTime.add(Calendar.MONTH, -1);

        updateProcedure = new UpdateProcedure(SQL_SET_ALL_WORKJOURNAL_LOCK_DATES_TO_ONE_MONTH_AGO, false);

        try
        {
            // One value is bound and the statement has no WHERE clause, so every user gets the
            // same lock date.
            db.execute(cn, updateProcedure, new Object[] { DateUtils.getStartOfDay(gcStartDateTime) });
        }
        finally
        {
            updateProcedure.close();
        }

    }

    /**
     * Sets all users password hashes to the given password in the database.
     *
     * @param db
     *        A reference to the database object.
     * @param cn
     *        An open database connection.
     * @param password
     *        The password that should be assigned to all users.
     * @param fPasswordIsHashed
     *        Whether or not the password has already been hashed.
     * @throws SQLException
     *         If a database related error occurs.
     * @throws ApplicationException
     *         If an application related error occurs.
     */
    static private void setAllUsersPasswordsToGivenPassword(IDatabase db, Connection cn, String password, Boolean fPasswordIsHashed)
        throws SQLException, ApplicationException
    {
        UpdateProcedure updateProcedure;

        // fPasswordIsHashed is unboxed in the conditional below, so a null value throws
        // NullPointerException.
        updateProcedure = new UpdateProcedure(SQL_SET_ALL_USERS_PASSWORDS_TO_GIVEN_PASSWORD, false);

        try
        {
            // Store the hash of the password unless it is already hashed
            db.execute(cn, updateProcedure, new Object[] { (fPasswordIsHashed ? password : User.getMessageHash(password)) });
        }
        finally
        {
            updateProcedure.close();
        }
    }

    // #endregion

    // #region Data Cleanup

    /**
     * Deletes all allocations, work entries, snapshots and availability
     * exceptions in the given example database.
     */
    static private void clearExampleDatabaseOfUnwantedData(IDatabase db, Connection cn)
        throws SQLException, ApplicationException
    {
        // None of the deletes has a WHERE clause, so every row of each table is removed.
        UpdateProcedure updateProcedure;

        // Delete all allocations of the example database.
        updateProcedure = new UpdateProcedure(SQL_DELETE_ALL_ALLOCATION, false);

        // Each statement is closed in its own finally before the variable is reused; an exception
        // in one delete skips the remaining ones.
        try
        {
            db.execute(cn, updateProcedure);
        }
        finally
        {
            updateProcedure.close();
        }

        // Delete all work entries of the example database.
        updateProcedure = new UpdateProcedure(SQL_DELETE_ALL_WORK_ENTRIES, false);

        try
        {
            db.execute(cn, updateProcedure);
        }
        finally
        {
            updateProcedure.close();
        }

        // Delete all project snapshot data of the example database.
        updateProcedure = new UpdateProcedure(SQL_DELETE_ALL_PROJECT_SNAPSHOT_DATA, false);

        try
        {
            db.execute(cn, updateProcedure);
        }
        finally
        {
            updateProcedure.close();
        }

        // Delete all milestone snapshot data of the example database.
        updateProcedure = new UpdateProcedure(SQL_DELETE_ALL_MILESTONE_SNAPSHOT_DATA, false);

        try
        {
            db.execute(cn, updateProcedure);
        }
        finally
        {
            updateProcedure.close();
        }

        // Delete all user availability exception data of the example database.
        updateProcedure = new UpdateProcedure(SQL_DELETE_ALL_USER_AVAILABILITY_EXCEPTIONS, false);

        try
        {
            db.execute(cn, updateProcedure);
        }
        finally
        {
            updateProcedure.close();
        }

        // Delete all availability template exception data of the example
        // database.
        updateProcedure = new UpdateProcedure(SQL_DELETE_ALL_AVAILABILITY_TEMPLATE_EXCEPTIONS, false);

        try
        {
            db.execute(cn, updateProcedure);
        }
        finally
        {
            updateProcedure.close();
        }

    }

    /**
     * All timestamps of all entries of the audit trail will be set to the
     * current time (now).
     */
    static private void setAllTimestampsOfAuditTrailEntriesToNow(IDatabase db, Connection cn)
        throws SQLException, ApplicationException
    {
        UpdateProcedure updateProcedure;

        updateProcedure = new UpdateProcedure(SQL_SET_ALL_TIMESTAMPS_OF_AUDIT_TRAIL_TO_NOW, false);

        try
        {
            // The time is taken once, so all audit trail entries get the identical timestamp.
            db.execute(cn, updateProcedure, new Object[] { DateUtils.getCurrentDateTimeAsTimestamp() });
        }
        finally
        {
            updateProcedure.close();
        }
    }

    // #endregion

    // #region Allocation

    /**
     * Creates a schedule allocation for each of the 5 projects and for each of
     * the 11 users, covering 248 days going backwards from two months ahead.
     * The allocation is always the same. The commit/rollback procedure has to
     * be done by the calling method including the corresponding failure
     * handling.
     */
    static private void createAllocation(IDatabase db, Connection cn)
        throws ApplicationException, SQLException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        // SUM scales the relative amounts, and the int cast truncates. Example: .05 * 1048576 =
        // 52428.8 gives 52428; .975 gives 1022361; 1.0 gives 1048576.
        final int SUM = (1024 * 1024);
        // Array positions must match the rows (projects) and columns (users) of
        // dDistributionArray; reordering one array changes who gets which share.
        final Integer [] iProjectIdArray = new Integer[] { ExampleDatabase.PROJECT_ID_01_COMPANY_ADMINISTRATION, // 0
                ExampleDatabase.PROJECT_ID_02_SOFTWARE_DEVELOPEMENT, // 1
                ExampleDatabase.PROJECT_ID_03_WEBSITE_MAINTENANCE, // 2
                ExampleDatabase.PROJECT_ID_04_MARKETING_CAMPAIGN, // 3
                ExampleDatabase.PROJECT_ID_05_TAX_AND_AUDIT_WORK // 4
        };

        final Integer [] iUserIdArray = new Integer[] { ExampleDatabase.USER_ID_01_ERIC_SAMET, // 0
                ExampleDatabase.USER_ID_02_VIJAY_PATEL, // 1
                ExampleDatabase.USER_ID_03_ANITA_DURAND, // 2
                ExampleDatabase.USER_ID_04_DEBORAH_BAYER, // 3
                ExampleDatabase.USER_ID_05_LYN_CUBBON, // 4
                ExampleDatabase.USER_ID_06_CAROLE_DURANT, // 5
                ExampleDatabase.USER_ID_07_BILL_CHUNG, // 6
                ExampleDatabase.USER_ID_08_ANDREW_WRIGHT, // 7
                ExampleDatabase.USER_ID_09_PETER_ELLIS, // 8
                ExampleDatabase.USER_ID_10_STEPHEN_HALE, // 9
                ExampleDatabase.USER_ID_11_JOHN_STREET // 10
        };

        /**
         * Distribution array where [X][Y] represents the relative amount of
         * allocation for user Y for project X. The numbers don't have to add to
         * 1.
         */
        final double [][] dDistributionArray = new double[][] {
                { .05, 0.0, .05, 0.0, .025, 0.0, .05, .1, .05, .05, 0.0 }, // 0
                { .1, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, .05, 0.0, .45, .6 }, // 1
                { .1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, .05, 0.0, .5, .4 }, // 2
                { .1, .2, 0.0, .2, 0.0, 0.0, 0.0, .65, 0.0, 0.0, 0.0 }, // 3
                { .65, .8, .95, .8, .975, 0.0, .95, .15, .95, 0.0, 0.0 } // 4
        };

        ArrayList<User.Allocation> alNewUserAllocation = null;
        double dRelativeAmount = 0.0;
        int iUserDayAmount = 0;
        int iUserIndex = 0;
        int iProjectIndex = 0;
        int iDayIndex = 0;
        GregorianCalendar gcBeginDate = null;

        // Each user's list ends with 5 projects * 248 days = 1240 entries, zero amounts included.
        for (iUserIndex = 0; iUserIndex < iUserIdArray.length; iUserIndex++)
        {
            // create an arraylist to store all new allocations for this user
            alNewUserAllocation = new ArrayList<User.Allocation>(248);

            // loop through all projects
            for (iProjectIndex = 0; iProjectIndex < iProjectIdArray.length; iProjectIndex++)
            {
                // start the allocation two months from today
                gcBeginDate = DateUtils.getNewUTCGregorianCalendarWithClearedTime();
                // Every project restarts at UTC midnight two months ahead, so all projects cover
                // the same 248 days: that date and the 247 days before it.
                gcBeginDate.add(Calendar.MONTH, 2);

                dRelativeAmount = dDistributionArray[iProjectIndex][iUserIndex];
                dRelativeAmount = dRelativeAmount * SUM;
                iUserDayAmount = (int) dRelativeAmount;

                for (iDayIndex = 0; iDayIndex < 248; iDayIndex++)
                {
                    // persist the new allocation for the given project
                    alNewUserAllocation.add(new User.Allocation(
                        gcBeginDate.getTime(),
                        iUserDayAmount,
                        iProjectIdArray[iProjectIndex]));

                    // next date going backwards
                    gcBeginDate.add(Calendar.DAY_OF_YEAR, -1);
                }
            }

            // now save all the newly created allocations for the given user
            User.setUserAllocations(
                db,
                cn,
                iUserIdArray[iUserIndex],
                alNewUserAllocation);

            // Clear list for a fresh start.
            alNewUserAllocation.clear();
        }
    }

    // #endregion

    // #region Availability Exceptions

    /**
     * Adds NUMBER_OF_PUBLIC_HOLIDAYS random availability exceptions for each of
     * the last and the current year. Weekends are not used as they're unworked
     * days anyways.
     */
    static private void createAvailabilityExceptions(IDatabase db, Connection cn)
        throws ApplicationException, SQLException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        // The set of all the days used to avoid using the same one twice
        ArrayList<Date> alExcetionList = new ArrayList<Date>(NUMBER_OF_PUBLIC_HOLIDAYS);
        GregorianCalendar gcExceptionCalendar;
        int iStartYear;
        int iExceptionYear;
        int iDayOfTheYear;
        Integer iPlannedCapacity = 0;
        Integer iUnplannedCapacity = 100;
        int iExceptionCount;

        // Dates are UTC midnights, so list equality compares whole days.
        gcExceptionCalendar = DateUtils.getNewUTCGregorianCalendarWithClearedTime();

        // Save the start year number
        iStartYear = gcExceptionCalendar.get(Calendar.YEAR) - 1;

        // Add absences for last year and the current year
        for (iExceptionYear = iStartYear; iExceptionYear <= iStartYear + 1; iExceptionYear++)
        {
            // Draws run from 1 to 365, so 31 December of a leap year is never chosen. Weekends and
            // duplicates do not count, so each year gets exactly NUMBER_OF_PUBLIC_HOLIDAYS
            // distinct weekdays, 16 dates in total.
            gcExceptionCalendar.set(Calendar.YEAR, iExceptionYear);

            // There are NUMBER_OF_PUBLIC_HOLIDAYS exceptions per year
            for (iExceptionCount = 1; iExceptionCount <= NUMBER_OF_PUBLIC_HOLIDAYS; iExceptionCount++)
            {
                // Get a new random number between 1 and 365
                iDayOfTheYear = m_random.nextInt(365) + 1;

                // Set the day of the year
                gcExceptionCalendar.set(Calendar.DAY_OF_YEAR, iDayOfTheYear);

                // Do not use weekends.
                if (gcExceptionCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                        && gcExceptionCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
                {
                    // Do not use dates twice
                    if (!alExcetionList.contains(gcExceptionCalendar.getTime()))
                    {
                        // Remember the date to make sure to
                        // not use it twice
                        alExcetionList.add(gcExceptionCalendar.getTime());
                    }
                    else
                    {
                        // make up for the increment in the for loop
                        iExceptionCount--;
                    }
                }
                else
                {
                    // make up for the increment in the for loop
                    iExceptionCount--;
                }
            }
        }

        // Add the absences
        Availability.setAvailabilityExceptions(db, cn, -1, alExcetionList, iPlannedCapacity, iUnplannedCapacity, 0, false);
    }

    // #endregion

    // #region Work Entries For Completed Tasks

    /**
     * Creates new work journal entries for all completed tasks in the given
     * database.
     *
     * @param db
     *        A reference to the database object.
     * @param cn
     *        An open database connection.
     * @throws SQLException
     *         If a database related error occurs.
     * @throws ApplicationException
     *         If an application related error occurs.
     */
    static private void createWorkEntriesForAllCompletedTasks(IDatabase db, Connection cn)
        throws SQLException, ApplicationException
    {
        GregorianCalendar gcEndOfWorkToday;
        Timestamp tsEndOfWorkToday;
        Timestamp tsLatestWorkJournalEndDateTime;
        QueryProcedure tasksQuery;
        ResultSetRowWalker tasksResultRowWalker;

        // Get the date and time when working hours end
        gcEndOfWorkToday = DateUtils.getNewApplicationGregorianCalendarWithClearedTime();

        // Work for the completed tasks ends two days ago.
        gcEndOfWorkToday.add(Calendar.DAY_OF_MONTH, -2);

        // Set the time when work ends for the day
        gcEndOfWorkToday.set(Calendar.HOUR_OF_DAY, WORK_END_HOUR);
        // Minute, second and millisecond are reset so the chain of completed-task entries ends
        // exactly at WORK_END_HOUR:00 two days ago.
        gcEndOfWorkToday.set(Calendar.MINUTE, 0);
        gcEndOfWorkToday.set(Calendar.SECOND, 0);
        gcEndOfWorkToday.set(Calendar.MILLISECOND, 0);

        tsEndOfWorkToday = new Timestamp(gcEndOfWorkToday.getTimeInMillis());

        // Each task's entries end where the previous task's earliest entry started. All completed
        // tasks are therefore laid back to back going backwards in the query's row order, and the
        // first row gets the most recent work.
        tsLatestWorkJournalEndDateTime = tsEndOfWorkToday;

        tasksQuery = new QueryProcedure(SQL_SELECT_ALL_COMPLETED_TASKS, 0);

        try
        {
            db.execute(cn, tasksQuery);

            tasksResultRowWalker = tasksQuery.getResultSetRowWalker(db);

            // A null walker is treated like an empty result, so no entries are created.
            while (tasksResultRowWalker != null && tasksResultRowWalker.next())
            {
                // WorkPlanned must come back as Long; a null value throws NullPointerException at
                // longValue.
                tsLatestWorkJournalEndDateTime = createWorkJournalEntries(
                    db,
                    cn,
                    (Integer) tasksResultRowWalker.getObject("AssignedUserId"),
                    (Integer) tasksResultRowWalker.getObject("TaskId"),
                    tsLatestWorkJournalEndDateTime,
                    ((Long) tasksResultRowWalker.getObject("WorkPlanned")).longValue());
            }

        }
        finally
        {
            tasksQuery.close();
        }
    }

    /**
     * Creates historical work entries for the given task, going backwards in
     * time from tsStartDateTime.
     *
     * @param db
     *        A reference to the database object.
     * @param cn
     *        An open database connection.
     * @param iAssignedUserId
     *        The ID of the user who is assigned to the task for which work
     *        entries are created.
     * @param iTaskId
     *        The ID of the task for which work entries are to be created.
     * @param tsStartDateTime
     *        The date and time at which the latest work entry ends.
     * @param lWorkPlanned
     *        The amount of planned work that the task should consume, given in
     *        seconds.
     * @return The start date and time of the earliest newly created entry.
     * @throws SQLException
     *         If a database related error occurs.
     * @throws ApplicationException
     *         If an application related error occurs.
     */
    static private Timestamp createWorkJournalEntries(IDatabase db, Connection cn, Integer iAssignedUserId, Integer iTaskId, Timestamp tsStartDateTime, long lWorkPlanned)
        throws SQLException, ApplicationException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iAssignedUserId == null)
        {
            throw new NullPointerException("iAssignedUserId must not be null.");
        }
        if (iTaskId == null)
        {
            throw new NullPointerException("iTaskId must not be null.");
        }
        if (tsStartDateTime == null)
        {
            throw new NullPointerException("startDateTime must not be null.");
        }

        GregorianCalendar gcEstimatedEndDateTime;
        Timestamp tsEndDateTime;
        long lWorkRemainingOnTheGivenDay;
        int iWorkEntryDuration;
        long lWorkRemaining;
        double dueTimeFactor;
        double completeTimeFactor;

        // Set the remaining work to between 80 and 140 percent of the planned
        // work.
        lWorkRemaining = Math.round(lWorkPlanned * (0.6 * (m_random.nextDouble()) + 0.8));

        // A planned amount of zero or less creates no entries and returns tsStartDateTime
        // unchanged. Example: 36000 s planned with a draw of 0.5 gives 0.6 * 0.5 + 0.8 = 1.1, so
        // 39600 s in total.
        while (lWorkRemaining > 0)
        {
            // Each pass continues from the previous entry's start. If that start lies outside the
            // working hours, setNextEndDateTime moves it back to the previous working day.
            gcEstimatedEndDateTime = DateUtils.getNewApplicationGregorianCalendar(tsStartDateTime);
            setNextEndDateTime(gcEstimatedEndDateTime);
            tsEndDateTime = new Timestamp(gcEstimatedEndDateTime.getTimeInMillis());

            // Working time available on the given day up to the end date
            lWorkRemainingOnTheGivenDay = getWorkingTimeRemainingOnTheGivenDay(gcEstimatedEndDateTime);

            // Each work session takes between 40 and 100 percent of 4 hours
            dueTimeFactor = m_random.nextDouble();
            dueTimeFactor = dueTimeFactor * 0.6;
            dueTimeFactor += 0.4;
            completeTimeFactor = dueTimeFactor;

            // The session lasts 5760 to 14400 s. Example: a draw of 0.5 gives a factor of 0.7 and
            // 10080 s.
            iWorkEntryDuration = (int) Math.round(FOUR_HOURS_AS_SECONDS.doubleValue() * completeTimeFactor);

            // Restrict the work to the given day
            if (lWorkRemainingOnTheGivenDay < iWorkEntryDuration)
            {
                // Example: an end at 11:00 leaves 7200 s after WORK_START_HOUR, so a 10080 s
                // session is cut to 7200 s. The value fits in int because it is smaller than the
                // int duration.
                iWorkEntryDuration = (int) lWorkRemainingOnTheGivenDay;
            }

            if (iWorkEntryDuration > lWorkRemaining)
            {
                // The last entry is cut to the exact remainder, so the durations add up to the
                // drawn total work.
                iWorkEntryDuration = (int) lWorkRemaining;
            }

            tsStartDateTime = createWorkJournalEntry(
                db,
                cn,
                iTaskId,
                tsEndDateTime,
                iWorkEntryDuration,
                iAssignedUserId);

            lWorkRemaining -= iWorkEntryDuration;

            // The duration never exceeds the time since WORK_START_HOUR:00, so the start stays
            // within working hours. The asserts are only checked when assertions are enabled.
            assert DateUtils.getNewApplicationGregorianCalendar(tsStartDateTime).get(Calendar.HOUR_OF_DAY) <= WORK_END_HOUR;

            assert DateUtils.getNewApplicationGregorianCalendar(tsStartDateTime).get(Calendar.HOUR_OF_DAY) >= WORK_START_HOUR;
        }

        // The earliest start is returned so that the caller chains the next task's entries before
        // it.
        return tsStartDateTime;
    }

    /**
     * If the time of the given calendar is after WORK_END_HOUR or not after
     * WORK_START_HOUR, the calendar is moved back to WORK_END_HOUR of the
     * previous working day (skipping weekends). Otherwise it is left unchanged.
     */
    static private void setNextEndDateTime(GregorianCalendar gc)
    {
        // Any time in the WORK_START_HOUR hour counts as a used-up day. Example: 9:45 on a Tuesday
        // moves to Monday 18:00.
        if (gc.get(Calendar.HOUR_OF_DAY) > ExampleDatabase.WORK_END_HOUR || gc.get(Calendar.HOUR_OF_DAY) <= ExampleDatabase.WORK_START_HOUR)
        {
            // Go back one day and skip weekends.
            gc.add(Calendar.DAY_OF_MONTH, -1);

            // Example: Monday 9:30 goes back one day to Sunday, then two more to Friday, and ends
            // at 18:00. Availability exceptions are not checked here.
            if (gc.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            {
                gc.add(Calendar.DAY_OF_MONTH, -2);
            }
            else
            {
                if (gc.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                {
                    gc.add(Calendar.DAY_OF_MONTH, -1);
                }
            }

            // Only the hour and minute are set, so seconds already present in the calendar are
            // kept.
            gc.set(Calendar.HOUR_OF_DAY, WORK_END_HOUR);
            gc.set(Calendar.MINUTE, 0);
        }
        assert gc.get(Calendar.HOUR_OF_DAY) <= ExampleDatabase.WORK_END_HOUR;
        assert gc.get(Calendar.HOUR_OF_DAY) >= ExampleDatabase.WORK_START_HOUR;
    }

    /**
     * Returns the number of seconds between the workday start hour of the
     * given day and the date and time of the given calendar. A work entry
     * ending at the given date and time will be at most as long as the value
     * returned by this method.
     */
    static private long getWorkingTimeRemainingOnTheGivenDay(GregorianCalendar gcEndDateTime)
    {
        // Calendar.MONTH is zero-based; the + 1 below passes the month numbered 1 to 12.
        GregorianCalendar gcStartDateTime;
        long lWorkingTimeRemainingInMilliseconds;

        // Get a calendar instance that is initialized with the given year,
        // month and day and the workday start hour of the given day.
        gcStartDateTime = DateUtils.getNewApplicationGregorianCalendar(
            gcEndDateTime.get(Calendar.YEAR),
            gcEndDateTime.get(Calendar.MONTH) + 1,
            gcEndDateTime.get(Calendar.DAY_OF_MONTH),
            ExampleDatabase.WORK_START_HOUR,
            0,
            0);

        // Calculate the difference and convert to seconds.
        lWorkingTimeRemainingInMilliseconds = gcEndDateTime.getTimeInMillis() - gcStartDateTime.getTimeInMillis();
        // Callers pass a calendar whose hour is above WORK_START_HOUR, so the result is at least
        // 3600 s. Example: an end at 17:30 gives 8.5 h = 30600 s.
        return lWorkingTimeRemainingInMilliseconds / 1000;
    }

    // #endregion

    // #region Tasks In Progress

    /**
     * Creates work entries on the morning of the previous day for a few tasks
     * that are still in progress.
     *
     * @param db
     *        A reference to the database object.
     * @param cn
     *        An open database connection.
     * @throws SQLException
     *         If a database related error occurs.
     * @throws ApplicationException
     *         If an application related error occurs.
     */
    static private void createWorkEntriesForTasksInProgress(IDatabase db, Connection cn)
        throws SQLException, ApplicationException
    {
        GregorianCalendar gcWorkingHoursStart;
        Timestamp tsWorkingHoursStart;
        int iWorkEntryDuration;
        GregorianCalendar gcPreviousWorkEntryEndDateTime;

        // Get the date and time when working hours start yesterday.
        gcWorkingHoursStart = DateUtils.getNewApplicationGregorianCalendarWithClearedTime();
        // This is yesterday in the application time zone, whatever its weekday; the completed-task
        // entries end two days ago, so the two sets do not meet.
        gcWorkingHoursStart.add(Calendar.DAY_OF_MONTH, -1);
        gcWorkingHoursStart.set(Calendar.HOUR_OF_DAY, ExampleDatabase.WORK_START_HOUR);
        tsWorkingHoursStart = new Timestamp(gcWorkingHoursStart.getTimeInMillis());

        // Work entry from the start of working hours until 22 minutes past the
        // hour.
        gcWorkingHoursStart.set(Calendar.MINUTE, 22);
        // The cast applies to the millisecond difference before the integer division. Example: 22
        // minutes = 1320000 ms gives 1320 s.
        iWorkEntryDuration = (int) (gcWorkingHoursStart.getTimeInMillis() - tsWorkingHoursStart.getTime()) / 1000;
        createWorkJournalEntry(
            db,
            cn,
            ExampleDatabase.TASK_ID_06_WRITE_ANNUAL_REPORT,
            new Timestamp(gcWorkingHoursStart.getTimeInMillis()),
            iWorkEntryDuration,
            ExampleDatabase.USER_ID_06_CAROLE_DURANT);

        // Work entry from the start of working hours until 30 minutes past the
        // hour. Its end is remembered for the last entry below.
        gcWorkingHoursStart.set(Calendar.MINUTE, 30);
        // A clone is kept because the following set(MINUTE) calls move the shared calendar. The
        // last entry starts at this remembered end.
        gcPreviousWorkEntryEndDateTime = (GregorianCalendar) gcWorkingHoursStart.clone();
        iWorkEntryDuration = (int) (gcWorkingHoursStart.getTimeInMillis() - tsWorkingHoursStart.getTime()) / 1000;
        createWorkJournalEntry(
            db,
            cn,
            ExampleDatabase.TASK_ID_54_PREPARE_PRESENTATION,
            new Timestamp(gcWorkingHoursStart.getTimeInMillis()),
            iWorkEntryDuration,
            ExampleDatabase.USER_ID_08_ANDREW_WRIGHT);

        // Work entry from the start of working hours until 27 minutes past the
        // hour.
        gcWorkingHoursStart.set(Calendar.MINUTE, 27);
        iWorkEntryDuration = (int) (gcWorkingHoursStart.getTimeInMillis() - tsWorkingHoursStart.getTime()) / 1000;
        createWorkJournalEntry(
            db,
            cn,
            ExampleDatabase.TASK_ID_56_PREPARE_NEWSLETTER,
            new Timestamp(gcWorkingHoursStart.getTimeInMillis()),
            iWorkEntryDuration,
            ExampleDatabase.USER_ID_07_BILL_CHUNG);

        // Work entry from the start of working hours until 55 minutes past the
        // hour.
        gcWorkingHoursStart.set(Calendar.MINUTE, 55);
        iWorkEntryDuration = (int) (gcWorkingHoursStart.getTimeInMillis() - tsWorkingHoursStart.getTime()) / 1000;
        createWorkJournalEntry(
            db,
            cn,
            ExampleDatabase.TASK_ID_64_MEET_ADVERTISING_AGENCY_REGARDING_CAMPIGN,
            new Timestamp(gcWorkingHoursStart.getTimeInMillis()),
            iWorkEntryDuration,
            ExampleDatabase.USER_ID_01_ERIC_SAMET);

        // Work entry for the same user as the second entry, starting where that
        // entry ends and ending 55 minutes past the hour.
        gcWorkingHoursStart.set(Calendar.MINUTE, 55);
        // Example: 9:30 to 9:55 gives 1500 s. The entry starts exactly where the same user's
        // earlier entry ends, so the two do not overlap.
        iWorkEntryDuration = (int) (gcWorkingHoursStart.getTimeInMillis() - gcPreviousWorkEntryEndDateTime.getTimeInMillis()) / 1000;
        createWorkJournalEntry(
            db,
            cn,
            ExampleDatabase.TASK_ID_74_MEET_WITH_LEGAL_DEPARTMENT,
            new Timestamp(gcWorkingHoursStart.getTimeInMillis()),
            iWorkEntryDuration,
            ExampleDatabase.USER_ID_08_ANDREW_WRIGHT);
    }

    /**
     * Creates a single work entry that ends at the given end timestamp and
     * lasts the given number of seconds. Also the user property latest work
     * entry end date time is updated.
     *
     * @return The start date and time of the new work entry.
     */
    static private Timestamp createWorkJournalEntry(IDatabase db, Connection cn, Integer iTaskId, Timestamp tsEndDateTime, int iDuration, Integer iAssignedUserId)
        throws SQLException, ApplicationException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iTaskId == null)
        {
            throw new NullPointerException("iTaskId must not be null.");
        }
        if (tsEndDateTime == null)
        {
            throw new NullPointerException("tsEndDateTime must not be null.");
        }
        if (iAssignedUserId == null)
        {
            throw new NullPointerException("iAssignedUserId must not be null.");
        }

        GregorianCalendar gcRunningTimeline;
        Timestamp tsStartDateTime;

        // The limit is the end of today in the application time zone; the assert below requires
        // every entry to start before it.
        gcRunningTimeline = DateUtils.getNewApplicationGregorianCalendar();
        Timestamp tsLimitTimeline = DateUtils.getEndOfDay(gcRunningTimeline);

        gcRunningTimeline.setTime(tsEndDateTime);
        gcRunningTimeline.add(Calendar.SECOND, -iDuration);

        tsStartDateTime = new Timestamp(gcRunningTimeline.getTime().getTime());

        // This is only checked when assertions are enabled; a negative iDuration would place the
        // start after the end.
        assert tsLimitTimeline.getTime() > tsStartDateTime.getTime();

        WorkJournal.createWorkEntry(db, cn, null, iAssignedUserId, iTaskId, tsStartDateTime, tsEndDateTime, false, false);

        // Keep the user's latest work entry end date up to date.
        PopulateDb.updateUserPropertyWorkEntryLatestEndDate(db, cn, iAssignedUserId, tsEndDateTime);

        // This returns the same instant as tsStartDateTime.
        return new Timestamp(gcRunningTimeline.getTimeInMillis());
    }

    // #endregion

    // #region Project/Milestone Dates

    /**
     * Sets the start date of each project to the start of a random day up to
     * 13 days before its earliest work entry (or before today if it has no
     * work entries) and then sets the desired end dates of its milestones.
     *
     * @param db
     *        A reference to the database object.
     * @param cn
     *        An open database connection.
     * @throws SQLException
     *         If a database related error occurs.
     * @throws ApplicationException
     *         If an application related error occurs.
     */
    static private void setDesiredStartDatesOfProjectsAndDesiredEndDatesOfMilestones(IDatabase db, Connection cn)
        throws ApplicationException, SQLException
    {
        int i;
        InMemoryResultSet rsProjectPlans;
        Integer iProjectPlanId;
        String sProjectPlanName;
        Timestamp tsOriginalStartDateTime;
        Timestamp tsOriginalStartDateTimeModified;
        Boolean fOriginalDeadlineChecked;
        Boolean fOriginalDeadlineCheckedModified;
        Integer iOriginalCurrentMilestoneId;
        Integer iOriginalCurrentMilestoneIdModified;
        Timestamp tsEarliestWorkEntryStartDateTime;
        Integer iOriginalAlternativeForProjectPlanId;
        GregorianCalendar gcStartDateTime;

        // The left joins keep projects without work entries, with EarliestWorkEntry null. Every
        // project returned must have an entry in m_mapMilestoneEndDateOffsets.
        rsProjectPlans = Utils
            .getInMemoryResultSet(
                db,
                cn,
                null,
                SQL_SELECT_EARLIEST_WORK_ENTRY_OF_EACH_PROJECT);

        for (i = 0; i < rsProjectPlans.getCountRows(); i++)
        {
            iProjectPlanId = (Integer) rsProjectPlans.getObject(i, "ProjectPlanId");
            sProjectPlanName = (String) rsProjectPlans.getObject(i, "Name");
            tsOriginalStartDateTime = (Timestamp) rsProjectPlans.getObject(i, "StartDateTime");
            fOriginalDeadlineChecked = (Boolean) rsProjectPlans.getObject(i, "Active");
            iOriginalAlternativeForProjectPlanId = (Integer) rsProjectPlans.getObject(i, "AlternativeForProjectPlanId");
            tsEarliestWorkEntryStartDateTime = (Timestamp) rsProjectPlans.getObject(i, "EarliestWorkEntry");
            // The current milestone is read before the update so it can be passed back unchanged.
            iOriginalCurrentMilestoneId = ProjectPlan.getCurrentMilestoneForProjectPlan(db, cn, iProjectPlanId);

            // The modified values equal the originals, so only the start date changes.
            fOriginalDeadlineCheckedModified = fOriginalDeadlineChecked;
            iOriginalCurrentMilestoneIdModified = iOriginalCurrentMilestoneId;

            // Start from the earliest work entry of the project, or from today
            // if there are no work entries for the project.
            if (tsEarliestWorkEntryStartDateTime != null)
            {
                // Example: an earliest entry on 12 March at 14:20 with a draw of 5 becomes the
                // start of 7 March. One draw is consumed per project in query order.
                gcStartDateTime = DateUtils.getNewUTCGregorianCalendar(tsEarliestWorkEntryStartDateTime);
            }
            else
            {
                gcStartDateTime = DateUtils.getNewUTCGregorianCalendarWithClearedTime();
            }

            // Move back a random number of days (0 to 13).
            gcStartDateTime.add(Calendar.DAY_OF_MONTH, -m_random.nextInt(14));

            // Normalize project start date to beginning of the day.
            tsOriginalStartDateTimeModified = DateUtils.getStartOfDay(gcStartDateTime);

            // Update the start date and time of project with the ID
            // iProjectPlanId.
            ProjectPlan.updateProjectPlan(
                db,
                cn,
                1000,
                iProjectPlanId,
                sProjectPlanName,
                sProjectPlanName,
                tsOriginalStartDateTimeModified,
                tsOriginalStartDateTime,
                fOriginalDeadlineChecked,
                fOriginalDeadlineCheckedModified,
                iOriginalCurrentMilestoneId,
                iOriginalCurrentMilestoneIdModified,
                iOriginalAlternativeForProjectPlanId,
                iOriginalAlternativeForProjectPlanId);

            // Now that the start date has been set, set the desired end dates
            // of the given projects milestones.
            setDesiredEndDatesOfProjectMilestones(db, cn, iProjectPlanId, tsOriginalStartDateTimeModified);
        }

    }

    /**
     * A sequence of deltas is added to the start date of the project to
     * determine the desired end dates of its milestones.
     * <p/>
     * The given project must have a valid start date (set before calling).
     */
    static private void setDesiredEndDatesOfProjectMilestones(IDatabase db, Connection cn, Integer iProjectId, Timestamp tsProjectStartDateTime)
        throws SQLException, ApplicationException
    {
        GregorianCalendar gcRunningTimeline;
        int[][] index_2D_ArrayMilestoneDeltas;
        Object[][] oParameters;
        int iMilestoneLoop;
        UpdateProcedure updateProcedure;

        // A project ID missing from m_mapMilestoneEndDateOffsets yields null, and the length
        // access below throws NullPointerException.
        gcRunningTimeline = DateUtils.getNewUTCGregorianCalendar(tsProjectStartDateTime);

        // Get the given projects milestone end date deltas.
        index_2D_ArrayMilestoneDeltas = ExampleDatabase.m_mapMilestoneEndDateOffsets.get(iProjectId);

        // Each row holds the desired end date and the milestone ID.
        oParameters = new Object[index_2D_ArrayMilestoneDeltas.length][2];

        // The offsets accumulate on one running calendar. Example for project 1002 starting on day
        // S: milestones 1003 and 1030 at S, 1031 at S+10, 1033 at S+14, 1034 at S+24, 1007 at
        // S+144.
        for (iMilestoneLoop = 0; iMilestoneLoop < oParameters.length; iMilestoneLoop++)
        {
            gcRunningTimeline.add(Calendar.DAY_OF_MONTH, index_2D_ArrayMilestoneDeltas[iMilestoneLoop][1]);

            // normalize
            oParameters[iMilestoneLoop][0] = DateUtils.getStartOfDay(gcRunningTimeline);
            // Column 0 of a pair is the milestone ID and column 1 is the day offset. They are
            // swapped here to match the placeholder order of the UPDATE, date first.
            oParameters[iMilestoneLoop][1] = index_2D_ArrayMilestoneDeltas[iMilestoneLoop][0];
        }

        updateProcedure = new UpdateProcedure("UPDATE tblMilestones SET DesiredCompletionDateTime = ? WHERE MilestoneId = ?", false);

        try
        {
            db.executeBatch(cn, updateProcedure, oParameters);
        }
        finally
        {
            updateProcedure.close();
        }
    }

    // #endregion

    // #region Snapshot Data

    /**
     * Creates today's milestone snapshots and randomized historical milestone
     * snapshots back to each project's start date, and then recreates the
     * project snapshots from the milestone snapshots.
     *
     * @param db
     *        A reference to the database object.
     * @param cn
     *        An open database connection.
     * @throws ApplicationException
     *         If an application related error occurs.
     * @throws SQLException
     *         If a database related error occurs.
     */
    static private void createSnapshotData(IDatabase db, Connection cn)
        throws ApplicationException, SQLException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        Iterator<?> iter;
        Integer iMilestoneId;
        Timestamp tsProjectStartDateTime;
        GregorianCalendar gcCurrentSnapshotDateTime;
        GregorianCalendar gcProjectStartDateTime;
        ArrayList<Object[]> alMilestoneSnapshotValues;
        MilestoneData oMilestoneData;
        Long lInitialWorkDone;
        Long lInitialWorkDoneCost;
        Long lInitialWorkRemaining;
        Long lInitialWorkRemainingCost;
        long lProjectDurationInDays;
        int iOffsetInDays;
        int iSkipDaysCounter;
        boolean fIsRandomSnapshotDay;
        boolean fIsStartDateTime;
        long lWorkDoneMinimum;
        long lCostDoneMinimum;
        long lPreviousWorkDone;
        long lPreviousWorkDoneCost;
        double dRemainingFactor;
        long lWorkRemainingRelativeToWorkDone;
        long lCostRemainingRelativeToWorkDone;
        long lWorkRemainingBase;
        long lCostRemainingBase;
        double dUnassignedRemaining;
        UpdateProcedure deleteProcedure;
        UpdateProcedure insertProcedure;

        // Only these five projects get historical milestone snapshots. The aggregate insert below
        // still covers every milestone snapshot that exists.
        for (Integer iProjectId : new Integer[] { ExampleDatabase.PROJECT_ID_01_COMPANY_ADMINISTRATION, // 0
                ExampleDatabase.PROJECT_ID_02_SOFTWARE_DEVELOPEMENT, // 1
                ExampleDatabase.PROJECT_ID_03_WEBSITE_MAINTENANCE, // 2
                ExampleDatabase.PROJECT_ID_04_MARKETING_CAMPAIGN, // 3
                ExampleDatabase.PROJECT_ID_05_TAX_AND_AUDIT_WORK // 4
        })
        {
            // The start date read here is the one written by
            // setDesiredStartDatesOfProjectsAndDesiredEndDatesOfMilestones, so that step must run
            // first.
            tsProjectStartDateTime = (Timestamp) ProjectPlan.getProjectPlanInfo(db, cn, iProjectId).getObject(0, "StartDateTime");

            iter = ProjectPlan.getMilestones(db, cn, iProjectId).iterator();

            alMilestoneSnapshotValues = new ArrayList<Object[]>();

            // For each milestone...
            while (iter.hasNext())
            {
                // The milestone collection must hold Integer IDs; any other element type makes
                // this cast throw ClassCastException.
                iMilestoneId = (Integer) iter.next();

                // Both calendars are in UTC, and the start date was set to the start of a day, so
                // the division counts whole days. Example: a start 30 days before today gives 30.
                gcCurrentSnapshotDateTime = DateUtils.getNewUTCGregorianCalendarWithClearedTime();
                gcProjectStartDateTime = DateUtils.getNewUTCGregorianCalendar(tsProjectStartDateTime);

                // Number of whole days between the project start and today
                lProjectDurationInDays = (gcCurrentSnapshotDateTime.getTimeInMillis() - gcProjectStartDateTime.getTimeInMillis()) / 86400000L;

                iOffsetInDays = 0;

                // Create today's snapshots from the current data
                Milestone.updateMilestoneSnapshots(db, cn, DateUtils.getStartOfDay(gcCurrentSnapshotDateTime));

                // Retrieve today's snapshot data for the milestone with ID
                // iMilestoneId
                oMilestoneData = getCurrentWorkRelatedDataForMilestone(
                    db,
                    cn,
                    iMilestoneId,
                    DateUtils.getStartOfDay(gcCurrentSnapshotDateTime));

                lInitialWorkDone = oMilestoneData.lWorkDone;
                lInitialWorkDoneCost = oMilestoneData.lWorkDoneCost;

                // The remaining work on the project start day is 40 percent of
                // today's work done.
                lInitialWorkRemaining = Math.round(oMilestoneData.lWorkDone.doubleValue() * 0.4);
                // Example: 100000 work done today gives 40000 remaining on the project start day.
                // Math.round rounds a half upwards.
                lInitialWorkRemainingCost = Math.round(oMilestoneData.lWorkDoneCost.doubleValue() * 0.4);

                // History starts yesterday. Today's snapshot is left as
                // Milestone.updateMilestoneSnapshots created it. With a duration of 30 days the
                // loop writes 30 rows, offsets 0 to 29.
                gcCurrentSnapshotDateTime.add(Calendar.DAY_OF_YEAR, -1);

                iSkipDaysCounter = m_random.nextInt(7);

                // Generate milestone snapshots from yesterday back to the
                // project start date.
                while (gcCurrentSnapshotDateTime.compareTo(gcProjectStartDateTime) >= 0)
                {
                    // Values only change if there is work done.
                    if (lInitialWorkDone.intValue() != 0)
                    {
                        fIsRandomSnapshotDay = true;

                        // A new value is computed only when the counter reaches zero; on the other
                        // days the later day's values are copied. The counter is then reset to
                        // nextInt(duration / 30 + 1). Example: 90 days gives nextInt(4), so 0 to 3
                        // copied days before the next change.
                        if (iSkipDaysCounter == 0)
                        {
                            fIsRandomSnapshotDay = false;

                            // Inside this loop lProjectDurationInDays is at least 1, because the
                            // loop only runs when the start date is on or before yesterday. This
                            // also keeps the divisions below from dividing by zero. The upper
                            // bound keeps the int cast in range.
                            if (lProjectDurationInDays > 0 && lProjectDurationInDays < Integer.MAX_VALUE)
                            {
                                iSkipDaysCounter = m_random.nextInt((int) (lProjectDurationInDays / 30) + 1);
                            }
                            else
                            {
                                iSkipDaysCounter = m_random.nextInt(7);
                            }
                        }

                        // The start day is always recomputed, even in the middle of a run of
                        // copied days. This makes the earliest snapshot follow the interpolated
                        // values.
                        fIsStartDateTime = gcCurrentSnapshotDateTime.compareTo(gcProjectStartDateTime) == 0;

                        if (fIsRandomSnapshotDay && !fIsStartDateTime)
                        {
                            // Keep the values of the later day
                            iSkipDaysCounter--;
                        }
                        else
                        {
                            ///
                            /// WORK DONE
                            ///

                            // The work done decreases linearly towards the
                            // project start; pick a random value between that
                            // minimum and the later day's value.
                            lWorkDoneMinimum = lInitialWorkDone - lInitialWorkDone / lProjectDurationInDays * iOffsetInDays;
                            // The division in the minimum above truncates before multiplying.
                            // Example: 1000 work done, 30 days, offset 10 gives 1000 / 30 = 33,
                            // then 33 * 10 = 330, so the minimum is 670. The new value is drawn
                            // between this minimum and the later day's value.
                            lPreviousWorkDone = oMilestoneData.lWorkDone;
                            if (lPreviousWorkDone > 0)
                            {
                                // nextDouble is in [0, 1), so the result lies between the minimum
                                // and the later day's value. A milestone whose work done has
                                // reached zero keeps zero for all earlier days.
                                oMilestoneData.lWorkDone = (long) (m_random.nextDouble() * (lPreviousWorkDone - lWorkDoneMinimum)) + lWorkDoneMinimum;
                            }

                            lCostDoneMinimum = lInitialWorkDoneCost - lInitialWorkDoneCost / lProjectDurationInDays * iOffsetInDays;
                            lPreviousWorkDoneCost = oMilestoneData.lWorkDoneCost;
                            if (lPreviousWorkDoneCost > 0)
                            {
                                oMilestoneData.lWorkDoneCost = (long) (m_random.nextDouble() * (lPreviousWorkDoneCost - lCostDoneMinimum)) + lCostDoneMinimum;
                            }

                            ///
                            /// WORK REMAINING
                            ///

                            // Up to 8 percent of today's work done is added to
                            // the linearly interpolated remaining work.
                            dRemainingFactor = m_random.nextDouble() * 0.08;
                            lWorkRemainingRelativeToWorkDone = (long) (lInitialWorkDone.doubleValue() * dRemainingFactor);
                            lCostRemainingRelativeToWorkDone = (long) (lInitialWorkDoneCost.doubleValue() * dRemainingFactor);

                            // The base remaining work grows linearly going back from yesterday
                            // towards lInitialWorkRemaining on the start day. Example:
                            // lInitialWorkRemaining 40000 over 30 days gives a step of 40000 / 30
                            // = 1333. The base is 40000 - 30 * 1333 = 10 yesterday (offset 0) and
                            // 40000 - 1 * 1333 = 38667 on the start day (offset 29).
                            lWorkRemainingBase = lInitialWorkRemaining - (lProjectDurationInDays - iOffsetInDays) * (lInitialWorkRemaining / lProjectDurationInDays);
                            oMilestoneData.lWorkRemaining = lWorkRemainingBase + lWorkRemainingRelativeToWorkDone;

                            lCostRemainingBase = lInitialWorkRemainingCost - (lProjectDurationInDays - iOffsetInDays) * (lInitialWorkRemainingCost / lProjectDurationInDays);
                            oMilestoneData.lWorkRemainingCost = lCostRemainingBase + lCostRemainingRelativeToWorkDone;

                            ///
                            /// WORK PLANNED
                            ///

                            // The planned work is the minimum work done plus the
                            // base remaining work plus 3 to 8 percent of
                            // today's work done.
                            dUnassignedRemaining = (m_random.nextDouble() * 0.05) + 0.03;

                            // Planned work adds the minimum work done to the base remaining work,
                            // not the drawn work done. The extra 3 to 8 percent is taken from
                            // today's work done.
                            oMilestoneData.lWorkPlanned = lWorkDoneMinimum + lWorkRemainingBase + Math.round(dUnassignedRemaining * lInitialWorkDone.doubleValue());
                            oMilestoneData.lWorkPlannedCost = lCostDoneMinimum + lCostRemainingBase + Math.round(dUnassignedRemaining * lInitialWorkDoneCost.doubleValue());
                        }
                    }

                    // No negative values
                    if (oMilestoneData.lWorkDone < 0)
                    {
                        // Clamping also applies to values copied unchanged from today's snapshot,
                        // so no negative value is ever inserted.
                        oMilestoneData.lWorkDone = 0L;
                    }
                    if (oMilestoneData.lWorkRemaining < 0)
                    {
                        oMilestoneData.lWorkRemaining = 0L;
                    }
                    if (oMilestoneData.lWorkPlanned < 0)
                    {
                        oMilestoneData.lWorkPlanned = 0L;
                    }
                    if (oMilestoneData.lWorkDoneCost < 0)
                    {
                        oMilestoneData.lWorkDoneCost = 0L;
                    }
                    if (oMilestoneData.lWorkRemainingCost < 0)
                    {
                        oMilestoneData.lWorkRemainingCost = 0L;
                    }
                    if (oMilestoneData.lWorkPlannedCost < 0)
                    {
                        oMilestoneData.lWorkPlannedCost = 0L;
                    }

                    // Add the new snapshot values to the array.
                    alMilestoneSnapshotValues.add(new Object[] {
                            // Milestone ID of the milestone
                            iMilestoneId,
                            // Timestamp
                            DateUtils.getStartOfDay(gcCurrentSnapshotDateTime),
                            // Work planned
                            oMilestoneData.lWorkPlanned,
                            // Work done
                            oMilestoneData.lWorkDone,
                            // Work remaining
                            oMilestoneData.lWorkRemaining,
                            // Cost planned
                            oMilestoneData.lWorkPlannedCost,
                            // Cost done
                            oMilestoneData.lWorkDoneCost,
                            // Cost remaining
                            oMilestoneData.lWorkRemainingCost,
                            oMilestoneData.tsPlannedCompletionDateTime,
                            oMilestoneData.tsActualOrExpectedStartDateTime,
                            oMilestoneData.tsActualOrExpectedEndDateTime,
                            oMilestoneData.fHasUnassignedWorkRemaining });

                    // Decrement the date
                    gcCurrentSnapshotDateTime.add(Calendar.DAY_OF_YEAR, -1);

                    // The offset grows on copied days too, so the linear minimum and base values
                    // stay tied to the number of calendar days before yesterday.
                    iOffsetInDays++;
                }
            }

            // One batch per project holds the rows of all its milestones. Each row's values follow
            // the column order of SQL_UPDATE_MILESTONE_SNAPSHOTS_TABLE.
            insertProcedure = new UpdateProcedure(SQL_UPDATE_MILESTONE_SNAPSHOTS_TABLE, false);

            try
            {
                // Insert the milestone snapshot values for the current project.
                db.executeBatch(cn, insertProcedure, alMilestoneSnapshotValues.toArray(new Object[alMilestoneSnapshotValues.size()][]));
            }
            finally
            {
                insertProcedure.close();
            }
        }

        // Project rows are rebuilt only after every milestone snapshot has been inserted. The
        // delete keeps the aggregate insert below as the sole source of project rows, one per
        // project and day.
        deleteProcedure = new UpdateProcedure(SQL_DELETE_PROJECT_SNAPSHOT_DATA, false);

        try
        {
            db.execute(cn, deleteProcedure);
        }
        finally
        {
            deleteProcedure.close();
        }

        // Create project snapshot data from milestone snapshot data.
        insertProcedure = new UpdateProcedure(SQL_CREATE_PROJECT_SNAPSHOT_DATA_FROM_MILESTONE_SNAPSHOT_DATA, false);

        try
        {
            db.execute(cn, insertProcedure);
        }
        finally
        {
            insertProcedure.close();
        }
    }

    /**
     * Used by {@link #createSnapshotData(IDatabase, Connection)} as a little
     * container to organize certain data associated with a milestone.
     */
    public static class MilestoneData
    {
        /**
         * The unique internal ID of the milestone the data belongs to.
         */
        public Integer iMilestoneId;

        /**
         * The planned completion date of the milestone.
         */
        public Timestamp tsPlannedCompletionDateTime;

        /**
         * Work related data.
         */
        public Long lWorkPlanned, lWorkDone, lWorkRemaining;
        public Long lWorkPlannedCost, lWorkDoneCost, lWorkRemainingCost;
        public Long lPlannedDuration;
        public Timestamp tsActualOrExpectedStartDateTime;
        public Timestamp tsActualOrExpectedEndDateTime;
        public Boolean fHasUnassignedWorkRemaining;
    }

    /**
     * Retrieves the snapshot data of the milestone with the ID iMilestoneId for
     * the given day. Exactly one such snapshot is expected to exist.
     *
     * @param db
     *        A reference to the database object.
     * @param cn
     *        An open database connection.
     * @param iMilestoneId
     *        The ID of the milestone for which the values are retrieved.
     * @param tsDayDateTimeOfSnapShot
     *        The date for which the values are retrieved.
     * @return The values that are retrieved from the database.
     * @throws ApplicationException
     *         If an application related error occurs.
     * @throws SQLException
     *         If a database related error occurs.
     */
    static private MilestoneData getCurrentWorkRelatedDataForMilestone(IDatabase db, Connection cn, Integer iMilestoneId, Timestamp tsDayDateTimeOfSnapShot)
        throws ApplicationException, SQLException
    {
        InMemoryResultSet rsCurrentMilestoneSnapshot;
        MilestoneData milestoneData;

        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null)
        {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        // The match on DayDateTime is exact, so the caller must pass the same start-of-day value
        // that was used when the snapshot was written.
        rsCurrentMilestoneSnapshot = Utils.getInMemoryResultSet(
            db,
            cn,
            new Object[] {
                    iMilestoneId,
                    tsDayDateTimeOfSnapShot },
            SQL_GET_MILESTONE_SNAPSHOT_DATA);

        // A snapshot must have been found by the above query.
        assert rsCurrentMilestoneSnapshot.getCountRows() == 1;

        milestoneData = new MilestoneData();

        milestoneData.iMilestoneId = iMilestoneId;

        // The casts require the numeric columns to come back as Long and the flag as Boolean. A
        // null work-done value later fails when it is unboxed in createSnapshotData.
        milestoneData.lWorkPlanned = (Long) rsCurrentMilestoneSnapshot.getObject(0, "WorkPlanned");

        milestoneData.lWorkDone = (Long) rsCurrentMilestoneSnapshot.getObject(0, "WorkDone");

        milestoneData.lWorkRemaining = (Long) rsCurrentMilestoneSnapshot.getObject(0, "WorkRemaining");

        milestoneData.lWorkPlannedCost = (Long) rsCurrentMilestoneSnapshot.getObject(0, "WorkPlannedCost");

        milestoneData.lWorkDoneCost = (Long) rsCurrentMilestoneSnapshot.getObject(0, "WorkDoneCost");

        milestoneData.lWorkRemainingCost = (Long) rsCurrentMilestoneSnapshot.getObject(0, "WorkRemainingCost");

        milestoneData.tsPlannedCompletionDateTime = (Timestamp) rsCurrentMilestoneSnapshot.getObject(0, "PlannedCompletionDateTime");

        milestoneData.tsActualOrExpectedStartDateTime = (Timestamp) rsCurrentMilestoneSnapshot.getObject(0, "ActualOrExpectedStartDateTime");

        milestoneData.tsActualOrExpectedEndDateTime = (Timestamp) rsCurrentMilestoneSnapshot.getObject(0, "ActualOrExpectedEndDateTime");

        milestoneData.fHasUnassignedWorkRemaining = (Boolean) rsCurrentMilestoneSnapshot.getObject(0, "HasUnassignedWorkRemaining");

        return milestoneData;
    }

    // #endregion

    // #region Queries

    /**
     * Selects the ProjectPlanId, Name, StartDateTime, Active,
     * AlternativeForProjectPlanId, EarliestWorkEntry columns for all projects.
     **/
    private static final String SQL_SELECT_EARLIEST_WORK_ENTRY_OF_EACH_PROJECT = "            SELECT                     tblProjectPlans.ProjectPlanId,                     tblProjectPlans.Name,                     tblProjectPlans.StartDateTime,                     tblProjectPlans.Active,                     tblProjectPlans.AlternativeForProjectPlanId,                     MIN(tblWorkEntries.StartDateTime) AS EarliestWorkEntry             FROM tblProjectPlans             LEFT OUTER JOIN tblMilestones ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId             LEFT OUTER JOIN tblMilestoneIssues ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId             LEFT OUTER JOIN tblTasks ON tblMilestoneIssues.IssueId = tblTasks.IssueId             LEFT OUTER JOIN tblWorkEntries ON tblTasks.TaskId = tblWorkEntries.TaskId             GROUP BY                     tblProjectPlans.ProjectPlanId,                     tblProjectPlans.Name,                     tblProjectPlans.StartDateTime,                     tblProjectPlans.Active,                     tblProjectPlans.AlternativeForProjectPlanId             ORDER BY tblProjectPlans.ProjectPlanId ";

    /** Selects all completed tasks that have an assigned user */
    private static final String SQL_SELECT_ALL_COMPLETED_TASKS = "    SELECT tblTasks.* FROM tblTasks    INNER JOIN tblIssues ON         tblTasks.IssueId = tblIssues.IssueId        AND tblIssues.IssueType <> -1        AND tblTasks.Complete = 1        AND tblTasks.AssignedUserId IS NOT NULL    LEFT OUTER JOIN tblMilestoneIssues ON tblIssues.IssueId = tblMilestoneIssues.IssueId    LEFT OUTER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId    LEFT OUTER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId AND tblProjectPlans.Active = 1    ORDER BY     tblProjectPlans.StartDateTime DESC,    tblProjectPlans.ProjectPlanId DESC,    tblMilestones.MilestoneOrder DESC,    tblMilestoneIssues.Priority DESC,    tblMilestoneIssues.IssueId DESC,    tblTasks.TaskOrder DESC";

    /** Deletes all milestone snapshot data of the example database */
    private static final String SQL_DELETE_ALL_MILESTONE_SNAPSHOT_DATA = "DELETE FROM tblMilestoneSnapshots";

    /** Deletes all projects snapshot data of the example database */
    private static final String SQL_DELETE_ALL_PROJECT_SNAPSHOT_DATA = "DELETE FROM tblProjectSnapshots";

    /** Deletes all work entries of the example database. */
    private static final String SQL_DELETE_ALL_WORK_ENTRIES = "DELETE FROM tblWorkEntries";

    /** Deletes all allocations. */
    private static final String SQL_DELETE_ALL_ALLOCATION = "DELETE FROM tblUserAllocations";

    /** Deletes all availability exceptions. */
    private static final String SQL_DELETE_ALL_USER_AVAILABILITY_EXCEPTIONS = "DELETE FROM tblUserAvailabilityExceptions";

    /** Deletes all availability template exceptions */
    private static final String SQL_DELETE_ALL_AVAILABILITY_TEMPLATE_EXCEPTIONS = "DELETE FROM tblAvailabilityTemplateExceptions";

    /**
     * Sets all timestamps of all audit trail entries to the current date/time.
     */
    private static final String SQL_SET_ALL_TIMESTAMPS_OF_AUDIT_TRAIL_TO_NOW = "UPDATE tblEvents SET DateTimestamp = ?";

    /** The SQL statement for inserting new milestone snapshots. */
    private static final String SQL_UPDATE_MILESTONE_SNAPSHOTS_TABLE = "INSERT INTO tblMilestoneSnapshots " //
            + "(" //
            + " MilestoneId, " //
            + "DayDateTime, " //
            + "WorkPlanned, " //
            + "WorkDone, " //
            + "WorkRemaining, " //
            + "WorkPlannedCost, " //
            + "WorkDoneCost, " //
            + "WorkRemainingCost, " //
            + "PlannedCompletionDateTime, " //
            + "ActualOrExpectedStartDateTime, " //
            + "ActualOrExpectedEndDateTime, " //
            + "HasUnassignedWorkRemaining" //
            + ") " //
            + " VALUES " //
            + "(?, ?, ?, ?, ?, ?, ?, ? " //
            + ", ?, ?, ?, ?)";

    /** Deletes all project snapshots. */
    private static final String SQL_DELETE_PROJECT_SNAPSHOT_DATA = "DELETE FROM tblProjectSnapshots";

    /**
     * The SQL statement that sets the work journal lock dates of all users.
     */
    private static final String SQL_SET_ALL_WORKJOURNAL_LOCK_DATES_TO_ONE_MONTH_AGO = "UPDATE tblUsers SET WorkJournalLockDate = ?";

    /** Creates the project snapshot data from the milestone snapshot data */
    private static final String SQL_CREATE_PROJECT_SNAPSHOT_DATA_FROM_MILESTONE_SNAPSHOT_DATA = "INSERT INTO tblProjectSnapshots ( ProjectId, DayDateTime, WorkPlanned, WorkDone, WorkRemaining, WorkPlannedCost, WorkDoneCost, WorkRemainingCost, PlannedCompletionDateTime, ActualOrExpectedStartDateTime, ActualOrExpectedEndDateTime, HasUnassignedWorkRemaining ) SELECT tblMilestones.ProjectPlanId, tblMilestoneSnapshots.DayDateTime, SUM(WorkPlanned) AS WorkPlannedTotal, SUM(WorkDone) AS WorkDoneTotal, SUM(WorkRemaining) AS WorkRemainingTotal, SUM(WorkPlannedCost) AS WorkPlannedCostTotal, SUM(WorkDoneCost) AS WorkDoneCostTotal, SUM(WorkRemainingCost) AS WorkRemainingCostTotal, MAX(PlannedCompletionDateTime) AS PlannedCompletionDateTimeMax, tblProjectPlans.StartDateTime AS ActualOrExpectedStartDateTimeMin, MAX(ActualOrExpectedEndDateTime) AS ActualOrExpectedEndDateTimeMax, 0 AS HasUnassignedWorkRemaining FROM tblMilestoneSnapshots INNER JOIN tblMilestones ON tblMilestones.MilestoneId = tblMilestoneSnapshots.MilestoneId INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId GROUP BY tblMilestoneSnapshots.DayDateTime, tblMilestones.ProjectPlanId, tblProjectPlans.StartDateTime";

    /**
     * Selects all existing snapshot data for a milestone for the given date.
     */
    public static final String SQL_GET_MILESTONE_SNAPSHOT_DATA = "SELECT * FROM tblMilestoneSnapshots "
            + "WHERE MilestoneId = ? AND DayDateTime = ?";

    /**
     * Sets all users' password hashes to the same given value.
     */
    private static final String SQL_SET_ALL_USERS_PASSWORDS_TO_GIVEN_PASSWORD = "UPDATE tblUsers SET PasswordHash = ?";

    // #endregion

    // #region Projet, Milestones, Users, Tasks

    /**
     * The IDs of the projects that were given in the example database.
     */
    final static private Integer PROJECT_ID_01_COMPANY_ADMINISTRATION = 1001;
    /**
     * These IDs must match the imported XML data and the keys of m_mapMilestoneEndDateOffsets.
     */
    final static private Integer PROJECT_ID_02_SOFTWARE_DEVELOPEMENT = 1002;
    final static private Integer PROJECT_ID_03_WEBSITE_MAINTENANCE = 1003;
    final static private Integer PROJECT_ID_04_MARKETING_CAMPAIGN = 1004;
    final static private Integer PROJECT_ID_05_TAX_AND_AUDIT_WORK = 1005;

    /**
     * For each project, its milestone IDs and the number of days that is added
     * to the running date (starting at the project start date) to get each
     * milestone's desired completion date.
     */
    private final static HashMap<Integer, int[][]> m_mapMilestoneEndDateOffsets;

    /**
     * The number of availability exceptions created per year.
     */
    private final static int NUMBER_OF_PUBLIC_HOLIDAYS = 8;

    /**
     * The IDs of the users in the example database.
     */
    final static private Integer USER_ID_08_ANDREW_WRIGHT = 1008;
    final static private Integer USER_ID_07_BILL_CHUNG = 1007;
    final static private Integer USER_ID_10_STEPHEN_HALE = 1010;
    final static private Integer USER_ID_06_CAROLE_DURANT = 1012;
    final static private Integer USER_ID_01_ERIC_SAMET = 1001;
    final static private Integer USER_ID_02_VIJAY_PATEL = 1002;
    final static private Integer USER_ID_03_ANITA_DURAND = 1003;
    final static private Integer USER_ID_05_LYN_CUBBON = 1005;
    final static private Integer USER_ID_04_DEBORAH_BAYER = 1004;
    final static private Integer USER_ID_11_JOHN_STREET = 1011;
    final static private Integer USER_ID_09_PETER_ELLIS = 1009;

    /**
     * The IDs of the tasks that were imported from the example database for
     * which extra work entries are created on the previous day.
     */
    final static private Integer TASK_ID_06_WRITE_ANNUAL_REPORT = 1594;
    final static private Integer TASK_ID_54_PREPARE_PRESENTATION = 1054;
    final static private Integer TASK_ID_56_PREPARE_NEWSLETTER = 1056;
    final static private Integer TASK_ID_64_MEET_ADVERTISING_AGENCY_REGARDING_CAMPIGN = 1064;
    final static private Integer TASK_ID_74_MEET_WITH_LEGAL_DEPARTMENT = 1074;

    // #endregion

    // #region Misc Consts

    /** Four hours represented as seconds. */
    private final static Long FOUR_HOURS_AS_SECONDS = 4 * 60 * 60L;

    /**
     * The first and last hour of work for a normal workday as wall clock time.
     */
    private static int WORK_START_HOUR = 9;
    /**
     * Generated work entries lie between WORK_START_HOUR:00 and WORK_END_HOUR:00 in the
     * application time zone.
     */
    private static int WORK_END_HOUR = 18;

    /** The seed for the instance below of the Random class. */
    private static final int SEED = 109876;

    /**
     * The number generator used to create randomized values like work entry
     * durations.
     */
    private static final Random m_random = new Random(SEED);

    // #endregion

    static
    {
        // Each pair is {milestone ID, days added to the running date}. Example for project 1001:
        // milestones 1037 and 1001 at the start date, 1002 thirty days later.
        m_mapMilestoneEndDateOffsets = new HashMap<Integer, int[][]>(5);

        m_mapMilestoneEndDateOffsets.put(ExampleDatabase.PROJECT_ID_01_COMPANY_ADMINISTRATION, new int[][] { { 1037, 0 }, { 1001, 0 }, { 1002, 30 } });
        m_mapMilestoneEndDateOffsets.put(ExampleDatabase.PROJECT_ID_02_SOFTWARE_DEVELOPEMENT, new int[][] { { 1003, 0 }, { 1030, 0 }, { 1031, 10 }, { 1033, 4 }, { 1034, 10 }, { 1007, 120 } });
        m_mapMilestoneEndDateOffsets.put(ExampleDatabase.PROJECT_ID_03_WEBSITE_MAINTENANCE, new int[][] { { 1008, 30 }, { 1013, 30 }, { 1014, 30 }, { 1015, 30 } });
        m_mapMilestoneEndDateOffsets.put(ExampleDatabase.PROJECT_ID_04_MARKETING_CAMPAIGN, new int[][] { { 1016, 0 }, { 1017, 30 }, { 1020, 30 }, { 1021, 30 }, { 1022, 30 } });
        m_mapMilestoneEndDateOffsets.put(ExampleDatabase.PROJECT_ID_05_TAX_AND_AUDIT_WORK, new int[][] { { 1023, 0 }, { 1024, 30 }, { 1025, 30 }, { 1026, 30 }, { 1027, 30 }, { 1028, 30 } });
    }
}
