/*
 * Streams the tasks attached to one issue as XML records, each enriched with the assignee's user
 * name, issue fields, component name and cached work values. The schema is always written first,
 * and the method returns after it on a schema-only request. Otherwise it reads an optional
 * completion filter from the request or the user's stored properties and binds it, with the issue
 * id, into a nested query. Rows are paged by startIndex and numberOfRecords and formatted by
 * TasksFormatter in the request's preferred locale.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.task.TasksFormatter;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Retrieves a list of tasks attached to an issue.
 */
public class IssueTasks implements IXMLSAXRecordsetGenerator
{
    /**
     * The caller must hold both the view-issues and the view-tasks permission.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_ISSUES, Permission.PERMISSION_VIEW_TASKS };

    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, KtDataItem item) {
        return m_aiRequiredPermissions;
    }

    /**
     * Built from the inside out: the innermost select keeps the tasks of the issue bound to the
     * first placeholder, narrowed by the completion test that uses the second and third
     * placeholders. The LEFT JOIN to tblUsers keeps unassigned tasks, with a null UserName. The
     * INNER JOINs to tblIssues and tblComponents drop any task whose issue or component row is
     * missing. The final LEFT JOIN keeps tasks with no cache row, and COALESCE turns their missing
     * WorkDone into 0. Rows come out in TaskOrder.
     */
    public final static String SQL_TASK_LIST =
            "SELECT" +
                    " \t\ttblVirtual3.*," +
                    " \t\tCOALESCE(tblCacheTaskValues.WorkDone,0) AS WorkDone," +
                    " \t\tCAST(tblCacheTaskValues.Timed AS int) AS Timed" +
            " \tFROM" +
            " \t(" +
            " \t\tSELECT" +
            " \t\t\ttblVirtual2.*," +
            " \t\t\tName AS ComponentName" +
            " \t\tFROM" +
            " \t\t(" +
            " \t\t\tSELECT" +
            " \t\t\t\ttblVirtual1.*," +
            " \t\t\t\tComponentId," +
            " \t\t\t\tSeverity AS IssueSeverity," +
            " \t\t\t\tSummary AS IssueSummary," +
            " \t\t\t\tState AS IssueState" +
            " \t\t\tFROM" +
            " \t\t\t(" +
            " \t\t\t\tSELECT tblVirtualUser.*, tblUsers.UserName" +
            " \t\t\t\tFROM" +
            " \t\t\t\t(" +
            " \t\t\t\t\tSELECT TaskId, AssignedUserId," +
            " \t\t\t\t\t\tInProgress," +
            " \t\t\t\t\t\tSummary AS TaskSummary," +
            " \t\t\t\t\t\tTaskOrder," +
            " \t\t\t\t\t\tWorkPlanned," +
            " \t\t\t\t\t\tWorkRemaining," +
            " \t\t\t\t\t\tIssueId," +
            "                         CAST(Complete AS INT) AS TaskComplete" +
            " \t\t\t\t\tFROM" +
            " \t\t\t\t\t\ttblTasks" +
            " \t\t\t\t\tWHERE" +
            " \t\t\t\t\t   IssueId = ?" +
                     "                                        AND IFNOTNULL(?, ~tblTasks.Complete = ?~)" +
            " \t\t\t\t) AS tblVirtualUser" +
            " \t\t\t\tLEFT JOIN tblUsers ON tblVirtualUser.AssignedUserId = tblUsers.UserId" +
            " \t\t\t) AS tblVirtual1" +
            " \t\t\tINNER JOIN tblIssues ON tblVirtual1.IssueId = tblIssues.IssueId" +
            " \t\t) AS tblVirtual2" +
            " \t\tINNER JOIN tblComponents ON tblVirtual2.ComponentId = tblComponents.ComponentId" +
            " \t) AS tblVirtual3" +
            " \tLEFT JOIN tblCacheTaskValues ON tblVirtual3.TaskId = tblCacheTaskValues.TaskId" +
            " \tORDER BY tblVirtual3.TaskOrder";

    public void generateSAX(IDatabase database, Connection connection,
                            KtDataItem item, ContentHandler handler,
                            ServletContext context, HttpServletRequest request, HttpServletResponse response,
                            int startIndex, int numberOfRecords, boolean bBuildSchemaOnly)
            throws ApplicationException, SQLException, SAXException {

        // Declares each output field before any record is written; sizes use
        // FieldDisplaySizes.SIZE_INTEGER for numbers and fixed text widths otherwise.
        XMLSAXAddData.startSchemaElement(handler);
        XMLSAXAddData.addSchemaItem(handler, "TaskId", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "AssignedUserId", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "InProgress", 1);
        XMLSAXAddData.addSchemaItem(handler, "TaskSummary", 255);
        XMLSAXAddData.addSchemaItem(handler, "TaskOrder", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkBaseline", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "UserName", 32);
        XMLSAXAddData.addSchemaItem(handler, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler,"IssueSeverity", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler,"IssueSummary", 255);
        XMLSAXAddData.addSchemaItem(handler,"IssueState", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "ComponentName", 128);
        XMLSAXAddData.addSchemaItem(handler, "WorkDone", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "Timed", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "TaskComplete", FieldDisplaySizes.SIZE_INTEGER);

        //As well as the fields in the tblTasks table we have these virtual fields:
        XMLSAXAddData.addSchemaItem(handler, "PercentComplete", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkVariance", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkVarianceUnits", FieldDisplaySizes.SIZE_INTEGER);
        
        // Each work field gets a Seconds and a Units companion. No column of SQL_TASK_LIST carries
        // these names, so their values do not come straight from the query.
        XMLSAXAddData.addSchemaItem(handler, "WorkBaselineSeconds", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkBaselineUnits", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkPlannedSeconds", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkPlannedUnits", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkDoneSeconds", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkDoneUnits", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkRemainingSeconds", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "WorkRemainingUnits", FieldDisplaySizes.SIZE_INTEGER);
        
        XMLSAXAddData.endSchemaElement(handler);

        // A schema-only request stops here, before any parameter is read or any query runs.
        if (bBuildSchemaOnly)
        {
            return;
        }

        // May be null when neither the ktFilterCompletedState request parameter nor the matching
        // user property gives a value; the same object is bound twice below.
        Integer completedState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterCompletedState", false);


        QueryProcedure procedure = new QueryProcedure(SQL_TASK_LIST, 0);

        // Parameter order must follow the placeholders in SQL_TASK_LIST: the issue id from the
        // request or item, then completedState for each of the two filter placeholders.
        XMLSAXAddData.addRecordsFromProcedure(handler, new TasksFormatter(database, connection,
                Localization.getPreferredSupportedLocaleFromRequest(context, request)), database, connection,
                procedure, new Object[]{
                    XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, item),
                    completedState,
                    completedState
        }, startIndex, numberOfRecords);
    }
}
