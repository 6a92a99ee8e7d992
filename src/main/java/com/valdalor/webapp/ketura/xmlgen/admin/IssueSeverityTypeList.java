package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This class generates a list of issue severity types for issue severity types in a specified
 * range.  All issue severity types are stored in the database table tblIssueSeverityTypes;
 * the severity type -1 is left out of the list.
 *
 * Issue severity types have the fields Severity, Name, Description and Weight.
 */
public class IssueSeverityTypeList implements IXMLRecordsetGenerator
{

    /**
     * The permissions required for all method calls for this class.  In this case functionality requires the
     * permission to view or modify the global settings for incident management issues.
     */
    private static final PermissionBase[] m_aiRequiredPermissions =
    {
        Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS
    };

    /**
     * SQL to retrieve a list of issue severity types stored in tblIssueSeverityTypes.
     */
    private static final String SQL_ISSUE_SEVERITY_TYPE_LIST =
              "SELECT "
            + "     Severity, "
            + "     Name, "
            + "     Description, "
            + "     Weight"
            + " FROM "
            + "     tblIssueSeverityTypes "
            + " WHERE "
            + "     Severity <>-1"
            ;

    /**
     * These are the only columns a request may sort by. Severity is not among them, so the list
     * cannot be sorted by severity.
     */
    private static final String[] PERMITTED_SORT_BY_VALUES =
    {
        "Name",
        "Description",
        "Weight"
    };

    /**
     * Returns the permissions required for all method calls for this class.
     *
     * @param context Holds the servlet context for the method
     * @param request The object's request
     * @param element The XML element that shall hold generated nodes
     * @return  the permissions required for all method calls for this class.
     */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element element)
    {
        return m_aiRequiredPermissions;
    }

    /**
     * Generate Issue severity type list.
     *
     * @param database      The database
     * @param connection    The connection to the database into which to add data
     * @param element       The XML element to generate with the list of issue severity types as children
     * @param context       ServletContext object for the method call
     * @param request       HttpServletRequest object of the method call
     * @param response      HttpServletResponse object for writing to output
     * @param start         The starting index into the list of issue severity types to generate
     * @param count         The number of issue severity types to generate
     * @param schemaOnly    Tells whether to use only the schema (true) or use data->record-> as well (false)
     * @throws SQLException            if there's some database error
     * @throws ApplicationException     if there's some application error
     */
    public void generate(IDatabase database, Connection connection, Element element, ServletContext context, HttpServletRequest request, HttpServletResponse response, int start, int count, boolean schemaOnly) throws SQLException, ApplicationException
    {

        // The schema is added before the schema-only check, so it is present in both modes.
        Element schemaElement = XMLAddData.addSchemaElement( element );

        // xml schema
        XMLAddData.addSchemaItem( schemaElement, "Severity", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem( schemaElement, "Name", 64 );
        // Description is sized 100 here, the same as in IssueSeverityTypeOptions.
        XMLAddData.addSchemaItem( schemaElement, "Description", 100 );
        XMLAddData.addSchemaItem( schemaElement, "Weight", FieldDisplaySizes.SIZE_INTEGER );

        // Schema-only requests return before the sortable procedure is built, so the request's
        // sort settings are not read.
        if( schemaOnly )
        {
            return;
        }

        // The sort column comes from the request and the element, restricted to
        // PERMITTED_SORT_BY_VALUES. The query itself has no ORDER BY.
        SortableQueryProcedure qp = new SortableQueryProcedure( SQL_ISSUE_SEVERITY_TYPE_LIST, request, element, PERMITTED_SORT_BY_VALUES );

        // Only count records starting at index start are added. Severity -1 is already excluded by
        // the query, so it never appears in any range.
        XMLAddData.addRecordsFromProcedure( element, ItemFormatterImpl.FORMATTER, database, connection, qp, start, count );
    }
}
