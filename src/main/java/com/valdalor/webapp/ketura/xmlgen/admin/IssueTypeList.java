/*
 * Builds the list of issue types as an XML recordset for the request. generate first attaches a
 * schema for four columns to the param element and, unless only the schema was asked for, runs a
 * sortable query over tblIssueTypes and appends the rows, paged by count and max. Rows whose
 * IssueType is -1 are left out by the query. Access needs the global issue settings permission
 * that getRequiredPermissions returns.
 */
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

public class IssueTypeList implements IXMLRecordsetGenerator
{

    /**
     * Selects the four columns the schema in generate describes. There is no ORDER BY here;
     * ordering is left to SortableQueryProcedure, which receives the request, param and the
     * permitted sort columns.
     */
    private static final String SQL_ISSUE_TYPE_LIST = "SELECT Description, Name, IssueType,IssueDescriptionDefault" +
                                                           " FROM tblIssueTypes" +
                                                           " WHERE IssueType <>-1";

    /**
     * One shared static array, returned unchanged on every call.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]{Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS};

    /**
     * Sort keys handed to SortableQueryProcedure; IssueDescriptionDefault is selected but cannot
     * be chosen as a sort key.
     */
    private static final String[] PERMITTED_SORT_BY_VALUES = {
            "IssueType",
            "Name",
            "Description"
    };

    @Override
    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request, Element param) {
        return m_aiRequiredPermissions;
    }

    @Override
    public void generate(IDatabase database, Connection connection, Element param, ServletContext context, HttpServletRequest request, HttpServletResponse response,
                         int count, int max, boolean schemaOnly) throws SQLException, ApplicationException
    {

        // The schema is added before the schemaOnly check, so a schema-only caller still gets
        // every column with its display size (64, 100, integer size, 255).
        Element schemaElement = XMLAddData.addSchemaElement(param);
        XMLAddData.addSchemaItem(schemaElement, "Name", 64);
        XMLAddData.addSchemaItem(schemaElement, "Description", 100);
        XMLAddData.addSchemaItem(schemaElement, "IssueType", FieldDisplaySizes.SIZE_INTEGER);
        XMLAddData.addSchemaItem(schemaElement, "IssueDescriptionDefault", 255);

        // Schema-only requests stop here and never touch the database.
        if(schemaOnly)
            return;

        // count and max are passed through unchanged, so paging follows the caller's request.
        XMLAddData.addRecordsFromProcedure(param, ItemFormatterImpl.FORMATTER, database, connection,
			new SortableQueryProcedure(SQL_ISSUE_TYPE_LIST, request, param, PERMITTED_SORT_BY_VALUES), count, max);
    }
}
