package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.SAXItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanUserActivity.ProjectPlanUserActivityHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** The Formatter class for Project Plan - User Activity
 */
public class ProjectPlanUserActivityFormatter extends KeturaSAXFormatterImpl
{
    /** Tolerance in percent around 100% within which a user's allocated work done is considered within range. */
    public static final int iLowerBoundry = 3;

    /** Tolerance in percent around 100% beyond which a user's allocated work done is considered greatly over or under worked. */
    public static final int iHigherBoundry = 15;

     /** ProjectPlanUserActivityHelper objects */
    private final ProjectPlanUserActivityHelper m_ppuah;

    // Work related columns
    private static final String INTENDED_WORK = "IntendedWork";
    private static final String PERCENTAGE_OF_INTENDED_WORK_DONE = "PercentageOfIntendedWorkDone";
    private static final String COLNAME_WORK_VARIANCE = "WorkVariance";
    private static final String COLNAME_PERCENTAGE_WORK_VARIANCE = "PercentageWorkVariance";

    /**
     * Boolean column that informs the client that the user has greatly over worked (e.g. more than 115% on work done.)
     */
    static final String COLNAME_HAS_GREATLY_OVER_WORKED = "HasGreatlyOverWorked";

    /**
     * Boolean column that informs the client that the user has slightly over worked (e.g. between 103% and 115% on work done.)
     */
    static final String COLNAME_HAS_SLIGHTLY_OVER_WORKED = "HasSlightlyOverWorked";

    /**
     * Boolean column that informs the client that the user has worked within allowable range (e.g. between 97% and 103% on work done.)
     */
    static final String COLNAME_HAS_WORKED_WITHIN_RANGE = "HasWorkedWithinRange";

    /**
     * Boolean column that informs the client that the user has slightly under worked (e.g. between 85% and 97% on work done.)
     */
    static final String COLNAME_HAS_SLIGHTLY_UNDER_WORKED = "HasSlightlyUnderWorked";

    /**
     * Boolean column that informs the client that the user has greatly under worked (e.g. between 0% and 85% on work done.)
     */
    static final String COLNAME_HAS_GREATLY_UNDER_WORKED = "HasGreatlyUnderWorked";

    /** Extra column appended to the output which holds the value = UserWorkDone * Hourly Cost for user */
    public static final String COLNAME_USER_WORK_DONE_COST = "UserWorkDoneCost";

     /** This constructor calls the parent constructor and initialises/sets the member ProjectPlanUserActivityHelper variable.
     * @param db Specified the database which contains the task and planning data and is used for any database query or update.
     * @param connection The database connection to use.
     * @param locale Specifies the locale of the user and should not be @null
     * @param sColumnsNotToOutput strings of columns not to output
     * @param ppuah ProjectPlanUserActivityHelper objects
     * @throws java.sql.SQLException SQL exception in case of database errors.
     * @throws com.valdalor.application.ApplicationException Base for catching application exceptions.
     */
     ProjectPlanUserActivityFormatter(IDatabase db, Connection connection, Locale locale, String[] sColumnsNotToOutput, ProjectPlanUserActivityHelper ppuah)
            throws SQLException, ApplicationException
    {
            // The helper is shared by every row this formatter writes. It is not rebuilt per row.
            super(db, connection, locale, sColumnsNotToOutput);
            m_ppuah = ppuah;
    }

    /**
     * This function calculates and returns the work variance percentage.
     * Formula : 100*lWorkVariance/lAllocatedWork.
     * @param lAllocatedWork allocatedwork is a long value representing intended work.
     * @param lWorkVariance variance is a long value representing work variance.
     * @return percentage of the work variance for intended work.
     * @throws com.valdalor.application.ApplicationException throws application exception.
     */
    private Integer initializeWorkVariancePercentage(long lAllocatedWork, long lWorkVariance) throws ApplicationException
    {
        // Zero allocation yields null, which formatItems writes as an explicit null
        // PercentageWorkVariance item. For example, -1800 against 7200 gives -25.
        if(lAllocatedWork == 0) // avoid Divide by 0 exception
            return null;

        return XMLGeneratorUtils.roundedPercentage(lWorkVariance, lAllocatedWork);
    }

    /**
     * This function calculates the percentage of the intended work done.
     * This function takes the userId from the values array. Using this userId the percentage of work done is obtained from the helper.
     * @param columnNames column names
     * @param value values
     * @param ppuah helper holding the per-user work data.
     * @return percentage of work done.
     * @throws com.valdalor.application.ApplicationException throws application exception.
     */
    private Integer initializePercentAllocatedWorkDone(String[] columnNames, Object[] value, ProjectPlanUserActivityHelper ppuah) throws ApplicationException
    {
        // The user id is found by column name, not position, so reordering the query's columns
        // does not break this lookup.
        int iUserIdColIndex = SAXItemFormatterImpl.indexFromItemName(ProjectPlanUserActivity.COLNAME_USER_ID, columnNames);

        return ppuah.getPercentAllocatedWorkDone((Integer) value[iUserIdColIndex]);
    }

    /**
     * Calculates the work variance work done using (work done - allocated work).
     * @param lWorkDone Work done
     * @param lAllocatedWork Allocated work
     * @return variance work result.
     */
    private long initializeWorkVariance(long lWorkDone, long lAllocatedWork)
    {
        // A negative result means under allocation. For example, 5400 - 7200 = -1800 seconds.
        return lWorkDone - lAllocatedWork;
    }

    /** Gets the allocated work for a User
     * @param columnNames column names
     * @param value values
     * @param ppuah helper holding the per-user work data.
     * @return work allocated for a user.
     */
    private long initializeAllocatedWork(String[] columnNames, Object[] value, ProjectPlanUserActivityHelper ppuah)
    {
        int iUserIdColIndex = SAXItemFormatterImpl.indexFromItemName(ProjectPlanUserActivity.COLNAME_USER_ID, columnNames);
        Integer objUserID = (Integer) value[iUserIdColIndex];

        // A missing allocation entry is expected never to happen. When assertions are off, a null
        // here throws NullPointerException when it is unboxed into the long return value.
        assert(ppuah.getAllocatedWork(objUserID) != null);

        return ppuah.getAllocatedWork(objUserID);
    }

    /**
     * Intialise User Work Done Cost
     * @param columnNames The columns
     * @param value The values retreived from the InMemoryResultSet
     * @param lWorkDone Work done by the user
     * @return User Work Done Cost
     */
    private double initializeWorkDoneCost(String[] columnNames, Object[] value, long lWorkDone)
    {
        int iUserHourlyCostColIndex = SAXItemFormatterImpl.indexFromItemName("UserHourlyCost", columnNames);

        Integer objUserHourlyCost = (Integer) value[iUserHourlyCostColIndex];

        // A user with no hourly cost gets a cost of 0 rather than being skipped.
        if(objUserHourlyCost == null)
            return 0D;

        // The cost comes from seconds worked and the hourly cost, rounded to two decimals when
        // shouldCurrencyValuesBeOutputToTwoDecimalPlaces() is true.
        return XMLGeneratorUtils.calculateCurrencyRoundedCost(lWorkDone, objUserHourlyCost.longValue(), shouldCurrencyValuesBeOutputToTwoDecimalPlaces());
    }

    /**
     * Gets the work done by a user - the result is a long type.
     * @param columnNames names of the columns returned.
     * @param value values returned
     * @return the time that the user works on that task related in seconds.
     */
    private long initializeUserWorkDone(String[] columnNames, Object[] value)
    {
        int iColmnIndex = SAXItemFormatterImpl.indexFromItemName(ProjectPlanUserActivity.COLNAME_USER_WORK_DONE, columnNames);
        // The query's WHERE UserWorkDone IS NOT NULL keeps this value non-null. It is read as a
        // Number because the type of the SUM result can vary.
        return ((Number) value[iColmnIndex]).longValue();
    }

    /** Format items in the row with the XML element SAX event via the content callback handler.
     * @param ch content handler
     * @param columnNames column names
     * @param value values
     * @throws SQLException SQL exception in case of database errors
     * @throws ApplicationException generic database exception
     * @exception SAXException SAX exception in case of parsing or other exceptions.
     */
    @Override
    public void formatItems(ContentHandler ch, String[] columnNames, Object[] value) throws SQLException, ApplicationException, SAXException
    {
        // -1 formats the value using the actual column name as it is - that is from the columnName string array

        formatItem(ch, -1, columnNames[0], value[0]); // user Id
        // Indexes follow the SELECT order: UserId, UserName, UserHourlyCost, FirstName, LastName.
        // Index 2 (hourly cost) is never written directly; it is only used to compute the cost.
        formatItem(ch, -1, columnNames[1], value[1]); // Username
        formatItem(ch, -1, columnNames[3], value[3]); // user first name
        formatItem(ch, -1, columnNames[4], value[4]); // user last name

        // Every value is computed before any element is written, so the write order below, which
        // is the element order the client receives, can change without affecting the arithmetic.
        long lUserWorkDone = initializeUserWorkDone(columnNames, value);
        double lUserWorkDoneCost = initializeWorkDoneCost(columnNames, value, lUserWorkDone);
        long lAllocatedWork = initializeAllocatedWork(columnNames, value, m_ppuah);
        long lWorkVariance = initializeWorkVariance(lUserWorkDone, lAllocatedWork);
        Integer iPercentAllocatedWorkDone = initializePercentAllocatedWorkDone(columnNames, value, m_ppuah);
        Integer iWorkVariancePercentage = initializeWorkVariancePercentage(lAllocatedWork, lWorkVariance);

        formatWorkItem(ch, ProjectPlanUserActivity.COLNAME_USER_WORK_DONE, lUserWorkDone); // User Work Done

        // Without permission, a permission-not-granted item is still written, so every row has the
        // same set of elements.
        if (shouldColumnBeOutput(COLNAME_USER_WORK_DONE_COST))
            formatCurrencyItem(ch, COLNAME_USER_WORK_DONE_COST, lUserWorkDoneCost); // User Work Done Cost
        else
            formatItemPermissionNotGranted(ch, COLNAME_USER_WORK_DONE_COST);

        // Null only when the allocation is zero; the element is still written, with a null value.
        if (iWorkVariancePercentage != null)
            formatWorkVariancePercentageItem(ch, COLNAME_PERCENTAGE_WORK_VARIANCE, iWorkVariancePercentage); // Work Variance Percentage
        else
            XMLSAXAddData.addDataItem(ch, COLNAME_PERCENTAGE_WORK_VARIANCE, null); // NULL Work Variance Percentage

        formatWorkVarianceItem(ch, COLNAME_WORK_VARIANCE, lWorkVariance); // Work Variance

        formatWorkItem(ch, INTENDED_WORK, lAllocatedWork); // Intended Work Allocation

        // The value is null when the user's allocation is zero, and it is written as a null item.
        formatItem(ch, -1, PERCENTAGE_OF_INTENDED_WORK_DONE, iPercentAllocatedWorkDone);

        ProjectPlanUserActivityFormatter.addFlagsForOverAndUnderWorkToOutput(ch, iPercentAllocatedWorkDone);
    }

    /**
     * Append cumulative data for work admin, for instance, an indication of whether the user has underworked below or above satisfactory ranges, based on their completed work percentage.
     * @param ch content handler
     * @param iPercentAllocatedWorkDone work done against work allocated in percent for a user.
     * @throws SAXException If any SAX exception occurs when calling a SAX ContentHandler API function
     */
    public static void addFlagsForOverAndUnderWorkToOutput(ContentHandler ch, Integer iPercentAllocatedWorkDone) throws SAXException
    {
        // Ranges around 100%: below 85, 85 to below 97, 97 to 103, above 103 to 115, above 115
        boolean bGreatlyUnderWorked = iPercentAllocatedWorkDone != null && iPercentAllocatedWorkDone < 100 - ProjectPlanUserActivityFormatter.iHigherBoundry;
        // Boundary examples: 84 is greatly under, 85 and 96 are slightly under, 97 through 103 are
        // within range, 104 and 115 are slightly over, 116 is greatly over. For any non-null value
        // exactly one flag is true.
        boolean bSlightlyUnderWorked = iPercentAllocatedWorkDone != null && iPercentAllocatedWorkDone >= 100 - ProjectPlanUserActivityFormatter.iHigherBoundry  && iPercentAllocatedWorkDone < 100 - ProjectPlanUserActivityFormatter.iLowerBoundry;
        boolean bWorkedWithinRange = iPercentAllocatedWorkDone != null && iPercentAllocatedWorkDone >= 100 - ProjectPlanUserActivityFormatter.iLowerBoundry && iPercentAllocatedWorkDone <= 100 + ProjectPlanUserActivityFormatter.iLowerBoundry;
        boolean bSlightlyOverWorked = iPercentAllocatedWorkDone != null && iPercentAllocatedWorkDone > 100 + ProjectPlanUserActivityFormatter.iLowerBoundry && iPercentAllocatedWorkDone <= 100 + ProjectPlanUserActivityFormatter.iHigherBoundry;
        boolean bGreatlyOverWorked = iPercentAllocatedWorkDone != null && iPercentAllocatedWorkDone > 100 + ProjectPlanUserActivityFormatter.iHigherBoundry;

        // All five flags are always written as "true" or "false". A null percentage makes all five
        // "false".
        XMLSAXAddData.addDataItem(ch, COLNAME_HAS_GREATLY_UNDER_WORKED, String.valueOf(bGreatlyUnderWorked));
        XMLSAXAddData.addDataItem(ch, COLNAME_HAS_SLIGHTLY_UNDER_WORKED, String.valueOf(bSlightlyUnderWorked));
        XMLSAXAddData.addDataItem(ch, COLNAME_HAS_WORKED_WITHIN_RANGE, String.valueOf(bWorkedWithinRange));
        XMLSAXAddData.addDataItem(ch, COLNAME_HAS_SLIGHTLY_OVER_WORKED, String.valueOf(bSlightlyOverWorked));
        XMLSAXAddData.addDataItem(ch, COLNAME_HAS_GREATLY_OVER_WORKED, String.valueOf(bGreatlyOverWorked));
    }
}
