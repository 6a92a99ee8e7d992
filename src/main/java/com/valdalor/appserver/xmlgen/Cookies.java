package com.valdalor.appserver.xmlgen;

import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** A generator that copies all of the cookies from the request and copies them into the
    output. */

public class Cookies implements IXMLSAXRecordGenerator
{
    /**
     * Copy the cookies.
     * @param db The database to use.
     * @param con The connection to the database.
     * @param node The dataItem element that triggered this XMLGenerator.
     * @param sc The servlet context
     * @param request The request that caused this generator to be invoked.
     * @param response The response.
     */

    public void generateSAX( IDatabase db, Connection con, KtDataItem node, ContentHandler handler, ServletContext sc, 
                             HttpServletRequest request, HttpServletResponse response, boolean fJustFlushIfNeeded
                           ) throws SAXException
    {
        // In flush-only mode no data items are emitted.
        if( fJustFlushIfNeeded )
        {
            return;
        }    // end if
        Cookie[] aCookies = request.getCookies();
        // The servlet API returns null rather than an empty array when the request carries no
        // cookies.
        if( aCookies == null )
        {
            return;
        }    // end if
        // Each cookie becomes one data item named after the cookie, in request order. Cookies with
        // duplicate names produce duplicate items.
        for( int i = 0; i < aCookies.length; ++i )
        {
            XMLSAXAddData.addDataItem( handler, aCookies[ i ].getName(), aCookies[ i ].getValue() );
        }
    }

    /** Get the required permissions to generate this XML document.  Returns no permission required */

    public PermissionBase[] getRequiredPermissions( ServletContext sc,
                                                    HttpServletRequest request,
                                                    KtDataItem node
                                                  )
    {
        return NO_PERMISSION_REQUIRED;
    }
}
