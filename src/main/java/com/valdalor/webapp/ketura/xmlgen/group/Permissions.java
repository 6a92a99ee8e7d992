/*
 * Lists the PermissionType values stored in tblPermissions for one group, identified by the
 * request's object id. Unlike the other group generators, it declares no schema. A schema-only
 * request therefore returns with nothing added to the element. Viewing needs the view/modify
 * groups permission.
 */
package com.valdalor.webapp.ketura.xmlgen.group;

import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

/**
 * Get a list of permissions for the supplied group
 */
public class Permissions implements IXMLRecordsetGenerator
{
    /**
     * A single shared permission array returned unchanged by getRequiredPermissions.
     */
    private final static PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]{Permission.PERMISSION_VIEW_MODIFY_GROUPS};

    /**
     * One placeholder, bound in generate to the group's object id; each matching row carries only
     * the PermissionType column.
     */
    private static final String SQL_GROUP_PERMISSION_LIST =
        "SELECT PermissionType FROM tblPermissions WHERE GroupId = ?";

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
        // This comes before any output, so a schema-only request adds nothing at all.
        if (bzGetSchema) return;

        // The id is read only after the schema-only check, so schema-only requests never need it;
        // the non-null variant of the utility is used.
        Integer iGroupOId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, elmRequestedObject);

        // The group id fills the single placeholder. The start index comes from the caller, but
        // the last argument is a fixed 0, not iMaxRecords.
        XMLAddData.addRecordsFromProcedure(elmRequestedObject,
                                           ItemFormatterImpl.FORMATTER,
                                           db,
                                           con,
                                           new QueryProcedure(SQL_GROUP_PERMISSION_LIST, 0),
                                           new Object[]{iGroupOId},
                                           iStartIndex,
                                           0);
    }
}
