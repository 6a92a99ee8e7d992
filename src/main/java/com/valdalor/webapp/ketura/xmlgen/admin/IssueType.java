package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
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
 * This class generates information on specific incident management issue types.
 * Incident management issue types are stored in the database table tblIssueTypes.
 *
 * An issue type has the following four fields:
 * <ul>
 * <li> An <b>ID</b> field - a numeric field through which a particular issue type may be referenced;
 * <li> A <b>Name</b> field - an alphanumeric field of upto 64 characters through which
 * the type may be named;
 * <li> A <b>Description</b> field - an alphanumeric field of upto 100 characters
 * <li> The <b>Default Issue Description</b> - a string which will be used in forms to describe
 * the issue as a default.
 * </ul>
 */
public class IssueType implements IXMLRecordGenerator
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
     * SQL to retrieve the details of a particular issue type, given its ID.
     */
    private static final String SQL_ISSUE_TYPE_LIST =
              "SELECT "
            + "Description, "
            + "Name, "
            + "IssueType, "
            + "IssueDescriptionDefault"
            + " FROM "
            + "tblIssueTypes "
            + "WHERE "
            + "IssueType = ?";

    /**
     * Returns the permissions required for this method call for this class.
     *
     * @param context Holds the servlet context for the method
     * @param request The object's request
     * @param element The XML element that shall hold generated nodes
     * @return  the permissions required for this method call for this class.
     */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element element)
    {
         return m_aiRequiredPermissions;
    }

    /**
     * This method generates details for a specific incident management issue type.  This method adds XML data
     * for the issue type whose id is given on the element or request into the 'form' element.
     *
     * @param database      The database
     * @param connection    The connection to the database into which to add data
     * @param element       The XML element to generate with details on the issue type
     * @param context       ServletContext object for the method call
     * @param request       HttpServletRequest object of the method call
     * @param response      HttpServletResponse object for writing to output
     * @param schemaOnly    Tells whether to use only the schema (true) or use data->record-> as well (false)
     * @throws com.valdalor.application.ApplicationException Application Exception is thrown
     * @throws SQLException if there's a SQL error.
     */
    public void generate(IDatabase database, Connection connection, Element element, ServletContext context, HttpServletRequest request, HttpServletResponse response, boolean schemaOnly) throws SQLException, ApplicationException
    {

        // The schema is added before the schema-only check, so it is present in both modes.
        Element schemaElement = XMLAddData.addSchemaElement( element );

        XMLAddData.addSchemaItem( schemaElement, "Name", 64 );
        XMLAddData.addSchemaItem( schemaElement, "Description", 100 );
        XMLAddData.addSchemaItem( schemaElement, "IssueType", FieldDisplaySizes.SIZE_INTEGER );
        // IssueDescriptionDefault is sized 4000, which allows far longer text than Name or
        // Description.
        XMLAddData.addSchemaItem( schemaElement, "IssueDescriptionDefault", 4000 );

        // Schema-only requests return before the issue type id is read, so they need no id on the
        // element or request.
        if( schemaOnly )
            return;

        // The id is taken from the element's attribute or from the request. It is wrapped in a
        // one-element array because the query has exactly one placeholder.
        Object[] issueTypeOID =
        {
            XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor( request, element )
        };

        // The single array entry binds to the IssueType = ? placeholder, so at most the rows for
        // that one id are added to the element.
        XMLAddData.addRecordFromProcedure(element,ItemFormatterImpl.FORMATTER,database, connection, new QueryProcedure(SQL_ISSUE_TYPE_LIST,  0), issueTypeOID);
    }
}
