/*
 * Builds one SAX record of totals for a single user's activity on a project plan. generateSAX gets
 * the user-activity helper from ProjectPlanUserActivity, keyed by the current element's object id
 * and a date range parsed from the request. It hands that helper, the request locale and the
 * cost-viewing permission to outputTotals. outputTotals sums work done and per-row cost over the
 * helper's in-memory rows and takes the allocated work and percentage from the helper. It then
 * writes cost, variance, work done, allocated work, variance percentage, percentage of intended
 * work done, and over/under flags, in that order.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ProjectPlanUserActivityTotal implements IXMLSAXRecordGenerator
{
   // -------------------- Static Data --------------------

   private final static PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };

   // -------------------- Constants --------------------

   static final String COLNAME_TOTAL_USER_WORK_DONE_COST = "TotalUserWorkDoneCost";
   /**
    * These names become the element names written by outputTotals and are visible to the rest of
    * the package.
    */
   static final String COLNAME_TOTAL_USER_WORK_DONE = "TotalUserWorkDone";
   static final String COLNAME_TOTAL_USER_ALLOCATION_TO_PROJECT = "IntendedWork";
   static final String COLNAME_TOTAL_PERCENTAGE = "PercentageOfIntendedWorkDone";
   static final String COLNAME_VARIANCE = "WorkVariance";

   private static final String COLNAME_PERCENTAGE_WORK_VARIANCE = "PercentageWorkVariance";

   // -------------------- Implementation of IXMLSAXRecordGenerator --------------------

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
      // A schema-only request writes no elements at all.
      if( schemaOnly )
         return;

      // The object id is read from the current element's attribute as a non-null integer, and the
      // date range is parsed from the request parameters before the helper is looked up.
      ProjectPlanUserActivity.ProjectPlanUserActivityHelper userActivityHelper = ProjectPlanUserActivity.ensureProjectPlanUserActivityHelperExistsInRequest(
            db, conn, req, XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor( req, attrCurrentElement ),
            ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties( db, conn, req, ctxServlet ) );

      // Without a helper the record is left completely empty, not filled with zero totals.
      if( userActivityHelper == null )
         return;

      // Locale and cost permission are resolved once here, so every item in the record uses the
      // same formatting and visibility.
      outputTotals( db, conn, saxResult, Localization.getPreferredSupportedLocaleFromRequest( ctxServlet, req ),
                    XMLGeneratorUtils.doesUserHasPermissionToViewCost( db, conn, req ), userActivityHelper );
   }

   private void outputTotals( IDatabase db, Connection conn, ContentHandler saxResult, Locale locale, boolean bCanSeeCost,
                              ProjectPlanUserActivity.ProjectPlanUserActivityHelper userActivityHelper )
   throws SQLException, ApplicationException, SAXException
   {
      InMemoryResultSet           rsetUserActivity     = userActivityHelper.getUserActivityInMemoryResultSet();
      KeturaSAXFormatterImpl      formatter            = new KeturaSAXFormatterImpl( db, conn, locale );
      // The same two-decimal-place choice is used when rounding each row's cost, when converting
      // it to a long, and when converting the sum back, so all three steps agree.
      boolean                     bCurrencyToTwoDP     = formatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces();
      long                        lngTotalWorkDone     = 0;
      long                        lngTotalWorkDoneCost = 0;
      // Column indexes are looked up once, outside the row loop.
      final int                   iWorkDoneCI          = rsetUserActivity.findColumn( "UserWorkDone" );
      final int                   iHourlyCostCI        = rsetUserActivity.findColumn( "UserHourlyCost" );

      // Rows without any work done add nothing to the totals
      for( int iRowIndex = 0; iRowIndex < rsetUserActivity.getCountRows(); iRowIndex++ )
      {
         Number  numWorkDone   = (Number) rsetUserActivity.getObject( iRowIndex, iWorkDoneCI );
         // Hourly cost is cast to Integer, so a column of any other numeric type would throw
         // ClassCastException.
         Integer iHourlyCost   = (Integer) rsetUserActivity.getObject( iRowIndex, iHourlyCostCI );

         if( numWorkDone != null )
         {
            lngTotalWorkDone += numWorkDone.longValue();

            // Each row's cost is rounded on its own and summed as a long, so totals do not pick up
            // fractional drift; a null hourly cost counts as zero cost for that row's work.
            lngTotalWorkDoneCost += XMLGeneratorUtils.getLongRepresentationOfCurrency(
                  XMLGeneratorUtils.calculateCurrencyRoundedCost( numWorkDone.longValue(), (iHourlyCost == null ? 0 : iHourlyCost.intValue()), bCurrencyToTwoDP ),
                  bCurrencyToTwoDP );
         }
      }

      // Allocated work comes from the helper as a whole, not from summing the rows above.
      long lngTotalAllocated = userActivityHelper.getTotalAllocatedWork();

      // Output the work done cost. On these elements it's also possible to get permission not granted
      if( ! bCanSeeCost )
         formatter.formatItemPermissionNotGranted( saxResult, COLNAME_TOTAL_USER_WORK_DONE_COST );
      else
         formatter.formatCurrencyItem( saxResult, COLNAME_TOTAL_USER_WORK_DONE_COST, 
                        XMLGeneratorUtils.getCurrencyFromLongRepresentation( lngTotalWorkDoneCost, bCurrencyToTwoDP ) );

      // Positive means more work done than allocated; for example, 50 done against 40 allocated
      // gives a variance of 10.
      long lngTotalVariance = lngTotalWorkDone - lngTotalAllocated;

      // Variance and work amounts are written even when the user may not see cost.
      formatter.formatWorkVarianceItem( saxResult, COLNAME_VARIANCE, lngTotalVariance );

      formatter.formatWorkItem( saxResult, COLNAME_TOTAL_USER_WORK_DONE, lngTotalWorkDone );

      formatter.formatWorkItem( saxResult, COLNAME_TOTAL_USER_ALLOCATION_TO_PROJECT, lngTotalAllocated );

      // Output the work variance as a percentage of the allocated work
      if( lngTotalAllocated != 0 )
      {
         // Variance relative to allocation; for example, a variance of 10 against 40 allocated
         // gives 25.
         int iPercent = XMLGeneratorUtils.roundedPercentage( lngTotalVariance, lngTotalAllocated );
         formatter.formatWorkVariancePercentageItem( saxResult, COLNAME_PERCENTAGE_WORK_VARIANCE, iPercent );
      }
      else
         XMLSAXAddData.addDataItem( saxResult, COLNAME_PERCENTAGE_WORK_VARIANCE, null );

      // Output the percentage of work done compared with that allocated to the project
      Integer iPercentOfIntendedWorkDone = userActivityHelper.getTotalPercentAllocatedWorkDone();
      formatter.formatItem( saxResult, -1,
              COLNAME_TOTAL_PERCENTAGE, iPercentOfIntendedWorkDone );

      // The over/under flags are derived from the same percentage value just written.
      ProjectPlanUserActivityFormatter.addFlagsForOverAndUnderWorkToOutput( saxResult, iPercentOfIntendedWorkDone );
   }
}
