package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Interface that describes an object that is invoked through
 * a <dataItemElement> element in a XML document whose schema is a KtDataItemElement
 */

public interface IXMLSAXRecordsetGenerator extends IXMLGeneratorBase
{
    /**
     * Generate information for a specified document.
     * @param db The database to use.
     * @param con The DBMS connection to use for any queries that need to be performed.
     * @param node The <code>&ltdataItem&gt;</code> node in question.
     * @param sc The servlet context that this servlet runs in.
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @param iStart The first record in <code>node</code>'s <code>recordset</code> parent
     * element for which XML data should be generated.
     * @param iRecords The maximum number of XML records for which data should be generated.
     * @param fJustFlushIfNeeded If this is true,
     * then just flush pending stuff on the handler.
     * @exception ApplicationException If an error occurs that needs to cause the appserver to
     * log an error and display an error page for the user.
     * @exception SQLException If an error occurs while executing a query procedure.
     * @exception SAXException If the handler throws it.
     */
    
    public void generateSAX( IDatabase database, Connection con, KtDataItem node, ContentHandler handler, ServletContext sc, 
                             HttpServletRequest request, HttpServletResponse response, int iStart, int iRecords, boolean fJustFlushIfNeeded 
                           ) throws SQLException,
                                    ApplicationException,
                                    SAXException;
    
    /**
     * Get the permissions required to generate this XML data item, or null if no permissions are needed.
     * @param sc The servlet context that this servlet runs in.
     * @param request The HTTP request.
     * @param node The &ltdataItem&gt; node in question.
     */
    
    public PermissionBase[] getRequiredPermissions( ServletContext sc,
                                                    HttpServletRequest request,
                                                    KtDataItem node
                                                  )
        throws ApplicationException;
}
