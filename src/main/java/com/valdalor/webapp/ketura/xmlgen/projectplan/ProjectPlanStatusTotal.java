/*
 * Builds one record of project-plan totals as SAX data items for the plan named by the
 * ProjectPlanId request parameter. It sums per-user work and cost rows, derives variances and
 * percent complete, and asks the plan's scheduler for the expected start, end and duration.
 * generateSAX collects the inputs (plan id, scheduler, per-user rows, the list of columns to omit,
 * locale) and passes them to calculateTotalsAndAddThemToOutput, which sums and writes in one call.
 * Cost amounts the user may not see are written through formatItemPermissionNotGranted in place of
 * a value. Callers need both the project-viewing and any-work-journal-viewing permissions.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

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

public class ProjectPlanStatusTotal implements IXMLSAXRecordGenerator
{
  /**
   * These string values, not the constant names, become the element names in the output.
   */
  public static final String COLNAME_HAS_UNASSIGNED_WORK_REMAINING = "HasUnassignedWorkRemaining";
  public static final String COLNAME_AT_LEAST_ONE_USER_IS_NOT_THE_UNASSIGNED_USER = "AtLeastOneUserInNotTheUnassignedUser";
  public static final String COLNAME_EXPECTED_START_DATE = "ActualOrExpectedStartDateTime";
  public static final String COLNAME_EXPECTED_END_DATE = "ActualOrExpectedEndDateTime";
  public static final String COLNAME_NOT_ENOUGH_ALLOCATION_FOR_USERS_TO_FINISH = "NotEnoughAllocationForUsersToFinish";
  public static final String COLNAME_NOT_ENOUGH_ALLOCATION_FOR_USERS_TO_START = "NotEnoughAllocationForUsersToStart";
  public static final String COLNAME_PERCENT_COMPLETE = "TotalUserPercentComplete";
  public static final String COLNAME_TOTAL_EXPECTED_DURATION = "ActualOrExpectedDuration";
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
  public static final String COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE = "TotalUserWorkCostVariance";
  public static final String COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE = "TotalUserWorkCostVariancePercentage";
  /**
   * Each entry equals the value of one cost or cost-variance COLNAME constant above, so renaming
   * one of those values means updating this list as well.
   */
  private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = { "TotalUserWorkBaselineCost", "TotalUserWorkDoneCost", "TotalUserWorkPlannedCost", "TotalUserWorkRemainingCost", "TotalUserWorkTotalCost", "TotalUserWorkCostVariance", "TotalUserWorkCostVariancePercentage" };
  public static final String COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE = "TotalUserWorkVariance";
  public static final String COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE_PERCENTAGE = "TotalUserWorkVariancePercentage";
  /**
   * Both permissions are required on every request; the configuration and request are not
   * consulted.
   */
  private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_PROJECTS, Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };

  /**
   * The plan id must be parsed first, because both the scheduler lookup and the per-user totals
   * query are keyed by it.
   */
  public void generateSAX(IDatabase database, Connection conn, KtDataItem configuration, ContentHandler outputContentHandler, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, boolean schemaOnly)
    throws SQLException, ApplicationException, SAXException
  {
    // For a schema-only request, nothing is computed or written.
    if (schemaOnly)
    {
      return;
    }

    /*
     * Determine project plan from input parameters and retrieve the scheduler associated with it.
     */
    Integer iProjectPlanId = ValueVerifier.parseParameterValueAsInteger(request, "ProjectPlanId", true, true, Admin.getDigitGroupingSeparator(database, conn));

    Scheduler scheduler = XMLGeneratorUtils.ensureSchedulerForAProjectPlanExistsInRequest(database, conn, request, iProjectPlanId);
    // This is checked only when JVM assertions are enabled; the scheduler is still dereferenced
    // unconditionally later, even for a plan with no user rows.
    assert scheduler != null;

    // The summing code reads the UserId, UserWorkBaseline, UserWorkPlanned, UserWorkRemaining,
    // UserWorkDone and HourlyCost columns from these rows.
    InMemoryResultSet totalsByUser = ProjectPlanStatus.getTotalsByUser(database, conn, iProjectPlanId);

    // Despite its name, this array holds the columns to omit: the formatter's no-omission list
    // when cost may be viewed, otherwise the seven cost columns.
    String[] columnNamesToBeOuput = XMLGeneratorUtils.doesUserHasPermissionToViewCost(database, conn, request) ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;

    calculateTotalsAndAddThemToOutput(database, conn, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request), columnNamesToBeOuput, outputContentHandler, totalsByUser, scheduler, iProjectPlanId);
  }

  /*
   * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#getRequiredPermissions(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, com.valdalor.xml.KtDataItem)
   */
  public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem configuration)
  {
    // The same static array is returned on every call, whatever the arguments.
    return m_aiRequiredPermissions;
  }

  /**
   * The order of the format calls at the end fixes the order of the elements in the output record.
   */
  private void calculateTotalsAndAddThemToOutput(IDatabase database, Connection conn, Locale locale, String[] columnNamesNotToBeOutput, ContentHandler outputContentHandler, InMemoryResultSet totalsByUser, Scheduler scheduler, Integer iProjectPlanId)
    throws SAXException, SQLException, ApplicationException
  {
    // These flags stay false unless a row has a non-null UserId, because only then is the
    // scheduler asked for dates.
    boolean bNotEnoughAllocationToStart = false;
    boolean bNotEnoughAllocationToFinish = false;
    boolean bAtLeastOneUserAssigned = false;

    long lTotalUserWorkRemaining = 0;
    long lTotalUserWorkDone = 0;
    long lTotalUserWorkPlanned = 0;
    long lTotalUserWorkBaseline = 0;
    long lTotalExpectedDuration = 0;

    // Cost totals add up the long form returned by getLongRepresentationOfCurrency and are turned
    // back into currency only when written, using the same two-decimal flag both ways.
    long lTotalUserWorkRemainingCost = 0;
    long lTotalUserWorkDoneCost = 0;
    long lTotalUserWorkPlannedCost = 0;
    long lTotalUserWorkBaselineCost = 0;

    // Both dates stay null when no row has a UserId, and null is then passed to
    // formatActualOrScheduledDate.
    Timestamp dtExpectedStartDate = null;
    Timestamp dtExpectedEndDate = null;

    // In each iteration numberWorkRemaining first holds the row's hourly cost and is then
    // overwritten with that row's remaining-work cost.
    Number numberWorkRemaining;
    Number numberWorkDone;
    Number numberWorkPlanned;
    Number numberWorkBaseline;
    long lHourlyUserCost;

    // Column indexes are resolved once, outside the loop; the loop still reads UserId by name.
    int iUserWorkBaselineIndex = totalsByUser.findColumn("UserWorkBaseline");
    int iUserWorkPlannedIndex = totalsByUser.findColumn("UserWorkPlanned");
    int iUserWorkRemainingIndex = totalsByUser.findColumn("UserWorkRemaining");
    int iUserWorkDoneIndex = totalsByUser.findColumn("UserWorkDone");
    int iHourlyCostIndex = totalsByUser.findColumn("HourlyCost");

    KeturaSAXFormatterImpl outputFormatter = null;

    /*
     * Calculate the totals for expected work/duration.
     */
    outputFormatter = new KeturaSAXFormatterImpl(database, conn, locale, columnNamesNotToBeOutput);
    // Every cost rounding and long conversion below uses this one flag, so sums and output stay on
    // the same scale.
    boolean bShouldCurrencyBeOutputToTwoDecimalPoints = outputFormatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces();

    for (int ii = 0; ii < totalsByUser.getCountRows(); ++ii)
    {
      // A row with a null UserId still adds to every total but does not set the flag; if all rows
      // are like this, the dates stay null and the duration stays 0.
      if (totalsByUser.getObject(ii, "UserId") != null)
      {
        bAtLeastOneUserAssigned = true;
      }

      /*
       * Work is stored as 64 bit integer values.
       */
      long lUserWorkBaseline = ((Number) totalsByUser.getObject(ii, iUserWorkBaselineIndex)).longValue();
      long lUserWorkPlanned = ((Number) totalsByUser.getObject(ii, iUserWorkPlannedIndex)).longValue();
      long lUserWorkRemaining = ((Number) totalsByUser.getObject(ii, iUserWorkRemainingIndex)).longValue();
      long lUserWorkDone = ((Number) totalsByUser.getObject(ii, iUserWorkDoneIndex)).longValue();

      numberWorkRemaining = (Number) totalsByUser.getObject(ii, iHourlyCostIndex);
      // A missing hourly cost counts as 0 for this row's cost calculations.
      lHourlyUserCost = numberWorkRemaining != null ? numberWorkRemaining.longValue() : 0;

      lTotalUserWorkBaseline = lTotalUserWorkBaseline + lUserWorkBaseline;

      // Each row's cost is rounded before it is added, so the total cost is the sum of rounded
      // per-user costs rather than the cost of the summed work.
      numberWorkBaseline = XMLGeneratorUtils.calculateCurrencyRoundedCost(lUserWorkBaseline, lHourlyUserCost, bShouldCurrencyBeOutputToTwoDecimalPoints);
      lTotalUserWorkBaselineCost = lTotalUserWorkBaselineCost + XMLGeneratorUtils.getLongRepresentationOfCurrency(numberWorkBaseline.doubleValue(), bShouldCurrencyBeOutputToTwoDecimalPoints);

      lTotalUserWorkPlanned = lTotalUserWorkPlanned + lUserWorkPlanned;

      numberWorkPlanned = XMLGeneratorUtils.calculateCurrencyRoundedCost(lUserWorkPlanned, lHourlyUserCost, bShouldCurrencyBeOutputToTwoDecimalPoints);
      lTotalUserWorkPlannedCost = lTotalUserWorkPlannedCost + XMLGeneratorUtils.getLongRepresentationOfCurrency(numberWorkPlanned.doubleValue(), bShouldCurrencyBeOutputToTwoDecimalPoints);

      lTotalUserWorkDone = lTotalUserWorkDone + lUserWorkDone;

      numberWorkDone = XMLGeneratorUtils.calculateCurrencyRoundedCost(lUserWorkDone, lHourlyUserCost, bShouldCurrencyBeOutputToTwoDecimalPoints);
      lTotalUserWorkDoneCost = lTotalUserWorkDoneCost + XMLGeneratorUtils.getLongRepresentationOfCurrency(numberWorkDone.doubleValue(), bShouldCurrencyBeOutputToTwoDecimalPoints);

      lTotalUserWorkRemaining = lTotalUserWorkRemaining + lUserWorkRemaining;

      numberWorkRemaining = XMLGeneratorUtils.calculateCurrencyRoundedCost(lUserWorkRemaining, lHourlyUserCost, bShouldCurrencyBeOutputToTwoDecimalPoints);
      lTotalUserWorkRemainingCost = lTotalUserWorkRemainingCost + XMLGeneratorUtils.getLongRepresentationOfCurrency(numberWorkRemaining.doubleValue(), bShouldCurrencyBeOutputToTwoDecimalPoints);
    }

    // The scheduler is asked for dates and duration only when a real user is assigned; otherwise
    // the duration is written as 0.
    if (bAtLeastOneUserAssigned)
    {
      dtExpectedStartDate = scheduler.getActualOrScheduledStartDateForProject(false);

      // The scheduler returns the NOT_ENOUGH_ALLOCATION_TO_SCHEDULE sentinel in place of a date,
      // and the sentinel itself is still passed on for date formatting.
      if (dtExpectedStartDate.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE))
      {
        bNotEnoughAllocationToStart = true;
      }

      dtExpectedEndDate = scheduler.getActualOrScheduledEndDateForProject(false);

      if (dtExpectedEndDate.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE))
      {
        bNotEnoughAllocationToFinish = true;
      }

      lTotalExpectedDuration = (long) scheduler.getDurationOfProjectPlan(false);
    }

    // This value is asked for whether or not any user is assigned, and it is used both for date
    // formatting and for the last item written.
    Boolean sbProjectHasUnassignedTasks = scheduler.doesProjectHaveUnassignedTasks();

    // Total work is done plus remaining; planned work is not part of it. For example, done 30 and
    // remaining 50 give 80, and with planned 60 the work variance is +20.
    long lTotalUserWork = lTotalUserWorkDone + lTotalUserWorkRemaining;
    long lTotalUserWorkCost = lTotalUserWorkDoneCost + lTotalUserWorkRemainingCost;

    long lWorkVariance = lTotalUserWork - lTotalUserWorkPlanned;

    long lCostVariance = lTotalUserWorkCost - lTotalUserWorkPlannedCost;

    /*
     * Variance percentage is the total planned work subtracted from the total work, all divided by the total planned work.
     */
    Integer variancePercentage = (lTotalUserWorkPlanned == 0) ? null : Integer.valueOf(XMLGeneratorUtils.roundedPercentage(lWorkVariance, lTotalUserWorkPlanned));

    // As with the work variance, the result is null when the divisor is 0, and null is passed on
    // to formatItem.
    Integer costVariancePercentage = (lTotalUserWorkPlannedCost == 0) ? null : Integer.valueOf(XMLGeneratorUtils.roundedPercentage(lCostVariance, lTotalUserWorkPlannedCost));

    // Percent complete is done over done plus remaining: with done 30 and remaining 50, that is 30
    // of 80, or 37.5 before roundedPercentage rounds it.
    Integer iTotalUserPercentComplete = (lTotalUserWork == 0) ? null : Integer.valueOf(XMLGeneratorUtils.roundedPercentage(lTotalUserWorkDone, lTotalUserWork));

    // Work items are always written; only the cost amounts below are checked against the omission
    // list.
    outputFormatter.formatWorkItem(outputContentHandler, COLNAME_WORK_BASELINE, lTotalUserWorkBaseline);
    outputFormatter.formatWorkItem(outputContentHandler, COLNAME_WORK_PLANNED, lTotalUserWorkPlanned);
    outputFormatter.formatWorkItem(outputContentHandler, COLNAME_WORK_DONE, lTotalUserWorkDone);
    outputFormatter.formatWorkItem(outputContentHandler, COLNAME_WORK_REMAINING, lTotalUserWorkRemaining);
    outputFormatter.formatWorkItem(outputContentHandler, COLNAME_WORK_TOTAL, lTotalUserWork);
    outputFormatter.formatWorkItem(outputContentHandler, COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE, lWorkVariance);
    outputFormatter.formatItem(outputContentHandler, -1, COLNAME_WORK_TOTAL_TO_WORK_PLANNED_VARIANCE_PERCENTAGE, variancePercentage);

    // Each cost element is always written, either as a currency value or as a
    // permission-not-granted item, so the set of elements is the same for every user.
    if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_BASELINE_COST))
    {
      outputFormatter.formatCurrencyItem(outputContentHandler, COLNAME_WORK_BASELINE_COST, XMLGeneratorUtils.getCurrencyFromLongRepresentation(lTotalUserWorkBaselineCost, bShouldCurrencyBeOutputToTwoDecimalPoints));
    }
    else
    {
      outputFormatter.formatItemPermissionNotGranted(outputContentHandler, COLNAME_WORK_BASELINE_COST);
    }

    if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_PLANNED_COST))
    {
      outputFormatter.formatCurrencyItem(outputContentHandler, COLNAME_WORK_PLANNED_COST, XMLGeneratorUtils.getCurrencyFromLongRepresentation(lTotalUserWorkPlannedCost, bShouldCurrencyBeOutputToTwoDecimalPoints));
    }
    else
    {
      outputFormatter.formatItemPermissionNotGranted(outputContentHandler, COLNAME_WORK_PLANNED_COST);
    }

    if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_DONE_COST))
    {
      outputFormatter.formatCurrencyItem(outputContentHandler, COLNAME_WORK_DONE_COST, XMLGeneratorUtils.getCurrencyFromLongRepresentation(lTotalUserWorkDoneCost, bShouldCurrencyBeOutputToTwoDecimalPoints));
    }
    else
    {
      outputFormatter.formatItemPermissionNotGranted(outputContentHandler, COLNAME_WORK_DONE_COST);
    }

    if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_REMAINING_COST))
    {
      outputFormatter.formatCurrencyItem(outputContentHandler, COLNAME_WORK_REMAINING_COST, XMLGeneratorUtils.getCurrencyFromLongRepresentation(lTotalUserWorkRemainingCost, bShouldCurrencyBeOutputToTwoDecimalPoints));
    }
    else
    {
      outputFormatter.formatItemPermissionNotGranted(outputContentHandler, COLNAME_WORK_REMAINING_COST);
    }

    if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_TOTAL_COST))
    {
      outputFormatter.formatCurrencyItem(outputContentHandler, COLNAME_WORK_TOTAL_COST, XMLGeneratorUtils.getCurrencyFromLongRepresentation(lTotalUserWorkCost, bShouldCurrencyBeOutputToTwoDecimalPoints));
    }
    else
    {
      outputFormatter.formatItemPermissionNotGranted(outputContentHandler, COLNAME_WORK_TOTAL_COST);
    }

    if (outputFormatter.shouldColumnBeOutput(COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE))
    {
      outputFormatter.formatCurrencyItem(outputContentHandler, COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE, XMLGeneratorUtils.getCurrencyFromLongRepresentation(lCostVariance, bShouldCurrencyBeOutputToTwoDecimalPoints));
    }
    else
    {
      outputFormatter.formatItemPermissionNotGranted(outputContentHandler, COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE);
    }

    // Unlike the cost amounts above, this percentage is written without a shouldColumnBeOutput
    // check here.
    outputFormatter.formatItem(outputContentHandler, -1, COLNAME_WORK_TOTAL_COST_TO_WORK_PLANNED_COST_VARIANCE_PERCENTAGE, costVariancePercentage);

    outputFormatter.formatItem(outputContentHandler, -1, COLNAME_PERCENT_COMPLETE, iTotalUserPercentComplete);

    // This is 0 when no user is assigned, because the scheduler was not asked for a duration.
    outputFormatter.formatDurationFromScheduler(outputContentHandler, COLNAME_TOTAL_EXPECTED_DURATION, lTotalExpectedDuration);

    // The finish flag comes before the dates and the start flag after them; moving these calls
    // changes the element order.
    outputFormatter.formatItem(outputContentHandler, -1, COLNAME_NOT_ENOUGH_ALLOCATION_FOR_USERS_TO_FINISH, bNotEnoughAllocationToFinish);

    // 0 formats the start date, 1 the end date
    outputFormatter.formatActualOrScheduledDate(outputContentHandler, dtExpectedStartDate, 0, sbProjectHasUnassignedTasks);
    outputFormatter.formatActualOrScheduledDate(outputContentHandler, dtExpectedEndDate, 1, sbProjectHasUnassignedTasks);

    outputFormatter.formatItem(outputContentHandler, -1, COLNAME_NOT_ENOUGH_ALLOCATION_FOR_USERS_TO_START, bNotEnoughAllocationToStart);

    // This is also true when the plan has no user rows at all, since the sum stays 0.
    outputFormatter.formatItem(outputContentHandler, -1, COLNAME_USERS_HAVE_NO_WORK_REMAINING, lTotalUserWorkRemaining == 0);

    outputFormatter.formatItem(outputContentHandler, -1, COLNAME_AT_LEAST_ONE_USER_IS_NOT_THE_UNASSIGNED_USER, bAtLeastOneUserAssigned);

    outputFormatter.formatItem(outputContentHandler, -1, COLNAME_HAS_UNASSIGNED_WORK_REMAINING, sbProjectHasUnassignedTasks);
  }
}
