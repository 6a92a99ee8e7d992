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
 * This class is used to generate XML data for grouping a user work activity by
 * component. User activity is all work entries for a user within a specified
 * date range.
 */
public class UserActivityByComponent implements IXMLSAXRecordsetGenerator
{
    /**
     * Must match the HourlyCost column name the query returns, or the permission filter below will
     * not hide the rate.
     */
    private static final String COLNAME_HOURLY_COST = "HourlyCost";

    /**
     * Handed to the formatter when the logged-on user may not view costs, so each record leaves
     * out the user's hourly rate.
     */
    private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = { COLNAME_HOURLY_COST };

    /**
     * Durations are summed per task, then per issue, then per component, all for a single user.
     * The three ? placeholders are user id, range start and range end, in that order, and both
     * date bounds are inclusive. COALESCE turns a task whose durations are all null into 0 rather
     * than null. Because every join is an inner join, work on a task whose issue, component or
     * user row is missing yields no row. HourlyCost is in the GROUP BY, so each row carries the
     * one rate of the queried user. Ordering by name and then id keeps components with equal names
     * in a stable order between pages.
     */
    private static final String SQL_USER_ACTIVITY_BY_COMPONENT = "SELECT "
            + "    tblComponents.ComponentId, "
            + "    tblComponents.Name AS ComponentName, "
            + "    SUM(qryComponentsWorkDone.WorkDone) AS WorkDone, "
            + "    tblUsers.HourlyCost "
            + "FROM tblComponents "
            + "INNER JOIN "
            + "( "
            + "    SELECT "
            + "        tblIssues.ComponentId, "
            + "        SUM(qryIssuesWorkDone.WorkDone) AS WorkDone, "
            + "        qryIssuesWorkDone.UserId "
            + "    FROM tblIssues "
            + "    INNER JOIN "
            + "    ( "
            + "        SELECT "
            + "            tblTasks.IssueId, "
            + "            SUM(qryTasksWorkDone.Duration) AS WorkDone, "
            + "            qryTasksWorkDone.UserId "
            + "        FROM tblTasks "
            + "        INNER JOIN "
            + "        ( "
            + "            SELECT "
            + "                tblWorkEntries.TaskId, "
            + "                COALESCE(SUM(tblWorkEntries.Duration), 0) AS Duration, "
            + "                tblWorkEntries.UserId "
            + "            FROM tblWorkEntries "
            + "            WHERE "
            + "                (tblWorkEntries.UserId = ?) "
            + "            AND "
            + "                (tblWorkEntries.StartDateTime >= ?) "
            + "            AND "
            + "                (tblWorkEntries.StartDateTime <= ?) "
            + "            GROUP BY tblWorkEntries.TaskId, tblWorkEntries.UserId "
            + "        ) AS qryTasksWorkDone ON qryTasksWorkDone.TaskId = tblTasks.TaskId "
            + "        GROUP BY tblTasks.IssueId, qryTasksWorkDone.UserId "
            + "    ) AS qryIssuesWorkDone ON qryIssuesWorkDone.IssueId = tblIssues.IssueId "
            + "    GROUP BY tblIssues.ComponentId, qryIssuesWorkDone.UserId "
            + ") AS qryComponentsWorkDone ON qryComponentsWorkDone.ComponentId = tblComponents.ComponentId "
            + "INNER JOIN tblUsers ON qryComponentsWorkDone.UserId = tblUsers.UserId "
            + "GROUP BY tblComponents.ComponentId, tblComponents.Name, qryComponentsWorkDone.UserId, tblUsers.HourlyCost "
            + "ORDER BY tblComponents.Name, tblComponents.ComponentId ";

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
        // The object id names the user whose activity is shown. If that is the logged-on user, the
        // own-journal permissions apply; otherwise the any-journal permissions apply. For example,
        // user 7 viewing 7 needs the own set, and user 7 viewing 9 needs the any set.
        return com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(request).equals(
                XMLGeneratorUtils
                        .getNonNullIntegerObjectIdValueOfAttributeFor(
                                request,
                                dataItem)) ? WorkJournal.PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL
                : WorkJournal.PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
    }

    /**
     * This method outputs the work done by a user, within the requested date
     * range, grouped by component. The hourly cost column is omitted if the
     * logged on user does not have permission to view costs.
     * 
     * @see com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator#generateSAX(com.valdalor.application.db.IDatabase,
     *      java.sql.Connection, com.valdalor.xml.KtDataItem,
     *      org.xml.sax.ContentHandler, javax.servlet.ServletContext,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, int, int, boolean)
     */
    public void generateSAX(
            IDatabase database,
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
        // The schema is written before the outputSchema check, so it is emitted on every call
        // whether or not records follow.
        XMLSAXAddData.startSchemaElement(contentHandler);

        XMLSAXAddData.addSchemaItem(
                contentHandler,
                "ComponentId",
                FieldDisplaySizes.SIZE_INTEGER);

        XMLSAXAddData.addSchemaItem(
                contentHandler,
                "ComponentName",
                128);

        XMLSAXAddData.addSchemaItem(
                contentHandler,
                "ComponentWorkDone",
                FieldDisplaySizes.SIZE_INTEGER);

        XMLSAXAddData.endSchemaElement(contentHandler);

        // A schema-only request stops here, before any query runs.
        if (outputSchema)
        {
            return;
        }

        // Cost permission is resolved once per request. The formatter also uses the resulting list
        // to decide whether the derived work cost is shown.
        final String[] aCurrentColumnsNotToBeOutput = (XMLGeneratorUtils
                .doesUserHasPermissionToViewCost(database, connection, request)) ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE
                : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
        // startRecord and numberOfRecords page through the ordered rows. The parameter array must
        // stay in placeholder order.
        XMLSAXAddData
                .addRecordsFromProcedure(
                        contentHandler,
                        new UserActivityByComponentFormatter(
                                database,
                                connection,
                                Localization
                                        .getPreferredSupportedLocaleFromRequest(
                                                context,
                                                request),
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
        // Package-private so that UserActivityByComponentTotal runs exactly the same SQL.
        return new QueryProcedure(SQL_USER_ACTIVITY_BY_COMPONENT, 0);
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
        final ValueVerifier.DateRange dateRange = ValueVerifier
                .parseParameterDateRangeControlUsingAndUpdatingUserProperties(
                        database,
                        connection,
                        request,
                        context);

        // The order must match the placeholders: user id, then the inclusive start, then the
        // inclusive end. The total generator shares this method, so any change here affects both
        // outputs.
        return new Object[] {
                XMLGeneratorUtils
                        .getNonNullIntegerObjectIdValueOfAttributeFor(
                                request,
                                dataItem),
                dateRange.getApplicationFromAsTimestamp(),
                dateRange.getApplicationToAsTimestamp() };
    }
}
