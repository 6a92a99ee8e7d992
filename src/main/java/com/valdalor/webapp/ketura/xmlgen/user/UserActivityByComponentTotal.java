/*
 * Builds one summary record for a user's work entries over the requested date range: the total
 * work done and, if the logged-on user may view costs, the total cost. It reuses the per-component
 * query and the parameter builder from UserActivityByComponent, walks every returned row and adds
 * work and cost into two long totals. Each row's cost is rounded to currency and turned into the
 * long representation before it is added. The totals are written through a KeturaSAXFormatterImpl
 * created for the request's preferred locale.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.webapp.ketura.api.Utils;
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
 * This is used to generate the total work done and cost of a user's activity
 * for work entries over the requested date range.
 */
public class UserActivityByComponentTotal implements IXMLSAXRecordGenerator
{
    /**
     * This will output the current total user activity and cost value. It
     * reuses the query procedure in <code>UserActivityByComponent</code> to
     * generate similar data but only uses the data to calculate the total user
     * activity and cost values.
     * 
     * @see IXMLSAXRecordGenerator#generateSAX(com.valdalor.application.db.IDatabase,
     *      java.sql.Connection, com.valdalor.xml.KtDataItem,
     *      org.xml.sax.ContentHandler, javax.servlet.ServletContext,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, boolean)
     */
    public void generateSAX(
            IDatabase database,
            Connection connection,
            KtDataItem dataItem,
            ContentHandler contentHandler,
            ServletContext context,
            HttpServletRequest request,
            HttpServletResponse response,
            boolean outputSchema) throws SQLException,
            ApplicationException,
            SAXException
    {
        /* There is no schema information with this one */
        if (outputSchema)
        {
            // A schema request produces no output at all, unlike the recordset generators, which
            // write their schema before returning.
            return;
        }

        final KeturaSAXFormatterImpl formatter = new KeturaSAXFormatterImpl(
                database,
                connection,
                Localization.getPreferredSupportedLocaleFromRequest(
                        context,
                        request));

        // Read once so that the per-row rounding, the conversion to long and the final conversion
        // back all use the same decimal setting; mixing settings would scale the stored total
        // inconsistently.
        final boolean shouldCurrencyValuesBeOutputToTwoDecimalPlaces =
                formatter.shouldCurrencyValuesBeOutputToTwoDecimalPlaces();

        ResultSetRowWalker walker = null;

        final QueryProcedure queryProcedure = UserActivityByComponent
                .prepareQueryProcedure();

        // Both totals start at zero, so an empty result set outputs zero work and, when permitted,
        // zero cost.
        long totalUserGroupActivityWorkForGroupDone = 0l;
        // The cost is summed in the long currency representation and converted back to a currency
        // value only once, at output.
        long totalUserActivityCostForGroupDone = 0l;
        try
        {
            // The statement takes three parameters in order: the user id from the data item, then
            // the start and end timestamps of the date range.
            database
                    .execute(
                            connection,
                            queryProcedure,
                            UserActivityByComponent
                                    .prepareSqlStatementParameterArrayFromRequestParameters(
                                            database,
                                            connection,
                                            dataItem,
                                            request,
                                            context));

            // The walker is taken from the procedure only after execute, because it reads the
            // result of that call.
            walker = queryProcedure.getResultSetRowWalker(database);
            while (walker.next())
            {
                final long workDoneForComponentDone = Utils.getNumber(
                        walker
                                .getObject("WorkDone"))
                        .longValue();

                // HourlyCost is read for every row whatever the viewer's permission; permission
                // only decides what is output after the loop.
                final long workDoneForComponentHourlyCost = ((Number)walker
                        .getObject("HourlyCost")).longValue();

                totalUserGroupActivityWorkForGroupDone +=
                        workDoneForComponentDone;

                // The total is a sum of rounded per-component costs, so it can differ from a cost
                // computed once over the total work.
                totalUserActivityCostForGroupDone += XMLGeneratorUtils
                        .getLongRepresentationOfCurrency(
                                XMLGeneratorUtils
                                        .calculateCurrencyRoundedCost(
                                                workDoneForComponentDone,
                                                workDoneForComponentHourlyCost,
                                                shouldCurrencyValuesBeOutputToTwoDecimalPlaces),
                                shouldCurrencyValuesBeOutputToTwoDecimalPlaces);
            }
        }
        finally
        {
            // Runs even if execute or the walk throws, so the procedure is always closed; the
            // walker is not closed separately.
            queryProcedure.close();
        }

        // Checked after the query, so the totals are computed even when the cost will not be
        // shown.
        final boolean shouldPermissionToViewCostBeGranted = XMLGeneratorUtils
                .doesUserHasPermissionToViewCost(database, connection, request);

        formatter.formatWorkItem(
                contentHandler,
                "TotalWorkDone",
                totalUserGroupActivityWorkForGroupDone);

        // Without permission no TotalCost item is written at all, whereas
        // UserActivityByComponentFormatter writes a permission-not-granted item instead.
        if (shouldPermissionToViewCostBeGranted)
        {
            formatter.formatCurrencyItem(
                    contentHandler,
                    "TotalCost",
                    XMLGeneratorUtils.getCurrencyFromLongRepresentation(
                            totalUserActivityCostForGroupDone,
                            shouldCurrencyValuesBeOutputToTwoDecimalPlaces));
        }
    }

    /**
     * @see UserActivityByComponent#getRequiredPermissions
     */
    public PermissionBase[] getRequiredPermissions(
            ServletContext context,
            HttpServletRequest request,
            KtDataItem dataItem) throws ApplicationException
    {
        // Viewing one's own activity needs the own-journal permissions, and any other user's
        // activity needs the any-journal permissions, matching UserActivityByComponent.
        return com.valdalor.webapp.ketura.api.User.getLoggedOnUserId(request).equals(
                XMLGeneratorUtils
                        .getNonNullIntegerObjectIdValueOfAttributeFor(
                                request,
                                dataItem)) ? WorkJournal.PERMISSIONS_TO_VIEW_OWN_WORK_JOURNAL
                : WorkJournal.PERMISSIONS_TO_VIEW_ANY_WORK_JOURNAL;
    }
}
