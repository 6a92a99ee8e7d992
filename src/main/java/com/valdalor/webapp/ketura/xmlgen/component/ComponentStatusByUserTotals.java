/*
 * Produces a single totals record for one component: the sums of planned, done and remaining work
 * over every per-user work row of the component's issues. generate declares three columns and
 * stops if only the schema was asked for. Otherwise it runs the aggregate query with the component
 * id from the request and lets ComponentStatusByUserTotalsFormatter write the row, including the
 * variance and percentage items that the formatter derives.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class ComponentStatusByUserTotals implements IXMLRecordGenerator
{
    /**
     * Returned directly by getRequiredPermissions rather than copied, so all callers share this
     * one array.
     */
    private static final PermissionBase[] m_aiRequiredPermissions =
    {
        Permission.PERMISSION_VIEW_TOPICS };

    private static final String SQL_COMPONENT_STATUS_BY_USER_TOTALS = "SELECT     SUM(tblCacheIssueWorkByUser.WorkPlanned) AS TotalUserWorkPlanned,     SUM(tblCacheIssueWorkByUser.WorkDone) AS TotalUserWorkDone,     SUM(tblCacheIssueWorkByUser.WorkRemaining) AS TotalUserWorkRemaining FROM (     SELECT IssueId     FROM tblIssues     WHERE tblIssues.ComponentId = ? ) AS tblIssues INNER JOIN tblCacheIssueWorkByUser     ON tblCacheIssueWorkByUser.UserId IS NOT NULL AND tblIssues.IssueId = tblCacheIssueWorkByUser.IssueId ";

    public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element element)
    {
        return m_aiRequiredPermissions;
    }

    public void generate(IDatabase database,
                         Connection connection,
                         Element element,
                         ServletContext servletContext,
                         HttpServletRequest request,
                         HttpServletResponse response, boolean bSchemaOnly)
        throws SQLException, ApplicationException
    {
        // Declared before the bSchemaOnly check, so schema-only requests still describe the three
        // total columns.
        Element schemaElement = XMLAddData.addSchemaElement(element);

        XMLAddData.addSchemaItem(schemaElement, "TotalUserWorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "TotalUserWorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "TotalUserWorkDone", FieldDisplaySizes.SIZE_INTEGER);

        // Schema-only calls end here, before the component id is read or any query runs.
        if (bSchemaOnly) {
            return;
        }

        // Binds the single placeholder, the ComponentId filter on tblIssues.
        Object[] aobjArguments =
        {
            XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, element)
        };

        // The query picks the component's issue ids and sums their cached per-user work rows that
        // have a non-null UserId. Because it aggregates without GROUP BY, it returns one row even
        // when nothing matches, with NULL sums; the formatter then writes nothing.
        XMLAddData.addRecordFromProcedure(element, new ComponentStatusByUserTotalsFormatter(database, connection, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)), database, connection, new QueryProcedure("SELECT     SUM(tblCacheIssueWorkByUser.WorkPlanned) AS TotalUserWorkPlanned,     SUM(tblCacheIssueWorkByUser.WorkDone) AS TotalUserWorkDone,     SUM(tblCacheIssueWorkByUser.WorkRemaining) AS TotalUserWorkRemaining FROM (     SELECT IssueId     FROM tblIssues     WHERE tblIssues.ComponentId = ? ) AS tblIssues INNER JOIN tblCacheIssueWorkByUser     ON tblCacheIssueWorkByUser.UserId IS NOT NULL AND tblIssues.IssueId = tblCacheIssueWorkByUser.IssueId ", 0), aobjArguments);
    }
}
