package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This class generates information for the list of all issue state types, ordered by name.
 * These issue state types are stored in the database table
 * tblIssueStateTypes.
 *
 * An issue state type has the fields State, Name, Description and IsActive.
 */
public class IssueStateTypeOptions implements IXMLRecordsetGenerator
{

    /**
     * SQL to retrieve a list of issue state types stored in tblIssueStateTypes.
     */
    private static final String SQL_ISSUE_STATE_TYPE =
              "SELECT "
            + "IsActive, "
            + "Description, "
            + "State,"
            + "Name"
            + " FROM "
            + "tblIssueStateTypes "
            + "ORDER BY Name"
            ;

    /**
     * Returns the permissions required for this method call.  As this class returns a list for display in an option box,
     * no permissions are required.
     *
     * @param context Holds the servlet context for the method
     * @param request The object's request
     * @param element The XML element that shall hold generated nodes
     *
     * @return     NO_PERMISSION_REQUIRED, no permissions are required to generate this data
     *
     */
    public PermissionBase[] getRequiredPermissions( ServletContext context, HttpServletRequest request, Element element )
    {
        // No permission is checked, because the list only fills an option box.
        return NO_PERMISSION_REQUIRED;
    }


    /**
     * Generates the options for issue state types.  This method adds XML data for the options
     * list of issue state types and detail on issue state types.
     *
     * @param database      The database
     * @param connection    The connection to the database into which to add data
     * @param element       The XML element to generate with the list of issue state types as children
     * @param context       ServletContext object for the method call
     * @param request       HttpServletRequest object of the method call
     * @param response      HttpServletResponse object for writing to output
     * @param start         The starting index into the list of issue state types to generate
     * @param count         Not used; all issue state types are generated
     * @param schemaOnly   Tells whether to use only the schema (true) or use data->record-> as well (false)
     * @throws com.valdalor.application.ApplicationException Application Exception is thrown
     * @throws SQLException if there's a SQL error.
     */
    public void generate(IDatabase database, Connection connection, Element element, ServletContext context, HttpServletRequest request, HttpServletResponse response, int start, int count, boolean schemaOnly) throws SQLException, ApplicationException
    {
        // The schema is added before the schema-only check, so it is present in both modes.
        Element schemaElement = XMLAddData.addSchemaElement( element );

        // xml schema
        XMLAddData.addSchemaItem( schemaElement, "Name", 32 );
        XMLAddData.addSchemaItem( schemaElement, "Description", 100 );
        XMLAddData.addSchemaItem( schemaElement, "State", FieldDisplaySizes.SIZE_INTEGER );
        XMLAddData.addSchemaItem( schemaElement, "IsActive", 1 );

        // Schema-only requests return before any query runs.
        if( schemaOnly )
            return;

        // The order comes from the fixed ORDER BY Name; no sort setting from the request is
        // applied.
        QueryProcedure qp = new QueryProcedure(SQL_ISSUE_STATE_TYPE, 0);
        // The count argument is not used; the fixed -2 is passed in its place, while start is
        // passed through unchanged.
        XMLAddData.addRecordsFromProcedure(element,ItemFormatterImpl.FORMATTER,database,connection, qp,start,XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
    }
}
