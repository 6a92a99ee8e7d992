package com.valdalor.webapp.ketura.xmlgen.component;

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
 * <P>
 * This class represents the XML document generator for
 * a component options document.
 * </P>
 */
public class ComponentOptions implements IXMLSAXRecordsetGenerator
    {
    /**
     * Viewing issues is the only permission this document needs. The same array instance is
     * returned for every request.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_VIEW_ISSUES };

    // SQL query to return the components list
    private static final String SQL_GET_COMPONENTS =
        "    SELECT "
        + "    tblComponents.ComponentId,"
        + "        tblComponents.Name,"
        + "        tblComponents.Description,"
        + "        tblComponents.MilestoneIdForNewIssues, "
        + "        tblMilestones.Name AS MilestoneName, "
        + "        tblProjectPlans.ProjectPlanId, "
        + "        tblProjectPlans.Name AS ProjectPlanName "
        + "    FROM"
        + "        tblComponents"
        + "    LEFT JOIN tblMilestones ON tblMilestones.MilestoneId = tblComponents.MilestoneIdForNewIssues "
        + "    LEFT JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId "
        + "    WHERE"
        + "        tblComponents.ComponentId <>999" // Never return component 999
        + "    ORDER BY"
        + "        tblComponents.Name" ;

/**
 * The servlet context, request and data item are not consulted, so the required permissions never
 * vary from one request to the next.
 */
public PermissionBase[] getRequiredPermissions( ServletContext oServletContext,
                                                HttpServletRequest oHttpRequest,
                                                KtDataItem oDataItem )
    {
    return m_aiRequiredPermissions;
    }

    /**
     * Writes the XML element for the component document.
     *
     * @param        oDatabase                        a database interface object
     * @param  oConnection                   an active database connection
     * @param  oDataItem                   a data item to write to
     * @param  oContentHandler             a content handler object
     * @param  oServletContext             a servlet context object
     * @param  oHttpServletRequest         an HTTP servlet request object
     * @param  oHttpServletResponse        an HTTP servlet response object
     * @param  iStartRecord                the index of the record to start from
     * @param  iMaximumRecord              the maximum index to return
     * @param  bSchemaOnly                 TRUE = only the schema should be generated; FALSE = generate the records also
     * @exception ApplicationException     thrown if a problem occurs with the application
     * @exception SQLException             thrown if a problem occurs with the database
     * @exception SAXException             thrown if a problem occurs using the SAX API
     */
    public void generateSAX(    IDatabase oDatabase,
                                Connection oConnection,
                                KtDataItem oDataItem,
                                ContentHandler oContentHandler,
                                ServletContext oServletContext,
                                HttpServletRequest oHttpServletRequest,
                                HttpServletResponse oHttpServletResponse,
                                int iStartRecord,
                                int iMaximumRecord,
                                boolean bSchemaOnly ) throws
                                                                             ApplicationException,
                                                                             SQLException,
                                                                             SAXException
        {
        // Generate the schema element
        XMLSAXAddData.startSchemaElement( oContentHandler );
        // The schema declares only the name, id and description. The milestone and project plan
        // columns that SQL_GET_COMPONENTS also selects are not listed here. Because that query
        // uses LEFT JOINs, a component with no milestone for new issues is still returned, with
        // those joined columns null. Rows come back sorted by name, and component 999 is always
        // excluded.
        XMLSAXAddData.addSchemaItem( oContentHandler, "Name", 128 );
        XMLSAXAddData.addSchemaItem( oContentHandler, "ComponentId", FieldDisplaySizes.SIZE_INTEGER );
        XMLSAXAddData.addSchemaItem( oContentHandler, "Description", 255 );
        // The schema element is closed before the schema-only early return. This means it is
        // complete both when no records follow and when records are written after it.
        XMLSAXAddData.endSchemaElement( oContentHandler );

        // If only the schema was requested, we're done
        if( bSchemaOnly )
            return;

        // Iterate over all them records
        XMLSAXAddData.addRecordsFromProcedure(  oContentHandler,
                                                SAXItemFormatterImpl.FORMATTER,
                                                oDatabase,
                                                oConnection,
                                                new QueryProcedure( SQL_GET_COMPONENTS, 0 ),
                                                null,
                                                iStartRecord,
                                                XMLAddData.REQUESTED_PAGE_DOES_NOT_EXIST );
       }
    } // end class ComponentOptions
