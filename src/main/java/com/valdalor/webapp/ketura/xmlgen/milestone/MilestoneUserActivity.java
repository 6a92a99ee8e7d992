/*
 * Emits a per-user summary of work done on one milestone's issues as SAX records, limited to work
 * entries that start within a date range. A fixed schema is written first; a schema-only request
 * stops there. Otherwise the user's cost permission decides which cost columns are suppressed. The
 * date range comes from the request or the user's stored properties, and the milestone id comes
 * from the request and data item. SQL_GET_MILESTONE_USER_ACTIVITY yields one row per user, and
 * each row passes through MilestoneUserActivityFormatter, which appends a computed cost.
 * MilestoneUserActivityTotal reuses the same SQL to build its totals.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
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
 * <b>Returns a summary of work done per user, for issues related to
 * the requested milestone.</b> Only work entries within the requested
 * date range will be included.
 */

public class MilestoneUserActivity implements IXMLSAXRecordsetGenerator {
  /**
   * The caller must hold both permissions. The same shared array is returned for every request.
   */
  private static final PermissionBase[] m_aiRequiredPermissions =
          new PermissionBase[]{
            Permission.PERMISSION_VIEW_MILESTONES,
            Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL
          };

  /**
   * These aliases name the SQL result columns, the schema items and the names the formatters look
   * up. Renaming one changes all three together.
   */
  static final String COLNAME_USER_ID = "UserId";
  static final String COLNAME_USER_NAME = "UserName";
  public static final String COLNAME_USER_HOURLY_COST = "UserHourlyCost";
  static final String COLNAME_FIRST_NAME = "FirstName";
  static final String COLNAME_LAST_NAME = "LastName";
  public static final String COLNAME_USER_WORK_DONE = "UserWorkDone";

  /**
   * Takes three parameters in this order: the milestone id, then the inclusive start and end
   * timestamps compared against StartDateTime. The inner joins run from milestone issues to tasks,
   * to in-range work entries, to users, to contacts. A user with no entries in the range therefore
   * produces no row. Durations are summed per user; for example, entries of 30 and 45 give one row
   * with UserWorkDone 75. Groups whose sum is NULL are dropped, and rows are ordered by user name.
   */
  static final String SQL_GET_MILESTONE_USER_ACTIVITY = " SELECT * " +
          " FROM " +
          " ( \tSELECT\t\ttblUsers.UserId AS " + COLNAME_USER_ID +
          ", \t\ttblUsers.UserName AS " + COLNAME_USER_NAME +
          ", \t\ttblUsers.HourlyCost AS " + COLNAME_USER_HOURLY_COST +
          ", \t\ttblContacts.FirstName AS " + COLNAME_FIRST_NAME +
          ", \t\ttblContacts.LastName AS " + COLNAME_LAST_NAME +
          ", \t\tSUM(qryWorkEntries.Duration) AS " + COLNAME_USER_WORK_DONE +
          "\tFROM" +
          "\t(" +
          "\t\tSELECT tblMilestoneIssues.IssueId " +
          "\t\tFROM tblMilestoneIssues" +
          "\t\tWHERE tblMilestoneIssues.MilestoneId = ?" +
          "\t) AS qryMilestoneIssues" +

          "\tINNER JOIN tblTasks" +
          "\t\tON qryMilestoneIssues.IssueId = tblTasks.IssueId" +

          "\tINNER JOIN" +
          "\t(" +
          "\t\tSELECT " +
          "tblWorkEntries.TaskId, tblWorkEntries.UserId, tblWorkEntries.Duration " +
          "\t\tFROM tblWorkEntries" +
          "\t\tWHERE (tblWorkEntries.StartDateTime >= ?) " +
          "\t\tAND (tblWorkEntries.StartDateTime <= ?) " +
          "\t) AS qryWorkEntries" +
          "\t\tON (tblTasks.TaskId = qryWorkEntries.TaskId) " +

          "\tINNER JOIN tblUsers " +
          "\t\tON (tblUsers.UserId = qryWorkEntries.UserId)" +

          "\tINNER JOIN tblContacts " +
          "\t\tON tblUsers.ContactId = tblContacts.ContactId" +

          "\tGROUP BY qryWorkEntries.UserId, " +
          "tblUsers.UserId, tblUsers.UserName, tblUsers.HourlyCost, tblContacts.FirstName, tblContacts.LastName " +
          ") AS qry " +
          " WHERE qry." + COLNAME_USER_WORK_DONE + " IS NOT NULL " +
          "\tORDER BY qry." + COLNAME_USER_NAME
          ;

  /**
   * These columns are hidden when the requester lacks cost permission. The second name exists only
   * in the formatter, because that value is computed per row rather than selected.
   */
  private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST =
          new String[]{COLNAME_USER_HOURLY_COST, MilestoneUserActivityFormatter.COLNAME_USER_WORK_DONE_COST};

  /**
   * The arguments are ignored.
   */
  public PermissionBase[] getRequiredPermissions(final ServletContext servletContext,
                                                 final HttpServletRequest request,
                                                 final KtDataItem dataItem) {
    return m_aiRequiredPermissions;
  } // getRequiredPermissions.

  /**
   * The record paging arguments iFirstRecord and iRecordCount are forwarded unchanged to
   * addRecordsFromProcedure.
   */
  public void generateSAX(final IDatabase db,
                          final Connection conn,
                          final KtDataItem dataItem,
                          final ContentHandler contentHandler,
                          final ServletContext servletContext,
                          final HttpServletRequest request,
                          final HttpServletResponse response,
                          final int iFirstRecord,
                          final int iRecordCount,
                          final boolean bSchemaOnly) throws ApplicationException, SQLException, SAXException {
    // The schema is written before the schema-only check, so a schema-only request still receives
    // it. It declares only the id and name columns; the widths are display sizes.
    XMLSAXAddData.startSchemaElement(contentHandler);
    XMLSAXAddData.addSchemaItem(contentHandler, COLNAME_USER_ID, FieldDisplaySizes.SIZE_INTEGER);
    XMLSAXAddData.addSchemaItem(contentHandler, COLNAME_USER_NAME, 32);
    XMLSAXAddData.addSchemaItem(contentHandler, COLNAME_FIRST_NAME, 64);
    XMLSAXAddData.addSchemaItem(contentHandler, COLNAME_LAST_NAME, 64);
    XMLSAXAddData.endSchemaElement(contentHandler);

    // Returning here skips all database work, including the date range lookup that can update user
    // properties.
    if (bSchemaOnly)
      return;

    // The formatter is built from this list, and the query is bound to the milestone id and the
    // range's from and to timestamps, matching the three placeholders in the SQL's order.
    final String[] asColumnsNotToBeOutput = XMLGeneratorUtils.doesUserHasPermissionToViewCost(db, conn, request)
            ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE
            : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;

    // Retrieve date/time range field values from query string (or from user properties if not available in query string).
    final ValueVerifier.DateRange dateRange =
            ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, conn, request, servletContext);

    // Output records.
    XMLSAXAddData.addRecordsFromProcedure(contentHandler,
            new MilestoneUserActivityFormatter(db, conn, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request),
                    asColumnsNotToBeOutput),
            db, conn,
            new QueryProcedure(SQL_GET_MILESTONE_USER_ACTIVITY, 0),
            new Object[]{XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, dataItem),
                         dateRange.getApplicationFromAsTimestamp(), dateRange.getApplicationToAsTimestamp()},
            iFirstRecord, iRecordCount);
  } // generateSAX.
} // class MilestoneUserActivity.
