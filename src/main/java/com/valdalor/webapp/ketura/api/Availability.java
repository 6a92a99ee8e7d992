/*
 * Reads and writes per-day availability exceptions, kept in one table keyed by user and one keyed
 * by availability template, and reads the template row whose id is -1. setAvailabilityExceptions
 * validates its arguments and checks that a user owner still exists. It then calls
 * clearAvailability to delete rows for the same owner and days, and batch-inserts one new row per
 * day, so rows already stored for those days are replaced. getMapOfDefaultAvailabilityTemplate and
 * getListOfDaysInAvailabilityTemplateExceptions read template -1. parseDate turns an
 * underscore-separated request string and a year into a Date.
 */
package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.Constants;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

public class Availability {

    /**
     * Both delete statements bind the owner id and then the day, matching the two-element rows
     * that clearAvailability builds.
     */
    public static final String SQL_DELETE_AVAILABILITY_FOR_USER_ON_DAY =
        "DELETE FROM tblUserAvailabilityExceptions WHERE UserId = ? And Day = ?";

    public static final String SQL_DELETE_AVAILABILITY_FOR_TEMPLATE_ON_DAY =
        "DELETE FROM tblAvailabilityTemplateExceptions WHERE AvailabilityTemplateId = ? And Day = ?";

    /**
     * Both insert statements bind owner id, day, work availability, non-work value and exception
     * day type in that order, matching the five-element rows that setAvailabilityExceptions
     * builds.
     */
    public static final String SQL_SET_AVAILABILITY_FOR_USER =
        "INSERT INTO tblUserAvailabilityExceptions (UserId, Day, WorkAvailability, NonWork, ExceptionalDayType) VALUES (?, ?, ?, ?, ?)";

    public static final String SQL_SET_AVAILABILITY_FOR_TEMPLATE =
        "INSERT INTO tblAvailabilityTemplateExceptions (AvailabilityTemplateId, Day, WorkAvailability, NonWork, ExceptionalDayType) VALUES (?, ?, ?, ?, ?)";

    public static final String SQL_GET_USER_AVAILABILITY_EXCEPTION_FOR_THIS_DAY =
        "SELECT * FROM tblUserAvailabilityExceptions where UserId = ? AND Day = ?";

    public static final String SQL_GET_AVAILABILITY_TEMPLATE_EXCEPTION_FOR_THIS_DAY =
        "SELECT * FROM tblAvailabilityTemplateExceptions where " + " AvailabilityTemplateId = -1" +
        " AND ( Day = ?)";

    public static final String SQL_AVAILABILITY_TEMPLATE =
        "SELECT * FROM tblAvailabilityTemplates where AvailabilityTemplateId = -1";

    /**
     * The {0} marker is replaced with one placeholder per requested day before the query runs. The
     * template id is fixed at -1, the same row that SQL_AVAILABILITY_TEMPLATE reads.
     */
    public static final String SQL_GET_NORMAL_DAYS_BUT_EXCEPTIONAL_TO_TEMPLATE_FOLLOWED_BY_ALL_USERS =
        "SELECT Day FROM tblAvailabilityTemplateExceptions " + "where AvailabilityTemplateId = -1" +
        " AND Day IN ({0})";

    public static final String SQL_USER_AVAILABILITY_EXCEPTION_THAT_ARE_NORMAL =
        "SELECT  Day From tblUserAvailabilityExceptions " + "WHERE ExceptionalDayType = ?" +
        " AND IFNOTNULL(?, ~UserId = ?~)";

    // Splits the two parts of an underscore-separated day/month string:
    private static final Pattern PATTERN_DAY_MONTH_SPLITTER = Pattern.compile("_");

    private Availability() {
    }

    /**
     * Parses a date from an underscore-separated day/month string and a year.
     * @param sDayMonth String
     * @param sYear String
     * @throws ApplicationException
     * @return Date
     */
    public static Date parseDate(String sDayMonth, String sYear) throws ApplicationException {
        // Split date string into its two parts:
        String[] asDayMonth = PATTERN_DAY_MONTH_SPLITTER.split(sDayMonth);
        // The assert runs only when assertions are enabled. Otherwise "5" yields one part and the
        // next line throws ArrayIndexOutOfBoundsException, and "5_7_9" silently ignores its third
        // part. Pattern.split drops trailing empty strings, so "5_" also gives a single part.
        assert (asDayMonth.length == 2);
        // The year and both parts are parsed as decimal integers, so a non-numeric part raises
        // NumberFormatException. For "5_7" the calendar receives the parsed year, then 5 and 7,
        // then zero hours, minutes and seconds in UTC.
        return DateUtils.getNewUTCGregorianCalendar(Integer.parseInt(sYear), Integer.parseInt(asDayMonth[0]), Integer.parseInt(asDayMonth[1]), 0, 0, 0).getTime();
    }

    /**
     * Get map of default availability template.
     * @param db
     * @param cn
     * @throws ApplicationException
     * @return HashMap<Integer,Integer>
     */
    public static HashMap<Integer, Integer> getMapOfDefaultAvailabilityTemplate(IDatabase db, Connection cn) throws ApplicationException, SQLException {

        // Build query:
        final QueryProcedure procedure = new QueryProcedure(SQL_AVAILABILITY_TEMPLATE, 0);

        InMemoryResultSet imrsAvailabilityTemplate = null;
        try {
            db.execute(cn, procedure);
            // The rows are copied into an InMemoryResultSet while the procedure is still open,
            // because the finally block closes it before the values are read below.
            imrsAvailabilityTemplate = procedure.getInMemoryResultSet(db);
        } finally {
            procedure.close();
        }

        // Map each day number (1..7) to its work availability in the template.
        HashMap<Integer, Integer> hmAvailability = new HashMap<Integer, Integer>();

        // Only row 0 is read, so the query is expected to return a single template row. Column
        // DayNWork becomes the value for key N, and a null column gives a null map value.
        hmAvailability.put(1, (Integer) imrsAvailabilityTemplate.getObject(0, "Day1Work"));
        hmAvailability.put(2, (Integer) imrsAvailabilityTemplate.getObject(0, "Day2Work"));
        hmAvailability.put(3, (Integer) imrsAvailabilityTemplate.getObject(0, "Day3Work"));
        hmAvailability.put(4, (Integer) imrsAvailabilityTemplate.getObject(0, "Day4Work"));
        hmAvailability.put(5, (Integer) imrsAvailabilityTemplate.getObject(0, "Day5Work"));
        hmAvailability.put(6, (Integer) imrsAvailabilityTemplate.getObject(0, "Day6Work"));
        hmAvailability.put(7, (Integer) imrsAvailabilityTemplate.getObject(0, "Day7Work"));

        return hmAvailability;
    }

    /**
     * Returns those of the given days that are exceptions in the default availability template.
     * @param db
     * @param cn
     * @param alDays
     * @throws ApplicationException
     * @return ArrayList<Date>
     */
    public static ArrayList<Date> getListOfDaysInAvailabilityTemplateExceptions(IDatabase db, Connection cn, ArrayList<Date> alDays)
            throws ApplicationException, SQLException {

        if ((db == null) || (cn == null))
            throw new NullPointerException("db and/or cn must not be null.");

        if (alDays == null)
            throw new NullPointerException("alDays must not be null.");

        ArrayList<Date> alDaysInGeneralTemplateExceptions = new ArrayList<Date>();
        // Returning early here also avoids building an "IN ()" clause that would have no
        // placeholders and no parameters.
        if (alDays.size() == 0)
            return alDaysInGeneralTemplateExceptions;


        // The days are passed as the parameter array in list order, so the alDays.size()
        // placeholders line up one to one with them. Three days give three placeholders bound to
        // the first, second and third Date.
        InMemoryResultSet imrsDaysInGeneralTemplateExceptions = Utils.getInMemoryResultSet(db, cn,
               I18nUtils.replace(SQL_GET_NORMAL_DAYS_BUT_EXCEPTIONAL_TO_TEMPLATE_FOLLOWED_BY_ALL_USERS,
                            DbUtils.getSQLPreparedStatementParameterPlaceholders(alDays.size())),
               alDays.toArray(), false);

        for (int i = 0; i < imrsDaysInGeneralTemplateExceptions.getCountRows(); i++) {
            // Each matching Day is read as a Timestamp and converted through a UTC calendar back
            // to a Date. Rows arrive in the database's order, not the order of alDays, and only
            // days present in the template's exceptions appear.
            alDaysInGeneralTemplateExceptions.add(DateUtils.getNewUTCGregorianCalendar((Timestamp)imrsDaysInGeneralTemplateExceptions.getObject(i, 1)).getTime());
        }

        return alDaysInGeneralTemplateExceptions;
    }

    /**
     * Clear availability for array of dates.
     * @param db IDatabase
     * @param cn Connection
     * @param iOwnerId Integer
     * @param alDays ArrayList<Date>
     * @param bForUser boolean
     */
    public static void clearAvailability(IDatabase db, Connection cn, Integer iOwnerId, ArrayList<Date> alDays, boolean bForUser)
            throws ApplicationException, SQLException {

        if ((db == null) || (cn == null))
            throw new NullPointerException("db and/or cn must not be null.");

        if (alDays == null)
            throw new NullPointerException("alDays must not be null.");

        if (alDays.size() == 0)
            return;

        ArrayList<Object[]> alRows = new ArrayList<Object[]>();
        for (Iterator<Date> i = alDays.iterator(); i.hasNext(); ) {
            // Each day becomes a java.sql.Date with the same millisecond value, paired with the
            // owner id. iOwnerId is not null-checked anywhere in this method.
            alRows.add(new Object[] { iOwnerId, new java.sql.Date(i.next().getTime()) });
        }

        // When bForUser is true the user table is used; otherwise iOwnerId is taken as an
        // availability template id.
        final UpdateProcedure procedure =
            new UpdateProcedure( bForUser ? SQL_DELETE_AVAILABILITY_FOR_USER_ON_DAY : SQL_DELETE_AVAILABILITY_FOR_TEMPLATE_ON_DAY, false );

        try {
            // All deletes go in one batch, and the finally block closes the procedure whether the
            // batch succeeds or throws.
            db.executeBatch(cn, procedure, alRows.toArray(new Object[alRows.size()][]));
        } finally {
            procedure.close();
        }
    }

    /**
     * Sets availability for the specified date array(s)
     * @param db
     * @param cn
     * @param iOwnerId
     * @param alDays
     * @param iAvailability
     * @param iNonAvailability
     * @param iExceptionDayType
     * @param bForUser
     * @throws ApplicationException
     */
    public static void setAvailabilityExceptions(IDatabase db, Connection cn, Integer iOwnerId, ArrayList<Date> alDays, Integer iAvailability, Integer iNonAvailability,
            Integer iExceptionDayType, boolean bForUser) throws ApplicationException, SQLException {

        if ((db == null) || (cn == null))
            throw new NullPointerException("db and/or cn must not be null.");

        if (alDays == null)
            throw new NullPointerException("alDays must not be null.");

        // A null availability, or one outside 0..Constants.SECONDS_IN_24_HOURS (both ends
        // inclusive), raises NullPointerException rather than IllegalArgumentException.
        if ((iAvailability == null) || (iAvailability < 0) || (iAvailability > Constants.SECONDS_IN_24_HOURS))
            throw new NullPointerException("iAvailability must not be null and cannot be less than 0 or greater than 24 hours");

        // The bound is inclusive on both ends, so 0 and 100 pass and 101 throws.
        if ((iNonAvailability == null) || (iNonAvailability < 0) || (iNonAvailability > 100))
            throw new IllegalArgumentException("iNonAvailability must not be null and must be within the range 0..100 to represent a percentage of a day.");

        if (iExceptionDayType == null)
            throw new NullPointerException("iExceptionDayType must not be null.");

        // if setting availability for user, first check that the user is still in database:
        if (bForUser && (!User.userExists(db, cn, iOwnerId)))
            throw new ApplicationException(-11000, "The referenced item does not exist.");

        // Deleting the same days first means the inserts below replace any existing rows for this
        // owner on those days instead of adding beside them. The delete and the inserts run as two
        // separate batches.
        clearAvailability(db, cn, iOwnerId, alDays, bForUser);

        ArrayList<Object[]> alRows = new ArrayList<Object[]>();
        for (Iterator<Date> i = alDays.iterator(); i.hasNext(); ) {
            // Every day in the list receives the same availability, non-work value and exception
            // day type.
            alRows.add(new Object[] { iOwnerId, new java.sql.Date(i.next().getTime()), iAvailability, iNonAvailability, iExceptionDayType });
        }

        final UpdateProcedure procedure =
            new UpdateProcedure( bForUser ? SQL_SET_AVAILABILITY_FOR_USER : SQL_SET_AVAILABILITY_FOR_TEMPLATE, false );

        try {
            db.executeBatch(cn, procedure, alRows.toArray(new Object[alRows.size()][]));
        } finally {
            procedure.close();
        }
    }
}
