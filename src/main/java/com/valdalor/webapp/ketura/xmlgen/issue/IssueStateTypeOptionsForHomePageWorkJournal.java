/*
 * Streams every issue state type as XML records for the home page work journal. It writes a fixed
 * four-column schema first, and stops there when only the schema is wanted. Otherwise it runs a
 * parameterless query and pages the rows out from startIndex. It needs no permissions.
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
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Retrieves a list of issue state type options with limited information for use in the home page work journal.
 */
public class IssueStateTypeOptionsForHomePageWorkJournal implements IXMLSAXRecordsetGenerator {



    /**
     * Empty array, so a caller needs no permission to get this list; the same shared instance is
     * returned on every call.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = {};


    public PermissionBase[] getRequiredPermissions(ServletContext context, HttpServletRequest request,
                                                   KtDataItem item) {
        return m_aiRequiredPermissions;
    }




    /**
     * Takes no bind parameters and applies no filter, so inactive types are included too (IsActive
     * is returned so the page can tell them apart); rows come back sorted by Name.
     */
    private static final String SQL_GET_ISSUE_STATE_TYPE_OPTIONS =
            "SELECT Description, Name, State, IsActive" +
                  " FROM tblIssueStateTypes" +
                " ORDER BY Name";



    public void generateSAX(IDatabase database, Connection connection,
                            KtDataItem item, ContentHandler handler,
                            ServletContext context, HttpServletRequest request, HttpServletResponse response,
                            int startIndex, int numberOfRecords, boolean bBuildSchemaOnly)
            throws ApplicationException, SQLException, SAXException {

        // The schema is always emitted before any data, even when no rows follow; its item names
        // must match the column names the query returns.
        XMLSAXAddData.startSchemaElement(handler);
            XMLSAXAddData.addSchemaItem(handler, "Name", 32);
            XMLSAXAddData.addSchemaItem(handler, "State", FieldDisplaySizes.SIZE_INTEGER);
            XMLSAXAddData.addSchemaItem(handler, "Description", 100);
            XMLSAXAddData.addSchemaItem(handler, "IsActive", 1);
        XMLSAXAddData.endSchemaElement(handler);
        // A schema-only request ends here, so the database is never touched.
        if (bBuildSchemaOnly) {
            return;
        }

        QueryProcedure procedure = new QueryProcedure(SQL_GET_ISSUE_STATE_TYPE_OPTIONS, 0);

        // Rows go through the shared SAXItemFormatterImpl formatter, starting at startIndex.
        XMLSAXAddData.addRecordsFromProcedure(handler, SAXItemFormatterImpl.FORMATTER, database, connection, procedure, startIndex, XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST);
    }

}
