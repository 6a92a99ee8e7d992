/*
 * Supplies all groups as an options list sorted by Name, with no permission check. It declares the
 * same three-field schema as the other group generators. Unless only the schema is asked for, it
 * runs a fixed, parameterless query. The caller's start index is passed on for paging, but the
 * page size given is XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST, not the caller's maximum.
 */
package com.valdalor.webapp.ketura.xmlgen.group;

import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;

import org.w3c.dom.Element;

/**
 * Get a list of all the Ketura groups
 */
public class GroupOptions implements IXMLRecordsetGenerator
{
    /**
     * The sort order is fixed in the SQL, unlike GroupList where a SortableQueryProcedure chooses
     * it from the request.
     */
    private static final String SQL_GET_GROUPS = "SELECT GroupId, Name, Description FROM tblGroups ORDER BY Name";


    public PermissionBase[] getRequiredPermissions(final javax.servlet.ServletContext servletContext,
                                                   final javax.servlet.http.HttpServletRequest request,
                                                   final org.w3c.dom.Element elmRequestedObject)
    {
        // NO_PERMISSION_REQUIRED comes from the implemented interface, since this class declares
        // no such field, so group names and descriptions are produced for any caller.
        return NO_PERMISSION_REQUIRED;
    }

    public void generate(final com.valdalor.application.db.IDatabase db,
                         final java.sql.Connection con,
                         final org.w3c.dom.Element elmRequestedObject,
                         final javax.servlet.ServletContext servletContext,
                         final javax.servlet.http.HttpServletRequest request,
                         final javax.servlet.http.HttpServletResponse response,
                         final int iStartIndex,
                         final int iMaxRecords,
                         final boolean bzGetSchema) throws java.sql.SQLException,
                                                           com.valdalor.application.ApplicationException
    {
        // Schema first, so it is present for both schema-only and full requests.
        final Element elmSchema = com.valdalor.appserver.xmlgen.XMLAddData.addSchemaElement(elmRequestedObject);

        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "GroupId", com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_INTEGER);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "Name", 64);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "Description", 255);

        // Schema-only requests end here without a database call.
        if (bzGetSchema) return;

        // No parameter array is passed, because the SQL has no placeholders; the last argument is
        // the constant from XMLAddData, not iMaxRecords.
        com.valdalor.appserver.xmlgen.XMLAddData.addRecordsFromProcedure(elmRequestedObject,
                                                                       com.valdalor.appserver.xmlgen.ItemFormatterImpl.FORMATTER,
                                                                       db,
                                                                       con,
                                                                       new QueryProcedure(SQL_GET_GROUPS, 0),
                                                                       iStartIndex,
                                                                       com.valdalor.appserver.xmlgen.XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
    }
}
