/*
 * Lists every component except ComponentId 999, with the planned, done and remaining work of its
 * issues summed per component. generate writes a six-column schema and returns early on a
 * schema-only request. Otherwise it runs a fixed, parameterless query. Each resulting row goes
 * through a ComponentsProgressFormatter, which is built per call with the locale preferred by the
 * request. That formatter adds variance and percentage items that this schema does not declare.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class ComponentsProgress implements IXMLRecordsetGenerator {
    
    /**
     * This static array is returned as the same object to every caller.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[] {
        Permission.PERMISSION_VIEW_TOPICS
    };
    
    /**
     * The innermost select drops ComponentId 999 and renames Name and Description. The first LEFT
     * JOIN keeps components that have no issues, with a null IssueId. The second LEFT JOIN keeps
     * issues that have no cached values. Grouping then sums per component, so a component with no
     * issues still yields one row whose sums are null. Rows are ordered by name.
     */
    private static final String SQL_COMPONENTS_PROGRESS_LIST =
        "SELECT " +
        "\tvw2.ComponentId, " +
        "\tvw2.ComponentName, " +
        "\tvw2.ComponentDescription, " +
        "\tSUM(tblCacheIssueValues.WorkPlanned) AS TotalWorkPlanned, " +
        "\tSUM(tblCacheIssueValues.WorkDone) AS TotalWorkDone, " +
        "\tSUM(tblCacheIssueValues.WorkRemaining) AS TotalWorkRemaining " +
        "FROM " +
        "\t( " +
        "\t\tSELECT " +
        "\t\t\tvw1.*, " +
        "\t\t\tIssueId " +
        "\t\tFROM " +
        "\t\t\t( " +
        "\t\t\t\tSELECT " +
        "\t\t\t\t\tComponentId, " +
        "\t\t\t\t\tName AS ComponentName, " +
        "\t\t\t\t\tDescription AS ComponentDescription " +
        "\t\t\t\tFROM " +
        "\t\t\t\t\ttblComponents" +
        "\t\t\t\tWHERE" +
        "\t\t\t\t\tComponentId <> 999 " +
        "\t\t\t) AS vw1 " +
        "\t\t\tLEFT JOIN tblIssues ON vw1.ComponentId = tblIssues.ComponentId ) AS vw2 " +
        "\tLEFT JOIN tblCacheIssueValues ON vw2.IssueId = tblCacheIssueValues.IssueId " +
        "GROUP BY " +
        "\tvw2.ComponentId, " +
        "\tvw2.ComponentName, " +
        "\tvw2.ComponentDescription " +
        "ORDER BY vw2.ComponentName ASC";


    /**
     * Constructor
     */
    public ComponentsProgress() {

    }

    /**
     * {@inheritDoc}
     */
    public PermissionBase[] getRequiredPermissions(ServletContext servletContext,
            HttpServletRequest request, Element xmlParameters) {

        return m_aiRequiredPermissions;
    }

    /**
     * {@inheritDoc}
     */
    public void generate(IDatabase t_DatabaseRef, Connection conApp,
            Element xmlParent, ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response, int iFirstRecord,
            int iMaximumRecords, boolean bGenerateSchemaOnly) throws SQLException,
            ApplicationException {

        // Schema items are written before the schema-only check so that path still describes the
        // columns.
        Element xmlSchema = XMLAddData.addSchemaElement(xmlParent);
        
        // OUTPUT THE SCHEMA
        XMLAddData.addSchemaItem(xmlSchema, "ComponentId", FieldDisplaySizes.SIZE_INTEGER);
        // Column widths 128 and 255 apply to the name and description only; the numeric columns
        // use the shared integer size.
        XMLAddData.addSchemaItem(xmlSchema, "ComponentName", 128);
        XMLAddData.addSchemaItem(xmlSchema, "ComponentDescription", 255);
        //Progress
        XMLAddData.addSchemaItem(xmlSchema, "TotalWorkPlanned", FieldDisplaySizes.SIZE_INTEGER);
        // The schema lists remaining work before done work, whereas the query selects done before
        // remaining.
        XMLAddData.addSchemaItem(xmlSchema, "TotalWorkRemaining", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(xmlSchema, "TotalWorkDone", FieldDisplaySizes.SIZE_INTEGER);

        // Returning here skips building the formatter, which would otherwise need the database and
        // the request locale.
        if (bGenerateSchemaOnly) {
            return;
        }

        // The formatter gets its own database reference, connection and locale, so it can format
        // work values in display units. No bind values are passed because the query has no
        // placeholders.
        XMLAddData.addRecordsFromProcedure(xmlParent,
                new ComponentsProgressFormatter(t_DatabaseRef, conApp, 
                        Localization.getPreferredSupportedLocaleFromRequest(servletContext, request)),
                t_DatabaseRef, 
            conApp, 
            new QueryProcedure(SQL_COMPONENTS_PROGRESS_LIST, 0),
            iFirstRecord,
            iMaximumRecords);
    }
}
