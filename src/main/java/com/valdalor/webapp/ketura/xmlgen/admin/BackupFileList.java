package com.valdalor.webapp.ketura.xmlgen.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.xml.KtDataItem;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class produces the list of database-backup-files that can be restored
 */
public class BackupFileList implements IXMLSAXRecordsetGenerator
{
    /**
     * A BackupFileList requires general permission to restore an
     * installation
     */
    private static final PermissionBase[] m_aiRequiredPermissions = { Permission.PERMISSION_RESTORE_DATABASE };

    /**
     * This method produces the standard list.
     */
    public void generateSAX( IDatabase db, Connection dbc, KtDataItem kdiPageParametersTree, ContentHandler ch, ServletContext sc, HttpServletRequest request, HttpServletResponse response, int iParameter1,
            int iParameter2, boolean bMetaDataOnly ) throws ApplicationException, SQLException, SAXException
    {
        // The schema is written before the metadata-only check, so it is always sent, even when no
        // records follow.
        XMLSAXAddData.startSchemaElement( ch );
        XMLSAXAddData.addSchemaItem( ch, "FileName", 255 );
        XMLSAXAddData.addSchemaItem( ch, "CreationDate", 19 );
        XMLSAXAddData.endSchemaElement( ch );

        // If we didn't come to fill a recordset, we just create the schema-
        // definition and are done here
        if( bMetaDataOnly == true )
            return;
        else
        {
            String sDatabaseBackupLocation;
            File fBackupDirectory;
            File[] afBackupFiles;
            // Keyed by last-modified time in milliseconds. Zip files with the same time share one
            // key, and the one listed later replaces the earlier.
            Map mLastModDates = new HashMap();
            List lLastModDates;
            Map mGlobalPropertiesCached;
            SimpleDateFormat dateFormat;
            SimpleDateFormat timeFormat;
            Long lLastModifiedDate;
            Timestamp ts;

            // Let's get the location of the backup-files
            sDatabaseBackupLocation = getBackupLocation( db, dbc );

            // No backup-files found, if the location is empty
            if( (sDatabaseBackupLocation == null) || (sDatabaseBackupLocation.trim().length() == 0) )
                return;

            // Ok, let's get a list of files
            fBackupDirectory = new File( sDatabaseBackupLocation );

            // If the backup-location doesn't exist, we are done here as well
            if( (fBackupDirectory.exists() == false) && (fBackupDirectory.isDirectory() == false) )
                return;

            // Let's list the files in the backup-directory
            afBackupFiles = fBackupDirectory.listFiles();

            // If this directory is empty or not a directory, we are done
            if( (afBackupFiles == null) || (afBackupFiles.length == 0) )
                return;

            // Let's iterate over the directory and collect the zip-files-entries
            for( int i = 0; i < afBackupFiles.length; i++ )
                // Let's see if we got ourselves a backup-file
                if( afBackupFiles[i].getName().endsWith( ".zip" ) == true )
                    // Yes, this is the case, so let's stick it into the map
                    // storing them together with the modification-date
                    mLastModDates.put( new Long( afBackupFiles[i].lastModified() ), afBackupFiles[i].getName() );

            // Let's resort the array containing the different last-modification-
            // dates for the backup-files
            lLastModDates = Arrays.asList( mLastModDates.keySet().toArray() );
            // Sorted ascending by time. The loop below walks it from the end, so the newest backup
            // comes first.
            Collections.sort( lLastModDates );

            // Getting the global-properties
            mGlobalPropertiesCached = GlobalProperty.getGlobalPropertiesCached( db, dbc );

            // Building the date- and time-format objects
            dateFormat = DateUtils.getSystemLongDateFormatInApplicationTimeZone( (String)mGlobalPropertiesCached.get( "LongDateFormat" ),
                    (String)mGlobalPropertiesCached.get( "DateFormatSeparator" ), Localization.getPreferredSupportedLocaleFromRequest(sc, request) );
            // The date and time formats come from global properties. The date part also uses the
            // request's preferred locale.
            timeFormat = DateUtils.getApplicationSimpleDateFormat( (String)mGlobalPropertiesCached.get( "TimeFormat" ) );

            // Let's walk the different last-modification-dates in descending
            // order
            for( int i = lLastModDates.size() - 1; i > -1; i-- )
            {
                // Extracting the last-modification-date
                lLastModifiedDate = (Long)lLastModDates.get( i );

                // Creating a new timestamp
                ts = new Timestamp( lLastModifiedDate.longValue() );

                // Tell the client that we start a record
                XMLSAXAddData.startRecordElement( ch );

                // Adding the filename
                XMLSAXAddData.addDataItem( ch, "FileName", sDatabaseBackupLocation + File.separator + (String)mLastModDates.get( lLastModifiedDate ) );

                // Adding the creation-date
                XMLSAXAddData.addDataItem( ch, "CreationDate", dateFormat.format( ts ) + " " + timeFormat.format( ts ) );

                // If we are at the last element of the list, we want it
                // selected
                if( (i == lLastModDates.size() - 1) )
                {
                    XMLSAXAddData.addDataItem( ch, "Selected", "1" );
                }

                // We're done with this recod-element
                XMLSAXAddData.endRecordElement( ch );
            }

            // Adding the length of the list
            XMLSAXAddData.addMetaItem( ch, lLastModDates.size() );

        }
    }

    public PermissionBase[] getRequiredPermissions( ServletContext sc, HttpServletRequest request, KtDataItem kdiPageParametersTree )
    {
        return m_aiRequiredPermissions;
    }

    /**
     * This method looks up the location of the database-backup from the
     * global-properties-value
     * 
     * @param db
     *            The Ketura-db-base
     * @param dbc
     *            The database-connection-object
     * @return the location of the backups
     */
    protected String getBackupLocation( final IDatabase db, final Connection dbc ) throws SQLException, ApplicationException
    {
        // Read from cached global properties. An unset value leads to an empty list in
        // generateSAX.
        return GlobalProperty.getGlobalPropertyCached( db, dbc, "DatabaseBackupLocation" );
    }
}
