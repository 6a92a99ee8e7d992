/*
 * Static helpers for the application's database. They read servlet init parameters such as the SQL
 * script directory, expected schema version and database name. They also open connections at
 * serializable isolation and read a schema version, either from a stored global property or from
 * MetaData.txt inside a backup zip. Other helpers sort a version pair into incompatible,
 * compatible or needs-upgrade, and build backup and export file paths plus the Derby home
 * directory for the current OS. Every member is static and none holds mutable state, so calls need
 * no particular order.
 */
package com.valdalor.webapp.ketura.api.database;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.GlobalProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

public class Utils {
    /**
     * Appended after the RelativePathAdjusterFragment init parameter when building the Derby home
     * on macOS; the fragment on the next constant plays the same role on Windows.
     */
    private static final String DERBY_SYSTEM_HOME_PATH_FRAGMENT_FOR_MAC_OS_X = File.separator + "Databases" + File.separator + "Servers" + File.separator + "Derby";

    private static final String DERBY_SYSTEM_HOME_PATH_FRAGMENT = File.separator + "Database" + File.separator + "Derby";

    /**
     * Returned as-is on macOS only when RelativePathAdjusterFragment is exactly "/.", so no path
     * is derived from the servlet context in that case.
     */
    private static final String DERBY_SYSTEM_HOME_FOR_MAX_OS_X = "/Library/Valdalor/Ketura/Databases/Derby";

    /**
     * Package-visible; getFilenameOfLocalizedExampleDatabaseBackup appends "_", the upper-cased
     * language and ".zip" to it.
     */
    static final String EXAMPLE_DATABASE_BACKUP_FILE_LOCATION = File.separator + "Database" + File.separator + "Example" + File.separator + "ExampleDatabaseBackup";

    /**
     * Return codes of verifyDatabaseSchemasAreCompatible.
     */
    public static final int SCHEMAS_ARE_INCOMPATIBLE = -1;

    public static final int SCHEMAS_ARE_COMPATIBLE = 1;

    public static final int SCHEMA_REQUIRES_UPGRADING_TO_BE_COMPATIBLE = 2;

    /**
     * An import whose schema version is below this value is reported as incompatible.
     */
    public static final int EARLIEST_SUPPORTED_DATABASE_SCHEMA_VERSION = 28;

    public static final String SYSTEM_PROPERTY_NAME_DATABASE_BACKUP_LOCATION = "DatabaseBackupLocation";

    public static final String SYSTEM_PROPERTY_NAME_DATABASE_BACKUP_FLAG = "BackupDatabase";

    /**
     * Names of system properties for the backup settings; nothing here reads them.
     */
    public static final String SYSTEM_PROPERTY_NAME_DAYS_OF_DATABASE_BACKUPS_NEEDED = "DaysOfDatabaseBackupsNeeded";

    public static final String SYSTEM_PROPERTY_NAME_DATABASE_BACKUP_TIME = "DatabaseBackupTime";

    private static final String DATABASE_SCHEMA_VERSION = "DatabaseSchemaVersion";

    private static final String DATABASE_NAME = "DatabaseName";

    private static final String INIT_PARAMETER_NAME_DB_SQL_SCRIPT_DIR = "DatabaseSqlScriptDirectory";

    public static final String MCKOI_DRIVER = "com.mckoi.JDBCDriver";

    public static final String DATE_FORMAT_FOR_BACKUP_AND_EXPORT_FILENAME = "yyyy-MM-dd_HHmmss";

    public static final String META_DATA_FILE_NAME = "MetaData.txt";

    public static final String DATABASE_BACKUP_PREFIX_NORMAL_DB = "KeturaBackup_NormalDb_";

    public static final String DATABASE_BACKUP_PREFIX_EXAMPLE_DB = "KeturaBackup_ExampleDb_";

    /**
     * Passes Utils.class to the database as the requester; a null connection is returned
     * unchanged, without setting isolation.
     */
    public static Connection getConnection(IDatabase idatabase) throws SQLException {
        Connection connection = idatabase.getConnection(Utils.class);
        if (connection != null)
            connection.setTransactionIsolation(8);
        return connection;
    }

    public static String getFullPathToPathToSQLScriptDir(ServletContext servletcontext) {
        return servletcontext.getInitParameter("DatabaseSqlScriptDirectory");
    }

    public static String getDatabaseSchemaVersionFromServletContext(ServletContext servletcontext) {
        return servletcontext.getInitParameter("DatabaseSchemaVersion");
    }

    public static String getDatabaseName(ServletContext servletcontext) {
        if (servletcontext == null)
            throw new NullPointerException("servletContext cannot be null.");
        return servletcontext.getInitParameter("DatabaseName");
    }

    /**
     * A missing or empty property yields 0, which verifyDatabaseSchemasAreCompatible rejects
     * because 0 is below 28. A non-numeric value throws NumberFormatException from
     * Integer.valueOf.
     */
    public static int getDatabaseSchemaVersionOfExistingDatabase(IDatabase idatabase, Connection connection) throws SQLException, ApplicationException {
        String s = GlobalProperty.getGlobalPropertyCached(idatabase, connection, "DatabaseSchemaVersion");
        if (s == null || s.length() == 0)
            return 0;
        else
            return Integer.valueOf(s).intValue();
    }

    /**
     * Builds outputDirectoryName, a separator, a prefix that depends on whether the normal or the
     * example database is current, a timestamp in yyyy-MM-dd_HHmmss form and ".zip". For example,
     * a directory of "out" with the normal database gives
     * out/KeturaBackup_NormalDb_<timestamp>.zip.
     */
    public static String getExportFilename(String outputDirectoryName) throws ApplicationException {
        SimpleDateFormat applicationsimpledateformat = DateUtils.getApplicationSimpleDateFormat("yyyy-MM-dd_HHmmss");
        String databaseName = Configuration.getConfiguration().isNormalDatabaseCurrent() ? "KeturaBackup_NormalDb_" : "KeturaBackup_ExampleDb_";
        return outputDirectoryName + File.separator + databaseName + applicationsimpledateformat.format(new Date()) + ".zip";
    }

    /**
     * Reads the schemaVersion property from the MetaData.txt entry of a backup zip. A missing
     * entry, a missing property or a non-integer value each throws ApplicationException -214.
     */
    public static int getDatabaseSchemaVersionOfExportFile(String exportFileName) throws SQLException, ApplicationException {
        int importFileSchemaVersion = 0;
        if (exportFileName == null || exportFileName.length() == 0)
            throw new IllegalArgumentException("sExportZipFilename must not be null or an empty string");

        ZipFile zipFile = null;
        try{
            zipFile = new ZipFile(exportFileName);
            ZipEntry zipentry = zipFile.getEntry("MetaData.txt");
            if (zipentry == null) {
                throw new ApplicationException(-214, "Metadata file should exist.");
            }
            InputStream inputstream = null;
            try {
                inputstream = zipFile.getInputStream(zipentry);
                Properties properties = new Properties();
                properties.load(inputstream);
                String databaseSchemaVersion = (String) properties.get("schemaVersion");
                if (databaseSchemaVersion == null) {
                    throw new ApplicationException(-214, "Schema version property should exist.");
                }
                try {
                    importFileSchemaVersion = Integer.parseInt(databaseSchemaVersion);
                } catch (NumberFormatException numberformatexception) {
                    throw new ApplicationException(-214, "Schema version should be an integer.");
                }
            } finally {
                if (inputstream != null) {
                    inputstream.close();
                }
            }
        } catch (IOException e) {
            // Covers failures opening the zip, reading the entry and closing the entry stream.
            throw new ApplicationException(-11038, "An error occured whilst attempting to open the backup file.", e);
        } finally {
            // The zip is closed on every path. A close failure throws -214 even after the version
            // was read successfully.
            if (zipFile != null){
                try {
                    zipFile.close();
                } catch (IOException ioexception) {
                    throw new ApplicationException(-214, "An error occured whilst attempting to close the backup file.", ioexception);
                }
            }
        }
        return importFileSchemaVersion;
    }

    /**
     * Compares against the running schema. With a source version of 30, an import of 30 gives 1,
     * an import of 28 gives 2 (needs upgrade), and an import of 27 or 31 gives -1.
     */
    public static final int verifyDatabaseSchemasAreCompatible(int importFileSchemaVersion, int sourceSchemaVersion) {
        if (importFileSchemaVersion >= 28 && importFileSchemaVersion <= sourceSchemaVersion)
            if (importFileSchemaVersion == sourceSchemaVersion)
                return 1;
            else
                return 2;
        else
            return -1;
    }

    /**
     * With language "en", this appends Database/Example/ExampleDatabaseBackup_EN.zip (using the
     * platform separator) straight onto userSpecificLocationOfBackupFile, so that argument should
     * not end in a separator. A null language throws NullPointerException.
     */
    public static String getFilenameOfLocalizedExampleDatabaseBackup(String userSpecificLocationOfBackupFile, String language) {
        String relativePathToUniversallyLocalizedBackupFile = EXAMPLE_DATABASE_BACKUP_FILE_LOCATION + "_"+ language.toUpperCase() + ".zip";
        return userSpecificLocationOfBackupFile + relativePathToUniversallyLocalizedBackupFile;
    }

    /**
     * Derby diagnostics go to the process's standard error stream.
     */
    public static PrintStream getDerbyErrorStream() {
        return System.err;
    }

    /**
     * The path is built from the webapp's real path, then two ".." steps, then the
     * RelativePathAdjusterFragment init parameter, then the OS-specific fragment. For example, a
     * fragment of "/x" on Windows gives <realPath>\..\..\x\Database\Derby.
     */
    public static String getAbsolutePathToDerbySystemHomeDirectory(ServletContext servletContext) throws ApplicationException {
        if (com.valdalor.webapp.ketura.api.Utils.isRunningMacOSX()) {
            String sRelativePathAdjusterFragment = servletContext.getInitParameter("RelativePathAdjusterFragment");
            if (sRelativePathAdjusterFragment.equals("/.")) {
                return DERBY_SYSTEM_HOME_FOR_MAX_OS_X;
            } else {
                return servletContext.getRealPath("") + File.separatorChar
                        + ".." + File.separatorChar
                        + ".." + servletContext.getInitParameter("RelativePathAdjusterFragment")
                        + DERBY_SYSTEM_HOME_PATH_FRAGMENT_FOR_MAC_OS_X;
            }
        } else if (com.valdalor.webapp.ketura.api.Utils.isRunningWindows()) {
            return servletContext.getRealPath("") + File.separatorChar
                    + ".." + File.separatorChar
                    + ".." + servletContext.getInitParameter("RelativePathAdjusterFragment")
                    + DERBY_SYSTEM_HOME_PATH_FRAGMENT;
        } else {
            // Only macOS and Windows are supported
            throw new ApplicationException(-1, "Unrecognized OS type.");
        }
    }
}
