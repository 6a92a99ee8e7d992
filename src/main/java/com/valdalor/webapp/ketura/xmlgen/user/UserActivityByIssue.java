package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournal;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class is used to generate XML data for grouping a user activity on
 * issues. User activity is all work entries for a user within a specified
 * date range, output together with the issue and its component.
 */
public class UserActivityByIssue implements IXMLSAXRecordsetGenerator
{
    /**
     * Must match the query's HourlyCost column, or the permission filter will not hide the rate.
     */
    private static final String COLUMN_HOURLY_COST = "HourlyCost";

    /**
     * Handed to the formatter when the logged-on user may not view costs.
     */
    private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = { COLUMN_HOURLY_COST };

    /**
     * Durations are summed per task and then per issue for a single user, giving one row per
     * issue. The issue, component and user rows are then joined in to add names and the rate. The
     * three ? placeholders are user id, range start and range end, and both bounds are inclusive.
     * Because the joins are inner joins, work on a task whose issue, component or user is missing
     * is dropped. COALESCE turns an all-null duration sum into 0.
     */
    private static final String SQL_GET_USER_ACTIVITY_BY_ISSUE = "SELECT "
            + "    qry.UserId, "
            + "    qry.IssueWorkDone, "
            + "    tblUsers.HourlyCost, "
            + "    tblComponents.ComponentId, "
            + "    tblComponents.Name AS ComponentName, "
            + "    tblIssues.IssueId, "
            + "    tblIssues.Summary AS IssueSummary "
            + "FROM "
            + "( "
            + "    SELECT "
            + "        tblTasks.IssueId, "
            + "        SUM(qryTasksWorkDone.Duration) AS IssueWorkDone, "
            + "        qryTasksWorkDone.UserId "
            + "    FROM tblTasks "
            + "    INNER JOIN "
            + "    ( "
            + "\t       SELECT "
            + "            tblWorkEntries.TaskId, "
            + "            tblWorkEntries.UserId, "
            + "            COALESCE(SUM(tblWorkEntries.Duration),0) AS Duration "
            + "        FROM tblWorkEntries "
            + "        WHERE "
            + "            (tblWorkEntries.UserId = ?) "
            + "        AND "
            + "            (tblWorkEntries.StartDateTime >= ?) "
            + "        AND "
            + "            (tblWorkEntries.StartDateTime <= ?) "
            + "        GROUP BY tblWorkEntries.TaskId, tblWorkEntries.UserId "
            + "    ) AS qryTasksWorkDone ON "
            + "        qryTasksWorkDone.TaskId = tblTasks.TaskId "
            + "    GROUP BY tblTasks.IssueId, qryTasksWorkDone.UserId "
            + ") AS qry "
            + "INNER JOIN tblIssues ON tblIssues.IssueId = qry.IssueId "
            + "INNER JOIN tblComponents ON tblComponents.ComponentId = tblIssues.ComponentId "
            + "INNER JOIN tblUsers ON tblUsers.UserId = qry.UserId ";

    /**
     * Get the permissions required to view a user's work journal depending on
     * whether the user is the owner or not of the work journal.
     * 
     * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#getRequiredPermissions(javax.servlet.ServletContext,
     *      javax.servlet.http.HttpServletRequest,
     *      com.valdalor.xml.KtDataItem)
     */
    public PermissionBase[] getRequiredPermissions(
            ServletContext context,
            HttpServletRequest request,
            KtDataItem dataItem) throws ApplicationException
    {
        // The own-journal permissions apply when the object id is the logged-on user; otherwise
        // the any-journal permissions apply.
        return com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(request).equals(XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, dataItem)) ?
                WorkJournal.PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL :
                WorkJournal.PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
    }

    /**
     * This will output the work done by a user, within the requested date
     * range, per issue. The hourly cost column is omitted if the logged on
     * user does not have permission to view costs.
     * 
     * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#generateSAX(com.valdalor.application.db.IDatabase,
     *      java.sql.Connection, com.valdalor.xml.KtDataItem,
     *      org.xml.sax.ContentHandler, javax.servlet.ServletContext,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, int, int, boolean)
     */
    public void generateSAX(IDatabase database,
                            Connection connection,
                            KtDataItem dataItem,
                            ContentHandler contentHandler,
                            ServletContext context,
                            HttpServletRequest request,
                            HttpServletResponse response,
                            int startRecord,
                            int numberOfRecords,
                            boolean outputSchema) throws ApplicationException,
            SQLException,
            SAXException
    {
        // The schema is written before the outputSchema check, so it is emitted on every call.
        XMLSAXAddData.startSchemaElement(contentHandler);
        
        XMLSAXAddData.addSchemaItem(
                contentHandler,
                "ComponentId",
                FieldDisplaySizes.SIZE_INTEGER);
        
        XMLSAXAddData.addSchemaItem(
                contentHandler,
                "IssueId",
                FieldDisplaySizes.SIZE_INTEGER);
        
        XMLSAXAddData.addSchemaItem(
                contentHandler,
                "Summary",
                255);
        
        XMLSAXAddData.addSchemaItem(
                contentHandler,
                "IssueWorkDone",
                FieldDisplaySizes.SIZE_INTEGER);
        
        XMLSAXAddData.addSchemaItem(
                contentHandler,
                "ComponentName",
                128);
        
        XMLSAXAddData.endSchemaElement(contentHandler);
        
        // A schema-only request stops here, before any query runs.
        if (outputSchema ) {
            return;
        }
        
        // Resolved once per request; the formatter hides the HourlyCost column when this list
        // contains it.
        final String[] aCurrentColumnsNotToBeOutput =
            XMLGeneratorUtils.doesUserHasPermissionToViewCost(
                    database,
                    connection,
                    request) ?
                KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE :
                COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
        // startRecord and numberOfRecords page through the rows the query returns.
        XMLSAXAddData.addRecordsFromProcedure(
                contentHandler,
                new UserActivityByIssueFormatter(
                        database, connection,
                        Localization.getPreferredSupportedLocaleFromRequest(context, request),
                        aCurrentColumnsNotToBeOutput),
                database,
                connection,
                prepareQueryProcedure(),
                prepareSqlStatementParameterArrayFromRequestParameters(
                        database,
                        connection,
                        dataItem,
                        request,
                        context),
                startRecord,
                numberOfRecords);
    }

    /**
     * Prepare a QueryProcedure.
     * 
     * @return The prepared QueryProcedure
     */
    static QueryProcedure prepareQueryProcedure()
    {
        // Package-private, so other classes in this package can reuse the same query.
        return new QueryProcedure(SQL_GET_USER_ACTIVITY_BY_ISSUE, 0);
    }

    /**
     * Parses the request parameters to prepare the values to be used as the
     * parameters to the SQL statement executed by this XML generator.
     * 
     * @param database
     *            Database handle
     * @param connection
     *            SQL database connection
     * @param dataItem
     *            Object id
     * @param request
     *            Servlet request
     * 
     * @param context
     *            Servlet context
     * @return The prepared parameter values
     * @throws SQLException
     *             Thrown if required configuration data could not be read
     * @throws ApplicationException
     *             Thrown if there was an unknown error
     */
    static Object[] prepareSqlStatementParameterArrayFromRequestParameters(
            IDatabase database,
            Connection connection,
            KtDataItem dataItem,
            HttpServletRequest request,
            ServletContext context) throws SQLException,
            ApplicationException
    {
        final ValueVerifier.DateRange dateRange =
            ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(
                    database,
                    connection,
                    request,
                    context);

        // The order must match the placeholders: user id, then the inclusive start, then the
        // inclusive end.
        return new Object[] {
                XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(
                        request,
                        dataItem),
                dateRange.getApplicationFromAsTimestamp(),
                dateRange.getApplicationToAsTimestamp()
        };
    }
}
