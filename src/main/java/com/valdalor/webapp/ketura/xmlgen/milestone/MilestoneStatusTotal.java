/*
 * Produces a single summary record for one milestone: request-wide work and cost totals,
 * variances, percent complete and scheduled start, end and duration, written as SAX events.
 * generateSAX reads the MilestoneId parameter, makes sure a Scheduler exists for that milestone,
 * fetches per-user totals from MilestoneStatus.getTotalsByUser and decides which cost columns to
 * hide from the user's cost permission. calculateTotalsAndAddThemToOutput then sums the per-user
 * rows, asks the Scheduler for dates and duration only when some row has a user, derives variances
 * and percentages, and writes every value through one KeturaSAXFormatterImpl, which carries the
 * hidden-column list.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Record generator with no instance state: each call works only from its arguments, and the only
 * shared data is the static column names and permission list.
 */
public class MilestoneStatusTotal implements IXMLSAXRecordGenerator
{

    /**
     * Set from Scheduler.doesMilestoneHaveUnassignedTasks, not from the per-user rows.
     */
    public static final String COLNAME_HAS_UNASSIGNED_WORK_REMAINING = "HasUnassignedWorkRemaining";

    public static final String COLNAME_AT_LEAST_ONE_USER_IS_NOT_THE_UNASSIGNED_USER = "AtLeastOneUserInNotTheUnassignedUser";

    public static final String COLNAME_EXPECTED_START_DATE = "ActualOrExpectedStartDateTime";

    public static final String COLNAME_EXPECTED_END_DATE = "ActualOrExpectedEndDateTime";

    /**
     * True when the Scheduler returns its not-enough-allocation value for the milestone's end
     * date; stays false when no row has a user.
     */
    public static final String COLNAME_NOT_ENOUGH_ALLOCATION_FOR_USERS_TO_FINISH = "NotEnoughAllocationForUsersToFinish";

    /**
     * True when the Scheduler returns its not-enough-allocation value for the milestone's start
     * date; stays false when no row has a user.
     */
    public static final String COLNAME_NOT_ENOUGH_ALLOCATION_FOR_USERS_TO_START = "NotEnoughAllocationForUsersToStart";

    /**
     * Built from total work done over total work (done plus remaining), and null when that total
     * is zero.
     */
    public static final String COLNAME_PERCENT_COMPLETE = "TotalUserPercentComplete";


    /**
     * Zero when no row has a user or when there is not enough allocation to finish; otherwise the
     * Scheduler's duration, cast to long.
     */
    public static final String COLNAME_TOTAL_EXPECTED_DURATION = "ActualOrExpectedDuration";

    /**
     * Computed from the summed remaining work, so it is also true when the user totals have no
     * rows.
     */
    public static final String COLNAME_USERS_HAVE_NO_WORK_REMAINING = "UsersHaveNoWorkRemaining";

    public static final String COLNAME_WORK_BASELINE = "TotalUserWorkBaseline";

    public static final String COLNAME_WORK_BASELINE_COST = "TotalUserWorkBaselineCost";

    public static final String COLNAME_WORK_DONE = "TotalUserWorkDone";

    public static final String COLNAME_WORK_DONE_COST = "TotalUserWorkDoneCost";

    public static final String COLNAME_WORK_PLANNED = "TotalUserWorkPlanned";

    public static final String COLNAME_WORK_PLANNED_COST = "TotalUserWorkPlannedCost";

    public static final String COLNAME_WORK_REMAINING = "TotalUserWorkRemaining";

    public static final String COLNAME_WORK_REMAINING_COST = "TotalUserWorkRemainingCost";

    public static final String COLNAME_WORK_TOTAL = "TotalUserWorkTotal";

    public static final String COLNAME_WORK_TOTAL_COST = "TotalUserWorkTotalCost";

    /**
     * Total cost (done cost plus remaining cost) minus planned cost, in the same long form as the
     * summed costs.
     */
    public static final String COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE = "TotalUserWorkCostVariance";

    public static final String COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE =
        "TotalUserWorkCostVariancePercentage";

    /**
     * The seven cost-derived column names, passed to the formatter when the user lacks permission
     * to view cost; each currency column below checks this list through shouldColumnBeOutput
     * before writing a value.
     */
    private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST =
        {
            COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE,
            COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE,
            COLNAME_WORK_TOTAL_COST, COLNAME_WORK_REMAINING_COST,
            COLNAME_WORK_PLANNED_COST, COLNAME_WORK_DONE_COST, COLNAME_WORK_BASELINE_COST
        };

    /**
     * Total work (done plus remaining) minus planned work; negative when less work is recorded
     * than was planned.
     */
    public static final String COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE = "TotalUserWorkVariance";

    /**
     * Null when planned work is zero, so no division by zero reaches roundedPercentage.
     */
    public static final String COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE_PERCENTAGE = "TotalUserWorkVariancePercentage";

    /**
     * Returned unchanged by getRequiredPermissions for every request, whatever the servlet,
     * request or data item.
     */
    private static final PermissionBase[] m_aiRequiredPermissions =
        new PermissionBase[] {
            Permission.PERMISSION_VIEW_MILESTONES, Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL
        };

    /**
     * The default constructor.
     *
     */
    public MilestoneStatusTotal()
    {
    }

    /**
     * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#generateSAX(IDatabase,
     *      Connection, KtDataItem, ContentHandler, ServletContext, HttpServletRequest,
     *      HttpServletResponse, boolean)
     */
    public void generateSAX(
        IDatabase db,
        Connection conn,
        KtDataItem dataItem,
        ContentHandler output,
        ServletContext servlet,
        HttpServletRequest request,
        HttpServletResponse response,
        boolean schemaOnly)
    throws SQLException,
    ApplicationException,
    SAXException
    {
        // Nothing is generated for a schema-only request.
        if (schemaOnly)
            return;

        // MilestoneId is read with the digit grouping separator taken from the Admin settings, so
        // a number written with group separators parses as one integer.
        Integer milestoneId =
            ValueVerifier.parseParameterValueAsInteger(
                request,
                "MilestoneId",
                true, true, Admin.getDigitGroupingSeparator(db, conn));

        // Must come before any scheduling query: calculateTotalsAndAddThemToOutput asks this
        // Scheduler for dates, duration and unassigned tasks.
        Scheduler scheduler =
            XMLGeneratorUtils.ensureSchedulerForAMilestoneExistsInRequest(db, conn, request, milestoneId);

        assert scheduler != null;

        // Gives one row per user with baseline, planned, remaining and done work and an hourly
        // cost; these are the columns read by name in calculateTotalsAndAddThemToOutput.
        InMemoryResultSet userValues = MilestoneStatus.getTotalsByUser(db, conn, milestoneId);

        // With cost permission no column is hidden; without it the seven cost columns are listed
        // so they are written as not granted.
        String[] hiddenColumns =
            XMLGeneratorUtils.doesUserHasPermissionToViewCost(db, conn, request)
            ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE
            : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;

        // The locale comes from the request so that numbers and dates follow the user's preferred
        // supported locale.
        calculateTotalsAndAddThemToOutput(
            db,
            conn,
            Localization.getPreferredSupportedLocaleFromRequest(servlet, request),
            hiddenColumns,
            output,
            userValues,
            scheduler,
            milestoneId);
    }

    /**
     * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#getRequiredPermissions(ServletContext,
     *      HttpServletRequest, KtDataItem)
     */
    public PermissionBase[] getRequiredPermissions(
        ServletContext servlet,
        HttpServletRequest request,
        KtDataItem  dataItem)
    {
        // Same array object on each call, shared across all instances.
        return m_aiRequiredPermissions;
    }

    /**
     * Calculates the total estimates and costs and ouputs them to the SAX ContentHandler.
     *
     * @param db An instance of {@link IDatabase} used to obtain information about the
     * database.
     *
     * @param conn An open database {@link Connection}.
     *
     * @param locale The appropriate {@link Locale} to be used while formatting values.
     *
     * @param columnsNotToBeOutput An array containing the names of the columns that must
     * not be output.
     *
     * @param output The SAX {@link ContentHandler} the totals are written to.
     *
     * @param userValues An {@link InMemoryResultSet} containing data from a query
     * generated by {@link MilestoneStatus#getTotalsByUser(IDatabase, Connection,
     * Integer)}.
     *
     * @param scheduler The instance of {@link Scheduler} to use to
     * obtain scheduling information about the Milestone.
     *
     * @param milestoneId The identifier of the milestone being processed.
     *
     * @throws SAXException If there is a problem generating the XML tags.
     *
     * @throws SQLException If there are problems communicating with the underlying
     * database.
     *
     * @throws ApplicationException If there are other problems (eg: with the Scheduler).
     */
    private void calculateTotalsAndAddThemToOutput(
        IDatabase db,
        Connection conn,
        Locale locale,
        String[] columnsNotToBeOutput,
        ContentHandler output,
        InMemoryResultSet userValues,
        Scheduler scheduler,
        Integer milestoneId)
    throws SAXException,
    SQLException,
    ApplicationException
    {
        // Both allocation flags stay false unless at least one row has a user, because the
        // Scheduler is only consulted in that case.
        boolean notEnoughAllocationToStart = false;
        boolean notEnoughAllocationToFinish = false;
        // Set when any row carries a non-null UserId; rows with a null UserId still add their work
        // and cost to the totals.
        boolean atLeastOneUserAssigned = false;

        long totalWorkRemaining = 0l;
        long totalWorkDone = 0l;
        long totalWorkPlanned = 0l;
        long totalWorkBaseline = 0l;

        // Costs are summed in the long form from getLongRepresentationOfCurrency, so each user's
        // cost is rounded before it is added rather than once on the grand total.
        long totalWorkRemainingCost = 0l;
        long totalWorkDoneCost = 0l;
        long totalWorkPlannedCost = 0l;
        long totalWorkBaselineCost = 0l;

        // Remains zero when no user is assigned or when there is not enough allocation to finish.
        long totalDurationAsNumber = 0l;

        // Both timestamps stay null when no row has a user, and are passed to the date formatter
        // as they are.
        Timestamp expectedStartDateAsTimestamp = null;
        Timestamp expectedEndDateAsTimestamp = null;

        // Column indexes are looked up once before the loop so each row is read by position
        // instead of by name.
        final int columnIndexWorkBaseline =
            userValues.findColumn("UserWorkBaseline");
        final int columnIndexWorkPlanned =
            userValues.findColumn("UserWorkPlanned");
        final int columnIndexWorkRemaining =
            userValues.findColumn("UserWorkRemaining");
        final int columnIndexWorkDone =
            userValues.findColumn("UserWorkDone");
        final int columnIndexHourlyCost =
            userValues.findColumn("HourlyCost");

        // A single formatter holds the locale and hidden columns for every value written below, so
        // the visibility checks and the currency precision agree across all columns.
        KeturaSAXFormatterImpl outputFormatter =
            new KeturaSAXFormatterImpl(
                db, conn, locale, columnsNotToBeOutput);

        // The same precision flag is used both to round each user's cost and to turn the summed
        // long values back into currency, so the two conversions match.
        final boolean showChargeInTwoDecimalPlaces =
            outputFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces();

        // perform totals.

        for (int r = 0; r < userValues.getCountRows(); r++)
        {
            // Only the UserId column is read by name here; the rest of the row is read through the
            // indexes found above.
            if (userValues.getObject(r, "UserId") != null)
                atLeastOneUserAssigned = true;

            // The four work values are cast to Number and so must be present in every row; unlike
            // the hourly cost they have no null fallback.
            final long userWorkBaseline =
                ((Number) userValues.getObject(
                    r, columnIndexWorkBaseline)).longValue();

            final long userWorkPlanned =
                ((Number) userValues.getObject(
                    r, columnIndexWorkPlanned)).longValue();

            final long userWorkRemaining =
                ((Number) userValues.getObject(
                    r, columnIndexWorkRemaining)).longValue();

            final long userWorkDone =
                ((Number) userValues.getObject(
                    r, columnIndexWorkDone)).longValue();

            final Number hourlyCostAsNumber =
                (Number) userValues.getObject(r, columnIndexHourlyCost);

            // A null hourly cost counts as zero, so that user's hours add to the work totals but
            // nothing to any cost total.
            final long hourlyCost =
                (hourlyCostAsNumber != null)
                ? hourlyCostAsNumber.longValue()
                : 0L;

            totalWorkBaseline += userWorkBaseline;
            // Each user's baseline cost is their hours times their own hourly cost, rounded and
            // turned into a long before summing; e.g. two users with the same hours but different
            // rates add different amounts.
            totalWorkBaselineCost +=
                XMLGeneratorUtils.getLongRepresentationOfCurrency(
                    XMLGeneratorUtils.calculateCurrencyRoundedCost(
                        userWorkBaseline,
                        hourlyCost,
                        showChargeInTwoDecimalPlaces),
                    showChargeInTwoDecimalPlaces);

            totalWorkPlanned += userWorkPlanned;
            totalWorkPlannedCost +=
                XMLGeneratorUtils.getLongRepresentationOfCurrency(
                    XMLGeneratorUtils.calculateCurrencyRoundedCost(
                        userWorkPlanned,
                        hourlyCost,
                        showChargeInTwoDecimalPlaces),
                    showChargeInTwoDecimalPlaces);

            totalWorkDone += userWorkDone;
            totalWorkDoneCost +=
                XMLGeneratorUtils.getLongRepresentationOfCurrency(
                    XMLGeneratorUtils.calculateCurrencyRoundedCost(
                        userWorkDone, hourlyCost, showChargeInTwoDecimalPlaces),
                    showChargeInTwoDecimalPlaces);

            totalWorkRemaining += userWorkRemaining;
            // Remaining cost follows the same per-user rounding as the other three cost totals,
            // which keeps done plus remaining comparable with planned cost.
            totalWorkRemainingCost +=
                XMLGeneratorUtils.getLongRepresentationOfCurrency(
                    XMLGeneratorUtils.calculateCurrencyRoundedCost(
                        userWorkRemaining,
                        hourlyCost,
                        showChargeInTwoDecimalPlaces),
                    showChargeInTwoDecimalPlaces);

        }

        // calculate duration from participation analysis

        if (atLeastOneUserAssigned)
        {
            // Start date, end date and duration come from the Scheduler, not from the summed rows.
            expectedStartDateAsTimestamp =
                scheduler.getActualOrScheduledStartDateForMilestone(milestoneId, false);

            // The Scheduler's not-enough-allocation value is compared with equals, so a date equal
            // to it is treated as that case and not as a real date.
            if (expectedStartDateAsTimestamp.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE))
                notEnoughAllocationToStart = true;

            expectedEndDateAsTimestamp =
                scheduler.getActualOrScheduledEndDateForMilestone(milestoneId, false);

            // The end-date case decides the duration below; the start-date case only sets its own
            // output flag.
            if (expectedEndDateAsTimestamp.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE))
                notEnoughAllocationToFinish = true;

            // When the end cannot be scheduled the duration is forced to zero instead of asking
            // the Scheduler for it.
            totalDurationAsNumber =
                (notEnoughAllocationToFinish)
                ? 0
                : (long) scheduler.getDurationOfMilestone(milestoneId, false);
        }

        // Asked whether or not a user is assigned, so this flag is also set for a milestone whose
        // rows have no user.
        Boolean hasUnassignedTasks = scheduler.doesMilestoneHaveUnassignedTasks(milestoneId);

        // calculate variance from totals.

        final long totalWorkTotal = totalWorkDone + totalWorkRemaining;
        // Total work is done plus remaining; e.g. done 30 and remaining 20 give 50, and with
        // planned 40 the variance is 10, its percentage is built from 10 and 40, and percent
        // complete from 30 and 50.
        final long totalWorkTotalCost = totalWorkDoneCost + totalWorkRemainingCost;

        // Cost totals in long form are added and subtracted directly, so the cost variance stays
        // in the same units as the summed costs.
        final long totalWorkTotalVariance = totalWorkTotal - totalWorkPlanned;

        final Integer totalWorkTotalVariancePercentage =
            (totalWorkPlanned == 0L)
            ? null
            : XMLGeneratorUtils.roundedPercentage(totalWorkTotalVariance, totalWorkPlanned);

        final long totalWorkTotalCostVariance = totalWorkTotalCost - totalWorkPlannedCost;

        // Null when planned cost is zero, which also covers users with no hourly cost.
        final Integer totalWorkTotalCostVariancePercentage =
            (totalWorkPlannedCost == 0L)
            ? null
            : XMLGeneratorUtils.roundedPercentage(totalWorkTotalCostVariance, totalWorkPlannedCost);

        // Null when total work is zero, including when the user totals have no rows.
        final Integer percentComplete =
            (totalWorkTotal == 0L)
            ? null
            : XMLGeneratorUtils.roundedPercentage(totalWorkDone, totalWorkTotal);

        // The work totals and their variance are written without a permission check; only the cost
        // columns below depend on the hidden list.
        outputFormatter.formatWorkItem(
            output,
            COLNAME_WORK_BASELINE,
            totalWorkBaseline);

        outputFormatter.formatWorkItem(
            output,
            COLNAME_WORK_PLANNED,
            totalWorkPlanned);

        outputFormatter.formatWorkItem(
            output,
            COLNAME_WORK_DONE,
            totalWorkDone);

        outputFormatter.formatWorkItem(
            output,
            COLNAME_WORK_REMAINING,
            totalWorkRemaining);

        outputFormatter.formatWorkItem(
            output,
            COLNAME_WORK_TOTAL,
            totalWorkTotal);

        outputFormatter.formatWorkItem(
            output,
            COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE,
            totalWorkTotalVariance);

        // A null percentage from the zero-planned case is passed straight to formatItem.
        outputFormatter.formatItem(
            output,
            -1,
            COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE_PERCENTAGE,
            totalWorkTotalVariancePercentage);

        // Each cost column is written either as a currency value or as not granted, so the element
        // is present in both cases and only its content depends on the permission.
        if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_BASELINE_COST))
            outputFormatter.formatCurrencyItem(
                output,
                COLNAME_WORK_BASELINE_COST,
                XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                    totalWorkBaselineCost,
                    outputFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces()));
        else
            outputFormatter.formatItemPermissionNotGranted(
                output,
                COLNAME_WORK_BASELINE_COST);

        // The long total is turned back into currency with the formatter's precision setting, the
        // same setting used when the per-user costs were rounded.
        if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_PLANNED_COST))
            outputFormatter.formatCurrencyItem(
                output,
                COLNAME_WORK_PLANNED_COST,
                XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                    totalWorkPlannedCost,
                    outputFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces()));
        else
            outputFormatter.formatItemPermissionNotGranted(
                output, COLNAME_WORK_PLANNED_COST);

        if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_DONE_COST))
            outputFormatter.formatCurrencyItem(
                output,
                COLNAME_WORK_DONE_COST,
                XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                    totalWorkDoneCost,
                    outputFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces()));
        else
            outputFormatter.formatItemPermissionNotGranted(
                output,
                COLNAME_WORK_DONE_COST);
        if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_REMAINING_COST))
            outputFormatter.formatCurrencyItem(
                output,
                COLNAME_WORK_REMAINING_COST,
                XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                    totalWorkRemainingCost,
                    outputFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces()));
        else
            outputFormatter.formatItemPermissionNotGranted(
                output,
                COLNAME_WORK_REMAINING_COST);
        // Total cost was summed from done cost and remaining cost, so it follows their per-user
        // rounding as well.
        if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_TOTAL_COST))
            outputFormatter.formatCurrencyItem(
                output,
                COLNAME_WORK_TOTAL_COST,
                XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                    totalWorkTotalCost,
                    outputFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces()));
        else
            outputFormatter.formatItemPermissionNotGranted(
                output,
                COLNAME_WORK_TOTAL_COST);

        // The cost variance may be negative when total cost is below planned cost.
        if (outputFormatter.shouldColumnBeOutput(
                COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE))
            outputFormatter.formatCurrencyItem(
                output,
                COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE,
                XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                    totalWorkTotalCostVariance,
                    outputFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces()));
        else
            outputFormatter.formatItemPermissionNotGranted(
                output,
                COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE);

        // Passed to formatItem whether or not cost may be shown, unlike the cost values above, and
        // may be null when planned cost is zero.
        outputFormatter.formatItem(
            output,
            -1,
            COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE,
            totalWorkTotalCostVariancePercentage);

        outputFormatter.formatItem(
            output, -1, COLNAME_PERCENT_COMPLETE, percentComplete);

        // Given the raw Scheduler duration, or zero, and left to the formatter to present.
        outputFormatter.formatDurationFromScheduler(
            output,
            COLNAME_TOTAL_EXPECTED_DURATION,
            totalDurationAsNumber);

        // The finish flag is written before the dates and the start flag after them; that order is
        // kept in the output.
        outputFormatter.formatItem(
            output,
            -1,
            COLNAME_NOT_ENOUGH_ALLOCATION_FOR_USERS_TO_FINISH,
            notEnoughAllocationToFinish);

        // 0 selects the start date, 1 the end date.
        outputFormatter.formatActualOrScheduledDate(
            output,
            expectedStartDateAsTimestamp,
            0,
            hasUnassignedTasks);
        // Both date calls pass the unassigned-task flag, so the formatter sees the same value for
        // start and end.
        outputFormatter.formatActualOrScheduledDate(
            output,
            expectedEndDateAsTimestamp,
            1,
            hasUnassignedTasks);

        outputFormatter.formatItem(
            output,
            -1,
            COLNAME_NOT_ENOUGH_ALLOCATION_FOR_USERS_TO_START,
            notEnoughAllocationToStart);

        // Remaining work totals across all rows, whether or not they carry a user.
        outputFormatter.formatItem(
            output, -1, COLNAME_USERS_HAVE_NO_WORK_REMAINING, totalWorkRemaining == 0);

        // Reflects only whether some row has a non-null UserId, not whether that user has any
        // work.
        outputFormatter.formatItem(
            output, -1, COLNAME_AT_LEAST_ONE_USER_IS_NOT_THE_UNASSIGNED_USER, atLeastOneUserAssigned);

        // Same Boolean that was passed to both date calls above.
        outputFormatter.formatItem(
            output,
            -1,
            COLNAME_HAS_UNASSIGNED_WORK_REMAINING,
            hasUnassignedTasks);
    }
}
