/*
 * Streams, through SAX events, the issue state types marked active, ordered by Name, for use as
 * options. Schema items are written to the ContentHandler between startSchemaElement and
 * endSchemaElement. If more than the schema is wanted, records follow, produced by
 * SAXItemFormatterImpl. Viewing needs the view issues permission. The page size passed on is the
 * REQUESTED_PAGE_DOES_NOT_EXIST constant rather than the caller's maximum.
 */
package com.valdalor.webapp.ketura.xmlgen.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.SAXItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Active issue state types
 */
public class ActiveIssueStateTypeOptions implements IXMLSAXRecordsetGenerator
{
    /**
     * One shared array with the single view issues permission, returned on every call.
     */
    private final static PermissionBase[] m_aiRequiredPermissions =
        new PermissionBase[]{Permission.PERMISSION_VIEW_ISSUES};

    /**
     * The filter IsActive = 1 means every returned row has IsActive equal to 1; the column is
     * still selected so it fills the IsActive schema item.
     */
    private static final String SQL_GET_ISSUE_STATE_TYPE_OPTIONS =
        "SELECT Description, Name, State, IsActive " +
            "FROM tblIssueStateTypes WHERE IsActive = 1 ORDER BY Name";

    public PermissionBase[] getRequiredPermissions(final javax.servlet.ServletContext servletContext,
                                                   final javax.servlet.http.HttpServletRequest request,
                                                   final KtDataItem objectReference)
    {
        return m_aiRequiredPermissions;
    }

    public void generateSAX(final IDatabase database,
                            final Connection con,
                            final KtDataItem objectReference,
                            final ContentHandler contentHandler,
                            final ServletContext servletContext,
                            final HttpServletRequest request,
                            final HttpServletResponse response,
                            final int iStartIndex,
                            final int iMaxRecords,
                            final boolean bzSchemaOnly) throws ApplicationException,
                                                               SQLException,
                                                               SAXException
    {
        // The start and end calls must bracket the addSchemaItem calls; the end call comes before
        // the schema-only return so the schema element is closed in both cases.
        XMLSAXAddData.startSchemaElement(contentHandler);
        XMLSAXAddData.addSchemaItem(contentHandler, "Name", 32);
        XMLSAXAddData.addSchemaItem(contentHandler, "State", FieldDisplaySizes.SIZE_INTEGER);
        XMLSAXAddData.addSchemaItem(contentHandler, "Description", 100);
        // IsActive gets a display size of 1, matching the single value the filter allows.
        XMLSAXAddData.addSchemaItem(contentHandler, "IsActive", 1);
        XMLSAXAddData.endSchemaElement(contentHandler);

        // Schema-only requests stop after the schema element is closed, so no record events follow
        // it.
        if (bzSchemaOnly) return;

        // The SAX record helper is paired with the SAX formatter. The page-size constant, however,
        // comes from the DOM-side XMLAddData, and the start index is the caller's.
        XMLSAXAddData.addRecordsFromProcedure(contentHandler,
                                              SAXItemFormatterImpl.FORMATTER,
                                              database,
                                              con,
                                              new QueryProcedure(SQL_GET_ISSUE_STATE_TYPE_OPTIONS, 0),
                                              iStartIndex,
                                              XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
    }
}
