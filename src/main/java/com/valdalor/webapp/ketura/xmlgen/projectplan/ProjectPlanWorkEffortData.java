/*
 * Produces one SAX record summarising work effort for the project plan named by the ProjectPlanId
 * request parameter. generateSAX runs two aggregate queries over issues reached through the plan's
 * milestones: one sums planned and remaining work, the other sums work done. prepareItemsArray
 * combines these totals with baseline details and issue counts from the ProjectPlan API. From them
 * it derives totals, variances and percentages. The resulting values are paired by position with
 * COLNAMES and written through ProjectPlanSummaryDataFormatter. A scheduler for the plan is
 * ensured in the request before any values are computed.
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
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ProjectPlanWorkEffortData implements IXMLSAXRecordGenerator
{
   // ---------------------------------------------------------------------------
   //  STATIC DATA
   // ---------------------------------------------------------------------------

   private final static PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_PROJECTS };

   // ---------------------------------------------------------------------------
   //  CONSTANTS
   // ---------------------------------------------------------------------------

   public static final String COLNAME_TOTAL_ISSUES_INACTIVE = "TotalIssuesInactive";
   /**
    * This name is also used to read the issue-count result set, so it must match the column name
    * that set returns.
    */
   public static final String COLNAME_TOTAL_ISSUES = "TotalIssues";

   /**
    * These aliases are used both inside the SQL and when reading the result set, so changing one
    * keeps query and reader consistent.
    */
   private static final String COLNAME_TASKS_USER_BASELINE_TOTAL = "WorkBaseline";
   private static final String COLNAME_TASKS_USER_PLANNED_TOTAL   = "WorkPlanned";
   private static final String COLNAME_TASKS_USER_REMAINING_TOTAL = "WorkRemaining";

   /**
    * The inner query sums over all issues linked to milestones of the plan given by the single ?
    * parameter. The outer query uses COALESCE to turn the null sums of an empty join into 0. The
    * embedded tabs are only whitespace.
    */
   private static final String SQL_SELECT_TASK_WORK_TOTALS =
         "SELECT \t\t COALESCE(qry1." + COLNAME_TASKS_USER_BASELINE_TOTAL + ",0) AS  " + COLNAME_TASKS_USER_BASELINE_TOTAL + " ,\t\t"
         + "COALESCE(qry1." + COLNAME_TASKS_USER_PLANNED_TOTAL + ",0) AS  " + COLNAME_TASKS_USER_PLANNED_TOTAL + " , \t\t"
         + "COALESCE(qry1." + COLNAME_TASKS_USER_REMAINING_TOTAL + ",0) AS  " + COLNAME_TASKS_USER_REMAINING_TOTAL
         + "\tFROM  (SELECT \t\t SUM(tblCacheIssueValues.WorkPlanned) AS  " + COLNAME_TASKS_USER_BASELINE_TOTAL + " ,\t\t"
         + "SUM(tblCacheIssueValues.WorkPlanned) AS  " + COLNAME_TASKS_USER_PLANNED_TOTAL + " , \t\t"
         + "SUM(tblCacheIssueValues.WorkRemaining) AS  " + COLNAME_TASKS_USER_REMAINING_TOTAL
         + "\tFROM  \t\ttblMilestones    \t\tINNER JOIN tblMilestoneIssues    \t\t\tON tblMilestones.ProjectPlanId = ? "
         + "AND tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId  \t\t\t"
         + "INNER JOIN tblCacheIssueValues    \t\t\tON tblMilestoneIssues.IssueId = tblCacheIssueValues.IssueId ) AS qry1";


   /**
    * Alias shared between the work-done SQL and the code that reads its result.
    */
   private static final String COLNAME_WORK_ENTRY_USER_WORK_DONE = "WorkDone";
   /**
    * Follows the same pattern as the task totals query: it sums cached work done for the plan's
    * milestone issues, and COALESCE returns 0 when there are none.
    */
   private static final String SQL_SELECT_WORK_ENTRY_TOTALS =
         " SELECT \t\tCOALESCE (qry1." + COLNAME_WORK_ENTRY_USER_WORK_DONE + ",0) AS  " + COLNAME_WORK_ENTRY_USER_WORK_DONE
         + " FROM (  SELECT\t\tSUM(tblCacheIssueValues.WorkDone) AS  " + COLNAME_WORK_ENTRY_USER_WORK_DONE
         + "\tFROM    \ttblMilestones   \t\tINNER JOIN\ttblMilestoneIssues   \t\t\t"
         + "ON tblMilestones.ProjectPlanId = ? AND tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId  "
         + "\t \t\tINNER JOIN tblCacheIssueValues    \t\t\t"
         + "ON tblMilestoneIssues.IssueId = tblCacheIssueValues.IssueId ) AS qry1";

   /**
    * These 19 names are paired by position with the 19 values returned by prepareItemsArray, so
    * any reordering or addition must be made in both places.
    */
   private final static String[] COLNAMES = { "WorkBaseline", "WorkPlanned", "WorkDone", "WorkRemaining", "WorkTotal", "WorkTotalToWorkPlannedVariance",
      "WorkTotalToWorkPlannedVariancePercentage", "WorkTotalToWorkBaselineVariance", "WorkTotalToWorkBaselineVariancePercentage", 
      "PlannedWorkRemaining", "PlannedWorkTotal", "BaselineWorkRemaining", "BaselineWorkTotal", "WorkPlannedToWorkBaselineVariance", 
      "WorkPlannedToWorkBaselineVariancePercentage", "TotalUserPercentComplete", COLNAME_TOTAL_ISSUES_INACTIVE, COLNAME_TOTAL_ISSUES,
      "BaselineWorkDone" };

   // ---------------------------------------------------------------------------
   //  IXMLSAXRecordGenerator METHODS
   // ---------------------------------------------------------------------------

   public PermissionBase[] getRequiredPermissions( ServletContext ctxServlet, HttpServletRequest req, KtDataItem attrCurrentElement )
   {
      // The same shared array instance is returned on every call.
      return m_aiRequiredPermissions;
   }

   public void generateSAX( IDatabase db, Connection conn, KtDataItem attrCurrentElement,
                            ContentHandler saxResult, ServletContext ctxServlet, HttpServletRequest req,
                            HttpServletResponse resp, boolean schemaOnly )
   throws SQLException, ApplicationException, org.xml.sax.SAXException
   {
      // A schema-only request produces no output at all.
      if( schemaOnly )
         return;

      Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId( req,
            "ProjectPlanId", true );

      // Ensure a scheduler instance is in the request
      Scheduler scheduler = XMLGeneratorUtils.ensureSchedulerForAProjectPlanExistsInRequest( db, conn, req, projectPlanId );
      // This assertion is checked only when assertions are enabled; otherwise a null scheduler
      // passes through unnoticed.
      assert scheduler != null;

      // Both totals queries run with the same single-element parameter array before
      // prepareItemsArray combines their results; COLNAMES supplies the element name for each
      // value by position.
      XMLSAXAddData.addItems( saxResult, new ProjectPlanSummaryDataFormatter( db, conn, Localization.getPreferredSupportedLocaleFromRequest( ctxServlet, req ),
                        new String[0] ), COLNAMES,
                              prepareItemsArray( db, conn, req, ctxServlet, getTaskTotals( db, conn, new Object[] { projectPlanId } ),
                                    getWorkEntryTotals( db, conn, new Object[] { projectPlanId } ), projectPlanId, scheduler ) );
   }

   // ---------------------------------------------------------------------------
   //  PRIVATE METHODS
   // ---------------------------------------------------------------------------

   /**
    * Builds the item values, in the order of COLNAMES, from the work totals,
    * the baseline details and the issue totals of the project plan
    * @param db
    * @param conn
    * @param req
    * @param ctxServlet
    * @param isrsetTaskWorkTotals
    * @param isrsetWorkEntryTotals
    * @param projectPlanId
    * @param scheduler
    * @return the item values
    * @throws java.sql.SQLException
    * @throws com.valdalor.application.ApplicationException
    */
   private Object[] prepareItemsArray( IDatabase db, Connection conn, HttpServletRequest req, ServletContext ctxServlet,
                         InMemoryResultSet isrsetTaskWorkTotals, InMemoryResultSet isrsetWorkEntryTotals, Integer projectPlanId, Scheduler scheduler )
   throws SQLException, ApplicationException
   {

      // Retrieve baseline works details
      InMemoryResultSet baselineDetails = com.valdalor.webapp.ketura.api.ProjectPlan.getBaselineDetails( db, conn, projectPlanId,
            XMLGeneratorUtils.getBaselineDate( db, conn, req, ctxServlet,
            URIs.getLocation( req, "/Projects/ProjectF.xml") ) );

      // Stays zero unless the work-done query returns a row.
      long lngWorkDone = 0;

      // Work done stays zero when the totals query returns no row
      if (isrsetWorkEntryTotals.getCountRows() > 0)
         lngWorkDone = ((Number) isrsetWorkEntryTotals.getObject( 0, COLNAME_WORK_ENTRY_USER_WORK_DONE )).longValue();

      long lngWorkRemaining = 0;
      long lngWorkPlanned = 0;
      long lngWorkBaseline = 0;
      // An aggregate SELECT without GROUP BY returns one row, so this guard only matters if the
      // query shape changes.
      if (isrsetTaskWorkTotals.getCountRows() > 0)
      {
         // Only planned and remaining work are read from this query; the baseline figure is taken
         // from baselineDetails instead.
         lngWorkPlanned   = ((Number) isrsetTaskWorkTotals.getObject( 0, COLNAME_TASKS_USER_PLANNED_TOTAL )).longValue();
         lngWorkRemaining = ((Number) isrsetTaskWorkTotals.getObject( 0, COLNAME_TASKS_USER_REMAINING_TOTAL )).longValue();
      }
      // A baseline counts only when exactly one row comes back; zero or several rows leave it at
      // 0. The value must be a Long, or the cast throws.
      if (baselineDetails.getCountRows() == 1)
      {
         lngWorkBaseline = ((Long)baselineDetails.getObject( 0, "WorkPlanned" )).longValue();
      }

        // calculate such values as
        //  - total overwork/underwork of the work total to the planned work
        //  - percentage of overwork/underwork of the work total to the planned work
        //  - total overwork/underwork of the work total to the baseline work
        //  - percentage of overwork/underwork of the work total to the baseline work

      long lngWorkTotal = lngWorkDone + lngWorkRemaining;

      // For example, 30 done plus 20 remaining gives a total of 50; against 40 planned this leaves
      // a variance of +10.
      long lngWorkTotalToWorkPlannedVariance = lngWorkTotal - lngWorkPlanned;

      // No planned work means there is no base for a percentage, so the value is null; otherwise,
      // for example, 10 against 40 gives 25.
      Integer  iDiffPercent = (lngWorkPlanned == 0 ? null : Integer.valueOf( XMLGeneratorUtils.roundedPercentage( lngWorkTotalToWorkPlannedVariance,
                lngWorkPlanned ) ));

      // With no baseline row the baseline is 0, so this variance equals the whole work total.
      long lngWorkTotalToWorkBaselineVariance = lngWorkTotal - lngWorkBaseline;

      // Null when there is no baseline work, avoiding division by zero.
      Integer iTotalPercent = (lngWorkBaseline == 0 ? null : Integer.valueOf( XMLGeneratorUtils.roundedPercentage( lngWorkTotalToWorkBaselineVariance,
                lngWorkBaseline ) ));

      // Clamped at zero; for example, 40 planned with 50 done gives 0 rather than -10.
      long lngPlannedWorkRemaining = Math.max( 0, lngWorkPlanned - lngWorkDone );
      long lngPlannedWorkTotal      = lngWorkPlanned;
      // These three stay null unless exactly one baseline row exists, so their items carry null
      // values.
      Long lngBaselineWorkRemaining = null;
      Long lngBaselineWorkTotal = null;
      Long lngBaselineWorkDone = null;
      if (baselineDetails.getCountRows() == 1)
      {
         // Assertions guard against nulls only when enabled; otherwise a null here makes longValue
         // throw NullPointerException.
         lngBaselineWorkDone = (Long)baselineDetails.getObject( 0, "WorkDone" );
         lngBaselineWorkTotal     = (Long)baselineDetails.getObject( 0, "WorkPlanned" );
         assert lngBaselineWorkTotal != null;
         assert lngBaselineWorkDone != null;
         // Clamped at zero in the same way as planned work remaining.
         lngBaselineWorkRemaining = Math.max( 0L , lngBaselineWorkTotal.longValue() - lngBaselineWorkDone.longValue() );
      }

      // Positive means more work is planned now than in the baseline.
      long lngWorkPlannedToWorkBaselineVariance = lngWorkPlanned - lngWorkBaseline;
      
      // Null when there is no baseline work to compare against.
      Integer iBaselinePercent = (lngWorkBaseline == 0 ? null : Integer.valueOf( XMLGeneratorUtils.roundedPercentage( lngWorkPlannedToWorkBaselineVariance,
              lngWorkBaseline) ));

      
      // Work out the user percent complete
      Integer iPercentComplete;
      // With no done or remaining work, completion is undefined and the value is left null.
      if( lngWorkTotal == 0 )
         iPercentComplete = null;
      else
      {
         // For example, 30 done out of a total of 50 gives 60.
         iPercentComplete = Integer.valueOf( XMLGeneratorUtils.roundedPercentage( lngWorkDone, lngWorkTotal ) );
      }
      InMemoryResultSet isrsetTotalCompletedIssuesAndIssueTotal = com.valdalor.webapp.ketura.api.ProjectPlan.getTotalCompletedIssuesAndIssueTotalForProject(
            db, conn, projectPlanId );

      // Row 0 is read without checking the row count, so the issue-count query must always return
      // a row with both columns.
      Integer iTotalIssuesInactive = ((Number)isrsetTotalCompletedIssuesAndIssueTotal.getObject( 0, COLNAME_TOTAL_ISSUES_INACTIVE )).intValue();
      Integer iTotalIssues = ((Number)isrsetTotalCompletedIssuesAndIssueTotal.getObject( 0, COLNAME_TOTAL_ISSUES )).intValue();
 
      // Return the item values
      return new Object[] { lngWorkBaseline, lngWorkPlanned, lngWorkDone, lngWorkRemaining, lngWorkTotal, 
         lngWorkTotalToWorkPlannedVariance, iDiffPercent, 
         lngWorkTotalToWorkBaselineVariance, iTotalPercent,
         lngPlannedWorkRemaining, lngPlannedWorkTotal, lngBaselineWorkRemaining, lngBaselineWorkTotal, 
         lngWorkPlannedToWorkBaselineVariance, iBaselinePercent, iPercentComplete, 
         iTotalIssuesInactive, iTotalIssues, lngBaselineWorkDone };
   }

   /**
    * Runs the totals of work plan, work remaining, work baseline
    * for work belonging to milestones associated with a given project plan
    * @param db
    * @param conn
    * @param params
    * @return InMemoryResultSet with total work values
    * @throws java.sql.SQLException
    * @throws com.valdalor.application.ApplicationException
    */
   private InMemoryResultSet getTaskTotals( IDatabase            db,
                                            Connection           conn,
                                            Object[]             params )
      throws SQLException, ApplicationException
   {
      // The procedure is closed in finally, even when execute or reading the result throws; the
      // returned result set is obtained before close runs.
      Procedure proc = new QueryProcedure( SQL_SELECT_TASK_WORK_TOTALS, 0 );
      try
      {
         db.execute( conn, proc, params );
         return proc.getInMemoryResultSet( db );
      }
      finally
      {
         proc.close();
      }
   }

   /**
    * Runs the sum of work done
    * for issues belonging to milestones associated with a given project plan
    * @param db
    * @param conn
    * @param params
    * @return InMemoryResultSet with total work values
    * @throws java.sql.SQLException
    * @throws com.valdalor.application.ApplicationException
    */
   private InMemoryResultSet getWorkEntryTotals( IDatabase            db,
                                            Connection           conn,
                                            Object[]             params )
      throws SQLException, ApplicationException
   {
      // Uses the same execute, read and close sequence as getTaskTotals, but with the work-done
      // query.
      Procedure proc = new QueryProcedure( SQL_SELECT_WORK_ENTRY_TOTALS, 0 );
      try
      {
         db.execute( conn, proc, params );
         return proc.getInMemoryResultSet( db );
      }
      finally
      {
         proc.close();
      }
   }

}
