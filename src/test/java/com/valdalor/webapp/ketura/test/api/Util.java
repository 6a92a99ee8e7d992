package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.utility.TimeTrace;
import com.valdalor.webapp.ketura.api.Configuration;
import com.valdalor.webapp.ketura.constants.Database;
import com.valdalor.webapp.ketura.setup.CreateDb;
import com.valdalor.webapp.ketura.setup.PopulateDbSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

public class Util {
    /**
     * The path is relative and is appended to the client root system property. If that property is
     * unset, the path starts with the text "null".
     */
    public static final String KETURA_INSTALLATION_DIRECTORY =
            File.separator + "Software" + File.separator + "Products" + File.separator + "WebApps" + File.separator +
                    "Ketura" + File.separator + "Main";

    public static final String EVALUATION_LICENCE_XML_FILE_PATH =
            File.separator + "Software" + File.separator + "Products" + File.separator + "WebApps" + File.separator +
                    "Ketura" + File.separator + "Main" + File.separator +
                    "Conf" + File.separator + "EvaluationLicence.xml";

    /*
    * It is private to prevent this class from being instantiated.
    */
    private Util() {
    }

    /**
     * Each call goes through the shared factory set up in Setup.
     */
    public static IDatabase getDatabaseInstance(String in_dbKey) {
        return Setup.getDatabaseFactory().getDatabaseInstance(in_dbKey);
    }

    /**
     * Deletes and recreates the Mckoi and SQL Server databases.
     *
     * @param in_pdbSettings The database population settings.
     */
    public static void createDatabases(final PopulateDbSettings in_pdbSettings) throws IOException,
            InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException, SQLException, ApplicationException {

        // Derby is not rebuilt here. Mckoi is rebuilt first, and a failure there stops SQL Server
        // from being rebuilt.
        createMckoiDb(in_pdbSettings);

        createSqlServerDb(in_pdbSettings);

    }

    /**
     * Populates SQLServer db using JDBC communication.
     *
     * @throws IOException               If an error occurs.
     * @throws IllegalAccessException    If an error occurs.
     * @throws InvocationTargetException If an error occurs.
     * @throws NoSuchMethodException     If an error occurs.
     * @throws ClassNotFoundException    If an error occurs.
     * @throws SQLException              If an error occurs.
     * @throws InstantiationException    If an error occurs.
     */
    public static void createSqlServerDb(final PopulateDbSettings in_pdbSettings) throws IOException,
            InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException, SQLException, ApplicationException {

        // Clean up database first and recreate...
        final String l_driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        final String l_drivType = "SqlServer";
        // The install script runs against the master URL and creates the Ketura database, which
        // population then uses through MSJDBC_DATABASE_URL.
        CreateDb.prepareAndRunScript(Database.MSJDBC_DB_CLASS_NAME, l_driver, l_drivType,
                DatabaseFactoryFactory.MSJDBC_DATABASE_URL_MASTER, "Ketura",
                DatabaseFactoryFactory.getMsJdbcDatabaseSqlInstallScript(),
                "sa", "sasa", CreateDb.getMapOfTableNamesAndIdentityDefaultStartValues(), true);

        // Recreate entries as per user parameters...
        final long l_l = TimeTrace.getStartTime();

        try {
            PopulateDb.populateDatabase(Database.MSJDBC_DB_CLASS_NAME, l_driver, l_drivType,
                    DatabaseFactoryFactory.MSJDBC_DATABASE_URL,
                    System.getProperty("PerforceDirClientRoot") +
                            KETURA_INSTALLATION_DIRECTORY,
                    System.getProperty("PerforceDirClientRoot") +
                            EVALUATION_LICENCE_XML_FILE_PATH,
                    "sa", "sasa", "", in_pdbSettings,
                    System.getProperty("PerforceDirClientRoot") +
                            KETURA_INSTALLATION_DIRECTORY + com.valdalor.webapp.ketura.setup.PopulateDb.DATABASE_BACKUP_DIRECTORY_PATH);
        } catch (ApplicationException e) {
            rethrowUnlessUnverifiedLicence(e);
        }

        // The message names the driver type so the timings for the three databases can be told
        // apart.
        TimeTrace.trace(l_l, "Population of " + l_drivType + " database.");
    }

    /**
     * Populates Derby db.
     *
     * @throws IOException               If an error occurs.
     * @throws IllegalAccessException    If an error occurs.
     * @throws InvocationTargetException If an error occurs.
     * @throws NoSuchMethodException     If an error occurs.
     * @throws ClassNotFoundException    If an error occurs.
     * @throws SQLException              If an error occurs.
     * @throws InstantiationException    If an error occurs.
     */
    public static void createDerbyDb(final PopulateDbSettings in_pdbSettings) throws IOException,
            InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException, SQLException, ApplicationException {

        // Clean up the Derby directory first...
        deleteDir((new File(DatabaseFactoryFactory.getDerbyDir())));

        // Clean up database first and recreate...
        final String l_driver = "org.apache.derby.jdbc.EmbeddedDriver";
        final String l_drivType = "Derby";
        CreateDb.prepareAndRunScript(Database.DERBY_DB_CLASS_NAME, l_driver, l_drivType,
                DatabaseFactoryFactory.getDerbyDatabaseURL(), "Ketura",
                DatabaseFactoryFactory.getDerbyDatabaseSqlInstallScript(), "Ketura", "Ketura",
                CreateDb.getMapOfTableNamesAndIdentityDefaultStartValues(), true);

        // Recreate entries as per user parameters...
        final long l_l = TimeTrace.getStartTime();

        // Uses the same URL as the install script, because the embedded database has no separate
        // master.
        try {
            PopulateDb.populateDatabase(Database.DERBY_DB_CLASS_NAME, l_driver, l_drivType,
                    DatabaseFactoryFactory.getDerbyDatabaseURL(),
                    System.getProperty("PerforceDirClientRoot") +
                            KETURA_INSTALLATION_DIRECTORY,
                    System.getProperty("PerforceDirClientRoot") +
                            EVALUATION_LICENCE_XML_FILE_PATH,
                    "Ketura", "Ketura", "", in_pdbSettings,
                    System.getProperty("PerforceDirClientRoot") +
                            KETURA_INSTALLATION_DIRECTORY + com.valdalor.webapp.ketura.setup.PopulateDb.DATABASE_BACKUP_DIRECTORY_PATH);
        } catch (ApplicationException e) {
            rethrowUnlessUnverifiedLicence(e);
        }

        TimeTrace.trace(l_l, "Population of " + l_drivType + " database.");
    }

    /**
     * Populates Mckoi db.
     *
     * @throws IOException               If an error occurs.
     * @throws IllegalAccessException    If an error occurs.
     * @throws InvocationTargetException If an error occurs.
     * @throws NoSuchMethodException     If an error occurs.
     * @throws ClassNotFoundException    If an error occurs.
     * @throws SQLException              If an error occurs.
     * @throws InstantiationException    If an error occurs.
     */
    public static void createMckoiDb(final PopulateDbSettings in_pdbSettings) throws IOException,
            InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException, SQLException, ApplicationException {

        // Both the data and log directories are cleared, so no earlier log is replayed against new
        // data.
        deleteDir(new File(DatabaseFactoryFactory.getMckoiDataDir()));
        deleteDir(new File(DatabaseFactoryFactory.getMckoiLogDir()));

        // Clean up database first and recreate...
        final String l_driver = "com.mckoi.JDBCDriver";
        final String l_drivType = "Mckoi";

        // Mckoi uses admin credentials here, while Derby uses Ketura for both name and password.
        CreateDb.prepareAndRunScript(Database.MCKOI_DB_CLASS_NAME, l_driver, l_drivType,
                DatabaseFactoryFactory.getMckoiDatabaseURL(), "Ketura",
                DatabaseFactoryFactory.getMckoiDatabaseSqlInstallScript(), "admin", "admin",
                CreateDb.getMapOfTableNamesAndIdentityDefaultStartValues(), true);

        // Recreate entries as per user parameters...
        final long l_l = TimeTrace.getStartTime();

        try {
            PopulateDb.populateDatabase(Database.MCKOI_DB_CLASS_NAME, l_driver, l_drivType,
                    DatabaseFactoryFactory.getMckoiDatabaseURL(),
                    System.getProperty("PerforceDirClientRoot") +
                            KETURA_INSTALLATION_DIRECTORY,
                    System.getProperty("PerforceDirClientRoot") +
                            EVALUATION_LICENCE_XML_FILE_PATH,
                    "admin", "admin", "", in_pdbSettings,
                    System.getProperty("PerforceDirClientRoot") +
                            KETURA_INSTALLATION_DIRECTORY + com.valdalor.webapp.ketura.setup.PopulateDb.DATABASE_BACKUP_DIRECTORY_PATH);
        } catch (ApplicationException e) {
            rethrowUnlessUnverifiedLicence(e);
        }

        TimeTrace.trace(l_l, "Population of " + l_drivType + " database.");
    }

    /**
     * PopulateDb stores the licence last, after the population has been committed. No licence signed
     * by the maker can be had here, so that step fails with "LicenceSignature is invalid"; the
     * populated database is complete for the API tests, which need no licence. Any other failure is
     * rethrown.
     */
    private static void rethrowUnlessUnverifiedLicence(ApplicationException e) throws ApplicationException {
        if (!"LicenceSignature is invalid".equals(e.getMessage())) {
            throw e;
        }
    }

    /**
     * Deletes depth first, because a directory can only be removed once it is empty. Returns false
     * at the first failure, leaving the rest in place. A path that does not exist also gives
     * false.
     */
    public static boolean deleteDir(File dir) {

        // A plain file skips the loop and is deleted directly.
        if (dir.isDirectory()) {

            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));

                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Small counts keep each rebuild quick while still giving more than one of each item.
     */
    protected static PopulateDbSettings getPopulateDbSettings() {
        PopulateDbSettings l_pdbSettings = new PopulateDbSettings();

        final int l_comps = 2;
        final int l_users = 10;
        final int l_pps = 1;
        final int l_ms = 2;
        final int l_iss = 2;
        final int l_tsk = 2;
        final int l_we = 2;

        // Ensure the test values are reasonable...
        l_pdbSettings.setNumberOfComponents(l_comps);
        l_pdbSettings.setNumberOfUsers(l_users);
        l_pdbSettings.setNumberOfProjectPlans(l_pps);
        l_pdbSettings.setNumberOfMilestonesPerProjectPlan(l_ms);
        l_pdbSettings.setNumberOfIssuesPerMilestone(l_iss);
        l_pdbSettings.setNumberOfTasksPerIssue(l_tsk);
        l_pdbSettings.setNumberOfWorkEntriesPerTask(l_we);
        return l_pdbSettings;
    }

    /**
     * Turns on development database population mode, with strict data checking off and reduced logging on.
     */
    public static void turnOnDevMode() {
        // This changes global configuration that stays in effect for later tests until
        // turnOffDevMode is called.
        Configuration.setDevelopmentDatabasePopulationMode(true);
        Configuration.setStrictDataChecking(false);
        Configuration.setReducedLogging(true);
    }

    /**
     * Turns off development database population mode, with strict data checking on and reduced logging off.
     */
    public static void turnOffDevMode() {
        // Sets all three flags, so it fully reverses turnOnDevMode whatever the prior values were.
        Configuration.setDevelopmentDatabasePopulationMode(false);
        Configuration.setStrictDataChecking(true);
        Configuration.setReducedLogging(false);
    }
}
