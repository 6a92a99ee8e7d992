package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.constants.L10n;
import com.belrivex.util.JulianDay;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Static helper methods for database access, dates and the environment.
 */
public class Utils
{
    /**
     * Indicates the update procedure may not affect any rows.
     *
     * @see #executeUpdateProcedureAndReturnRowCount
     */
    public static final boolean MAY_AFFECT_ROWS = false;
    /**
     * Indicates the update procedure must affect a row.
     *
     * @see #executeUpdateProcedureAndReturnRowCount
     */
    public static final boolean MUST_AFFECT_ROWS = true;
    /**
     * Indicates a parameter must not have a zero-length string value.
     */
    public static final boolean CAN_NOT_BE_EMPTY = true;
    /**
     * Indicates a parameter may have a zero-length string value.
     */
    public static final boolean CAN_BE_EMPTY = false;

    /* This class is not to be instantiated and so has a private constructor. */
    private Utils()
    {
    }

    /**
     * Returns the difference between the Modified Julian Date of the current
     * UTC time and that of the same calendar fields (year, month, day, hour,
     * minute, second) interpreted in the application's time zone.
     *
     * @return The MJD of the current UTC time minus the MJD of the same
     *         wall-clock time in the application's time zone.
     */
    public static double getApplicationToUTCMJDOffset()
    {
        final GregorianCalendar UTC_CALENDAR;
        final GregorianCalendar applicationCalendar;

        // Both calendars hold the same year-to-second fields and differ only in time zone, so the
        // difference of their MJDs is the zone's offset from UTC in days.
        UTC_CALENDAR = DateUtils.getNewUTCGregorianCalendar(DateUtils
                .getCurrentDateTimeAsTimestamp());
        // Milliseconds are cleared because the application calendar is built from whole seconds;
        // otherwise up to 999 ms would be added to the offset.
        UTC_CALENDAR.set(Calendar.MILLISECOND, 0);
        // Calendar.MONTH is zero-based, so one is added to pass a month numbered from 1.
        applicationCalendar = DateUtils.getNewApplicationGregorianCalendar(
                UTC_CALENDAR.get(Calendar.YEAR),
                UTC_CALENDAR.get(Calendar.MONTH) + 1,
                UTC_CALENDAR.get(Calendar.DATE),
                UTC_CALENDAR.get(Calendar.HOUR_OF_DAY),
                UTC_CALENDAR.get(Calendar.MINUTE),
                UTC_CALENDAR.get(Calendar.SECOND));
        // Example: in a zone one hour ahead of UTC, the same wall-clock fields fall one hour
        // earlier in UTC, giving 1/24, about 0.0417 days. Zones behind UTC give a negative value,
        // and a zone with daylight saving gives different values during the year.
        return new JulianDay(UTC_CALENDAR.getTimeInMillis()).getMJD()
                - new JulianDay(applicationCalendar.getTimeInMillis()).getMJD();
    }

    /**
     * Returns the Modified Julian Date for the day of the given timestamp, with
     * all time units (hour, minute, second, milliseconds) set to midnight UTC.
     *
     * @param dateTime
     *            The timestamp whose UTC day is used.
     * @return The Modified Julian Date of midnight UTC on that day.
     */
    public static double getMJDForTimestampDayWithTimeSetToMidnightUTC(
            java.sql.Timestamp dateTime)
    {
        // The calendar is in UTC, so the fields cleared below are UTC fields and the day starts at
        // midnight UTC rather than at local midnight.
        final GregorianCalendar calendar = DateUtils.getNewUTCGregorianCalendar();
        // dateTime must not be null.
        calendar.setTimeInMillis(dateTime.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // MJD days begin at midnight UTC, so any time on the Unix epoch day gives 40587.0.
        return new JulianDay(calendar.getTimeInMillis()).getMJD();
    }

    /**
     * Generates a Julian date from the first argument, a modified Julian date.
     *
     * @param modifiedJulianDate
     *            Is the modified Julian date to transform into a Julian date.
     * @return The Julian date corresponding to the argument modifiedJulianDate.
     */
    public static double getJulianDateFromModifiedJulianDate(
            double modifiedJulianDate)
    {
        // JD days begin at noon and MJD days at midnight, which is the extra half day; MJD 40587
        // gives JD 2440587.5.
        return modifiedJulianDate + 2400000.5d;
    }

    /**
     * Compares the given original form data with the first row returned by the
     * given query. If any value differs, an
     * {@link com.valdalor.application.ApplicationException} with a messageId of
     * -12000 is thrown. A null or empty expected value matches a null or empty
     * value in the database; other values are compared by their string form.
     *
     * @param db
     *            The database that executes the query.
     * @param cn
     *            Is the database connection to perform the database operations
     *            on.
     * @param sSQL
     *            The query whose first row holds the current values, optionally
     *            with ? placeholders bound to pParameters in order. <br>
     *            <em>Example</em>: "SELECT TaskStatusMnemonic, Comments FROM Task
     *            WHERE TaskId = ?"
     * @param pParameters
     *            The values for the placeholders in sSQL, or null.
     * @param originalFormData
     *            The expected values keyed by field name. It is not changed by
     *            this method.
     * @throws NullPointerException
     *             If the {@code db} argument and/or {@code cn} argument have a
     *             null value.
     * @throws ApplicationException
     *             If the query returns no row, or if any expected value differs
     *             from the value in the database.
     * @throws SQLException
     *             If an SQL error occurs while executing the query.
     */
    public static void checkIntegrityOfOriginalFormDataAgainstDatabase(
            IDatabase db, Connection cn, String sSQL, Object[] pParameters,
            Map<String, ?> originalFormData) throws ApplicationException,
            SQLException
    {
        final InMemoryResultSet res;
        String sFieldName;
        Object oReceivedValue, oExpectedValue;

        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn cannot be null.");
        }
        // Passing true raises -11000 when there is no row, before any field is compared. Only the
        // first row is used. An empty map still runs the query but compares nothing.
        res = Utils.getInMemoryResultSet(db, cn, sSQL, pParameters, true);
        assert res != null;
        /*
         * Step through the values of the data collection and compare each with
         * the value in the result set; a blank or null expected value must
         * match a blank or null value.
         */
        for (Map.Entry<String, ?> entry : originalFormData.entrySet())
        {
            // Each key must name a column of the result set.
            sFieldName = entry.getKey();
            oExpectedValue = entry.getValue();
            oReceivedValue = res.getObject(0, sFieldName);
            // Blank and null are treated alike on both sides, so an expected "" matches a database
            // NULL and the reverse. Other values are compared by toString without trimming, so "1"
            // matches a numeric 1 but "1.0" and "1 " do not.
            if (oExpectedValue == null || oExpectedValue.toString().length() == 0)
            {
                if (oReceivedValue != null
                        && oReceivedValue.toString().length() != 0)
                {
                    // Expected a blank value but did not receive one.
                    throw new ApplicationException(-12000);
                }
            }
            else if (oReceivedValue == null
                    || false == oExpectedValue.toString()
                                    .equals(oReceivedValue.toString()))
            {
                // Expected a value but received a different or missing one.
                throw new ApplicationException(-12000);
            }
        }
    }

    /**
     * Checks that the given parameter is not null, not an empty string and no
     * longer than the given maximum length, each compared by its string form.
     * No trimming is done, so whitespace-only values are accepted.
     *
     * @param sParameter
     *            The value to check.
     * @param nMaxLength
     *            Is the legal maximum length in characters of the string form
     *            of sParameter.
     * @throws NullPointerException
     *             If sParameter is null.
     * @throws IllegalArgumentException
     *             If sParameter is empty or too long.
     */
    public static void checkIfValidParameter(Object sParameter, int nMaxLength)
    {
        if (sParameter == null)
        {
            throw new NullPointerException("sParameter cannot be null");
        }
        // Only the zero-length string is rejected; a value of spaces passes.
        if (sParameter.toString().equals(""))
        {
            throw new IllegalArgumentException(
                    "sParameter cannot be an empty string");
        }
        // Length counts the char units of toString. A value exactly nMaxLength long passes, and a
        // negative nMaxLength rejects every value.
        if (sParameter.toString().length() > nMaxLength)
        {
            throw new IllegalArgumentException("sParameter is too long");
        }
    }

    /**
     * Executes the given query and returns the value of the named column in
     * the first row. If no row is returned, an ApplicationException with a
     * message ID of -11000 is thrown.
     *
     * @param db
     *            The database that executes the query.
     * @param cn
     *            Is the database connection to perform the database operations
     *            on.
     * @param sSQL
     *            The query, optionally with ? placeholders bound to pParameters
     *            in order. <br>
     *            <em>Example</em>: "SELECT TaskStatusMnemonic, Comments FROM Task
     *            WHERE TaskId = ?"
     * @param pParameters
     *            The values for the placeholders in sSQL, or null.
     * @param sColunmName
     *            The name of the column to read.
     * @return The value of the column in the first row.
     * @throws NullPointerException
     *             If {@code db}, {@code cn}, sSQL or sColunmName is null.
     * @throws ApplicationException
     *             If no row is returned or the query cannot be executed.
     * @throws SQLException
     *             If an SQL error occurs while executing the query.
     */
    public static Object getRecordItem(IDatabase db, Connection cn,
            String sSQL, Object[] pParameters, String sColunmName)
            throws SQLException, ApplicationException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        // sSQL is not checked here; getInMemoryResultSet rejects a null one.
        if (sColunmName == null)
        {
            throw new NullPointerException("sColunmName must not be null.");
        }
        // Passing true raises -11000 for an empty result instead of reading row 0 of an empty set.
        // Only the first row is read, even if the query returns more.
        return Utils.getInMemoryResultSet(db, cn, sSQL, pParameters, true)
                .getObject(0, sColunmName);
    }

    /**
     * Executes the given query and throws an exception if it returns any row.
     *
     * @param db
     *            The database that executes the query.
     * @param cn
     *            Is the database connection to perform the database operations
     *            on.
     * @param sSQL
     *            The query, optionally with ? placeholders bound to pParameters
     *            in order.
     * @param pParameters
     *            The values for the placeholders in sSQL, or null.
     * @throws NullPointerException
     *             If the {@code db} argument or {@code cn} argument have a
     *             null value.
     * @throws ApplicationException
     *             With a message id of {@code -11002} if a record exists.
     * @throws SQLException
     *             If an SQL error occurs while executing the query.
     */
    public static void checkItemUnique(IDatabase db, Connection cn, String sSQL,
            Object[] pParameters) throws ApplicationException, SQLException
    {
        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        // Any returned row signals a duplicate, whatever its values. A "SELECT COUNT(*)" query
        // always returns one row and would therefore always raise -11002, so the query must select
        // the conflicting rows themselves.
        if (Utils.recordExists(db, cn, sSQL, pParameters))
        {
            throw new ApplicationException(-11002);
        }
    }

    /**
     * Executes the given query and returns its result as an in-memory result
     * set. If bExpectedToExist is true and no row is returned, an
     * {@code ApplicationException} with a message ID of -11000 is thrown.
     *
     * @param db
     *            The database that executes the query.
     * @param cn
     *            Is the database connection to perform the database operations
     *            on. Must not be null.
     * @param sSQL
     *            The query, optionally with ? placeholders bound to pParameters
     *            in order. <br>
     *            <em>Example</em>: "SELECT * FROM Organization"
     * @param pParameters
     *            The values for the placeholders in sSQL, or null.
     * @param bExpectedToExist
     *            Whether at least one row must be returned.
     * @return A InMemoryResultSet that is the result of the query.
     * @throws NullPointerException
     *             If {@code db}, {@code cn} or sSQL is {@code null}.
     * @throws ApplicationException
     *             If no row is returned although one was expected.
     * @throws SQLException
     *             If an SQL error occurs while executing the query.
     */
    public static InMemoryResultSet getInMemoryResultSet(IDatabase db,
            Connection cn, String sSQL, Object[] pParameters,
            boolean bExpectedToExist) throws ApplicationException, SQLException
    {
        final QueryProcedure proc;
        InMemoryResultSet res;

        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        if (sSQL == null)
        {
            throw new NullPointerException("sSQL must not be null");
        }
        proc = new QueryProcedure(sSQL, 0);
        // The procedure is closed in finally on every path, including the -11000 throw and SQL
        // errors.
        try
        {
            // A null array selects the execute overload without parameters rather than passing
            // null on.
            if (pParameters == null)
            {
                db.execute(cn, proc);
            }
            else
            {
                db.execute(cn, proc, pParameters);
            }
            // The result set is taken before the procedure is closed in finally.
            res = proc.getInMemoryResultSet(db);
            assert res != null;
            // With bExpectedToExist false, an empty result is returned as an empty set, not null.
            if (res.getCountRows() < 1 && bExpectedToExist)
            {
                // Throw an exception only if the rows were expected to exist.
                throw new ApplicationException(-11000, "The referenced item does not exist.");
            }
        }
        finally
        {
            proc.close();
        }
        return res;
    }

    /**
     * Executes the given query and returns its result as an in-memory result
     * set, which may be empty.
     *
     * @param db
     *            The database that executes the query.
     * @param cn
     *            Is the database connection to perform the database operations
     *            on.
     * @param pParameters
     *            The values for the placeholders in sSQL, or null.
     * @param sSQL
     *            The query, optionally with ? placeholders bound to pParameters
     *            in order.
     * @return A InMemoryResultSet that is the result of the query.
     * @throws NullPointerException
     *             If {@code db}, {@code cn} or sSQL is {@code null}.
     * @throws ApplicationException
     *             If the query cannot be executed.
     * @throws SQLException
     *             If an SQL error occurs while executing the query.
     */
    public static InMemoryResultSet getInMemoryResultSet(IDatabase db,
            Connection cn, Object[] pParameters, String sSQL)
            throws ApplicationException, SQLException
    {
        // This overload takes pParameters before sSQL and never raises -11000; an empty result
        // comes back as an empty set.
        final QueryProcedure proc;
        InMemoryResultSet res;

        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        if (sSQL == null)
        {
            throw new NullPointerException("sSQL must not be null");
        }
        proc = new QueryProcedure(sSQL, 0);
        try
        {
            if (pParameters == null)
            {
                db.execute(cn, proc);
            }
            else
            {
                db.execute(cn, proc, pParameters);
            }
            res = proc.getInMemoryResultSet(db);
            assert res != null;
        }
        finally
        {
            proc.close();
        }
        return res;
    }

    /**
     * Parses the given string into an Integer.
     *
     * @param str
     *            Is the String data value that bears the value.
     * @return Either the Integer representing the value of str; or null if str
     *         is {@code null}, empty or only whitespace.
     * @see Integer#valueOf(String)
     */
    public static Integer getInteger(String str)
    {
        // Only blank input maps to null. Spaces around a number are not trimmed, so " 5" throws
        // NumberFormatException, as does a value outside the int range such as "2147483648".
        if (str == null || str.trim().length() == 0)
        {
            return null;
        }
        return Integer.valueOf(str);
    }

    /**
     * Returns the given value as a Number, or zero if it is null.
     *
     * @param value
     *            Contains either a null or a Number.
     * @return The argument value, or a Long zero if it is null.
     */
    public static Number getNumber(Object value)
    {
        if (value == null)
        {
            // The zero is a Long, so a missing value has the runtime type Long whatever type the
            // non-null values have.
            return (long) 0;
        }
        // With assertions disabled, a non-Number reaches the cast and throws ClassCastException.
        assert value instanceof Number;
        return (Number) value;
    }

    /**
     * Executes the given update statement and returns the generated identity
     * value.
     *
     * @param db
     *            The database that executes the statement.
     * @param cn
     *            Is the database connection to perform the database operations
     *            on.
     * @param sSQL
     *            The update statement, optionally with ? placeholders bound to
     *            pParameters in order.
     * @param pParameters
     *            The values for the placeholders in sSQL.
     * @return The value returned by the database for the generated key.
     * @throws SQLException
     *             If an SQL error occurs while executing the statement.
     * @throws NullPointerException
     *             If {@code db}, {@code cn} or sSQL is null.
     * @throws ApplicationException
     *             If the statement cannot be executed.
     */
    public static int executeUpdateProcedureAndReturnIdentity(IDatabase db,
            Connection cn, String sSQL, Object[] pParameters)
            throws SQLException, ApplicationException
    {
        final UpdateProcedure proc;
        int nIdentity;

        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        if (sSQL == null)
        {
            throw new NullPointerException("sSQL must not be null");
        }
        // The second argument is true here and false in the row-count methods; this is the only
        // difference in how the procedure is built.
        proc = new UpdateProcedure(sSQL, true);
        try
        {
            // pParameters is passed as given; there is no separate branch for null as in the query
            // methods.
            nIdentity = db.execute(cn, proc, pParameters);
        }
        finally
        {
            proc.close();
        }
        return nIdentity;
    }

    /**
     * Executes the given update statement and returns the number of affected
     * rows.
     *
     * @param db
     *            The database that executes the statement.
     * @param cn
     *            Is the database connection to perform the database operations
     *            on.
     * @param sSQL
     *            The update statement, optionally with ? placeholders bound to
     *            pParameters in order.
     * @param pParameters
     *            The values for the placeholders in sSQL.
     * @param bMustAffectRows
     *            Whether at least one row must be affected.
     * @return The row count.
     * @throws SQLException
     *             If an SQL error occurs while executing the statement.
     * @throws NullPointerException
     *             If {@code db}, {@code cn} or sSQL is null.
     * @throws ApplicationException
     *             If {@code bMustAffectRows} is true and the number of affected rows is zero.
     */
    public static int executeUpdateProcedureAndReturnRowCount(IDatabase db,
            Connection cn, String sSQL, Object[] pParameters,
            boolean bMustAffectRows) throws SQLException, ApplicationException
    {
        final UpdateProcedure proc;
        int nRowCount;

        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        if (sSQL == null)
        {
            throw new NullPointerException("sSQL must not be null");
        }
        proc = new UpdateProcedure(sSQL, false);
        try
        {
            nRowCount = db.execute(cn, proc, pParameters);
            // The check runs after the update has been executed on cn, so its changes stay on the
            // connection unless the caller rolls them back. The message ID is the same -11000 used
            // for a missing row.
            if (bMustAffectRows && nRowCount == 0)
            {
                throw new ApplicationException(-11000, "No rows were affected by update.");
            }
        }
        finally
        {
            proc.close();
        }
        return nRowCount;
    }

    /**
     * Executes an update statement in batch mode, once for each parameter set.
     *
     * @param db
     *            See
     *            {@link #executeUpdateProcedureAndReturnRowCount(IDatabase, Connection, String, Object[], boolean)}
     *            .
     * @param cn
     *            See
     *            {@link #executeUpdateProcedureAndReturnRowCount(IDatabase, Connection, String, Object[], boolean)}
     *            .
     * @param sSQL
     *            See
     *            {@link #executeUpdateProcedureAndReturnRowCount(IDatabase, Connection, String, Object[], boolean)}
     *            .
     * @param pParametersSets
     *            The parameter sets to supply, one per execution.
     * @param bMustAffectRows
     *            Whether to throw an exception if any execution affects zero
     *            rows.
     * @return The number of rows affected by the update, reported for each
     *         executed set of parameters.
     * @see #executeUpdateProcedureAndReturnRowCount(IDatabase, Connection, String, Object[], boolean)
     * @throws SQLException
     *             If an SQL error occurs while executing the statement.
     * @throws ApplicationException
     *             If <code>bMustAffectRows</code> is true and a number of row affects is zero.
     */
    public static int[] executeBatchUpdateProcedureAndReturnRowCounts(
            IDatabase db, Connection cn, String sSQL,
            Object[][] pParametersSets, boolean bMustAffectRows)
                    throws SQLException, ApplicationException
    {
        final UpdateProcedure proc;
        int[] nRowCounts;

        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        if (sSQL == null)
        {
            throw new NullPointerException("sSQL must not be null");
        }
        proc = new UpdateProcedure(sSQL, false);
        try
        {
            // The check below runs only after the whole batch has executed, so every parameter set
            // has already been applied when -11000 is raised for one of them.
            nRowCounts = db.executeBatch(cn, proc, pParametersSets);
            if(bMustAffectRows)
            {
                // Stops at the first zero count; only an exact zero is rejected, and negative
                // counts pass.
                for (int i = 0; i < nRowCounts.length; i++)
                {
                    if (nRowCounts[i] == 0)
                    {
                        throw new ApplicationException(-11000, "No rows were affected by update.");
                    }
                }
            }
        }
        finally
        {
            proc.close();
        }
        return nRowCounts;
    }

    /**
     * Determines if the given path exists as a directory on the file system.
     *
     * @param sPathToDirectory
     *            The path to check.
     * @return true if the path exists and is a directory; false otherwise.
     * @see java.io.File#exists()
     * @see java.io.File#isDirectory()
     */
    public static boolean isDirectory(String sPathToDirectory)
    {
        final File FILE;

        // A null path makes the File constructor throw NullPointerException; a relative path is
        // resolved against the process's working directory.
        FILE = new File(sPathToDirectory);
        return FILE.exists() && FILE.isDirectory();
    }

    /**
     * Checks if a record exists by executing the given query.
     *
     * @param db
     *            The database that executes the query.
     * @param cn
     *            Is the database connection to perform the database operations
     *            on. Must not be null.
     * @param sSQL
     *            The query, optionally with ? placeholders bound to pParameters
     *            in order. Must not be empty.
     * @param pParameters
     *            The values for the placeholders in sSQL, or null.
     * @return true if the query returns at least one row.
     * @throws NullPointerException
     *             If {@code db}, {@code cn} or sSQL is {@code null}.
     * @throws IllegalArgumentException
     *             If sSQL is an empty string.
     * @throws ApplicationException
     *             If the query cannot be executed.
     * @throws SQLException
     *             If an SQL error occurs while executing the query.
     */
    public static boolean recordExists(IDatabase db, Connection cn,
            String sSQL, Object[] pParameters)
            throws ApplicationException, SQLException
    {
        QueryProcedure proc;

        if (db == null)
        {
            throw new NullPointerException("db cannot be null.");
        }
        if (cn == null)
        {
            throw new NullPointerException("cn cannot be null.");
        }
        if (sSQL == null)
        {
            throw new NullPointerException("sSQL cannot be null");
        }
        // Unlike the other query helpers, an empty sSQL is rejected here before a procedure is
        // built.
        if (sSQL.length() == 0)
        {
            throw new IllegalArgumentException(
                    "sSQL cannot be an empty string.");
        }
        proc = new QueryProcedure(sSQL, 0);
        try
        {
            if (pParameters != null)
            {
                db.execute(cn, proc, pParameters);
            }
            else
            {
                db.execute(cn, proc);
            }
            // Any row counts, so a COUNT(*) query always yields true. The finally still closes the
            // procedure after this return value is computed.
            return proc.getInMemoryResultSet(db).getCountRows() > 0;
        }
        finally
        {
            proc.close();
        }
    }

    /**
     * Refreshes the cached work values of the issue and of the task for the
     * given ID.
     *
     * @param db
     *            The database that executes the refreshes.
     * @param cn
     *            Is the database connection to perform the database operations
     *            on.
     * @param nIssueId
     *            Is the ID passed to both
     *            {@code Issue.refreshIssueWorkValuesCachesForIssueOfTask} and
     *            {@code Task.refreshTaskWorkValuesCache}.
     * @throws NullPointerException
     *             If the {@code db} argument and/or {@code cn} argument have a
     *             null value.
     * @throws ApplicationException
     *             If a refresh cannot be executed.
     * @throws SQLException
     *             If an SQL error occurs during a refresh.
     */
    public static void refreshIssueAndTaskWorkCaches(IDatabase db,
            Connection cn, int nIssueId) throws ApplicationException,
            SQLException
    {
        if (db == null || cn == null)
        {
            throw new NullPointerException("db and/or cn must not be null.");
        }
        // The issue refresh runs first; if it throws, the task refresh is skipped.
        Issue.refreshIssueWorkValuesCachesForIssueOfTask(db, cn, nIssueId);
        Task.refreshTaskWorkValuesCache(db, cn, nIssueId);
    }

    /**
     * Returns the elements of the array separated by commas, or an empty
     * string if the array is null.
     */
    public static String convertArrayToCommaSeperatedList(Object[] array)
    {
        if (array == null)
        {
            return "";
        }
        // Elements are joined with "," and no spaces, and null elements are appended as "null".
        // For example, {1, "a", null} gives "1,a,null", and an empty array gives "".
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < array.length; i++)
        {
            buffer.append(array[i]);
            if (i < array.length - 1)
            {
                buffer.append(",");
            }
        }
        return buffer.toString();
    }

    /**
     * This method returns a new String with any line feed or carriage return
     * characters removed.
     *
     * @return The given str with any line feed or carriage return characters
     *         removed.
     */
    public static String removeCRLFs(String str)
    {
        // Each character is removed on its own, so "a\r\nb" and "a\n\rb" both become "ab"; a null
        // str is returned as null.
        return StringUtils.replace(StringUtils.replace(str, "\n", ""), "\r",
                "");
    }

    /**
     * Returns the application title based on the given parameters.
     *
     * @param context
     *            Is the servlet context.
     * @param request
     *            Is the current request, used to find the preferred locale.
     * @param extraneousFieldValues
     *            Holds the "ApplicationTitle" value.
     * @throws ApplicationException
     *             If the database configuration or the localized string
     *             cannot be read.
     */
    public static String getApplicationTitle(ServletContext context,
            HttpServletRequest request, Map<String, String> extraneousFieldValues)
            throws ApplicationException
    {
        final String title;

        // Configuration must have been loaded first, because this reads the in-memory
        // CurrentDatabase property. In this branch a missing "ApplicationTitle" key yields null.
        if (com.valdalor.webapp.ketura.api.database.Configuration.getConfiguration().isNormalDatabaseCurrent())
        {
            // The normal database is selected: use the stored title as is.
            title = extraneousFieldValues.get("ApplicationTitle");
        }
        else
        {
            /*
             * The example database is selected: insert the stored title into
             * the localized title format.
             */
            title = I18nUtils.replace(L10n.getResourceString(Localization
                    .getPreferredSupportedLocaleFromRequest(context, request),
                    "1205"),
                    extraneousFieldValues.get("ApplicationTitle"));
        }
        return title;
    }

    /**
     * Returns the value dependent on the OS name.
     *
     * @return True if the OS is Mac OS X.
     */
    public static boolean isRunningMacOSX()
    {
        // os.name is lowercased, so the match ignores the case of "Mac OS X".
        return System.getProperty("os.name").toLowerCase()
                .startsWith("mac os x");
    }

    /**
     * Returns the value dependent on the OS name.
     *
     * @return True if the OS is Windows.
     */
    public static boolean isRunningWindows()
    {
        // Any os.name beginning with "windows", in any case, matches.
        return System.getProperty("os.name").toLowerCase()
                .startsWith("windows");
    }
}
