/*
 * Builds the XML for one group record. It first declares a schema of GroupId, Name and Description
 * on the requested element. Unless only the schema is wanted, it then fills a record from
 * tblGroups, matching the object id the request supplies. Access needs the view/modify groups
 * permission, returned from one shared static array. All DOM writing is done by the XMLAddData
 * helpers; this class only chooses the SQL, the field sizes and the query parameter.
 */
package com.valdalor.webapp.ketura.xmlgen.group;

import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.webapp.ketura.constants.Permission;

import org.w3c.dom.Element;

/**
 * Group record details
 */
public class Group implements IXMLRecordGenerator
{
    /**
     * The one array instance returned by every call of getRequiredPermissions; a single permission
     * must be held to view a group record.
     */
    private final static PermissionBase[] m_aiRequiredPermissions = new PermissionBase[]{Permission.PERMISSION_VIEW_MODIFY_GROUPS};

    /**
     * The only placeholder is bound in generate to the requested object id, so just the group rows
     * with that GroupId are read.
     */
    private static final String SQL_GROUP_DETAILS = "SELECT GroupId,Name,Description FROM tblGroups WHERE GroupId=?";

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
                         final boolean bzGetSchema) throws java.sql.SQLException,
                                                           com.valdalor.application.ApplicationException
    {
        // The schema is added before the schema-only check, so schema-only and full responses
        // declare the same fields.
        final Element
            elmSchema = com.valdalor.appserver.xmlgen.XMLAddData.addSchemaElement(elmRequestedObject);

        // The numbers passed here are display sizes; GroupList and GroupOptions declare the same
        // three fields with the same sizes, so change them together.
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "GroupId", com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_INTEGER);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "Name", 64);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "Description", 255);

        // A schema-only request returns here without reading the object id or touching the
        // database.
        if (bzGetSchema) return;

        // The singular addRecordFromProcedure adds a record rather than a recordset. The
        // one-element array fills the single placeholder, using the non-null variant of the object
        // id utility.
        com.valdalor.appserver.xmlgen.XMLAddData.addRecordFromProcedure(elmRequestedObject,
                                                                       com.valdalor.appserver.xmlgen.ItemFormatterImpl.FORMATTER,
                                                                       db,
                                                                       con,
                                                                       new QueryProcedure(SQL_GROUP_DETAILS, 0),
                                                                       new Object[]{com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(
                                                                                       request,
                                                                                       elmRequestedObject)
                                                                       });
    }
}
