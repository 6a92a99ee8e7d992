/*
 * Builds a per-user breakdown of the work planned, done and remaining on the issues of one
 * component, written into a DOM element as a schema followed by one record per user. generate
 * first declares every output column, including derived columns that the query never returns, and
 * stops there if only the schema was asked for. Otherwise it reads the component id for the
 * element from the request and hands the SQL, that id and a ComponentStatusByUserFormatter to
 * XMLAddData. XMLAddData runs the query and passes each row to the formatter, which converts the
 * work sums and adds variance and completion figures for that row.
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
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Has no instance fields, only static constants, so one instance holds no per-request state.
 */
public class ComponentStatusByUser implements IXMLRecordsetGenerator
{
    /**
     * Shared by every instance and returned directly by getRequiredPermissions rather than copied,
     * so a change to its contents would affect every caller.
     */
    private static final PermissionBase[] m_aiRequiredPermissions =
        {
            Permission.PERMISSION_VIEW_TOPICS
        };

    /**
     * The only ? placeholder filters tblComponents by id, so an unknown component id yields no
     * rows. The query joins that component's issues whose IssueType is not -1, then their cached
     * per-user work rows with a non-null UserId. It requires a matching tblUsers row and
     * left-joins tblContacts, so a user without a contact row still appears. Rows are grouped per
     * user and summed, so a user with work on three issues gives one row whose sums add those
     * three issues.
     */
    private static final String SQL_COMPONENT_STATUS_BY_USER_LIST =
        "\t  SELECT " +
        "\ttblCacheIssueWorkByUser.UserId, " +
        "\tUserName, " +
        "\tFirstName, " +
        "\tLastName, " +
        "\tSUM(tblCacheIssueWorkByUser.WorkPlanned) AS UserWorkPlanned, " +
        "\tSUM(tblCacheIssueWorkByUser.WorkRemaining) AS UserWorkRemaining, " +
        "\tSUM(tblCacheIssueWorkByUser.WorkDone) AS UserWorkDone " +
        "FROM ( " +
        "\tSELECT " +
        "\t\tComponentId " +
        "\tFROM " +
        "\t\ttblComponents " +
        "\tWHERE " +
        "\t\ttblComponents.ComponentId = ? " +
        ") AS vw1 INNER JOIN tblIssues " +
        "ON vw1.ComponentId = tblIssues.ComponentId " +
        "AND tblIssues.IssueType <> -1 INNER JOIN tblCacheIssueWorkByUser " +
        "ON tblIssues.IssueId = tblCacheIssueWorkByUser.IssueId " +
        " AND tblCacheIssueWorkByUser.UserId IS NOT NULL " +
        " JOIN tblUsers ON tblCacheIssueWorkByUser.UserId = tblUsers.UserId " +
        "LEFT JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId " +
        "GROUP BY " +
        "\ttblCacheIssueWorkByUser.UserId, " +
        "\tUserName, " +
        "\tFirstName, " +
        "\tLastName " +
        " ORDER BY " +
        "\tFirstName";

    /**
     * Ignores all three arguments, so the required permission is the same for every request.
     */
    public PermissionBase[] getRequiredPermissions(ServletContext servletContext,
                                                   HttpServletRequest request,
                                                   Element element)
    {
        return m_aiRequiredPermissions;
    }

    public void generate(IDatabase database,
                         Connection connection,
                         Element element,
                         ServletContext servletContext,
                         HttpServletRequest request,
                         HttpServletResponse response,
                         int iStartRecord,
                         int iMaxRecords,
                         boolean bSchemaOnly) throws SQLException, ApplicationException
    {
        // The schema is built before the bSchemaOnly check, so schema-only callers still get the
        // full column list. The values 32 and 64 are the display sizes given for the text columns.
        Element schemaElement = XMLAddData.addSchemaElement(element);
        XMLAddData.addSchemaItem(schemaElement, "UserName", 32);
        XMLAddData.addSchemaItem(schemaElement,
                "UserId",
                FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "FirstName", 64);
        XMLAddData.addSchemaItem(schemaElement, "LastName", 64);
        XMLAddData.addSchemaItem(schemaElement,
                "UserWorkDone",
                FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement,
                "UserWorkPlanned",
                FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement,
                "UserWorkRemaining",
                FieldDisplaySizes.SIZE_INTEGER);
        // These three columns and PercentComplete are not selected by the SQL.
        // ComponentStatusByUserFormatter.formatItems writes them for each row, so the names
        // declared here must match the names it writes.
        XMLAddData.addSchemaItem(schemaElement,
                "UserWorkPlannedVariance",
                FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement,
                "UserWorkPlannedVarianceUnits",
                FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement,
                "UserWorkPlannedVariancePercentage",
                FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement,
                "PercentComplete",
                FieldDisplaySizes.SIZE_INTEGER);
        // Returns with only the schema in place, so no query runs and no id is read from the
        // request.
        if (bSchemaOnly) {
            return;
        }
        // The single argument binds the query's only placeholder: the component id read from the
        // request for this element.
        Object[] aobjArguments =
        {
            XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, element)
        };

        // A new formatter is built on each call with the request's preferred locale, so formatted
        // work values follow that locale. iStartRecord and iMaxRecords are passed through for
        // paging.
        XMLAddData.addRecordsFromProcedure(element,
            new ComponentStatusByUserFormatter(database, connection,
                Localization.getPreferredSupportedLocaleFromRequest(
                    servletContext, request)),
            database, connection,
            new QueryProcedure(SQL_COMPONENT_STATUS_BY_USER_LIST, 0),
            aobjArguments, iStartRecord, iMaxRecords);
    }
}
