package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class generates the data for the totals format of the task list filter.
 */
public class TaskListTotals implements IXMLSAXRecordGenerator
{
  /**
   * The permissions required for members of this class.
   */
  private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] { Permission.PERMISSION_VIEW_TASKS };

  /**
   * Query to get the total planned, done and remaining work for the filtered tasks.
   */
  private static final String SQL_TASK_LIST_TOTALS = "SELECT SUM(tblTasks.WorkPlanned) AS TotalWorkPlanned, SUM(dtblWorkEntries.TotalWorkDone) AS TotalWorkDone, SUM(tblTasks.WorkRemaining) AS TotalWorkRemaining FROM tblIssues "
      + " INNER JOIN tblTasks ON tblTasks.IssueId = tblIssues.IssueId "
      + "LEFT JOIN (SELECT TaskId,SUM(tblWorkEntries.Duration)  AS TotalWorkDone FROM tblWorkEntries GROUP BY TaskId ) AS dtblWorkEntries ON dtblWorkEntries.TaskId=tblTasks.TaskId WHERE "
      + " IFNOTNULL(?, ~tblTasks.AssignedUserId = ?~) AND" + " IFNOTNULL(?, ~tblTasks.IssueId = ?~) AND"
      + " IFNOTNULL(?, ~tblIssues.ComponentId = ?~) AND" + " IFNOTNULL(?, ~tblIssues.State = ?~) AND"
      + " IFNOTNULL(?, ~tblTasks.InProgress = ?~) AND"
      + " IFNOTNULL(?, ~? <> 1 OR (? = 1 AND tblTasks.WorkRemaining > 0)~) AND" + " tblIssues.IssueType <>-1";

  /**
   * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#getRequiredPermissions(javax.servlet.ServletContext,
   *      javax.servlet.http.HttpServletRequest, com.valdalor.xml.KtDataItem)
   */
  public PermissionBase[] getRequiredPermissions(ServletContext application, HttpServletRequest request, KtDataItem data)
  {
    // The same static array is returned on every call, whatever the request or data.
    return m_aiRequiredPermissions;
  }

  /**
   * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator#generateSAX(com.valdalor.application.db.IDatabase,
   *      java.sql.Connection, com.valdalor.xml.KtDataItem, org.xml.sax.ContentHandler, javax.servlet.ServletContext,
   *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, boolean)
   */
  public void generateSAX(IDatabase db, Connection conn, KtDataItem dataItem, ContentHandler contentHandler, ServletContext application,
      HttpServletRequest request, HttpServletResponse response, boolean bSchemaOnly) throws SQLException, ApplicationException,
      SAXException
  {
    // Add schema
    XMLSAXAddData.startSchemaElement(contentHandler);
    // The schema is written first on every call. When bSchemaOnly is true, nothing else
    // follows it.
    XMLSAXAddData.addSchemaItem(contentHandler, "TotalWorkBaseline", FieldDisplaySizes.SIZE_INTEGER);
    XMLSAXAddData.addSchemaItem(contentHandler, "TotalWorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
    XMLSAXAddData.addSchemaItem(contentHandler, "TotalWorkDone", FieldDisplaySizes.SIZE_INTEGER);
    XMLSAXAddData.addSchemaItem(contentHandler, "TotalWorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
    XMLSAXAddData.endSchemaElement(contentHandler);

    // Only generate schema
    if (bSchemaOnly)
      return;

    // Generate list totals data
    genTaskListTotals(db, conn, contentHandler, request, Localization.getPreferredSupportedLocaleFromRequest(application, request), "Task",
        null, null, null, "0", null, false);
  }

  /**
   * Generate the TaskListTotals data. Pass in any filter arguments that should be used to override those of the named
   * filter.
   * 
   * @param db The database API to use to access the database when generating the XML data.
   * @param conn The connection to use to access the database when generating the XML data.
   * @param contentHandler ContentHandler to use for generating the XML data.
   * @param request The request being serviced.
   * @param locale The locale in which the results are wanted.
   * @param filterName The filter to use to tailor the set of records to process.
   * @param assignedUserId Optional specific override for the assigned user.
   * @param issueId Optional specific override for the issue.
   * @param componentId Optional specific override for the component.
   * @param inProgress Optional specific override for the list of tasks in progress.
   * @param onlyCurrentMilestones Optional specific override to confine List to Tasks for Issues scheduled on the current
   *          milestones only.
   * @param remainingOnly Optional specific override to show tasks with planned work or remaining work only.
   */
  public void genTaskListTotals(IDatabase db, Connection conn, ContentHandler contentHandler, HttpServletRequest request, Locale locale,
      String filterName, String assignedUserId, String issueId, String componentId, String inProgress, String onlyCurrentMilestones,
      boolean remainingOnly) throws SQLException, ApplicationException, SAXException
  {
    // Create the data array to be passed to the proc.
    Object data[] = new Object[13];
    // There are thirteen slots, filled in the order the ? markers appear in SQL_TASK_LIST_TOTALS:
    // five IFNOTNULL pairs, then three for the remaining-work clause. Moving any assignment shifts
    // every later binding.
    int dataidx = 0;
    // This is set when a filter value comes from the request or user properties, or when a
    // current-milestone override is given. It adds the filtered marker before the record.
    boolean bFilteredMeta = false;

    Integer iAssignedUserId = null;
    Integer iIssueId = null;
    Integer iComponentId = null;
    Integer iInProgress = null;

    // If no task assigned to user specified, then get value from either request or user properties.
    if (null == assignedUserId || assignedUserId.length() == 0)
    {
      // The property name is built from the filter name: "Task" gives
      // "ktFilterTaskAssignedUserId". A null result leaves this filter off.
      iAssignedUserId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilter" + filterName + "AssignedUserId", false);
      if (null != iAssignedUserId)
        bFilteredMeta = true;
    }

    // An explicit argument wins over the looked-up value. Each value is stored twice because
    // IFNOTNULL reads it once as the null test and once in the comparison.
    data[dataidx++] = (null != assignedUserId) ? Utils.getInteger(assignedUserId) : iAssignedUserId;
    data[dataidx++] = (null != assignedUserId) ? Utils.getInteger(assignedUserId) : iAssignedUserId;

    // If no issue specified, then get value from either request or user properties.
    if (null == issueId || issueId.length() == 0)
    {
      iIssueId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilter" + filterName + "IssueId", false);
      if (null != iIssueId)
        bFilteredMeta = true;
    }

    data[dataidx++] = (null != issueId) ? Utils.getInteger(issueId) : iIssueId;
    data[dataidx++] = (null != issueId) ? Utils.getInteger(issueId) : iIssueId;

    // If no filter on component specified, then get value from either request or user properties.
    if (null == componentId || componentId.length() == 0)
    {
      iComponentId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilter" + filterName + "ComponentId", false);
      if (null != iComponentId)
        bFilteredMeta = true;
    }

    data[dataidx++] = (null != componentId) ? Utils.getInteger(componentId) : iComponentId;
    data[dataidx++] = (null != componentId) ? Utils.getInteger(componentId) : iComponentId;

    // If no filter on in-progress tasks specified, then get value from either request or user properties.
    if (null == inProgress || inProgress.length() == 0)
    {
      // generateSAX passes "0" for inProgress, so this lookup is skipped there and the filter is
      // fixed at 0.
      iInProgress = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "ktFilter" + filterName + "InProgress", false);
      if (null != iInProgress)
        bFilteredMeta = true;
    }

    // A current milestones override also marks the data as filtered.
    if (null != Utils.getInteger(onlyCurrentMilestones))
      bFilteredMeta = true;

    // This is written before the record so the marker precedes the totals in the output.
    if (bFilteredMeta)
      XMLSAXAddData.addFilteredMetaItem(contentHandler, true);

    // Now fill in the rest of the parameters.
    data[dataidx++] = Utils.getInteger(onlyCurrentMilestones);
    data[dataidx++] = Utils.getInteger(onlyCurrentMilestones);
    // The in-progress pair is resolved earlier but bound here, after the milestone pair, to keep
    // the placeholder order.
    data[dataidx++] = (null != inProgress) ? Utils.getInteger(inProgress) : iInProgress;
    data[dataidx++] = (null != inProgress) ? Utils.getInteger(inProgress) : iInProgress;
    // There are three copies: one for the null test, one for "? <> 1" and one for "? = 1". The
    // value is never null, so the clause always applies: 1 keeps only tasks with WorkRemaining
    // above 0, and 0 keeps every task.
    data[dataidx++] = remainingOnly ? Integer.valueOf(1) : Integer.valueOf(0);
    data[dataidx++] = remainingOnly ? Integer.valueOf(1) : Integer.valueOf(0);
    data[dataidx++] = remainingOnly ? Integer.valueOf(1) : Integer.valueOf(0);

    // With SUM and no GROUP BY the query yields a single row. The formatter adds the variance and
    // percent complete to it.
    XMLSAXAddData.addRecordFromProcedure(contentHandler,
        new TaskListTotalsFormatter(db, conn, locale),
        db, conn,
        new QueryProcedure(SQL_TASK_LIST_TOTALS, 0), 
        data);
  }

}
