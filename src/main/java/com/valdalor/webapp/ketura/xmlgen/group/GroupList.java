/*
 * Lists every group as a paged recordset with the same three-field schema as a single group
 * record. The rows come from an unfiltered SELECT on tblGroups. That SELECT is wrapped in a
 * SortableQueryProcedure, which is given the request, the requested element and a fixed list of
 * allowed sort columns. The caller's start index and maximum record count are passed straight
 * through to the paging. Viewing needs the view/modify groups permission.
 */
package com.valdalor.webapp.ketura.xmlgen.group;

import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;

import org.w3c.dom.Element;

/**
 * Get a list of all the Ketura groups
 */
public class GroupList implements IXMLRecordsetGenerator
{
    /**
     * A shared single-permission array, the same instance on every call.
     */
    private final static PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]{Permission.PERMISSION_VIEW_MODIFY_GROUPS};

    /**
     * The only column names offered to SortableQueryProcedure as sort keys; GroupId is not among
     * them, so add a name here before a caller can sort by it.
     */
    private static final String[]
        PERMITTED_SORT_BY_VALUES = {"Name", "Description"};

    /**
     * No WHERE and no ORDER BY, so all groups are read; any ordering comes only from
     * SortableQueryProcedure.
     */
    private static final String SQL_GROUP_LIST = "SELECT GroupId,Name,Description FROM tblGroups";

    public PermissionBase[] getRequiredPermissions(final javax.servlet.ServletContext servletContext,
                                                   final javax.servlet.http.HttpServletRequest request,
                                                   final org.w3c.dom.Element elmRequestedObject)
    {
        return m_aiRequiredPermissions;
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
        // The schema is written before the schema-only check so both kinds of request describe the
        // fields identically.
        final Element elmSchema = com.valdalor.appserver.xmlgen.XMLAddData.addSchemaElement(elmRequestedObject);

        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "GroupId", com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_INTEGER);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "Name", 64);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "Description", 255);

        // Schema-only requests stop here, before any query is built from the request.
        if (bzGetSchema) return;

        // iStartIndex and iMaxRecords go through unchanged. GroupOptions, by contrast, gives a
        // constant in place of the maximum.
        XMLAddData.addRecordsFromProcedure(elmRequestedObject,
                                           ItemFormatterImpl.FORMATTER,
                                           db,
                                           con,
                                           new SortableQueryProcedure(SQL_GROUP_LIST,
                                                                      request,
                                                                      elmRequestedObject,
                                                                      PERMITTED_SORT_BY_VALUES),
                                           iStartIndex,
                                           iMaxRecords);
    }
}
