package com.valdalor.webapp.ketura.test.misc;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Configuration;
import com.valdalor.webapp.ketura.api.database.Export;
import com.valdalor.webapp.ketura.constants.Database;
import com.valdalor.webapp.ketura.setup.CreateDb;
import com.valdalor.webapp.ketura.setup.PopulateDb;
import com.valdalor.webapp.ketura.setup.PopulateDbSettings;
import com.valdalor.webapp.ketura.test.api.DatabaseFactoryFactory;
import com.valdalor.webapp.ketura.test.api.Util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;

import junit.framework.Assert;

/**
 * Contains a single method that:
 * <p>
 * <ol>
 * <li>Creates and populates a large Ketura SQL Server database,
 * <li>makes a backup of that database and
 * <li>then exports that database to a Ketura schema compatible XML file
 * </ol>
 * The exact sizes of each table are defined below in literal constants and they can of course be changed as required.
 * <p>The database will be called "KtDevKeturaBig".
 *
 */

public class BigDb {
	/**
	 * The counts nest: 25 plans × 8 milestones = 200 milestones, × 150 issues = 30,000 issues, × 5
	 * tasks = 150,000 tasks, × 5 work entries = 750,000 work entries.
	 */
	private static final int NUMBER_OF_COMPONENTS                      = 10;
	private static final int NUMBER_OF_USERS                           = 50;
	private static final int NUMBER_OF_PROJECT_PLANS                   = 25;
	private static final int NUMBER_OF_MILESTONES_PER_PROJECT_PLAN     = 8;
	private static final int NUMBER_OF_ISSUES_PER_MILESTONE            = 150;
	private static final int NUMBER_OF_TASKS_PER_ISSUE                 = 5;
	private static final int NUMBER_OF_WORK_ENTRIES_PER_TASK           = 5;
	private static final String DATABASE_NAME                          = "KtDevKeturaBig";
	/**
	 * The URL is built once when the class loads, so the host name is read then. It names
	 * DATABASE_NAME, whereas creation goes through the master URL.
	 */
	private static final String MSJDBC_DATABASE_URL                    = "jdbc:sqlserver://"
	                                                                         + DatabaseFactoryFactory
	                                                                                 .getSQLServerHostname()
	                                                                         + ":1433"
	                                                                         + ";DatabaseName="
	                                                                         + DATABASE_NAME
	                                                                         + ";SelectMethod=cursor";

	/**
	 * Both properties must be set before running; createBigDb asserts on them before touching any
	 * database.
	 */
	private static final String PROPERTY_NAME_FOR_EXPORT_OUTPUT_DIRECTORY      = "ExportOutputDirectory";
	private static final String PROPERTY_NAME_FOR_ABSOLUTE_PATH_TO_PROPERTY_FILE       = "AbsolutePathToPropertyFile";

	/**
	 * Main method to do the work
	 */
	public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SQLException,
			ApplicationException {
		// This must precede creation and population, or every date written to the big database is
		// stored in the wrong zone.
		DateUtils.setDefaultJVMTimezoneToUTC();

		// Create SQL Server DB and populate it
		// NB: A bigger DB can be created by increasing the constants appropriately
		createBigDb();
	}

	/**
	 * 	Creates and populates a big SQL Server database and exports it to a file
	 *
	 */
	private static void createBigDb() throws IOException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SQLException,
			ApplicationException {

		// Ensure that required system properties have been set
		Assert.assertTrue(System.getProperty(PROPERTY_NAME_FOR_EXPORT_OUTPUT_DIRECTORY) != null);
		// A missing property fails the assertion here, before any database is created or exported.
		Assert.assertTrue(System.getProperty(PROPERTY_NAME_FOR_ABSOLUTE_PATH_TO_PROPERTY_FILE) != null);

		// Set development database population mode and turn off strict data checking.
		com.valdalor.webapp.ketura.api.Configuration.setDevelopmentDatabasePopulationMode(true);
		// These are global settings and must be in place before createSqlServerDb populates the
		// data.
		com.valdalor.webapp.ketura.api.Configuration.setStrictDataChecking(false);

		// Set logging to small
		com.valdalor.webapp.ketura.api.Configuration.setReducedLogging(true);

		// Set the current database from the property file given by absolute path
		com.valdalor.webapp.ketura.api.database.Configuration.getConfiguration().setCurrentDatabase(System.getProperty(PROPERTY_NAME_FOR_ABSOLUTE_PATH_TO_PROPERTY_FILE), "Normal");

		// Create the database
		createSqlServerDb(getPopulateDbSettings());

		// Now create a database object
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		// This opens the newly created and populated database, not master, for the export step.
		IDatabase database = CreateDb.getDatabase(Database.MSJDBC_DB_CLASS_NAME, "SqlServer",
				MSJDBC_DATABASE_URL, "sa", "<db-password>");

		// Now get a connection and set the transaction isolation level to serializable
		Connection connection = database.getNonpooledConnection();
		try {
			// Serializable isolation stops concurrent writers from changing rows the export reads
			// within a transaction.
			connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

			// Now export the database to an export file
			Export.exportToXML_PublicButOnlySoTestsCanCall(database, connection, null, System.getProperty(PROPERTY_NAME_FOR_EXPORT_OUTPUT_DIRECTORY));
		} finally {
			connection.close();
		}
	}

	/**
	 * 	Creates and populates a Ketura 'big' SQL Server database.
	 * @param settings The PopulateDbSettings instance that holds all the 'size settings' for
	 * the created Ketura database.
	 */
	private static void createSqlServerDb(PopulateDbSettings settings) throws IOException, InstantiationException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException,
			SQLException, ApplicationException {

		// Use CreateDb class to first create the Ketura Database
		CreateDb.prepareAndRunScript(Database.MSJDBC_DB_CLASS_NAME,
				"com.microsoft.sqlserver.jdbc.SQLServerDriver", "SqlServer",
				DatabaseFactoryFactory.MSJDBC_DATABASE_URL_MASTER, DATABASE_NAME, DatabaseFactoryFactory
						.getMsJdbcDatabaseSqlInstallScript(), "sa", "<db-password>", CreateDb
						.getMapOfTableNamesAndIdentityDefaultStartValues(), true);

		// Use PopulateDb class to now populate the Ketura Database
		com.valdalor.webapp.ketura.test.api.PopulateDb.populateDatabase(Database.MSJDBC_DB_CLASS_NAME, "com.microsoft.sqlserver.jdbc.SQLServerDriver", "SqlServer",
				MSJDBC_DATABASE_URL, System.getProperty("PerforceDirClientRoot") + Util.KETURA_INSTALLATION_DIRECTORY, System
						.getProperty("PerforceDirClientRoot")
						+ Util.EVALUATION_LICENCE_XML_FILE_PATH, "sa", "<db-password>", "", settings,
				System.getProperty("PerforceDirClientRoot") + Util.KETURA_INSTALLATION_DIRECTORY
						+ PopulateDb.DATABASE_BACKUP_DIRECTORY_PATH);
	}

	/**
	 * 	Prepares a PopulateDbSettings instance with the details you want in the database to be created.
	 * @return A PopulateDbSettings object with the database creation settings set to the right values
	 */
	private static PopulateDbSettings getPopulateDbSettings() {
		// Only these seven size counts are set. Every other PopulateDbSettings value keeps its
		// default.
		PopulateDbSettings settings = new PopulateDbSettings();
		settings.setNumberOfComponents(NUMBER_OF_COMPONENTS);
		settings.setNumberOfUsers(NUMBER_OF_USERS);
		settings.setNumberOfProjectPlans(NUMBER_OF_PROJECT_PLANS);
		settings.setNumberOfMilestonesPerProjectPlan(NUMBER_OF_MILESTONES_PER_PROJECT_PLAN);
		settings.setNumberOfIssuesPerMilestone(NUMBER_OF_ISSUES_PER_MILESTONE);
		settings.setNumberOfTasksPerIssue(NUMBER_OF_TASKS_PER_ISSUE);
		settings.setNumberOfWorkEntriesPerTask(NUMBER_OF_WORK_ENTRIES_PER_TASK);
		return settings;
	}
}
