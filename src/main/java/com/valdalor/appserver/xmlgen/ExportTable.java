package com.valdalor.appserver.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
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
 * Gets every column from a specific table in a database.
 */

public class ExportTable implements IXMLSAXRecordsetGenerator
{
    /**
     * This shared empty array means every ExportTable instance reports that no permission is
     * required.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = NO_PERMISSION_REQUIRED;
    private String m_sTableName;
    private static final String SQL_START_FRAGMENT = "SELECT * FROM ";
    
    /**
     * Construct.
     * @param sTable The name of the table to retrieve all data from.
     */
    
    public ExportTable( String sTable )
    {
        // The name is placed into the SQL text exactly as given, so it must be a table identifier
        // the database accepts unquoted in a FROM clause.
        m_sTableName = sTable;
    }
    
    /**
     * Generate the records of the table, ordered by the first column.
     * @param con The connection to use for any queries that need to be performed.
     * @param node The &ltdataItem&gt; node in question.
     * @param handler The SAX handler.
     * @param request The HTTP request.
     * @param response The HTTP response.
     */
    
    public void generateSAX( IDatabase database,
                             Connection con,
                             KtDataItem node,
                             ContentHandler handler,
                             ServletContext sc,
                             HttpServletRequest request,
                             HttpServletResponse response,
                             int iStart, 
                             int iRecords, 
                             boolean fJustFlushIfNeeded 
                           )
        throws SQLException,
               ApplicationException,
               SAXException
    {
        // In flush-only mode no query is run.
        if( fJustFlushIfNeeded )
        {
            return;
        }    // end if
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append( SQL_START_FRAGMENT );
        sbSQL.append( m_sTableName );
        // Sorting by the first column gives iStart/iRecords paging a repeatable row order when
        // that column's values are distinct.
        sbSQL.append( " ORDER BY 1" );
        // A new formatter is created for each call, so its SimpleDateFormat is never shared
        // between requests here.
        XMLSAXAddData.addRecordsFromProcedure(
            handler, new ExportTableFormatter(), database, con,
            new QueryProcedure( sbSQL.toString(), 0 ), iStart, iRecords );
    }
    
    /** Get the required permissions to generate this XML document. */

    public PermissionBase[] getRequiredPermissions( ServletContext sc,
                                                    HttpServletRequest request,
                                                    KtDataItem node
                                                  )
    {
        return m_aiRequiredPermissions;
    }
}
