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
 * This class generates information for a list of issue state types for which details fall in
 * a specified range.  These issue state types are stored in the database table
 * tblIssueStateTypes.
 *
 * An issue state type has the fields State, Name, Description and IsActive.
 */
public class IssueStateTypeList implements IXMLRecordsetGenerator
{

    /**
     * The permissions required for all method calls for this class.  In this case:
     * the permission to view or modify global incident management issue settings.
     */
    private static final PermissionBase[] m_aiRequiredPermissions =
    {
        Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS
    };

    /**
     * SQL to retrieve a list of issue state types stored in tblIssueStateTypes.
     */
    private static final String SQL_ISSUE_STATE_TYPE_LIST =
              "SELECT "
            + "State,"
            + "Name,"
            + "Description,"
            + "IsActive"
            + " FROM "
            + "tblIssueStateTypes"
            ;

    /**
     * permitted sort by values (SQL columns in the query) for the issue state type list.
     */
    private static final String[] PERMITTED_SORT_BY_VALUES =
    {
        "Name",
        "Description",
        "IsActive"
    };

    /**
     * Returns the permissions required for all method calls for this class.
     * @param context Holds the servlet context for the method
     * @param request The object's request
     * @param element The XML element that shall hold generated nodes
     * @return Returns the permissions required for all method calls for this class.
     */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element element)
    {
        return m_aiRequiredPermissions;
    }


    /**
     * Generate the list of issue state types in XML format.  Specify the range of issue state types to generate.
     *
     * @param database      The database
     * @param connection    The connection to the database into which to add data
     * @param element       The XML element to generate with the list of issue state types as children
     * @param context       ServletContext object for the method call
     * @param request       HttpServletRequest object of the method call
     * @param response      HttpServletResponse object for writing to output
     * @param start         The starting index into the list of issue state types to generate
     * @param count         The number of issue state types to generate
     * @param schemaOnly    Tells whether to use only the schema (true) or use data->record-> as well (false)
     * @throws com.valdalor.application.ApplicationException Application Exception is thrown
     * @throws SQLException if there's a SQL error.
     */
    public void generate(IDatabase database, Connection connection, Element element, ServletContext context, HttpServletRequest request, HttpServletResponse response, int start, int count, boolean schemaOnly) throws SQLException, ApplicationException
    {

        // The schema is added before the schema-only check, so it is present in both modes.
        Element schemaElement = XMLAddData.addSchemaElement( element );

        // xml schema
        XMLAddData.addSchemaItem( schemaElement, "State", FieldDisplaySizes.SIZE_INTEGER );
        // Name is sized 32 here, smaller than the 64 used for issue type and severity names.
        XMLAddData.addSchemaItem( schemaElement, "Name", 32 );
        XMLAddData.addSchemaItem( schemaElement, "Description", 100 );
        XMLAddData.addSchemaItem( schemaElement, "IsActive", 1 );

        // Schema-only requests return before the sortable procedure is built or the request's sort
        // settings are read.
        if( schemaOnly )
        {
            return;
        }

        // Sorting is limited to Name, Description and IsActive, so the list cannot be sorted by
        // State. The query has no WHERE clause, so every state type is eligible.
        SortableQueryProcedure qp = new SortableQueryProcedure( SQL_ISSUE_STATE_TYPE_LIST, request, element, PERMITTED_SORT_BY_VALUES );

        // Only count records starting at index start are added, in the sort order chosen by the
        // request.
        XMLAddData.addRecordsFromProcedure( element, ItemFormatterImpl.FORMATTER, database, connection, qp, start, count );
    }
}
