package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.http.response.ErrorServer;
import com.valdalor.xml.KtDataItem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A generator that outputs information about an error.
 */

public class Error implements IXMLSAXRecordGenerator
{
    /**
     * Construct an <code>Error</code>.
     */
    
    public Error()
    {
    }
    
    /** Get the required permissions to generate this XML document.  Returns no permission required */

    public PermissionBase[] getRequiredPermissions( ServletContext sc,
                                                    HttpServletRequest request,
                                                    KtDataItem node
                                                  )
    {
        return NO_PERMISSION_REQUIRED;
    }
    
    /**
     * Generate data about the error that is being processed.
     * @param con The connection to use for any queries that need to be performed.
     * @param node The &ltdataItem&gt; node in question.  This will be a node that requests
     * error data.
     * @param handler The SAX handler.
     * @param sc The servlet context that this servlet runs in.
     * @param request The HTTP request, which may have a <code>java.lang.Exception</code> object as
     * an attribute.
     */
    
    public void generateSAX( IDatabase database,
                             Connection con,
                             KtDataItem node,
                             ContentHandler handler,
                             ServletContext sc,
                             HttpServletRequest request,
                             HttpServletResponse response,
                             boolean fJustFlushIfNeeded
                           )
        throws SAXException
    {
        // In flush-only mode no data items are emitted.
        if( fJustFlushIfNeeded )
        {
            return;
        }    // end if
        // All seven items are always emitted in this order. StackTrace is "" when there is no
        // exception, and RequestContentType is null when the request declares none.
        XMLSAXAddData.addDataItem( handler, "Parameters", ErrorServer.dumpParameters( request ) );
        XMLSAXAddData.addDataItem( handler, "Cookies", ErrorServer.dumpCookies( request ) );
        XMLSAXAddData.addDataItem( handler, "StackTrace", getStackTrace( request ) );
        // The error code is taken from the "error" parameter if it is numeric, otherwise from an
        // ApplicationException, and otherwise is -1.
        XMLSAXAddData.addDataItem( handler, "ErrorCode", String.valueOf( getErrorCode( request ) ) );
        XMLSAXAddData.addDataItem( handler, "RequestURL", request.getRequestURL().toString() );
        XMLSAXAddData.addDataItem( handler, "RequestType", request.getMethod() );
        XMLSAXAddData.addDataItem( handler, "RequestContentType", request.getContentType() );
    }
    
    /** Returns a string version of the stack trace associated with the request. */

    private static String getStackTrace( HttpServletRequest request )
    {
        Exception e = RequestUtilities.getCurrentException( request );
        if( e != null )
        {
            // 4096 is only the initial capacity, and the buffer grows for longer traces.
            StringWriter sw = new StringWriter( 4096 );
            e.printStackTrace( new PrintWriter( sw ) );
            // This makes the trace text the same on every server platform, e.g. "\r\n" on Windows
            // becomes "\n".
            return StringUtils.replace(
                sw.toString(),     // normalize line separators to "\n"
                System.getProperty( "line.separator"
                                  ),
                "\n" );
        }    // end if
        else
        {
            return "";
        }    // end else
    }
    
    /** Returns the error code associated with the request. */

    private int getErrorCode( HttpServletRequest request )
    {
        // The request parameter wins over the exception's code, e.g. ?error=404 yields 404 even if
        // the current exception carries another code.
        if( getErrorNumberFromRequestParameter( request ) != null )
        {
            return getErrorNumberFromRequestParameter( request ).intValue();
        }
        Exception e = RequestUtilities.getCurrentException( request );
        // Code -1 is returned when there is no exception or it is not an ApplicationException.
        return ( e instanceof ApplicationException )
               ? ( ( ApplicationException )e ).getErrorCode()
               : -1;
    }
    
    /**
     * Returns an integer representing the error number, or null if the error number can
     * not be found in the request parameters.
     */

    private Integer getErrorNumberFromRequestParameter( HttpServletRequest request )
    {
        // Null is returned when "error" is absent or not a plain integer, e.g. "abc", "" or " 12"
        // (Integer.valueOf does not trim).
        if( ValueVerifier.doesParameterExist( request, "error" ) )
        {
            try
            {
                return Integer.valueOf( RequestUtilities.getUnsafeRequestParameter(
                    request, "error" ) );
            }    // end try
            catch( NumberFormatException nfe )
            {
                return null;
            }    // end catch
        }    // end if
        else
        {
            return null;
        }    // end else
    }
}
