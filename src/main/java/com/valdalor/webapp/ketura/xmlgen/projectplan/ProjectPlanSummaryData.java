/*
 * Builds a project plan summary and streams it as SAX items through a KeturaSAXFormatterImpl.
 * generateSAX reads the plan id from the request, gets a scheduler for that plan, and runs two
 * per-user aggregate queries. calculateTotalsAndAddThemToOutput adds a baseline row, issue counts
 * and scheduler dates. It derives work and cost totals, variances against planned and baseline
 * figures, durations in days and allocation flags. Every value is computed before the first item
 * is written. Which cost items carry values depends on an exclusion list chosen from the user's
 * permission to view cost, and the order of the formatter calls fixes the order of the output
 * items.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.calculateCurrencyRoundedCost;
import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.doesUserHasPermissionToViewCost;
import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.ensureSchedulerForAProjectPlanExistsInRequest;
import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.getBaselineDate;
import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.getCurrencyFromLongRepresentation;
import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.getDurationAsDays;
import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.getDurationVariance;
import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.getDurationVariancePercentage;
import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.getLongRepresentationOfCurrency;
import static com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.roundedPercentage;

/**
 * Holds no instance fields, only static constants, so each call keeps all of its working values in
 * local variables and nothing carries over between requests.
 */
public class ProjectPlanSummaryData
   implements IXMLSAXRecordGenerator
   {
   /**
    * Empty; there is no per-instance state to set up.
    */
   public ProjectPlanSummaryData()
      {
      }

   /**
    * Returns the same static array for every call, without using the context, request or data
    * item, so the required permission does not change with the plan being viewed.
    */
   public PermissionBase[] getRequiredPermissions(
      ServletContext servletContext,
      HttpServletRequest request,
      KtDataItem dataItem)
      {
      return m_aiRequiredPermissions;
      }

   /**
    * Entry point. Unless only the schema is wanted, it resolves the plan id, obtains the
    * scheduler, runs the task and work-entry aggregates, and hands everything to
    * calculateTotalsAndAddThemToOutput. Nothing is written to the content handler in this method
    * itself.
    */
   public void generateSAX(
      IDatabase databaseManager,
      Connection connection,
      KtDataItem dataItem,
      ContentHandler contentHandler,
      ServletContext servletContext,
      HttpServletRequest request,
      HttpServletResponse response,
      boolean schemaOnly)
      throws SQLException, ApplicationException, SAXException
      {
      // A schema-only request emits nothing.
      if (schemaOnly)
         return;

      Integer iProjectPlanId;
      // This one id drives the scheduler lookup, both aggregate queries, the baseline lookup and
      // the issue counts, so every figure written refers to the same plan.
      iProjectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);

      // The scheduler is fetched before any totals because calculateTotalsAndAddThemToOutput reads
      // desired, actual and scheduled dates and the unassigned-task state from it.
      Scheduler scheduler = ensureSchedulerForAProjectPlanExistsInRequest(databaseManager, connection, request, iProjectPlanId);

      // Checked only when assertions are enabled; with them off, a null scheduler would first fail
      // at the scheduler calls in calculateTotalsAndAddThemToOutput.
      assert scheduler != null;

      // Each query gets a one-element parameter array because its SQL has exactly one placeholder,
      // the plan id in the join condition on tblMilestones.
      InMemoryResultSet taskTotals = getTaskTotals(databaseManager, connection, new Object[] {iProjectPlanId});

      InMemoryResultSet workEntryTotals = getWorkEntryTotals(databaseManager, connection, new Object[] {iProjectPlanId});

      // The last argument picks the exclusion list. A user allowed to view cost gets the
      // formatter's NONE constant, and any other user gets the cost column list at the bottom of
      // this class, which later decides every shouldColumnBeOutput branch.
      calculateTotalsAndAddThemToOutput(contentHandler, databaseManager, connection, request, servletContext,
                                        taskTotals, workEntryTotals, iProjectPlanId, scheduler,
                                        doesUserHasPermissionToViewCost(databaseManager, connection, request) ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE
                                                                                                              : ProjectPlanSummaryData.COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST);
      }

   /**
    * Does all arithmetic and then all output. It sums the per-user rows, reads at most one
    * baseline row, and derives variances and percentages. It also takes dates and durations from
    * the scheduler and only then emits items. Costs are summed as longs from
    * getLongRepresentationOfCurrency and turned back into Double only for variances and output.
    */
   private void calculateTotalsAndAddThemToOutput(
      ContentHandler contentHandler,
      IDatabase databaseManager,
      Connection connection,
      HttpServletRequest request,
      ServletContext servletContext,
      InMemoryResultSet taskTotals,
      InMemoryResultSet workEntryTotals,
      Integer iProjectPlanId,
      Scheduler scheduler,
      String []aColumnsNotToBeOutput)
      throws SAXException, SQLException, ApplicationException
      {

      // Looks up the baseline row for the date that getBaselineDate returns, given the request,
      // the context and the resolved project page location. Work and cost figures treat it as a
      // baseline only when it has exactly one row, but the baseline dates further down only need a
      // non-zero row count.
      InMemoryResultSet baselineDetails = ProjectPlan.getBaselineDetails(databaseManager, connection, iProjectPlanId, getBaselineDate(databaseManager,
                                                                                                                                     connection,
                                                                                                                                     request,
                                                                                                                                     servletContext,
                                                                                                                                     URIs.getLocation(request,
                                                                                                                                                      "/Projects/ProjectF.xml")));

      // The formatter carries the request's preferred locale and the exclusion list; its
      // shouldColumnBeOutput answers from that list.
      KeturaSAXFormatterImpl keturaSAXFormatter = new KeturaSAXFormatterImpl(databaseManager, connection,
                                                                             Localization.getPreferredSupportedLocaleFromRequest(servletContext, request),
                                                                             aColumnsNotToBeOutput);

      // Read once and passed to every currency conversion below, so the long sums and their
      // conversions back to Double all use one precision setting.
      boolean bOutputCurrencyValuesToTwoDecimalPlaces = keturaSAXFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces();

      // Running totals over the work-entry rows: work done in work units and its cost in the long
      // currency form.
      long lTotalWorkDone = 0;
      long lTotalWorkDoneCost = 0;

      //Getting total actual work done and taking the hourly cost into consideration
      for (int iRow = 0; iRow < workEntryTotals.getCountRows(); iRow++)
         {
         // WorkDone is read as a non-null Number; a null sum would throw at longValue.
         long lWorkDone = ((Number) workEntryTotals.getObject(iRow, COLNAME_WORK_ENTRY_USER_WORK_DONE)).longValue();

         Number numberHourlyCost = (Number) workEntryTotals.getObject(iRow, COLNAME_WORK_ENTRY_USER_HOURLY_COST);

         // A row whose HourlyCost is null adds neither its work nor its cost, so the work-done
         // total counts only users with an hourly cost. Example: rows (work 10, cost 5) and (work
         // 4, null) give a work-done total of 10, not 14.
         if (numberHourlyCost != null)
            {
            long lHourlyCost = numberHourlyCost.longValue();

            lTotalWorkDone += lWorkDone;
            // Each row's cost comes from calculateCurrencyRoundedCost and is converted to the long
            // form before adding, so the total builds up as longs, one per-user amount at a time.
            lTotalWorkDoneCost += getLongRepresentationOfCurrency(calculateCurrencyRoundedCost(lWorkDone, lHourlyCost,
                                                                                               bOutputCurrencyValuesToTwoDecimalPlaces),
                                                                  bOutputCurrencyValuesToTwoDecimalPlaces);
            }
         }

      // Totals over task rows: planned and remaining work, and the costs of each in the long
      // currency form.
      long lTotalWorkRemaining = 0;
      long lTotalWorkPlanned = 0;
      long lTotalWorkRemainingCost = 0;
      long lTotalWorkPlannedCost = 0;

      //Getting total planned work and total work remaining and taking the hourly cost into consideration
      for (int iRow = 0; iRow < taskTotals.getCountRows(); iRow++)
         {
         // Both sums are read as non-null Numbers. The task query gives one row per user and
         // hourly cost, covering every issue of every milestone in the plan.
         long lPlannedWork = ((Number) taskTotals.getObject(iRow, COLNAME_TASKS_USER_PLANNED_TOTAL)).longValue();
         long lRemainingWork = ((Number) taskTotals.getObject(iRow, COLNAME_TASKS_USER_REMAINING_TOTAL)).longValue();
         // A task row whose HourlyCost is null still adds its work, but its cost is skipped, as in
         // the work-entry loop above.
         Number numberHourlyCost = (Number) taskTotals.getObject(iRow, COLNAME_TASKS_USER_HOURLY_COST);
         // The zero default never enters a sum, because both cost additions below are guarded by
         // the same null test.
         long lHourlyCost = (numberHourlyCost != null) ? numberHourlyCost.longValue() : 0;

         // Planned and remaining work are added for every row. Unlike the work-done total, these
         // totals therefore include users without an hourly cost.
         lTotalWorkPlanned += lPlannedWork;
         if (numberHourlyCost != null)
            lTotalWorkPlannedCost += getLongRepresentationOfCurrency(calculateCurrencyRoundedCost(lPlannedWork, lHourlyCost, bOutputCurrencyValuesToTwoDecimalPlaces),
                                                                  bOutputCurrencyValuesToTwoDecimalPlaces);

         lTotalWorkRemaining += lRemainingWork;

         if (numberHourlyCost != null)
            lTotalWorkRemainingCost += getLongRepresentationOfCurrency(calculateCurrencyRoundedCost(lRemainingWork, lHourlyCost, bOutputCurrencyValuesToTwoDecimalPlaces),
                                                                    bOutputCurrencyValuesToTwoDecimalPlaces);
         }

      // Null means no usable baseline cost. The variance code below tests dBaselineWorkTotalCost
      // for null to decide whether a cost variance against the baseline is computed.
      Double dBaselineWorkTotalCost = null;
      Double dBaselineWorkDoneCost = null;

      // Stays 0 without a baseline row. Then every percentage against the baseline work total
      // comes out null, and every variance against it equals the current figure itself.
      long iBaselineWorkTotal = 0;

      // Only exactly one row counts as a baseline; zero or several rows leave these three values
      // at their defaults.
      if (baselineDetails.getCountRows() == 1)
         {
         Long lWorkTotalCost = (Long) baselineDetails.getObject(0, COLNAME_WORK_PLANNED_COST);

         // Unboxing throws if WorkPlanned is null, so that column must be filled whenever a
         // baseline row exists.
         iBaselineWorkTotal = (Long) baselineDetails.getObject(0, COLNAME_WORK_PLANNED);

         // Baseline planned cost may be null; dBaselineWorkTotalCost then stays null and the
         // total-cost variance against baseline is written as null.
         if (lWorkTotalCost != null)
            dBaselineWorkTotalCost = getCurrencyFromLongRepresentation(lWorkTotalCost, bOutputCurrencyValuesToTwoDecimalPlaces);

         dBaselineWorkDoneCost = getCurrencyFromLongRepresentation((Long) baselineDetails.getObject(0, COLNAME_WORK_DONE_COST),
                                                                   bOutputCurrencyValuesToTwoDecimalPlaces);
         }

      // Expected total work is work done plus work remaining, and its cost is done cost plus
      // remaining cost. Example: done 30, remaining 90 and planned 100 give an iTotal of 120 and a
      // variance of 20.
      long iTotal = lTotalWorkDone + lTotalWorkRemaining;
      long lTotalCost = lTotalWorkDoneCost + lTotalWorkRemainingCost;
      long lVarianceWorkTotalToWorkTotalPlanned = iTotal - lTotalWorkPlanned;

      // Null instead of a percentage when nothing is planned, so roundedPercentage never gets a
      // zero divisor. With the example above it receives 20 and 100.
      Integer iVarianceWorkTotalToWorkTotalPlannedPercentage = (lTotalWorkPlanned == 0) ? null : roundedPercentage(lVarianceWorkTotalToWorkTotalPlanned,
                                                                                                                   lTotalWorkPlanned);
      // Stays in the long currency form: total cost minus planned cost.
      long lVarianceCostTotalToPlannedCostTotal = lTotalCost - lTotalWorkPlannedCost;

      // Same zero guard on planned cost. A plan whose users all lack an hourly cost has a planned
      // cost of 0 and gets null here.
      Integer iVarianceCostTotalToTotalPlannedCostPercentage = (lTotalWorkPlannedCost == 0) ? null
                                                                                            : roundedPercentage(lVarianceCostTotalToPlannedCostTotal,
                                                                                                                lTotalWorkPlannedCost);
      // Against the baseline work total. Without a baseline this is iTotal minus 0.
      long lVarianceWorkTotalToBaselineTotalWork = iTotal - iBaselineWorkTotal;

      // Null when the baseline work total is 0, which includes the case with no baseline row.
      Integer iVarianceWorkTotalPercentage = (iBaselineWorkTotal == 0) ? null : roundedPercentage(lVarianceWorkTotalToBaselineTotalWork, iBaselineWorkTotal);

      Double dVarianceWorkTotalCostToBaselineWorkTotalCostCost = null;

      // Only with a baseline cost: it is turned back into the long form so the subtraction from
      // lTotalCost happens in longs, and the difference is converted to a Double for output.
      if (dBaselineWorkTotalCost != null)
         {
         dVarianceWorkTotalCostToBaselineWorkTotalCostCost = getCurrencyFromLongRepresentation(lTotalCost - getLongRepresentationOfCurrency(dBaselineWorkTotalCost,
                                                                                                                                            bOutputCurrencyValuesToTwoDecimalPlaces),
                                                                                              bOutputCurrencyValuesToTwoDecimalPlaces);
         }

      Integer iVarianceCostTotalToTotalBaselineCostPercentage = null;

      // Requires a positive baseline cost, which also rules out null; a zero or negative baseline
      // cost leaves the percentage null.
      if ((dBaselineWorkTotalCost != null) && (dBaselineWorkTotalCost > 0.0))
         iVarianceCostTotalToTotalBaselineCostPercentage = roundedPercentage(dVarianceWorkTotalCostToBaselineWorkTotalCostCost, dBaselineWorkTotalCost);

      // A cost, not a work amount: planned cost minus the cost of work done, floored at zero.
      // Example: planned cost 500 and done cost 650 give 0 rather than -150. It is written as
      // PlannedWorkRemainingCost.
      long lTotalWorkPlannedRemaining = Math.max(0, lTotalWorkPlannedCost - lTotalWorkDoneCost);

      // Copies of the planned totals, written under the PlannedWorkTotal names and used for the
      // planned-to-baseline variances.
      long lWorkPlannedTotal = lTotalWorkPlanned;
      long lWorkPlannedTotalCost = lTotalWorkPlannedCost;

      // Starts at 0, so BaselineWorkRemaining is written as a number even without a baseline.
      Long lWorkBaselineRemaining = 0L;
      if (baselineDetails.getCountRows() == 1)
         {
         // Both values unbox in the subtraction, so a null column throws here; the asserts only
         // report it when assertions are enabled.
         var planned = (Long) baselineDetails.getObject(0, COLNAME_WORK_PLANNED);
         var done = (Long) baselineDetails.getObject(0, COLNAME_WORK_DONE);
         assert planned != null;
         assert done != null;
         // Planned minus done from the baseline row, floored at zero. Example: planned 80 and done
         // 95 give 0.
         lWorkBaselineRemaining = Math.max(0, planned - done);
         }

      // Null without a baseline row; otherwise the baseline's planned cost minus done cost,
      // floored at zero in long form and converted once.
      Double dWorkBaselineRemainingCost = null;

      if (baselineDetails.getCountRows() == 1)
         {
         var plannedCost = (Long) baselineDetails.getObject(0, COLNAME_WORK_PLANNED_COST);
         var doneCost = (Long) baselineDetails.getObject(0, COLNAME_WORK_DONE_COST);

         assert plannedCost != null;
         assert doneCost != null;

         dWorkBaselineRemainingCost = getCurrencyFromLongRepresentation(Math.max(0, plannedCost - doneCost), bOutputCurrencyValuesToTwoDecimalPlaces);
         }

      // A nullable Long kept apart from iBaselineWorkTotal, so BaselineWorkTotal can be written as
      // null rather than 0 when there is no baseline.
      Long lBaselineWorkTotal = null;

      if (baselineDetails.getCountRows() == 1)
         {
         lBaselineWorkTotal = (Long) baselineDetails.getObject(0, COLNAME_WORK_PLANNED);
         assert lBaselineWorkTotal != null;
         }

      // Converted from the same WorkPlannedCost column as dBaselineWorkTotalCost, but written
      // under BaselineWorkTotalCost.
      Double dBaselineWorkTotalCostTotal = null;

      if (baselineDetails.getCountRows() == 1)
         {
         Long lBaselineWorkPlannedCost = (Long) baselineDetails.getObject(0, COLNAME_WORK_PLANNED_COST);

         assert lBaselineWorkPlannedCost != null;

         dBaselineWorkTotalCostTotal = getCurrencyFromLongRepresentation(lBaselineWorkPlannedCost, bOutputCurrencyValuesToTwoDecimalPlaces);
         }

      // Planned work minus the baseline work total; without a baseline it equals the planned
      // total, because iBaselineWorkTotal is 0.
      long lVarianceWorkPlannedToBaselineWork = lWorkPlannedTotal - iBaselineWorkTotal;

      Double dVarianceWorkPlannedCostToBaselineWorkCost = null;

      // Planned cost minus baseline planned cost, subtracted in long form and converted back, and
      // computed only when a baseline row exists.
      if (baselineDetails.getCountRows() == 1)
         {
         dVarianceWorkPlannedCostToBaselineWorkCost = getCurrencyFromLongRepresentation(lWorkPlannedTotalCost - getLongRepresentationOfCurrency(dBaselineWorkTotalCost,
                                                                                                                                                 bOutputCurrencyValuesToTwoDecimalPlaces),
                                                                                        bOutputCurrencyValuesToTwoDecimalPlaces);
         }

      // Same zero guard as the work-total-to-baseline percentage.
      Integer iVarianceWorkPlannedToBaselineWorkPercentage = (iBaselineWorkTotal == 0) ? null : roundedPercentage(lVarianceWorkPlannedToBaselineWork,
                                                                                                                  iBaselineWorkTotal);

      Integer iVarianceWorkPlannedCostToBaselineWorkCostPercentage = null;

      // Needs both a baseline row and a positive baseline cost before the percentage is taken.
      if ((baselineDetails.getCountRows() == 1) && (dBaselineWorkTotalCost > 0.0))
         iVarianceWorkPlannedCostToBaselineWorkCostPercentage = roundedPercentage(dVarianceWorkPlannedCostToBaselineWorkCost, dBaselineWorkTotalCost);

      // Share of the expected total that is already done, null when done plus remaining is 0.
      // Example: done 30 with iTotal 120 passes 30 and 120 to roundedPercentage.
      Integer iPercentComplete = (iTotal == 0) ? null : roundedPercentage(lTotalWorkDone, iTotal);
      // Feeds the NoWorkDone item. Work done counts only rows with an hourly cost, as the first
      // loop shows.
      boolean bNoWorkDone = (lTotalWorkDone == 0);

      boolean bNoWorkRemaining = (lTotalWorkRemaining == 0);

      // The issue counts for the same plan.
      InMemoryResultSet totalCompletedIssuesAndIssueTotalForProject = ProjectPlan.getTotalCompletedIssuesAndIssueTotalForProject(databaseManager, connection,
                                                                                                                                iProjectPlanId);

      // Row 0 is read without checking the row count, so this lookup must return at least one row
      // with both counts non-null.
      Integer iTotalIssuesInactive = ((Number) totalCompletedIssuesAndIssueTotalForProject.getObject(0, COLNAME_TOTAL_ISSUES_INACTIVE)).intValue();
      Integer iTotalIssues = ((Number) totalCompletedIssuesAndIssueTotalForProject.getObject(0, COLNAME_TOTAL_ISSUES)).intValue();

      // Begin: Calculate notifications
      Timestamp desiredStart = scheduler.getDesiredStartDateForProject();
      // The boolean argument selects between two scheduler results. Values for false go to the
      // _WithoutUnassignedWork variables, and values for true go to actualOrExpectedEnd and
      // scheduledStart. The durations and variances below pair them the same way.
      Timestamp actualOrExpectedStart_WithoutUnassignedWork = scheduler.getActualOrScheduledStartDateForProject(false);
      Timestamp actualOrExpectedStart = null;
      // The baseline dates are read whenever the result set has any row, a looser test than the
      // exactly-one-row checks used for work and cost.
      if (0 != baselineDetails.getCountRows())
         {
         actualOrExpectedStart = (Timestamp) baselineDetails.getObject(0, COLNAME_ACTUAL_OR_EXPECTED_START_DATE);
         }
      Timestamp plannedStart = null;
      if (0 != baselineDetails.getCountRows())
         {
         // Read by a literal column name; the same value is written at the end as
         // PlannedStartDateTimeBaseline.
         plannedStart = (Timestamp) baselineDetails.getObject(0, "PlannedStartDateTime");
         }

      Timestamp desiredEnd = scheduler.getDesiredEndDateForProject();
      Timestamp actualOrExpectedEnd_WithoutUnassignedWork = scheduler.getActualOrScheduledEndDateForProject(false);
      Timestamp actualOrExpectedEnd = scheduler.getActualOrScheduledEndDateForProject(true);

      Timestamp scheduledStart = scheduler.getActualOrScheduledStartDateForProject(true);

      Timestamp baselineEnd = null;
      if (0 != baselineDetails.getCountRows())
         {
         // The baseline end date, also read by a literal column name.
         baselineEnd = (Timestamp) baselineDetails.getObject(0, "PlannedCompletionDateTime");
         }

      // Durations are in days from getDurationAsDays. The desired duration and both scheduler
      // durations are always computed, while the baseline duration needs both baseline dates.
      final Long desiredDuration = getDurationAsDays(desiredStart, desiredEnd);
      final Long actualOrExpectedDuration_WithoutUnassignedWork = getDurationAsDays(actualOrExpectedStart_WithoutUnassignedWork,
                                                                                    actualOrExpectedEnd_WithoutUnassignedWork);
      final Long actualOrExpectedDuration = getDurationAsDays(scheduledStart, actualOrExpectedEnd);
      Long baselineDuration = null;
      // Without both baseline dates baselineDuration stays null. That skips every baseline
      // duration variance below, and those items are written with null values.
      if ((baselineEnd != null) && (plannedStart != null))
         baselineDuration = getDurationAsDays(plannedStart, baselineEnd);

      // Desired Duration vs Actual or Expected Duration variance
      final Long actualOrExpectedDurationVariance_WithoutUnassignedWork = getDurationVariance(actualOrExpectedDuration_WithoutUnassignedWork, desiredDuration);
      // Arguments go compared value first, reference second: scheduler durations against desired
      // here, against baseline further down, and the scheduler's false view against its true view.
      final Long actualOrExpectedDurationVariance = getDurationVariance(actualOrExpectedDuration, desiredDuration);

      // Desired Duration vs Baseline Duration variance
      Long desiredDurationVarianceBaselineDuration = null;
      // Actual Duration vs Baseline Duration variance
      Long actualDurationVarianceBaselineDuration = null;
      // Actual or Planned Duration vs Baseline Duration variance
      Long plannedDurationVarianceBaselineDuration = null;
      // All three baseline variances are computed together, only when a baseline duration exists.
      if (baselineDuration != null)
         {
         desiredDurationVarianceBaselineDuration = getDurationVariance(baselineDuration, desiredDuration);
         // The false-view duration against baseline; the next line does the same with the
         // true-view duration.
         actualDurationVarianceBaselineDuration = getDurationVariance(actualOrExpectedDuration_WithoutUnassignedWork, baselineDuration);
         plannedDurationVarianceBaselineDuration = getDurationVariance(actualOrExpectedDuration, baselineDuration);
         }

      // Actual or Expected Duration vs Actual or Planned Duration variance
      final Long actualOrExpectedDurationVariance_PlannedDuration = getDurationVariance(actualOrExpectedDuration_WithoutUnassignedWork, actualOrExpectedDuration);

      // Desired Duration vs Actual or Expected Duration variance %
      final Integer actualOrExpectedDurationVariancePercentage = getDurationVariancePercentage(actualOrExpectedDuration_WithoutUnassignedWork, desiredDuration);
      // Percentages use the same pairings and argument order as the variances above.
      final Integer actualOrExpectedDurationVariance_PlannedDuration_Percentage = getDurationVariancePercentage(actualOrExpectedDuration, desiredDuration);

      // Desired Duration vs Baseline Duration variance %
      Integer desiredDurationVarianceBaselineDurationPercentage = null;
      // Actual Duration vs Baseline Duration variance %
      Integer actualOrExpectedDurationVarianceBaselineDuration_Percentage = null;
      // Actual or Planned Duration vs Baseline Duration variance %
      Integer actualOrExpectedDurationVariance_PlannedDuration_Percentage_Baseline = null;
      // Percentages against baseline follow the same null rule as the baseline variances.
      if (baselineDuration != null)
         {
         desiredDurationVarianceBaselineDurationPercentage = getDurationVariancePercentage(baselineDuration, desiredDuration);
         actualOrExpectedDurationVarianceBaselineDuration_Percentage = getDurationVariancePercentage(actualOrExpectedDuration_WithoutUnassignedWork,
                                                                                                     baselineDuration);
         actualOrExpectedDurationVariance_PlannedDuration_Percentage_Baseline = getDurationVariancePercentage(actualOrExpectedDuration, baselineDuration);
         }

      // Actual or Expected Duration vs Actual or Planned Duration variance %
      final Integer actualOrExpectedDurationVariance_PlannedDuration_PercentageValue = getDurationVariancePercentage(actualOrExpectedDuration_WithoutUnassignedWork, actualOrExpectedDuration);

      // Each flag compares a scheduler date with the NOT_ENOUGH_ALLOCATION_TO_SCHEDULE timestamp
      // using equals. The scheduler is asked again with the same arguments, so these calls must
      // not return null.
      boolean insufficientAllocationToBeginWorkOnProjectPlan = scheduler.getActualOrScheduledStartDateForProject(false).equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE);
      boolean insufficientAllocationToCompleteExpectedWorkOnProjectPlan = scheduler.getActualOrScheduledEndDateForProject(false).equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE);
      boolean insufficientAllocationToCompletePlannedWorkOnProjectPlan = scheduler.getActualOrScheduledEndDateForProject(true).equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE);
      // The baseline flag copies the planned-work flag; there is no separate baseline check.
      boolean insufficientAllocationToCompleteBaselineWorkOnProjectPlan = insufficientAllocationToCompletePlannedWorkOnProjectPlan;

      // Passed with the first two actual-or-expected dates and written as
      // ScheduledDateHasUnassignedWorkRemaining. The actual-or-planned dates ask the scheduler
      // again.
      boolean bHasUnallocatedWork = scheduler.doesProjectHaveUnassignedTasks();

      // Defaults to FALSE without exactly one baseline row; with one row, the cast requires the
      // column to hold a Boolean or null.
      Boolean bBaselineDateHasUnassignedWorkRemaining = Boolean.FALSE;
      if (baselineDetails.getCountRows() == 1)
         bBaselineDateHasUnassignedWorkRemaining = (Boolean) (baselineDetails.getObject(0, "HasUnassignedWorkRemaining"));

      // End: Calculate notifications

      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_WORK_BASELINE, iBaselineWorkTotal);
      // Only output follows, and the order of these calls is the order in which items reach the
      // formatter. Work items go through formatWorkItem, and percentages and flags through
      // formatItem with -1.
      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_WORK_PLANNED, lTotalWorkPlanned);
      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_WORK_DONE, lTotalWorkDone);
      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_WORK_REMAINING, lTotalWorkRemaining);
      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_WORK_TOTAL, iTotal);
      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE, lVarianceWorkTotalToWorkTotalPlanned);
      // May pass null, as computed above, when the planned total is 0.
      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE_PERCENTAGE,
                                    iVarianceWorkTotalToWorkTotalPlannedPercentage);
      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_WORK_TOTAL_TO_WORK_BASELINE_VARIANCE, lVarianceWorkTotalToBaselineTotalWork);
      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_WORK_TOTAL_TO_WORK_BASELINE_VARIANCE_PERCENTAGE,
                                    iVarianceWorkTotalPercentage);
      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_PLANNED_WORK_TOTAL, lWorkPlannedTotal);
      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_BASELINE_WORK_REMAINING, lWorkBaselineRemaining);
      // Without a baseline, BaselineWorkTotal goes through formatItem with null, because
      // formatWorkItem is called here only with a value.
      if (lBaselineWorkTotal != null)
         keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_BASELINE_WORK_TOTAL, lBaselineWorkTotal);
      else
         keturaSAXFormatter.formatItem(contentHandler, -1, ProjectPlanSummaryData.COLNAME_BASELINE_WORK_TOTAL, null);
      keturaSAXFormatter.formatWorkItem(contentHandler, COLNAME_WORK_PLANNED_TO_WORK_BASELINE_VARIANCE, lVarianceWorkPlannedToBaselineWork);
      keturaSAXFormatter.formatItem(contentHandler, -1, ProjectPlanSummaryData.COLNAME_WORK_PLANNED_TO_WORK_BASELINE_VARIANCE_PERCENTAGE,
                                    iVarianceWorkPlannedToBaselineWorkPercentage);

      // Every cost item follows this pattern. When the exclusion list allows the column, the value
      // is written, converted from its long form where needed. Otherwise
      // formatItemPermissionNotGranted writes the same item name in place of the value.
      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_WORK_BASELINE_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_WORK_BASELINE_COST, dBaselineWorkTotalCost);
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_WORK_BASELINE_COST);

      // Planned, done, remaining and total costs are stored as longs and converted here, just
      // before output.
      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_WORK_PLANNED_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_WORK_PLANNED_COST,
                                               getCurrencyFromLongRepresentation(lTotalWorkPlannedCost, bOutputCurrencyValuesToTwoDecimalPlaces));
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_WORK_PLANNED_COST);

      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_WORK_DONE_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_WORK_DONE_COST,
                                               getCurrencyFromLongRepresentation(lTotalWorkDoneCost, bOutputCurrencyValuesToTwoDecimalPlaces));
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_WORK_DONE_COST);

      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_WORK_REMAINING_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_WORK_REMAINING_COST,
                                               getCurrencyFromLongRepresentation(lTotalWorkRemainingCost, bOutputCurrencyValuesToTwoDecimalPlaces));
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_WORK_REMAINING_COST);

      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_WORK_TOTAL_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_WORK_TOTAL_COST,
                                               getCurrencyFromLongRepresentation(lTotalCost, bOutputCurrencyValuesToTwoDecimalPlaces));
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_WORK_TOTAL_COST);

      // The cost variance against planned cost, in the same permission branch.
      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE,
                                               getCurrencyFromLongRepresentation(lVarianceCostTotalToPlannedCostTotal, bOutputCurrencyValuesToTwoDecimalPlaces));
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE);

      keturaSAXFormatter.formatItem(contentHandler, -1, ProjectPlanSummaryData.COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE,
                                    iVarianceCostTotalToTotalPlannedCostPercentage);

      // Passes null when there is no baseline planned cost.
      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE, dVarianceWorkTotalCostToBaselineWorkTotalCostCost);
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE);

      keturaSAXFormatter.formatItem(contentHandler, -1, ProjectPlanSummaryData.COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE,
                                    iVarianceCostTotalToTotalBaselineCostPercentage);

      // The item name says work remaining, but the value is the floored cost difference computed
      // earlier.
      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_PLANNED_WORK_REMAINING_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_PLANNED_WORK_REMAINING_COST,
                                               getCurrencyFromLongRepresentation(lTotalWorkPlannedRemaining, bOutputCurrencyValuesToTwoDecimalPlaces));
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_PLANNED_WORK_REMAINING_COST);

      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_PLANNED_WORK_TOTAL_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_PLANNED_WORK_TOTAL_COST,
                                               getCurrencyFromLongRepresentation(lWorkPlannedTotalCost, bOutputCurrencyValuesToTwoDecimalPlaces));
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_PLANNED_WORK_TOTAL_COST);

      // Null without a baseline row.
      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_BASELINE_WORK_REMAINING_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_BASELINE_WORK_REMAINING_COST, dWorkBaselineRemainingCost);
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_BASELINE_WORK_REMAINING_COST);

      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_BASELINE_WORK_TOTAL_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_BASELINE_WORK_TOTAL_COST, dBaselineWorkTotalCostTotal);
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_BASELINE_WORK_TOTAL_COST);

      // Null without a baseline row.
      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE, dVarianceWorkPlannedCostToBaselineWorkCost);
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE);

      keturaSAXFormatter.formatItem(contentHandler, -1, ProjectPlanSummaryData.COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE,
                                    iVarianceWorkPlannedCostToBaselineWorkCostPercentage);

      // Null when done plus remaining work is 0.
      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_PERCENT_COMPLETE, iPercentComplete);

      // desired
      keturaSAXFormatter.formatDate(contentHandler, COLNAME_DESIRED_START_DATE, desiredStart);
      // Dates go out in groups: desired, actual or expected, actual or planned, and baseline. Each
      // formatActualOrScheduledDate call passes a distinct integer from 0 to 5 and an
      // unassigned-work flag. Scheduler dates get the scheduler's flag, and baseline dates get the
      // flag from the baseline row.
      keturaSAXFormatter.formatActualOrScheduledDate(contentHandler, actualOrExpectedStart_WithoutUnassignedWork, 0, bHasUnallocatedWork);
      keturaSAXFormatter.formatDate(contentHandler, COLNAME_DESIRED_END_DATE, desiredEnd);
      // Like the asserts below, this only checks non-null when assertions are enabled; otherwise
      // the value goes straight to the formatter.
      assert desiredDuration != null;
      keturaSAXFormatter.formatDurationFromScheduler(contentHandler, COLNAME_DESIRED_DURATION, desiredDuration);
      keturaSAXFormatter.formatActualOrScheduledDate(contentHandler, actualOrExpectedEnd_WithoutUnassignedWork, 1, bHasUnallocatedWork);
      assert actualOrExpectedDuration_WithoutUnassignedWork != null;

      // actual or expected
      keturaSAXFormatter.formatDurationFromScheduler(contentHandler, COLNAME_ACTUAL_OR_EXPECTED_DURATION, actualOrExpectedDuration_WithoutUnassignedWork);
      assert actualOrExpectedDurationVariance_WithoutUnassignedWork != null;
      // Variance and percentage of the false-view duration against desired.
      keturaSAXFormatter.formatDurationVarianceFromScheduler(contentHandler, COLNAME_ACTUAL_OR_EXPECTED_TO_DESIRED_VARIANCE, actualOrExpectedDurationVariance_WithoutUnassignedWork);
      keturaSAXFormatter.formatDurationVariancePercentageFromScheduler(contentHandler, COLNAME_ACTUAL_OR_EXPECTED_TO_DESIRED_VARIANCE_PERCENTAGE, actualOrExpectedDurationVariancePercentage);
      assert actualOrExpectedDurationVariance_PlannedDuration != null;
      // The false view against the true view, in days and as a percentage.
      keturaSAXFormatter.formatDurationVarianceFromScheduler(contentHandler, COLNAME_ACTUAL_OR_EXPECTED_TO_PLANNED_VARIANCE, actualOrExpectedDurationVariance_PlannedDuration);
      keturaSAXFormatter.formatDurationVariancePercentageFromScheduler(contentHandler, COLNAME_ACTUAL_OR_EXPECTED_TO_PLANNED_VARIANCE_PERCENTAGE,
                                                                       actualOrExpectedDurationVariance_PlannedDuration_PercentageValue);
      // Null, like the percentage after it, when there is no baseline duration.
      keturaSAXFormatter.formatDurationVarianceFromScheduler(contentHandler, COLNAME_ACTUAL_OR_EXPECTED_TO_BASELINE_VARIANCE, actualDurationVarianceBaselineDuration);
      keturaSAXFormatter.formatDurationVariancePercentageFromScheduler(contentHandler, COLNAME_ACTUAL_OR_EXPECTED_TO_BASELINE_VARIANCE_PERCENTAGE,
                                                                       actualOrExpectedDurationVarianceBaselineDuration_Percentage);

      // actual or planned
      keturaSAXFormatter.formatActualOrScheduledDate(contentHandler, actualOrExpectedEnd, 3, scheduler.doesProjectHaveUnassignedTasks());
      // Called after the end date (3), so in this group the end is handed over before the start;
      // the baseline group does the same with 4 before 5.
      keturaSAXFormatter.formatActualOrScheduledDate(contentHandler, scheduledStart, 2, scheduler.doesProjectHaveUnassignedTasks());
      assert actualOrExpectedDuration != null;
      // The true-view duration, with its variances against desired and baseline after it.
      keturaSAXFormatter.formatDurationFromScheduler(contentHandler, COLNAME_PLANNED_DURATION, actualOrExpectedDuration);
      assert actualOrExpectedDurationVariance != null;
      keturaSAXFormatter.formatDurationVarianceFromScheduler(contentHandler, COLNAME_PLANNED_TO_DESIRED_VARIANCE, actualOrExpectedDurationVariance);
      keturaSAXFormatter.formatDurationVariancePercentageFromScheduler(contentHandler, COLNAME_PLANNED_TO_DESIRED_VARIANCE_PERCENTAGE, actualOrExpectedDurationVariance_PlannedDuration_Percentage);
      keturaSAXFormatter.formatDurationVarianceFromScheduler(contentHandler, COLNAME_PLANNED_TO_BASELINE_VARIANCE, plannedDurationVarianceBaselineDuration);
      keturaSAXFormatter.formatDurationVariancePercentageFromScheduler(contentHandler, COLNAME_PLANNED_TO_BASELINE_VARIANCE_PERCENTAGE, actualOrExpectedDurationVariance_PlannedDuration_Percentage_Baseline);

      // for baseline
      keturaSAXFormatter.formatActualOrScheduledDate(contentHandler, baselineEnd, 4, bBaselineDateHasUnassignedWorkRemaining);
      // The baseline start is the ActualOrExpectedStartDateTime column of the baseline row, not
      // the PlannedStartDateTime written at the end.
      keturaSAXFormatter.formatActualOrScheduledDate(contentHandler, actualOrExpectedStart, 5, bBaselineDateHasUnassignedWorkRemaining);
      // All three values here may be null when either baseline date is missing.
      keturaSAXFormatter.formatDurationFromScheduler(contentHandler, COLNAME_BASELINE_DURATION, baselineDuration);
      keturaSAXFormatter.formatDurationVarianceFromScheduler(contentHandler, COLNAME_BASELINE_TO_DESIRED_VARIANCE, desiredDurationVarianceBaselineDuration);
      keturaSAXFormatter.formatDurationVariancePercentageFromScheduler(contentHandler, COLNAME_BASELINE_TO_DESIRED_VARIANCE_PERCENTAGE, desiredDurationVarianceBaselineDurationPercentage);

      // Boolean flags, written as computed above.
      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_NO_WORK_DONE, bNoWorkDone);

      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_NO_WORK_REMAINING, bNoWorkRemaining);

      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_INSUFFICIENT_ALLOCATION_TO_BEGIN_WORK_ON_PROJECT_PLAN,
                                    insufficientAllocationToBeginWorkOnProjectPlan);

      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_EXPECTED_WORK_ON_PROJECT_PLAN,
                                    insufficientAllocationToCompleteExpectedWorkOnProjectPlan);

      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_PLANNED_WORK_ON_PROJECT_PLAN,
                                    insufficientAllocationToCompletePlannedWorkOnProjectPlan);

      // Always the same value as the planned-work flag two items up.
      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_BASELINE_WORK_ON_PROJECT_PLAN,
                                    insufficientAllocationToCompleteBaselineWorkOnProjectPlan);

      // The issue counts read from row 0 of the issue lookup.
      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_TOTAL_ISSUES_INACTIVE, iTotalIssuesInactive);
      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_TOTAL_ISSUES, iTotalIssues);
      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_SCHEDULE_DATE_HAS_UNASSIGNED_WORK_REMAINING, bHasUnallocatedWork);
      keturaSAXFormatter.formatItem(contentHandler, -1, COLNAME_BASELINE_DATE_HAS_UNASSIGNED_WORK_REMAINING,
                                    bBaselineDateHasUnassignedWorkRemaining);

      // BaselineWorkDoneCost comes last among the cost items and uses the same permission branch.
      if (keturaSAXFormatter.shouldColumnBeOutput(COLNAME_BASELINE_WORK_DONE_COST))
         keturaSAXFormatter.formatCurrencyItem(contentHandler, COLNAME_BASELINE_WORK_DONE_COST, dBaselineWorkDoneCost);
      else
         keturaSAXFormatter.formatItemPermissionNotGranted(contentHandler, COLNAME_BASELINE_WORK_DONE_COST);

      // Written under a literal name; plannedStart is null when the baseline result set is empty.
      keturaSAXFormatter.formatDateAndTime(contentHandler, "PlannedStartDateTimeBaseline", plannedStart);
      }

   /**
    * Runs the task aggregate and returns its rows in memory. The return expression, including
    * getInMemoryResultSet, runs before the finally block, so the rows are taken before the
    * procedure is closed. close also runs when execute throws.
    */
   private InMemoryResultSet getTaskTotals(
      IDatabase databaseManager,
      Connection connection,
      Object []aParameters)
      throws SQLException, ApplicationException
      {
      Procedure taskSumQuery = new QueryProcedure(SQL_SELECT_TASK_WORK_TOTALS, 0);
      try
         {
         databaseManager.execute(connection, taskSumQuery, aParameters);
         return taskSumQuery.getInMemoryResultSet(databaseManager);
         } finally
         {
         taskSumQuery.close();
         }
      }

   /**
    * Same execute, copy and close sequence as getTaskTotals, for the work-done query; aParameters
    * must hold just the plan id.
    */
   private InMemoryResultSet getWorkEntryTotals(
      IDatabase databaseManager,
      Connection connection,
      Object []aParameters)
      throws SQLException, ApplicationException
      {
      Procedure workEntrySumQuery = new QueryProcedure(SQL_SELECT_WORK_ENTRY_TOTALS, 0);
      try
         {
         databaseManager.execute(connection, workEntrySumQuery, aParameters);
         return workEntrySumQuery.getInMemoryResultSet(databaseManager);
         } finally
         {
         workEntrySumQuery.close();
         }
      }

   /**
    * The permissions necessary to view a project plan summary
    */
   private static final PermissionBase[] m_aiRequiredPermissions = {Permission.PERMISSION_VIEW_PROJECTS};

   /**
    * Used both as output item names and as the column names read from the issue-count lookup.
    */
   public static final String COLNAME_TOTAL_ISSUES_INACTIVE = "TotalIssuesInactive";
   public static final String COLNAME_TOTAL_ISSUES = "TotalIssues";

   /**
    * Aliases read from the task query rows; each must match an AS name in
    * SQL_SELECT_TASK_WORK_TOTALS.
    */
   private static final String COLNAME_TASKS_USER_HOURLY_COST = "HourlyCost";

   /**
    * In the task query, WorkBaseline sums the same WorkPlanned column as WorkPlanned.
    */
   private static final String COLNAME_TASKS_USER_BASELINE_TOTAL = "WorkBaseline";

   private static final String COLNAME_TASKS_USER_PLANNED_TOTAL = "WorkPlanned";

   private static final String COLNAME_TASKS_USER_REMAINING_TOTAL = "WorkRemaining";

   /**
    * Joins the plan's milestones (the placeholder is bound to the plan id), their issues, the
    * cached per-user work for those issues, and the users. Inner joins drop issues without cached
    * work. Grouping by UserId and HourlyCost gives one row per user, and HourlyCost must be in the
    * GROUP BY because it is selected without an aggregate.
    */
   private static final String SQL_SELECT_TASK_WORK_TOTALS =
      " SELECT  tblUsers.HourlyCost AS HourlyCost, SUM(tblCacheIssueWorkByUser.WorkPlanned) AS WorkBaseline, " +
      " SUM(tblCacheIssueWorkByUser.WorkPlanned) AS WorkPlanned, " +
      " SUM(tblCacheIssueWorkByUser.WorkRemaining) AS WorkRemaining FROM   tblMilestones " +
      " INNER JOIN tblMilestoneIssues  ON tblMilestones.ProjectPlanId = ? " +
      " AND tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
      " INNER JOIN tblCacheIssueWorkByUser  ON tblMilestoneIssues.IssueId = tblCacheIssueWorkByUser.IssueId" +
      " INNER JOIN tblUsers  ON tblCacheIssueWorkByUser.UserId = tblUsers.UserId " +
      " GROUP BY tblCacheIssueWorkByUser.UserId, tblUsers.HourlyCost";

   /**
    * Aliases read from the work-entry query rows.
    */
   private static final String COLNAME_WORK_ENTRY_USER_HOURLY_COST = "HourlyCost";

   private static final String COLNAME_WORK_ENTRY_USER_WORK_DONE = "WorkDone";

   /**
    * Same joins and grouping as the task query, but summing WorkDone; the tab characters are only
    * whitespace inside the SQL.
    */
   private static final String SQL_SELECT_WORK_ENTRY_TOTALS =
      " SELECT  \ttblUsers.HourlyCost AS HourlyCost, \tSUM(tblCacheIssueWorkByUser.WorkDone) AS WorkDone FROM  tblMilestones " +
      " INNER JOIN\ttblMilestoneIssues  \tON tblMilestones.ProjectPlanId = ? " +
      " \tAND tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId " +
      " INNER JOIN tblCacheIssueWorkByUser  \tON tblMilestoneIssues.IssueId = tblCacheIssueWorkByUser.IssueId" +
      " INNER JOIN tblUsers \tON tblCacheIssueWorkByUser.UserId = tblUsers.UserId" +
      " GROUP BY tblCacheIssueWorkByUser.UserId, tblUsers.HourlyCost";

   public static final String COLNAME_ACTUAL_OR_EXPECTED_DURATION = "ActualOrExpectedDuration";

   public static final String COLNAME_ACTUAL_OR_EXPECTED_END_DATE = "ActualOrExpectedEndDateTime";
   /**
    * Also used to read the baseline start date from the baseline row, which is then written
    * through formatActualOrScheduledDate.
    */
   public static final String COLNAME_ACTUAL_OR_EXPECTED_START_DATE = "ActualOrExpectedStartDateTime";

   public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_BASELINE_VARIANCE = "ActualOrExpectedToBaselineVariance";

   public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_BASELINE_VARIANCE_PERCENTAGE = "ActualOrExpectedToBaselineVariancePercentage";

   public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_DESIRED_VARIANCE = "ActualOrExpectedToDesiredVariance";

   public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_DESIRED_VARIANCE_PERCENTAGE = "ActualOrExpectedToDesiredVariancePercentage";

   public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_PLANNED_VARIANCE = "ActualOrExpectedToPlannedVariance";

   public static final String COLNAME_ACTUAL_OR_EXPECTED_TO_PLANNED_VARIANCE_PERCENTAGE = "ActualOrExpectedToPlannedVariancePercentage";

   /**
    * The baseline duration item is named ActualOrBaselineDuration.
    */
   public static final String COLNAME_BASELINE_DURATION = "ActualOrBaselineDuration";
   public static final String COLNAME_BASELINE_END_DATE = "ActualOrBaselineEndDateTime";

   public static final String COLNAME_BASELINE_TO_DESIRED_VARIANCE = "BaselineToDesiredVariance";

   public static final String COLNAME_BASELINE_TO_DESIRED_VARIANCE_PERCENTAGE = "BaselineToDesiredVariancePercentage";

   public static final String COLNAME_BASELINE_WORK_REMAINING = "BaselineWorkRemaining";

   public static final String COLNAME_BASELINE_WORK_DONE_COST = "BaselineWorkDoneCost";

   public static final String COLNAME_BASELINE_WORK_REMAINING_COST = "BaselineWorkRemainingCost";

   public static final String COLNAME_BASELINE_WORK_TOTAL = "BaselineWorkTotal";

   public static final String COLNAME_BASELINE_WORK_TOTAL_COST = "BaselineWorkTotalCost";

   public static final String COLNAME_DESIRED_DURATION = "DesiredDuration";

   public static final String COLNAME_DESIRED_END_DATE = "DesiredEndDate";

   public static final String COLNAME_DESIRED_START_DATE = "DesiredStartDate";

   public static final String COLNAME_HAS_UNALLOCATED_WORK = "HasUnallocatedWork";

   public static final String COLNAME_INSUFFICIENT_ALLOCATION_TO_BEGIN_WORK_ON_PROJECT_PLAN = "InsufficientAllocationToBeginWorkOnProjectPlan";

   public static final String COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_BASELINE_WORK_ON_PROJECT_PLAN = "InsufficientAllocationToCompleteBaselineWorkOnProjectPlan";

   public static final String COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_EXPECTED_WORK_ON_PROJECT_PLAN = "InsufficientAllocationToCompleteExpectedWorkOnProjectPlan";

   public static final String COLNAME_INSUFFICIENT_ALLOCATION_TO_COMPLETE_PLANNED_WORK_ON_PROJECT_PLAN = "InsufficientAllocationToCompletePlannedWorkOnProjectPlan";

   public static final String COLNAME_NO_WORK_DONE = "NoWorkDone";

   public static final String COLNAME_NO_WORK_REMAINING = "NoWorkRemaining";

   public static final String COLNAME_PERCENT_COMPLETE = "TotalUserPercentComplete";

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

   /**
    * Written from iBaselineWorkTotal, which is 0 without a baseline.
    */
   public static final String COLNAME_WORK_BASELINE = "WorkBaseline";

   public static final String COLNAME_BASELINE_WORK_DONE = "BaselineWorkDone";

   public static final String COLNAME_WORK_BASELINE_COST = "WorkBaselineCost";

   public static final String COLNAME_WORK_DONE = "WorkDone";

   public static final String COLNAME_WORK_DONE_COST = "WorkDoneCost";

   public static final String COLNAME_WORK_DONE_COST_EXCEEDS_WORK_BASELINE_COST = "WorkDoneCostExceedsWorkBaselineCost";

   public static final String COLNAME_WORK_DONE_COST_EXCEEDS_WORK_PLANNED_COST = "WorkDoneCostExceedsWorkPlannedCost";

   public static final String COLNAME_WORK_DONE_EXCEEDS_WORK_BASELINE = "WorkDoneExceedsWorkBaseline";

   public static final String COLNAME_WORK_DONE_EXCEEDS_WORK_PLANNED = "WorkDoneExceedsWorkPlanned";

   /**
    * Used twice: as the output item name, and as the column read from the baseline row.
    * WorkPlannedCost, WorkDone and WorkDoneCost below are reused the same way, so changing these
    * strings changes what the baseline lookup is read by.
    */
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

   public static final String COLNAME_WORK_TOTAL_TO_WORK_BASELINE_VARIANCE = "WorkTotalToWorkBaselineVariance";

   public static final String COLNAME_WORK_TOTAL_TO_WORK_BASELINE_VARIANCE_PERCENTAGE = "WorkTotalToWorkBaselineVariancePercentage";

   public static final String COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE = "WorkTotalToWorkPlannedVariance";

   public static final String COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE_PERCENTAGE = "WorkTotalToWorkPlannedVariancePercentage";

   public static final String COLNAME_SCHEDULE_DATE_HAS_UNASSIGNED_WORK_REMAINING = "ScheduledDateHasUnassignedWorkRemaining";

   public static final String COLNAME_BASELINE_DATE_HAS_UNASSIGNED_WORK_REMAINING = "BaselineDateHasUnassignedWorkRemaining";

   /**
    * Columns whose values are withheld from a user without cost permission; the checked cost items
    * among them are written through formatItemPermissionNotGranted instead. The list also holds
    * both HourlyCost aliases and the cost variance percentages.
    */
   private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST =
      {ProjectPlanSummaryData.COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE,
       ProjectPlanSummaryData.COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE,
       ProjectPlanSummaryData.COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE,
       ProjectPlanSummaryData.COLNAME_WORK_TOTAL_COST_TO_WORK_BASELINE_COST_VARIANCE,
       ProjectPlanSummaryData.COLNAME_WORK_TOTAL_COST,
       ProjectPlanSummaryData.COLNAME_WORK_REMAINING_COST,
       ProjectPlanSummaryData.COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE_PERCENTAGE,
       ProjectPlanSummaryData.COLNAME_WORK_PLANNED_COST_TO_WORK_BASELINE_COST_VARIANCE,
       ProjectPlanSummaryData.COLNAME_WORK_PLANNED_COST,
       ProjectPlanSummaryData.COLNAME_WORK_DONE_COST_EXCEEDS_WORK_PLANNED_COST,
       ProjectPlanSummaryData.COLNAME_WORK_DONE_COST_EXCEEDS_WORK_BASELINE_COST,
       ProjectPlanSummaryData.COLNAME_WORK_DONE_COST,
       ProjectPlanSummaryData.COLNAME_WORK_BASELINE_COST,
       ProjectPlanSummaryData.COLNAME_PLANNED_WORK_TOTAL_COST,
       ProjectPlanSummaryData.COLNAME_PLANNED_WORK_REMAINING_COST,
       ProjectPlanSummaryData.COLNAME_BASELINE_WORK_TOTAL_COST,
       ProjectPlanSummaryData.COLNAME_BASELINE_WORK_REMAINING_COST,
       ProjectPlanSummaryData.COLNAME_TASKS_USER_HOURLY_COST,
       ProjectPlanSummaryData.COLNAME_WORK_ENTRY_USER_HOURLY_COST,
       ProjectPlanSummaryData.COLNAME_BASELINE_WORK_DONE_COST};
   }
