package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.SAXItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class generates a list of issue severity types.
 *
 * All issue severity types are stored in the database table tblIssueSeverityTypes; they are
 * listed by descending weight.
 */
public class IssueSeverityTypeOptions implements IXMLSAXRecordsetGenerator
{

    /**
     * SQL to retrieve a list of issue severity types stored in tblIssueSeverityTypes.
     */
    private static final String SQL_ISSUE_SEVERITY_TYPE =
              " SELECT "
            + "Description, "
            + "Name, "
            + "Severity, "
            + "Weight"
            + " FROM tblIssueSeverityTypes"
            + " WHERE Severity <> -1"
            + " ORDER BY tblIssueSeverityTypes.Weight DESC"
            ;

    /**
     * Gets the required permissions of this method call.
     * @param context Holds the servlet context for the method
     * @param request The object's request
     * @param rootElement The XML element that shall hold generated nodes
     * @return PermissionBase[] - required permissions to execute method, in this case none
     * @see com.valdalor.appserver.PermissionBase
     */
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, KtDataItem rootElement)
    {
        // No permission is checked, so any caller may fetch the severity options.
        return NO_PERMISSION_REQUIRED;
    }


    /**
     * Generate a list of options used for issue severity types.
     *
     * @param database      The database
     * @param connection    The connection to the database into which to add data
     * @param rootElement   Highest level element to generate
     * @param handler       Handler for XML data
     * @param context       ServletContext object for the method call
     * @param request       HttpServletRequest object of the method call
     * @param response      HttpServletResponse object for writing to output
     * @param start         The starting index into the list of issue severity types to generate
     * @param count         Not used; all issue severity types are generated
     * @param schemaOnly    Tells whether to use only the schema (true) or use data->record-> as well (false)
     * @throws ApplicationException the ApplicationException
     * @throws org.xml.sax.SAXException the SAXException
     * @throws SQLException the SQLException
     */
    public void generateSAX(IDatabase database, Connection connection, KtDataItem rootElement, ContentHandler handler, ServletContext context, HttpServletRequest request, HttpServletResponse response, int start, int count, boolean schemaOnly) throws ApplicationException, SQLException, SAXException
    {
        // The schema is written as SAX events, so every start must be matched by the
        // endSchemaElement call below.
        XMLSAXAddData.startSchemaElement( handler );

        // xml schema
        XMLSAXAddData.addSchemaItem( handler, "Name", 64 );
        XMLSAXAddData.addSchemaItem( handler, "Description", 100 );
        XMLSAXAddData.addSchemaItem( handler, "Severity", FieldDisplaySizes.SIZE_INTEGER );
        XMLSAXAddData.addSchemaItem( handler, "Weight", FieldDisplaySizes.SIZE_INTEGER );

        // The schema is closed before the schema-only return, so output stays well formed in both
        // modes.
        XMLSAXAddData.endSchemaElement( handler );

        // Schema-only requests return before the query is built or run.
        if( schemaOnly )
            return;

        // The ordering is fixed by the SQL, heaviest weight first, and cannot be changed by the
        // request.
        QueryProcedure qp = new QueryProcedure(SQL_ISSUE_SEVERITY_TYPE, 0);
        // The count argument is not used; the fixed -2 is passed in its place, as in the other
        // option generators, while start is passed through unchanged.
        XMLSAXAddData.addRecordsFromProcedure(handler, SAXItemFormatterImpl.FORMATTER, database,connection, qp,start,XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
    }
}
