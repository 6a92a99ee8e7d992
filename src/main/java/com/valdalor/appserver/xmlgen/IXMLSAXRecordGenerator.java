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
 * a <dataItemElement> element in a document template.
 */

public interface IXMLSAXRecordGenerator extends IXMLGeneratorBase
{
    /**
     * Generate information for a specified document.
     * @param db The database.
     * @param con The connection to use for any queries that need to be performed.
     * @param node The &ltdataItem&gt; node in question.
     * @param handler The SAX handler.
     * @param sc The servlet context that this servlet runs in.
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @param fJustFlushIfNeeded If this is true,
     * then just flush pending stuff on the handler.
     * @exception ApplicationException If an exception needs to be propagated.
     * @exception SQLException  If an unexpected error occurs in dealing with the DBMS.
     * @exception SAXException If the handler throws it.
     */
    
    public void generateSAX( IDatabase database, Connection con, KtDataItem node, ContentHandler handler, ServletContext sc, 
                             HttpServletRequest request, HttpServletResponse response, boolean fJustFlushIfNeeded 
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
