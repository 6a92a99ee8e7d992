package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.database.Configuration;
import com.valdalor.webapp.ketura.constants.Permission;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This class generates information collected on a database backup schedule.
 */
public class DatabaseBackupSchedule implements IXMLRecordGenerator
{
    /**
     * The permissions required for all method calls for this class.
     */
    private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_BACKUP_DATABASE };

    /**
     * This SQL query basically lists the global properties related to database backup.  These properties include:
     * Days of database backups to keep, whether the database should be backed up, the database backup location and
     * the database backup time.
     */
    private static final String SQL_DATABASE_BACKUP =
             " SELECT Name, Value"
           + " FROM tblGlobalProperties "
           + " WHERE Name IN ('DaysOfDatabaseBackupsToKeep','DatabaseShouldBackup','DatabaseBackupLocation','DatabaseBackupTime')"
           ;

    /**
     * Returns the permissions required for all method calls for this class.
     * @param context Holds the servlet context for the method
     * @param request The object's request
     * @param element The XML element that shall hold generated nodes
     * @return  the permissions required for all method calls for this class.
     */
    public PermissionBase[] getRequiredPermissions( ServletContext context, HttpServletRequest request, Element element )
    {
        return m_aiRequiredPermissions;
    }

    /**
     * Generates the 'form' nodes for the specified database backup schedule.  This method adds XML data
     * on the days of backup to keep, whether the database should be backed up, the database backup
     * location and the database backup time, into the global 'form' element.
     *
     * @param database      The database
     * @param connection    The connection to the database into which to add data
     * @param element       The XML 'form' element to create
     * @param context       ServletContext object for the method call
     * @param request       HttpServletRequest object of the method call
     * @param response      HttpServletResponse object for writing to output
     * @param schemaOnly    Tells whether to use only the schema (true) or use data->record-> as well (false)
     */
    public void generate( IDatabase database, Connection connection, Element element, ServletContext context, HttpServletRequest request,
        HttpServletResponse response, boolean schemaOnly ) throws SQLException, ApplicationException
    {
        // The schema element is added before the schema-only check, so callers always receive the
        // field list, even when no data is generated.
        Element schemaElement = XMLAddData.addSchemaElement( element );

        XMLAddData.addSchemaItem( schemaElement, "DaysOfDatabaseBackupsToKeep", 32 );
        XMLAddData.addSchemaItem( schemaElement, "DatabaseShouldBackup", 32 );
        XMLAddData.addSchemaItem( schemaElement, "DatabaseBackupLocation", 255 );
        XMLAddData.addSchemaItem( schemaElement, "DatabaseBackupTime", 32 );
        XMLAddData.addSchemaItem( schemaElement, "isMckoiDatabaseEmbedded", 32 );

        // Schema-only requests return here, before any query runs, so they need no data access.
        if( schemaOnly )
            return;

        Procedure qp = null;

        qp = new QueryProcedure( SQL_DATABASE_BACKUP, 0 );

        try
        {
            database.execute( connection, qp );

            InMemoryResultSet ds = qp.getInMemoryResultSet( database );

            // With no result set no backup items are added, but CurrentDatabase below is still
            // added.
            if( ds != null )
            {
                // One data item is added per row, named by the row's Name column. The WHERE clause
                // limits rows to the four backup properties, and a property with no row simply
                // produces no item.
                for( int i=0; i<ds.getCountRows(); i++ )
                {
                    XMLAddData.addDataItem( element, (String) ds.getObject(i, "Name"), (String) ds.getObject(i, "Value") );
                }
            }
        }
        finally
        {
            // Closing in the finally block releases the procedure even when execute or reading the
            // rows throws. qp is assigned before the try, so it is never null here.
            qp.close();
        }

        // This is added only after the query has completed without an exception, and it comes
        // after the property items.
        XMLAddData.addDataItem( element, "CurrentDatabase", Configuration.getConfiguration().getCurrentDatabase() );
    }
}
