/*
 * Produces a single XML record of work totals for one issue's tasks, along with two cached
 * per-issue flags. The schema is written first, and the method returns after it on a schema-only
 * request. The task filter matches IssueTasks: the issue id plus an optional completion state read
 * from the request or user properties, with the state bound twice. A database error with code -201
 * is swallowed, so no record is written, while every other error propagates.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.task.TaskListTotalsFormatter;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Retrieves the total values of certain task fields relating to a particular issue.
 */
public class IssueTasksTotals implements IXMLSAXRecordGenerator{

    /**
     * Same permission pair as IssueTasks, since these totals summarise that task list.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_ISSUES, Permission.PERMISSION_VIEW_TASKS };

    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, KtDataItem item) {
        return m_aiRequiredPermissions;
    }

    /**
     * The inner query filters the issue's tasks like SQL_TASK_LIST and groups them by IssueId, so
     * it yields at most one row. COALESCE makes each sum 0 when every value is null, for example
     * two tasks without a tblCacheTaskValues row give TotalWorkDone 0. If no task matches, GROUP
     * BY produces no group and the whole query returns no row. The outer LEFT JOIN keeps the
     * totals even when tblCacheIssueValues has no row, leaving both flags null.
     */
    private final static String SQL_TASK_LIST_TOTALS =
                "SELECT" +
                "     TotalWorkPlanned," +
                "     TotalWorkDone," +
                "     TotalWorkRemaining," +
                "     tblCacheIssueValues.IssueHasTasksWithNoWorkPlanned," +
                "     tblCacheIssueValues.IssueHasUnassignedTasks" +
                " FROM (" +
                "     SELECT" +
                "         qryTasks.IssueId AS TaskIssueId," +
                "         COALESCE(SUM(qryTasks.WorkPlanned),0) AS TotalWorkPlanned," +
                "         COALESCE(SUM(tblCacheTaskValues.WorkDone),0) AS TotalWorkDone," +
                "         COALESCE(SUM(qryTasks.WorkRemaining),0) AS TotalWorkRemaining" +
                "     FROM" +
                "     (" +
                "         SELECT" +
                "             tblTasks.TaskId," +
                "             tblTasks.IssueId," +
                "             tblTasks.WorkPlanned," +
                "             tblTasks.WorkRemaining" +
                "         FROM" +
                "             tblTasks" +
                "         WHERE" +
                "             tblTasks.IssueId = ? AND" +
                "             IFNOTNULL(?, ~tblTasks.Complete = ?~)" +
                "     ) AS qryTasks" +
                "     LEFT JOIN tblCacheTaskValues ON qryTasks.TaskId = tblCacheTaskValues.TaskId" +
                "     GROUP BY" +
                "         qryTasks.IssueId" +
                " ) AS qryCacheIssueValues" +
                "     LEFT JOIN tblCacheIssueValues ON qryCacheIssueValues.TaskIssueId = tblCacheIssueValues.IssueId";

    public void generateSAX(IDatabase database, Connection connection,
                            KtDataItem item, ContentHandler handler,
                            ServletContext context, HttpServletRequest request, HttpServletResponse response,
                            boolean bBuildSchemaOnly)
            throws SQLException, ApplicationException, SAXException {

        // The five schema items match the five selected columns; the two flags are sized 1.
        XMLSAXAddData.startSchemaElement(handler);
        XMLSAXAddData.addSchemaItem(handler, "TotalWorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "TotalWorkDone", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "TotalWorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(handler, "IssueHasTasksWithNoWorkPlanned", 1);
        XMLSAXAddData.addSchemaItem(handler, "IssueHasUnassignedTasks", 1);
        XMLSAXAddData.endSchemaElement(handler);

        if (bBuildSchemaOnly)
        {
            return;
        }

        // May be null when no filter is set; the same value feeds both filter placeholders.
        Integer completedState = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request,
                "ktFilterCompletedState", false);

        try {
            // Writes exactly one record through TaskListTotalsFormatter in the request's locale,
            // binding the issue id first and completedState twice.
            XMLSAXAddData.addRecordFromProcedure(handler,
                    new TaskListTotalsFormatter(database, connection,
                            Localization.getPreferredSupportedLocaleFromRequest(context, request)), database, connection,
                    new QueryProcedure(SQL_TASK_LIST_TOTALS, 0), new Object[] {
                        XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, item),
                        completedState,
                        completedState

                    });
        } catch (ApplicationException e) {
            // Error code -201 is tolerated and leaves the record out
            if(e.getErrorCode()!=-201)
            {
                // Any error code other than -201 is rethrown unchanged.
                throw e;
            }
        }
    }

}
