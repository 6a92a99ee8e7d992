/*
 * Supplies the issue types as a list of options, for example to fill a selection. generate adds a
 * three-column schema and, unless only the schema is wanted, runs a fixed query ordered by Name
 * and appends every row, passing REQUESTED_PAGE_DOES_NOT_EXIST as max. Unlike IssueTypeList, it
 * asks for no permission, does not return IssueDescriptionDefault and does not let the request
 * choose the order.
 */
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

public class IssueTypeOptions implements IXMLRecordsetGenerator
{
    /**
     * Order is fixed by Name and rows with IssueType -1 are excluded. The leading space in the
     * string does not affect the SQL.
     */
    private static final String SQL_GET_ISSUE_TYPE = " SELECT Description, Name, IssueType" +
                                                           " FROM tblIssueTypes" +
                                                           " WHERE IssueType <>-1" +
                                                           " ORDER BY tblIssueTypes.Name";

    @Override
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element param) {
        // NO_PERMISSION_REQUIRED is not declared in this class, so it comes from the implemented
        // interface; any caller may get this list.
        return NO_PERMISSION_REQUIRED;
    }

    @Override
    public void generate(IDatabase database, Connection connection, Element param, ServletContext context, HttpServletRequest request,
                         HttpServletResponse response, int count, int max, boolean schemaOnly) throws SQLException, ApplicationException
    {

        // The schema is built before the schemaOnly check, so schema-only callers still receive
        // the three column sizes.
        Element schemaElement = XMLAddData.addSchemaElement(param);
        XMLAddData.addSchemaItem(schemaElement, "Name", 64);
        XMLAddData.addSchemaItem(schemaElement, "Description", 100);
        XMLAddData.addSchemaItem(schemaElement, "IssueType", FieldDisplaySizes.SIZE_INTEGER);

        // Returning here skips the query entirely for schema-only requests.
        if(schemaOnly)
            return;

        // fetch the list of issue types
        XMLAddData.addRecordsFromProcedure(param, ItemFormatterImpl.FORMATTER, database, connection, new QueryProcedure(SQL_GET_ISSUE_TYPE, 0), count, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);

    }

}
