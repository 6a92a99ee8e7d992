/*
 * Lists the users in one group with their contact details. Rows come from tblUsers inner-joined to
 * tblContacts on ContactId, filtered by the GroupId taken from the request's object id. The seven
 * schema items match the query's column labels, including Notes, which is renamed to Description.
 * Viewing needs two permissions, one for groups and one for users. Start index and maximum records
 * are passed through for paging.
 */
package com.valdalor.webapp.ketura.xmlgen.group;

import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import org.w3c.dom.Element;

/**
 * Get a list of users and their details for the supplied group
 */
public class UsersForGroup implements IXMLRecordsetGenerator
{
    /**
     * Two entries, one for viewing/modifying groups and one for viewing users, returned as the
     * same array on every call.
     */
    private final static PermissionBase[]
        m_aiRequiredPermissions = new PermissionBase[]{Permission.PERMISSION_VIEW_MODIFY_GROUPS, Permission.PERMISSION_VIEW_USERS};

    /**
     * Because the join is INNER, a user appears only if tblContacts has a row with that user's
     * ContactId: a user with ContactId 7 and no contact 7 is left out. Notes is aliased to
     * Description so the column label matches the Description schema item. The only placeholder is
     * the group id.
     */
    private static final String SQL_USER_LIST_FOR_GROUP =
        "SELECT tblUsers.UserName, tblUsers.UserId, tblUsers.GroupId, " +
            "tblContacts.Email,tblContacts.FirstName,tblContacts.LastName, " +
            "tblContacts.Notes AS Description " +
        "FROM tblUsers " +
        "INNER JOIN tblContacts " +
            "ON tblContacts.ContactId = tblUsers.ContactId " +
        "WHERE tblUsers.GroupId = ?";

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
        final Element
            elmSchema = com.valdalor.appserver.xmlgen.XMLAddData.addSchemaElement(elmRequestedObject);

        // Each name here must equal a column label in the SELECT; the order need not match, since
        // UserName is first here but UserId, GroupId and the rest follow in a different order.
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "UserName", 32);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "UserId", com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_INTEGER);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "GroupId", com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_INTEGER);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "Email", 64);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "FirstName", 64);
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema, "LastName", 64);
        // Description takes the shared text-string size constant, unlike the fixed numbers given
        // for the other string fields.
        com.valdalor.appserver.xmlgen.XMLAddData.addSchemaItem(elmSchema,
                                                              "Description",
                                                              com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_TEXT_STRING);

        // Schema-only requests return before the object id is read or the join is run.
        if (bzGetSchema) return;

        // Unlike Group and Permissions, this reads the id with the possibly-null variant of the
        // utility, and whatever it returns is bound as the GroupId parameter.
        Object[] oaParams = new Object[]
        {
            XMLGeneratorUtils.getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, elmRequestedObject)
        };

        // The start index and maximum records from the caller go through unchanged, so this list
        // pages like GroupList.
        XMLAddData.addRecordsFromProcedure(elmRequestedObject,
                                           ItemFormatterImpl.FORMATTER,
                                           db,
                                           con,
                                           new QueryProcedure(SQL_USER_LIST_FOR_GROUP, 0),
                                           oaParams,
                                           iStartIndex,
                                           iMaxRecords);
    }
}
