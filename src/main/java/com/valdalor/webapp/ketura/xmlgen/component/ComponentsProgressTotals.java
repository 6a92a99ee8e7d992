/*
 * Produces a single record holding the planned, done and remaining work summed over the issues of
 * all components except ComponentId 999. It uses the same joins as the per-component progress list
 * but without grouping. generate writes a three-column schema and returns early on a schema-only
 * request. Otherwise it runs the parameterless query once and hands the row to a
 * ComponentsProgressTotalsFormatter. That formatter is built with the request's preferred locale
 * and adds variance and completion items to the row.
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

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
* Generates the totals for the component progress servlet for the 
* List Components Progress Screen.
*
*/
public class ComponentsProgressTotals implements IXMLRecordGenerator {
    
    /**
     * This static array is returned as the same object on every call.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
        Permission.PERMISSION_VIEW_TOPICS
    };
    
    /**
     * There is no GROUP BY, so the aggregate collapses every joined row into exactly one result
     * row. Components or issues with no cached values contribute nulls, which SUM ignores.
     */
    private static final String SQL_GET_TOTALS =
        "SELECT " +
        "SUM(tblCacheIssueValues.WorkPlanned) AS TotalWorkPlanned, " +
        "SUM(tblCacheIssueValues.WorkDone) AS TotalWorkDone, " +
        "SUM(tblCacheIssueValues.WorkRemaining) AS TotalWorkRemaining " +
        "\tFROM " +
        "\t\t( " +
        "\t\t\tSELECT " +
        "\t\t\t\tvw1.*, " +
        "\t\t\t\tIssueId " +
        "\t\t\tFROM " +
        "\t\t\t\t( " +
        "\t\t\t\t\tSELECT " +
        "\t\t\t\t\t\tComponentId " +
        "\t\t\t\t\tFROM " +
        "\t\t\t\t\t\ttblComponents " +
        "\t\t\t\t\tWHERE " +
        "\t\t\t\t\t\tComponentId <> 999 " +
        "\t\t\t\t) AS vw1 " +
        "\t\t\t\tLEFT JOIN tblIssues ON vw1.ComponentId = tblIssues.ComponentId " +
        "\t\t) AS vw2 " +
        "\t\tLEFT JOIN tblCacheIssueValues ON vw2.IssueId = tblCacheIssueValues.IssueId";

    /**
     * Constructor.
     */
    public ComponentsProgressTotals() {
    }

    /**
     * {@inheritDoc}
     */
    public PermissionBase[] getRequiredPermissions(ServletContext servletContext,
            HttpServletRequest request,  Element xmlParameters) {

        return m_aiRequiredPermissions;
    }

    /**
     * {@inheritDoc}
     */
    public void generate(
            IDatabase t_DatabaseRef,
            Connection conApp,
            Element xmlParent,
            ServletContext servletContext,
            HttpServletRequest request,
            HttpServletResponse response,
            boolean bGenerateSchemaOnly)
            throws  SQLException,
                    ApplicationException {

        // OUTPUT THE SCHEMA
        Element xmlSchema = XMLAddData.addSchemaElement(xmlParent);

        // The schema declares remaining work before done work, unlike the order of the query's
        // columns.
        XMLAddData.addSchemaItem(xmlSchema, "TotalWorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(xmlSchema, "TotalWorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(xmlSchema, "TotalWorkDone", FieldDisplaySizes.SIZE_INTEGER);

        // Returning here avoids creating the formatter and running the query.
        if (bGenerateSchemaOnly) {
            return;
        }
        
        // A single record is written rather than a paged recordset. The query has no placeholders,
        // and null is passed as the final argument.
        XMLAddData.addRecordFromProcedure(xmlParent, 
                new ComponentsProgressTotalsFormatter(t_DatabaseRef, conApp, 
                Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)),
                t_DatabaseRef,
                conApp,
                new QueryProcedure(SQL_GET_TOTALS, 0),
                null);
    }
}
