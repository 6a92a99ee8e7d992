/*
 * Builds one XML record of milestone work, cost, schedule and baseline figures for a request that
 * names a milestone. generateSAX reads the MilestoneId parameter, sums each user's cached work on
 * the milestone's issues through the SQL query, fetches the request's scheduler for that
 * milestone, and picks which cost columns to hide based on the caller's permission to view cost.
 * prepareItemsArray folds the per-user rows into totals and reads the milestone's baseline row. It
 * then derives variances, percentages, durations and flags, and returns them as a positional
 * array. That array is written under the names in COLNAMES, so the two must keep the same order
 * and length.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Holds no instance fields; every field is static and final, so each call works only from its
 * arguments and the request.
 */
public class MilestoneSummaryData implements IXMLSAXRecordGenerator {
    /**
     * Output column names for the summary record. COLNAME_WORK_PLANNED, COLNAME_WORK_PLANNED_COST,
     * COLNAME_WORK_DONE and COLNAME_WORK_DONE_COST are also used to read the baseline details row,
     * so changing their values changes both the output names and those lookups.
     */
    public static final String COLNAME_ACTUAL_OR_EXPECTED_DURATION = "ActualOrExpectedDuration";
    public static final String COLNAME_ACTUAL_OR_EXPECTED_END_DATE = "ActualOrExpectedEndDateTime";
    public static final String COLNAME_ACTUAL_OR_EXPECTED_START_DATE = "ActualOrExpectedStartDateTime";
    public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_BASELINE_VARIANCE = "ActualOrExpectedToBaselineVariance";
    public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_BASELINE_VARIANCE_PERCENTAGE = "ActualOrExpectedToBaselineVariancePercentage";
    public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_DESIRED_VARIANCE = "ActualOrExpectedToDesiredVariance";
    public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_DESIRED_VARIANCE_PERCENTAGE = "ActualOrExpectedToDesiredVariancePercentage";
    public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_PLANNED_VARIANCE = "ActualOrExpectedToPlannedVariance";
    public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_PLANNED_VARIANCE_PERCENTAGE = "ActualOrExpectedToPlannedVariancePercentage";
    /**
     * Output names only; the values written under the baseline start and end names come from the
     * baseline row's PlannedStartDateTime and PlannedCompletionDateTime columns, and the baseline
     * duration is computed from those two.
     */
    public static final String COLNAME_BASELINE_DURATION = "ActualOrBaselineDuration";
    public static final String COLNAME_BASELINE_END_DATE = "ActualOrBaselineEndDateTime";
    public static final String COLNAME_BASELINE_START_DATE = "ActualOrBaselineStartDateTime";
    public static final String COLNAME_BASELINE_TO_DESIRED_VARIANCE = "BaselineToDesiredVariance";
    public static final String COLNAME_BASELINE_TO_DESIRED_VARIANCE_PERCENTAGE = "BaselineToDesiredVariancePercentage";
    public static final String COLNAME_BASELINE_WORK_REMAINING = "BaselineWorkRemaining";
    public static final String COLNAME_BASELINE_WORK_REMAINING_COST = "BaselineWorkRemainingCost";
    public static final String COLNAME_BASELINE_WORK_TOTAL = "BaselineWorkTotal";
    public static final String COLNAME_BASELINE_WORK_TOTAL_COST = "BaselineWorkTotalCost";
    public static final String COLNAME_DESIRED_DURATION = "DesiredDuration";
    public static final String COLNAME_DESIRED_END_DATE = "DesiredEndDate";
    public static final String COLNAME_DESIRED_START_DATE = "DesiredStartDate";
    public static final String COLNAME_HAS_UNALLOCATED_WORK = "HasUnallocatedWork";
    public static final String COLNAME_INSUFFICIENT_ALLOCATION_TO_BEGIN_WORK_ON_MILESTONE = "InsufficientAllocationToBeginWorkOnMilestone";
    public static final String COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_BASELINE_WORK_ON_MILESTONE = "InsufficientAllocationToCompleteBaselineWorkOnMilestone";
    public static final String COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_EXPECTED_WORK_ON_MILESTONE = "InsufficientAllocationToCompleteExpectedWorkOnMilestone";
    public static final String COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_PLANNED_WORK_ON_MILESTONE = "InsufficientAllocationToCompletePlannedWorkOnMilestone";
    public static final String COLNAME_NO_WORK_DONE = "NoWorkDone";
    public static final String COLNAME_NO_WORK_REMAINING = "NoWorkRemaining";
    public static final String COLNAME_PERCENT_COMPLETE = "TotalUserPercentComplete";

    public static final String COLNAME_BASELINE_WORK_DONE = "BaselineWorkDone";

    public static final String COLNAME_PLANNED_DURATION = "PlannedDuration";

    public static final String COLNAME_ACTUAL_OR_PLANNED_END_DATE = "ActualOrPlannedEndDateTime";
    public static final String COLNAME_PLANNED_TO_BASELINE_VARIANCE = "PlannedToBaselineVariance";
    public static final String COLNAME_PLANNED_TO_BASELINE_VARIANCE_PERCENTAGE = "PlannedToBaselineVariancePercentage";
    public static final String COLNAME_PLANNED_TO_DESIRED_VARIANCE = "PlannedToDesiredVariance";
    public static final String COLNAME_PLANNED_TO_DESIRED_VARIANCE_PERCENTAGE = "PlannedToDesiredVariancePercentage";
    public static final String COLNAME_PLANNED_WORK_REMAINING = "PlannedWorkRemaining";
    public static final String COLNAME_PLANNED_WORK_REMAINING_COST = "PlannedWorkRemainingCost";
    public static final String COLNAME_PLANNED_WORK_TOTAL = "PlannedWorkTotal";
    public static final String COLNAME_PLANNED_WORK_TOTAL_COST = "PlannedWorkTotalCost";
    public static final String COLNAME_WORK_BASELINE = "WorkBaseline";
    public static final String COLNAME_WORK_BASELINE_COST = "WorkBaselineCost";
    public static final String COLNAME_WORK_DONE = "WorkDone";
    public static final String COLNAME_WORK_DONE_COST = "WorkDoneCost";
    public static final String COLNAME_WORK_PLANNED = "WorkPlanned";
    public static final String COLNAME_WORK_PLANNED_COST = "WorkPlannedCost";
    public static final String COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE = "WorkPlannedCostToWorkBaselineCostVariance";
    public static final String COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE = "WorkPlannedCostToWorkBaselineCostVariancePercentage";
    public static final String COLNAME_WORK_PLANNED_TO_WORK_BASELINE_VARIANCE = "WorkPlannedToWorkBaselineVariance";
    public static final String COLNAME_WORK_PLANNED_TO_WORK_BASELINE_VARIANCE_PERCENTAGE = "WorkPlannedToWorkBaselineVariancePercentage";
    public static final String COLNAME_WORK_REMAINING = "WorkRemaining";
    public static final String COLNAME_WORK_REMAINING_COST = "WorkRemainingCost";
    public static final String COLNAME_WORK_TOTAL = "WorkTotal";
    public static final String COLNAME_WORK_TOTAL_COST = "WorkTotalCost";
    public static final String COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE = "WorkTotalCostToWorkBaselineCostVariance";
    public static final String COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE = "WorkTotalCostToWorkBaselineCostVariancePercentage";
    public static final String COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE = "WorkTotalCostToWorkPlannedCostVariance";
    public static final String COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE = "WorkTotalCostToWorkPlannedCostVariancePercentage";
    public static final String COLNAME_WORK_TOTAL_TO_WORK_BASELINE_VARIANCE  = "WorkTotalToWorkBaselineVariance";
    public static final String COLNAME_WORK_TOTAL_TO_WORK_BASELINE_VARIANCE_PERCENTAGE  = "WorkTotalToWorkBaselineVariancePercentage";
    public static final String COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE  = "WorkTotalToWorkPlannedVariance";

    /**
     * Names the output slot for the baseline row's done cost, converted to currency; it is also in
     * the cost exclusion list, so it is hidden from users who may not view cost.
     */
    public static final String COLNAME_BASELINE_WORK_DONE_COST = "BaselineWorkDoneCost";

    public static final String COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE_PERCENTAGE  = "WorkTotalToWorkPlannedVariancePercentage";
    /**
     * COLNAME_USER_BASELINE, COLNAME_USER_PLANNED, COLNAME_USER_WORK_DONE and
     * COLNAME_USER_WORK_REMAINING match the aliases of the per-user SQL query and share their
     * values with the matching COLNAME_WORK_* output names. COLNAME_USER_HOURLY_COST names the
     * query's HourlyCost column and sits in the cost exclusion list without being one of COLNAMES.
     */
    public static final String COLNAME_USER_BASELINE = "WorkBaseline";
    public static final String COLNAME_USER_HOURLY_COST = "HourlyCost";
    public static final String COLNAME_STARTS_TOGETHER = "UsersBeginTogether";

    /**
     * Cost-related columns that should be excluded from the record if the current user does not have
     * permission to view cost.
     */
    private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = {
        COLNAME_BASELINE_WORK_REMAINING_COST,
        COLNAME_BASELINE_WORK_TOTAL_COST,
        COLNAME_PLANNED_WORK_REMAINING_COST,
        COLNAME_PLANNED_WORK_TOTAL_COST,
        COLNAME_WORK_BASELINE_COST,
        COLNAME_WORK_DONE_COST,
        COLNAME_WORK_PLANNED_COST,
        COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE,
        COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE,
        COLNAME_WORK_REMAINING_COST,
        COLNAME_WORK_TOTAL_COST,
        COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE,
        COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE,
        COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE,
        COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE,
        COLNAME_USER_HOURLY_COST,
        COLNAME_BASELINE_WORK_DONE_COST
    };
    public static final String COLNAME_USER_PLANNED = "WorkPlanned";
    public static final String COLNAME_USER_WORK_DONE = "WorkDone";
    public static final String COLNAME_USER_WORK_REMAINING = "WorkRemaining";

    /**
     * Output names for two flags: one from the scheduler's unassigned-tasks check for the
     * milestone, the other from the HasUnassignedWorkRemaining value of the baseline row.
     */
    public static final String COLNAME_SCHEDULE_DATE_HAS_UNASSIGNED_WORK_REMAINING = "ScheduledDateHasUnassignedWorkRemaining";
    public static final String COLNAME_BASELINE_DATE_HAS_UNASSIGNED_WORK_REMAINING = "BaselineDateHasUnassignedWorkRemaining";

    /**
     * Column names in proper order.
     */
    private static final String[] COLNAMES = {
        COLNAME_WORK_BASELINE,
        COLNAME_WORK_PLANNED,
        COLNAME_WORK_DONE,
        COLNAME_WORK_REMAINING,
        COLNAME_WORK_TOTAL,
        COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE,
        COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE_PERCENTAGE,
        COLNAME_WORK_TOTAL_TO_WORK_BASELINE_VARIANCE,
        COLNAME_WORK_TOTAL_TO_WORK_BASELINE_VARIANCE_PERCENTAGE,
        COLNAME_PLANNED_WORK_TOTAL,
        COLNAME_BASELINE_WORK_REMAINING,
        COLNAME_BASELINE_WORK_TOTAL,
        COLNAME_WORK_PLANNED_TO_WORK_BASELINE_VARIANCE,
        COLNAME_WORK_PLANNED_TO_WORK_BASELINE_VARIANCE_PERCENTAGE,
        COLNAME_WORK_BASELINE_COST,
        COLNAME_WORK_PLANNED_COST,
        COLNAME_WORK_DONE_COST,
        COLNAME_WORK_REMAINING_COST,
        COLNAME_WORK_TOTAL_COST,
        COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE,
        COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE,
        COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE,
        COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE,
        COLNAME_PLANNED_WORK_REMAINING_COST,
        COLNAME_PLANNED_WORK_TOTAL_COST,
        COLNAME_BASELINE_WORK_REMAINING_COST,
        COLNAME_BASELINE_WORK_TOTAL_COST,
        COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE,
        COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE,
        COLNAME_PERCENT_COMPLETE,
        COLNAME_ACTUAL_OR_EXPECTED_START_DATE,
        COLNAME_DESIRED_END_DATE,
        COLNAME_ACTUAL_OR_EXPECTED_END_DATE,
        COLNAME_ACTUAL_OR_EXPECTED_DURATION,
        COLNAME_ACTUAL_OR_EXPECTED_TO_PLANNED_VARIANCE,
        COLNAME_ACTUAL_OR_EXPECTED_TO_PLANNED_VARIANCE_PERCENTAGE,
        COLNAME_ACTUAL_OR_EXPECTED_TO_BASELINE_VARIANCE,
        COLNAME_ACTUAL_OR_EXPECTED_TO_BASELINE_VARIANCE_PERCENTAGE,
        COLNAME_ACTUAL_OR_PLANNED_END_DATE,
        COLNAME_PLANNED_DURATION,
        COLNAME_PLANNED_TO_BASELINE_VARIANCE,
        COLNAME_PLANNED_TO_BASELINE_VARIANCE_PERCENTAGE,
        COLNAME_BASELINE_START_DATE,
        COLNAME_BASELINE_END_DATE,
        COLNAME_BASELINE_DURATION,
        COLNAME_NO_WORK_DONE,
        COLNAME_NO_WORK_REMAINING,
        COLNAME_INSUFFICIENT_ALLOCATION_TO_BEGIN_WORK_ON_MILESTONE,
        COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_EXPECTED_WORK_ON_MILESTONE,
        COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_PLANNED_WORK_ON_MILESTONE,
        COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_BASELINE_WORK_ON_MILESTONE,
        COLNAME_SCHEDULE_DATE_HAS_UNASSIGNED_WORK_REMAINING,
        COLNAME_BASELINE_DATE_HAS_UNASSIGNED_WORK_REMAINING,
        COLNAME_BASELINE_WORK_DONE_COST,
        COLNAME_STARTS_TOGETHER
    };

    /**
     * Returned by getRequiredPermissions; the only entry is the milestone viewing permission. Cost
     * visibility is checked separately inside generateSAX and only hides columns, it never blocks
     * the record.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = {Permission.PERMISSION_VIEW_MILESTONES};

    /**
     * Returns one row per user with cached work on any issue linked to the milestone bound to the
     * single placeholder, grouped by user id and hourly cost. Each row sums that user's planned,
     * remaining and done work across those issues, and WorkPlanned is summed under both the
     * WorkBaseline and WorkPlanned aliases. A milestone with no linked cached work yields zero
     * rows.
     */
    private static final String SQL_SELECT_USER_WORK_DATA_BY_ISSUE_FOR_MILESTONE =
            " \tSELECT tblUsers.HourlyCost AS HourlyCost, SUM(tblCacheIssueWorkByUser.WorkPlanned) AS WorkBaseline, " +
    " SUM(tblCacheIssueWorkByUser.WorkPlanned) AS WorkPlanned, " +
    " SUM(tblCacheIssueWorkByUser.WorkRemaining) AS WorkRemaining, \t\tSUM(tblCacheIssueWorkByUser.WorkDone) AS WorkDone FROM  " +
    " tblMilestoneIssues " +
    " INNER JOIN tblCacheIssueWorkByUser " +
    " ON tblMilestoneIssues.IssueId = tblCacheIssueWorkByUser.IssueId AND tblMilestoneIssues.MilestoneId = ? INNER JOIN tblUsers " +
    " ON tblCacheIssueWorkByUser.UserId = tblUsers.UserId " +
    " GROUP BY tblCacheIssueWorkByUser.UserId, tblUsers.HourlyCost";

    public MilestoneSummaryData() {
        super();
    }

    /**
     * Writes a single record whose fields follow the order of COLNAMES. Cost columns are dropped
     * from the output when the user may not view cost, but they are still calculated. When only the
     * schema is requested nothing is written.
     */
    public void generateSAX(IDatabase db, Connection con, KtDataItem dataItem, ContentHandler contentHandler, ServletContext context, HttpServletRequest request, HttpServletResponse response, boolean bSchemaOnly) throws SQLException, ApplicationException, SAXException {
        // Returns before MilestoneId is read, so a schema-only request needs no milestone id and
        // touches neither the database nor the scheduler.
        if (bSchemaOnly) {
            return;
        }

        // The id parsed here drives the SQL query, the scheduler lookup and the baseline details,
        // so all three describe the same milestone; the database-configured digit grouping
        // separator is handed to the parser.
        Integer iMilestoneId = ValueVerifier.parseParameterValueAsInteger(request, "MilestoneId", true, true, Admin.getDigitGroupingSeparator(db, con));

        //Retrieve relevant user cache values
        InMemoryResultSet userWorkData = getUserWorkDataByIssueForMilestone(db, con, new Object[] {iMilestoneId});

        //Retrieve cached scheduler
        Scheduler scheduler = XMLGeneratorUtils.ensureSchedulerForAMilestoneExistsInRequest(db, con, request, iMilestoneId);
        // This check runs only when assertions are enabled, while prepareItemsArray calls methods
        // on the scheduler without any null test of its own.
        assert scheduler != null;

        //Create formatter
        String[] aiColumnsToBeExcluded = XMLGeneratorUtils.doesUserHasPermissionToViewCost(db, con, request) ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
        // The exclusion list is chosen before the formatter is built because the formatter
        // receives it at construction; a user allowed to view cost gets
        // COLUMNS_NOT_TO_BE_OUTPUT_NONE. The same formatter also supplies the currency precision
        // flag that prepareItemsArray reads.
        final MilestoneSummaryDataFormatter formatter =
            new MilestoneSummaryDataFormatter(
                db,
                con,
                Localization.getPreferredSupportedLocaleFromRequest(context, request),
                aiColumnsToBeExcluded);

        //prepare data for items array
        final Object[] items = prepareItemsArray(db, con, request, context, userWorkData, scheduler, iMilestoneId, formatter);

        //add new items to the document
        XMLSAXAddData.addItems(contentHandler, formatter, COLNAMES, items);
    }

    /**
     * @see IXMLSAXRecordGenerator#getRequiredPermissions
     */
    public PermissionBase[] getRequiredPermissions(
        ServletContext context,
        HttpServletRequest request,
        KtDataItem dataItem) {
        // Every call returns the same static array instance, whatever the context, request or data
        // item.
        return m_aiRequiredPermissions;
    }

    /**
     * Runs the per-user SQL query with params bound to its placeholders and returns its rows;
     * generateSAX passes a one-element array holding the milestone id.
     */
    public InMemoryResultSet getUserWorkDataByIssueForMilestone(IDatabase db, Connection con, final Object[] params) throws SQLException, ApplicationException {
        final Procedure procedure = new QueryProcedure(SQL_SELECT_USER_WORK_DATA_BY_ISSUE_FOR_MILESTONE, 0);
        try {
            db.execute(con, procedure, params);
            return procedure.getInMemoryResultSet(db);
        } finally {
            // The finally block closes the procedure whether execute and result retrieval succeed
            // or throw; on the normal path the return value has already been obtained when it
            // runs.
            procedure.close();
        }
    }

    /**
     * Computes every value of the record and returns them in the exact order of COLNAMES. Work and
     * cost are summed from userWorkData, baseline figures come from a baseline row read here, and
     * dates come from the scheduler. Most baseline values are read only when exactly one baseline
     * row exists and otherwise stay null or zero. The flags for insufficient allocation to begin
     * and to complete expected work both test the project end date with false, so they are always
     * equal, and the baseline flag copies the planned one.
     */
    private Object[] prepareItemsArray(
            IDatabase db,
            Connection con,
            HttpServletRequest request,
            ServletContext context,
            InMemoryResultSet userWorkData,
            Scheduler scheduler,
            Integer iMilestoneId,
            KeturaSAXFormatterImpl formatter) throws ApplicationException, SQLException {
        // Baseline details are fetched for the milestone at a baseline date that XMLGeneratorUtils
        // resolves from the request and context, using a location built from the milestone page
        // URI; the code below checks the row count before each read of this result.
        InMemoryResultSet baselineDetails = com.valdalor.webapp.ketura.api.Milestone.getBaselineDetails(
                db,
                con,
                iMilestoneId,
                XMLGeneratorUtils.getBaselineDate(
                        db,
                        con,
                        request,
                        context,
                        URIs.getLocation(request, "/Milestones/MilestoneF.xml")));
        // Running totals over all user rows: work is summed as reported, and costs are summed in
        // the long representation returned by getLongRepresentationOfCurrency.
        long nWorkTotal, nWorkDone, nWorkRemaining, nWorkPlanned;
        long nWorkPlannedCost, nWorkDoneCost, nWorkRemainingCost;
        // With zero user rows every total stays 0. That later makes null the percentages divided
        // by planned work, planned cost or total work, including percent complete.
        nWorkDone = nWorkRemaining = nWorkTotal = nWorkPlanned = 0;
        nWorkDoneCost = nWorkRemainingCost = nWorkPlannedCost = 0;
        // Column indexes are resolved once before the loop; only the hourly cost is fetched by
        // name on each row.
        final int nWorkDoneColumnIndex = userWorkData.findColumn(COLNAME_USER_WORK_DONE);
        final int nWorkPlannedColumnIndex = userWorkData.findColumn(COLNAME_USER_PLANNED);
        final int nWorkRemainingColumnIndex = userWorkData.findColumn(COLNAME_USER_WORK_REMAINING);
        // The same precision flag is passed to every currency conversion in this method, because
        // values go into and come out of the long representation under it and must use one scale
        // throughout.
        final boolean shouldCurrencyValuesBeOutputToTwoDecimalPlaces = formatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces();

        long nHourlyCost;
        // Each row holds one user's totals from the SQL query, so this loop adds users, not
        // issues.
        for (int row = 0; row < userWorkData.getCountRows(); row++) {
            // Values are read through Number so any numeric type the database returns for SUM is
            // accepted; longValue drops any fractional part.
            final long nUserWorkDone = ((Number)userWorkData.getObject(row, nWorkDoneColumnIndex)).longValue();
            final long nUserWorkPlanned = ((Number)userWorkData.getObject(row, nWorkPlannedColumnIndex)).longValue();
            final long nUserWorkRemaining = ((Number)userWorkData.getObject(row, nWorkRemainingColumnIndex)).longValue();
            // A null hourly cost adds the user's work without its cost. longValue drops any
            // fractional part of the hourly cost.
            nHourlyCost = (userWorkData.getObject(row, COLNAME_USER_HOURLY_COST) == null) ? 0 : ((Number)userWorkData.getObject(row, COLNAME_USER_HOURLY_COST)).longValue();

            //work planned
            nWorkPlanned += nUserWorkPlanned;
            // Cost is rounded per user before it is added, so the total is the sum of rounded user
            // costs. For example, two users each with 3 work at hourly cost 7 add
            // calculateCurrencyRoundedCost(3, 7, flag) twice, not one rounded cost for 6 work.
            nWorkPlannedCost += XMLGeneratorUtils.getLongRepresentationOfCurrency(
                XMLGeneratorUtils.calculateCurrencyRoundedCost(nUserWorkPlanned, nHourlyCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
                shouldCurrencyValuesBeOutputToTwoDecimalPlaces);

            //work remaining
            nWorkRemaining += nUserWorkRemaining;
            // Remaining cost follows the same per-user rounding and is later added to done cost to
            // form total cost.
            nWorkRemainingCost += XMLGeneratorUtils.getLongRepresentationOfCurrency(
                XMLGeneratorUtils.calculateCurrencyRoundedCost(nUserWorkRemaining, nHourlyCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
                shouldCurrencyValuesBeOutputToTwoDecimalPlaces);

            //work done
            nWorkDone += nUserWorkDone;
            // Done cost feeds both the total cost and the planned remaining cost, which is floored
            // at zero further down.
            nWorkDoneCost += XMLGeneratorUtils.getLongRepresentationOfCurrency(
                XMLGeneratorUtils.calculateCurrencyRoundedCost(nUserWorkDone, nHourlyCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
                shouldCurrencyValuesBeOutputToTwoDecimalPlaces);
        }

        //retrieve baseline planned work and baseline planned work cost
        Double dBaselineWorkDoneCost = null;
        // These defaults stand for a milestone without exactly one baseline row: null baseline
        // costs and zero baseline work, and that zero makes both baseline work percentages null
        // below.
        Double dBaselineWorkPlannedCost = null;
        long nBaselineWorkPlanned = 0;
        // Baseline values are read here only when the baseline details hold exactly one row.
        if (baselineDetails.getCountRows() == 1) {
            nBaselineWorkPlanned = ((Long)baselineDetails.getObject(0, COLNAME_WORK_PLANNED));
            Long nBaselineWorkPlannedCost = (Long)baselineDetails.getObject(0, COLNAME_WORK_PLANNED_COST);
            // A null planned cost leaves dBaselineWorkPlannedCost null, so the
            // total-cost-to-baseline variance and its percentage also stay null.
            if (nBaselineWorkPlannedCost != null) {
                dBaselineWorkPlannedCost = XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                    nBaselineWorkPlannedCost,
                    shouldCurrencyValuesBeOutputToTwoDecimalPlaces);
            }
            // The baseline done cost becomes the BaselineWorkDoneCost value, the last but one
            // entry of the record.
            dBaselineWorkDoneCost = XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                (Long)baselineDetails.getObject(0, COLNAME_WORK_DONE_COST),
                shouldCurrencyValuesBeOutputToTwoDecimalPlaces);
        }

        //Work Total = Work Done + Work Remaining
        nWorkTotal = nWorkDone + nWorkRemaining;
        //Work Total Cost = Work Done Cost + Work Remaining Cost
        long nWorkTotalCost = nWorkDoneCost + nWorkRemainingCost;

        //Work Total To Planned Variance = Work Total - Work Planned
        long nWorkTotalToPlannedVariance = nWorkTotal - nWorkPlanned;
        //Work Total To Planned Variance Percentage (e.g. ((4200 - 4100) / 4100 * 100) = 2.4%)
        Integer nWorkTotalToPlannedVariancePercentage = (nWorkPlanned == 0) ? null : XMLGeneratorUtils.roundedPercentage(nWorkTotalToPlannedVariance, nWorkPlanned);
        //Work Total Cost To Planned Cost Variance = WorkTotalCost - PlannedWorkCost
        long nWorkTotalCostToPlannedCostVariance = nWorkTotalCost - nWorkPlannedCost;
        //Work Total Cost To Planned Cost Variance Percentage
        Integer nWorkTotalCostToPlannedCostVariancePercentage = (nWorkPlannedCost == 0) ? null : XMLGeneratorUtils.roundedPercentage(nWorkTotalCostToPlannedCostVariance, nWorkPlannedCost);
        //Work Total To Baseline Variance = WorkTotal - WorkBaseline
        long nWorkTotalToBaselineVariance = nWorkTotal - nBaselineWorkPlanned;
        //Work Total To Baseline Variance Percentage (e.g. ((4200 - 4100) / 4100 * 100) = 2.4%)
        Integer nWorkTotalToBaselineVariancePercentage = (nBaselineWorkPlanned == 0) ? null : XMLGeneratorUtils.roundedPercentage(nWorkTotalToBaselineVariance, nBaselineWorkPlanned);
        // Computed in the long representation: the baseline cost is converted back to long,
        // subtracted from the total cost, and the difference converted to currency once. For
        // example, a total cost representing 1200 and a baseline representing 1000 give a variance
        // representing 200.
        Double dWorkTotalCostToBaselineCostVariance = null;
        //calculate workTotalCostToBaselineCostVariance
        if (dBaselineWorkPlannedCost != null) {
            dWorkTotalCostToBaselineCostVariance = XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                nWorkTotalCost
                    - XMLGeneratorUtils.getLongRepresentationOfCurrency(dBaselineWorkPlannedCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
                shouldCurrencyValuesBeOutputToTwoDecimalPlaces);
        }
        //calculate workTotalCostToBaselineCostVariancePercentage (if dBaselineWorkPlannedCost is greater than 0)
        Integer nWorkTotalCostToBaselineCostVariancePercentage = null;
        // Requiring a positive baseline cost keeps roundedPercentage from being given a zero or
        // negative base; otherwise the percentage stays null.
        if (dBaselineWorkPlannedCost != null && dBaselineWorkPlannedCost > 0.00) {
            nWorkTotalCostToBaselineCostVariancePercentage = XMLGeneratorUtils.roundedPercentage(dWorkTotalCostToBaselineCostVariance, dBaselineWorkPlannedCost);
        }

        //Planned Work Remaining Cost: Work Planned Cost - Work Done Cost
        //NOTE: If the user's work done are greater than their work planned, we zero the result as users have completed more work than they planned for.
        long nPlannedWorkRemainingCost = Math.max(0, nWorkPlannedCost - nWorkDoneCost);
        //Planned Work Total: Work Planned
        long nPlannedWorkTotal = nWorkPlanned;
        //Planned Work Total Cost: Work Planned Cost
        long nPlannedWorkTotalCost = nWorkPlannedCost;

        //Baseline Work Remaining: Baseline Work Planned - Baseline Work Done
        Long nBaselineWorkRemaining = (long)0;
        // Baseline remaining is floored at zero, so baseline planned 40 with baseline done 55
        // gives 0, not -15. Without exactly one row it stays 0 rather than null.
        if (baselineDetails.getCountRows() == 1) {
            Long nBaselinePlanned = (Long)baselineDetails.getObject(0, COLNAME_WORK_PLANNED);
            Long nBaselineWorkDone = (Long)baselineDetails.getObject(0, COLNAME_WORK_DONE);
            // These assertions, like the others in this method, run only when assertions are
            // enabled.
            assert nBaselinePlanned != null;
            assert nBaselineWorkDone != null;

            nBaselineWorkRemaining = Math.max(0, nBaselinePlanned - nBaselineWorkDone);
        }

        //Baseline Work Remaining Cost: Baseline Work Planned Cost - Baseline Work Done Cost
        Double dBaselineWorkRemainingCost = null;
        // Remaining baseline cost is the zero-floored difference of the long planned and done
        // costs, converted to currency; it stays null without exactly one row.
        if (baselineDetails.getCountRows() == 1) {
            Long nBaselineWorkPlannedCost = (Long)baselineDetails.getObject(0, COLNAME_WORK_PLANNED_COST);
            Long nBaselineWorkDoneCost = (Long)baselineDetails.getObject(0, COLNAME_WORK_DONE_COST);
            assert nBaselineWorkPlannedCost != null;
            assert nBaselineWorkDoneCost != null;

            dBaselineWorkRemainingCost = XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                Math.max(0, nBaselineWorkPlannedCost - nBaselineWorkDoneCost),
                shouldCurrencyValuesBeOutputToTwoDecimalPlaces);
        }

        //Baseline Work Total: Baseline Work Planned
        Long nBaselineWorkTotal = null;
        // Baseline work total is the baseline planned work itself, and it is null rather than zero
        // without exactly one row, unlike nBaselineWorkRemaining.
        if (baselineDetails.getCountRows() == 1) {
            nBaselineWorkTotal = (Long)baselineDetails.getObject(0, COLNAME_WORK_PLANNED);
            assert nBaselineWorkTotal != null;
        }

        //Baseline Work Total Cost: Baseline Work Planned Cost
        Double dBaselineWorkTotalCost = null;
        // Baseline total cost is the baseline planned cost converted to currency, the same
        // quantity as dBaselineWorkPlannedCost read through a separate lookup.
        if (baselineDetails.getCountRows() == 1) {
            Long nBaselineWorkPlannedCost = (Long)baselineDetails.getObject(0, COLNAME_WORK_PLANNED_COST);
            assert nBaselineWorkPlannedCost != null;
            dBaselineWorkTotalCost = XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                nBaselineWorkPlannedCost,
                shouldCurrencyValuesBeOutputToTwoDecimalPlaces);
        }

        //Work Planned To Baseline Variance = WorkPlanned - WorkBaseline
        long nWorkPlannedToBaselineVariance = nWorkPlanned - nBaselineWorkPlanned;
        //Work Planned Cost To Baseline Cost Variance = WorkPlannedCost - WorkBaselineCost
        //NOTE: default value is null if user has no baseline record.
        Double dWorkPlannedCostToBaselineCostVariance = null;
        // Planned cost minus baseline planned cost, worked in the long representation like the
        // total-cost variance above; it stays null without exactly one row.
        if (baselineDetails.getCountRows() == 1) {
            dWorkPlannedCostToBaselineCostVariance = XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                nWorkPlannedCost
                    - XMLGeneratorUtils.getLongRepresentationOfCurrency(dBaselineWorkPlannedCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
                shouldCurrencyValuesBeOutputToTwoDecimalPlaces);
        }
        //Work Planned To Baseline Variance Percentage (e.g. ((4200 - 4100) / 4100 * 100) = 2.4%)
        //NOTE: value is null if the baseline work planned is 0.
        Integer nWorkPlannedToBaselineVariancePercentage = (nBaselineWorkPlanned == 0) ? null : XMLGeneratorUtils.roundedPercentage(nWorkPlannedToBaselineVariance, nBaselineWorkPlanned);
        //Work Planned Cost To Baseline Cost Variance Percentage
        //NOTE: default value is null, if user has no baseline record.
        Integer nWorkPlannedCostToBaselineCostVariancePercentage = null;
        // The percentage is set only when exactly one baseline row exists and its planned cost is
        // above zero, so a zero baseline cost yields null instead of dividing by zero.
        if (baselineDetails.getCountRows() == 1 && dBaselineWorkPlannedCost > 0.0) {
            nWorkPlannedCostToBaselineCostVariancePercentage = XMLGeneratorUtils.roundedPercentage(dWorkPlannedCostToBaselineCostVariance, dBaselineWorkPlannedCost);
        }

        //milestone percent complete = [work done] / ([work done] + [work remaining])
        Integer nPercentComplete = (nWorkTotal == 0) ? null : XMLGeneratorUtils.roundedPercentage(nWorkDone, nWorkTotal);

        //no work done
        boolean gNoWorkDone = (nWorkDone == 0);
        //no work remaining
        boolean gNoWorkRemaining = nWorkRemaining == 0;

        //the below dates are pulled from the cached scheduler and the baseline details.

        //Actual Or Expected Start Date
        java.sql.Timestamp tsActualOrExpectedStartDate = scheduler.getActualOrScheduledStartDateForMilestone(iMilestoneId, false);
        //Baseline Start Date = [Baseline Date].PlannedStartDateTime
        java.sql.Timestamp tsBaselineStartDate = null;
        // Baseline start and end dates are read from the first row whenever any row exists, unlike
        // the exactly-one checks above, and the values read may themselves be null.
        if (baselineDetails.getCountRows() != 0) {
            tsBaselineStartDate = (java.sql.Timestamp)baselineDetails.getObject(0, "PlannedStartDateTime");
        }
        //Desired End Date
        java.sql.Timestamp tsDesiredEndDate = scheduler.getDesiredEndDateForMilestone(iMilestoneId);
        //Actual Or Expected End Date
        java.sql.Timestamp tsActualOrExpectedEndDate = scheduler.getActualOrScheduledEndDateForMilestone(iMilestoneId, false);
        //Actual Or Planned End Date
        java.sql.Timestamp tsActualOrPlannedEndDate = scheduler.getActualOrScheduledEndDateForMilestone(iMilestoneId, true);
        //Baseline End Date = [Baseline Date].PlannedCompletionDateTime
        java.sql.Timestamp tsBaselineEndDate = null;
        if (baselineDetails.getCountRows() != 0) {
            tsBaselineEndDate = (java.sql.Timestamp)baselineDetails.getObject(0, "PlannedCompletionDateTime");
        }
        //Actual Or Expected Duration = Duration(Actual Or Expected Start Date, Actual Or Expected End Date) (in days)
        Long nActualOrExpectedDuration = XMLGeneratorUtils.getDurationAsDays(tsActualOrExpectedStartDate, tsActualOrExpectedEndDate);
        //Planned Duration = Duration(Actual Or Expected Start Date, Actual Or Planned End Date) (in days)
        Long nPlannedDuration = XMLGeneratorUtils.getDurationAsDays(tsActualOrExpectedStartDate, tsActualOrPlannedEndDate);
        //Baseline Duration = Duration(Baseline Start Date, Baseline End Date) (in days)
        Long nBaselineDuration = null;
        // Baseline duration needs both dates. If either is missing it stays null, and so do both
        // baseline duration variances and their percentages.
        if (tsBaselineEndDate != null && tsBaselineStartDate != null) {
            nBaselineDuration = XMLGeneratorUtils.getDurationAsDays(tsBaselineStartDate, tsBaselineEndDate);
        }
        //Actual Or Expected To Planned Variance = Variance(Actual Or Expected Duration, Planned Duration) (in days)
        Long nActualOrExpectedToPlannedVariance = XMLGeneratorUtils.getDurationVariance(nActualOrExpectedDuration, nPlannedDuration);
        //Actual Or Expected To Baseline Variance = Variance(Actual Or Expected Duration, Baseline Duration)
        Long nActualOrExpectedToBaselineVariance = null;
        //Planned To Baseline Variance = Variance(Planned Duration, Baseline Duration)
        Long nPlannedToBaselineVariance = null;
        // Both variances compare against the same baseline duration: actual-or-expected against
        // baseline, and planned against baseline.
        if (nBaselineDuration != null) {
            nActualOrExpectedToBaselineVariance = XMLGeneratorUtils.getDurationVariance(nActualOrExpectedDuration, nBaselineDuration);
            nPlannedToBaselineVariance = XMLGeneratorUtils.getDurationVariance(nPlannedDuration, nBaselineDuration);
        }
        //Actual Or Expected To Planned Variance Percentage = Percentage(Actual Or Expected Duration, Planned Duration)
        Integer nActualOrExpectedToPlannedVariancePercentage = XMLGeneratorUtils.getDurationVariancePercentage(nActualOrExpectedDuration, nPlannedDuration);
        //Actual Or Expected To Baseline Variance Percentage = Percentage(Actual Or Expected Duration, Baseline Duration)
        Integer nActualOrExpectedToBaselineVariancePercentage = null;
        //Planned To Baseline Variance Percentage
        Integer nPlannedToBaselineVariancePercentage = null;
        // The percentages follow the same null rule as the baseline variances above.
        if (nBaselineDuration != null) {
            nActualOrExpectedToBaselineVariancePercentage = XMLGeneratorUtils.getDurationVariancePercentage(nActualOrExpectedDuration, nBaselineDuration);
            nPlannedToBaselineVariancePercentage = XMLGeneratorUtils.getDurationVariancePercentage(nPlannedDuration, nBaselineDuration);
        }
        //insufficient allocation to complete expected work
        boolean gInsufficientAllocationToCompleteExpectedWorkOnMilestone = scheduler.getActualOrScheduledEndDateForProject(false).equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE);
        //insufficient allocation to begin work on the milestone
        boolean gInsufficientAllocationToBeginWorkOnMilestone = scheduler.getActualOrScheduledEndDateForProject(false).equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE);

        //insufficient allocation to complete planned work on the milestone
        boolean gInsufficientAllocationToCompletePlannedWorkOnMilestone = scheduler.getActualOrScheduledEndDateForProject(true).equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE);

        //insufficient allocation to complete baseline work on the milestone
        //NOTE: this just mirrors the planned work (it will be based on the planned end dates)
        boolean gInsufficientAllocationToCompleteBaselineWorkOnMilestone = gInsufficientAllocationToCompletePlannedWorkOnMilestone;

        //milestone has unassigned tasks
        boolean gHasUnassignedWorkRemaining = scheduler.doesMilestoneHaveUnassignedTasks(iMilestoneId);

        //has milestones with unassigned work remaining baseline date (if this record exists in the in-memory result set)
        Boolean gHasMilestonesWithUnassignedWorkRemainingBaselineDate = false;
        // Defaults to false when there is not exactly one baseline row; with one row it takes the
        // row's HasUnassignedWorkRemaining value, which the Boolean cast passes through even when
        // null.
        if (baselineDetails.getCountRows() == 1) {
            gHasMilestonesWithUnassignedWorkRemainingBaselineDate = (Boolean)baselineDetails.getObject(0, "HasUnassignedWorkRemaining");
        }
        // Starts-together is forced to false for the milestone that is first in the project plan;
        // every other milestone reports its own starts-together type from the scheduler's project
        // info.
        Boolean gStartsTogether;
        if(Boolean.valueOf(scheduler.getProjectInfo().getMilestoneById(iMilestoneId).isFirstInProjectPlan())){
            gStartsTogether = false;
        }else{
            gStartsTogether = scheduler.getProjectInfo().getMilestoneById(iMilestoneId).isOfTypeStartsTogether();
        }

        //Array to hold the resultant row
        final Object[] OItems = {
            nBaselineWorkPlanned,
            nWorkPlanned,
            nWorkDone,
            nWorkRemaining,
            nWorkTotal,
            nWorkTotalToPlannedVariance,
            nWorkTotalToPlannedVariancePercentage,
            nWorkTotalToBaselineVariance,
            nWorkTotalToBaselineVariancePercentage,
            nPlannedWorkTotal,
            nBaselineWorkRemaining,
            nBaselineWorkTotal,
            nWorkPlannedToBaselineVariance,
            nWorkPlannedToBaselineVariancePercentage,
            dBaselineWorkPlannedCost,
            XMLGeneratorUtils.getCurrencyFromLongRepresentation(nWorkPlannedCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
            XMLGeneratorUtils.getCurrencyFromLongRepresentation(nWorkDoneCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
            XMLGeneratorUtils.getCurrencyFromLongRepresentation(nWorkRemainingCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
            XMLGeneratorUtils.getCurrencyFromLongRepresentation(nWorkTotalCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
            XMLGeneratorUtils.getCurrencyFromLongRepresentation(nWorkTotalCostToPlannedCostVariance, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
            nWorkTotalCostToPlannedCostVariancePercentage,
            dWorkTotalCostToBaselineCostVariance,
            nWorkTotalCostToBaselineCostVariancePercentage,
             XMLGeneratorUtils.getCurrencyFromLongRepresentation(nPlannedWorkRemainingCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
             XMLGeneratorUtils.getCurrencyFromLongRepresentation(nPlannedWorkTotalCost, shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
            dBaselineWorkRemainingCost,
            dBaselineWorkTotalCost,
            dWorkPlannedCostToBaselineCostVariance,
            nWorkPlannedCostToBaselineCostVariancePercentage,
            nPercentComplete,
            tsActualOrExpectedStartDate,
            tsDesiredEndDate,
            tsActualOrExpectedEndDate,
            nActualOrExpectedDuration,
            nActualOrExpectedToPlannedVariance,
            nActualOrExpectedToPlannedVariancePercentage,
            nActualOrExpectedToBaselineVariance,
            nActualOrExpectedToBaselineVariancePercentage,
            tsActualOrPlannedEndDate,
            nPlannedDuration,
            nPlannedToBaselineVariance,
            nPlannedToBaselineVariancePercentage,
            tsBaselineStartDate,
            tsBaselineEndDate,
            nBaselineDuration,
            gNoWorkDone,
            gNoWorkRemaining,
            gInsufficientAllocationToBeginWorkOnMilestone,
            gInsufficientAllocationToCompleteExpectedWorkOnMilestone,
            gInsufficientAllocationToCompletePlannedWorkOnMilestone,
            gInsufficientAllocationToCompleteBaselineWorkOnMilestone,
            gHasUnassignedWorkRemaining,
            gHasMilestonesWithUnassignedWorkRemainingBaselineDate,
            dBaselineWorkDoneCost,
            gStartsTogether
        };
        // Positional: element i is written under COLNAMES[i] by XMLSAXAddData.addItems, so both
        // arrays hold 55 entries in the same order, and a new column must be added to both at the
        // same index. Cost entries are still present here for users without cost permission; the
        // formatter drops them on output.
        return OItems;
    }
}
