/*
 * Produces one record holding the total work done on a milestone's issues within a date range, and
 * the cost of that work. It runs MilestoneUserActivity's per-user query into an in-memory result
 * set. XMLGeneratorUtils.prepareTotals reduces those rows to the two totals, and
 * MilestoneUserActivityTotalFormatter writes them. The milestone id is read from the required
 * "MilestoneId" request parameter, not from the data item. A schema-only request produces no
 * output at all.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.Permission;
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

/** <b>Returns a summary total of work done and its cost, for issues
 * related to the selected milestone.</b>
 * Only work entries within the requested date range will be included.
 */

public class MilestoneUserActivityTotal implements IXMLSAXRecordGenerator {
  /**
   * These are the same permissions the per-user report requires.
   */
  private static final PermissionBase[] m_aiRequiredPermissions =
          new PermissionBase[]{
            Permission.PERMISSION_VIEW_MILESTONES,
            Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL
          };

  /**
   * This name is the only entry in the list below, so a user without cost permission still
   * receives the work total.
   */
  static final String COLNAME_TOTAL_USER_WORK_DONE_COST = "TotalUserWorkDoneCost";
  private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST =
          new String[]{COLNAME_TOTAL_USER_WORK_DONE_COST};

  static final String COLNAME_TOTAL_USER_WORK_DONE = "TotalUserWorkDone";

  /**
   * These names go to addItems together with the values from prepareTotals: the work total first,
   * then the cost.
   */
  private static final String[] COLNAMES = new String[]{COLNAME_TOTAL_USER_WORK_DONE, COLNAME_TOTAL_USER_WORK_DONE_COST};

  /**
   * The arguments are ignored, and the shared array is returned.
   */
  public PermissionBase[] getRequiredPermissions(final ServletContext servletContext,
                                                 final HttpServletRequest request,
                                                 final KtDataItem dataItem) {
    return m_aiRequiredPermissions;
  } // getRequiredPermissions.

  /**
   * Unlike the per-user report, there is no paging here; every matching row is loaded before
   * totalling.
   */
  public void generateSAX(final IDatabase db,
                          final Connection conn,
                          final KtDataItem dataItem,
                          final ContentHandler contentHandler,
                          final ServletContext servletContext,
                          final HttpServletRequest request,
                          final HttpServletResponse response,
                          final boolean bSchemaOnly)
          throws SQLException, ApplicationException, SAXException {
    // Returning here writes nothing; this method emits no schema.
    if (bSchemaOnly)
      return;

    // Parse MilestoneId object Id from URL parameters.
    final Integer oMilestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", true);

    // Retrieve date/time range field values from query string (or from user properties if not available in query string).
    final com.valdalor.webapp.ketura.servlet.ValueVerifier.DateRange dateRange =
            com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, conn, request, servletContext);

    // Execute SQL query which retrieves the per-user work done records.
    final InMemoryResultSet oRecords =
            com.valdalor.webapp.ketura.api.Utils.getInMemoryResultSet(db, conn, MilestoneUserActivity.SQL_GET_MILESTONE_USER_ACTIVITY,
                    new Object[]{oMilestoneId, dateRange.getApplicationFromAsTimestamp(), dateRange.getApplicationToAsTimestamp()}, false);

    // Permission is checked after the query has run. It only decides how the cost is rendered, not
    // whether it is computed.
    final String[] asColumnsNotToBeOutput = XMLGeneratorUtils.doesUserHasPermissionToViewCost(db, conn, request)
            ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE
            : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
    // The formatter is created before the totals because prepareTotals takes the two-decimal
    // currency setting from it.
    final MilestoneUserActivityTotalFormatter formatter =
            new MilestoneUserActivityTotalFormatter(db, conn, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request),
                    asColumnsNotToBeOutput);
    // The per-user rows are reduced here to the values written under COLNAMES.
    final Object[] oTotals = XMLGeneratorUtils.prepareTotals(oRecords, formatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces());

    // Add totals for work done, and work done cost to the output.
    XMLSAXAddData.addItems(contentHandler, formatter, COLNAMES, oTotals);
  } // generateSAX().
} // class MilestoneUserActivityTotal.
