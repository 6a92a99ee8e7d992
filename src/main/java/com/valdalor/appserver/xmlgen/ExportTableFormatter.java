/*
 * Turns one column value of an exported row into a SAX data item named after its column: binary
 * values are dropped, nulls become an explicit null item, timestamps get a fixed UTC text form,
 * and other values become their string with invalid XML characters stripped and trimmed;
 * ExportTable passes it to addRecordsFromProcedure.
 */
package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.request.ValueVerifier;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ExportTableFormatter extends SAXItemFormatterImpl
{
    /**
     * SimpleDateFormat is not thread-safe, so it stays per instance; ExportTable builds a new
     * formatter on each call.
     */
    protected SimpleDateFormat m_sdfJDBCEscapeFormat = DateUtils.getUTCSimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
    
    public void formatItem( ContentHandler handler, int iItem, String sName, Object objValue )
        throws SQLException,
               ApplicationException,
               SAXException
    {
        // Byte arrays and Derby embedded blobs emit no item at all.
        if( objValue instanceof byte[] )
        {
            return;
        }
        if( objValue != null && objValue.getClass().getName().equals( "org.apache.derby.impl.jdbc.EmbedBlob" ) )
        {
            return;
        }
        if( objValue == null )
        {
            XMLSAXAddData.startDataItem( handler, sName );
            XMLSAXAddData.emitNullDataItem( handler );
            XMLSAXAddData.endDataItem( handler, sName );
        }
        else if( objValue instanceof Timestamp )
        {
            XMLSAXAddData.addDataItem( handler, sName, m_sdfJDBCEscapeFormat.format( objValue ) );
        }
        else
        {
            // The one-element array lets the array-based helper replace the string.
            String[] asBuffer = new String[ 1 ];
            asBuffer[ 0 ] = objValue.toString();
            ValueVerifier.stripInvalidXMLCharactersFromStringsAndTrim( asBuffer );
            XMLSAXAddData.addDataItem( handler, sName, asBuffer[ 0 ] );
        }
    }
}
