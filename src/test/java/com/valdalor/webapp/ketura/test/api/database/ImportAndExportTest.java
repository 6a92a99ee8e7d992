/*
 * Round-trips the contents of freshly created databases through the XML export and import code,
 * moving them between database engines and checking that each table's rows survive unchanged.
 * setUp builds a SQL Server database and a Derby database with the setup tool, and keeps a
 * database object and connection for each in fields. The active test exports SQL Server to XML,
 * imports it into Derby and compares the two. It then exports Derby and imports that XML into SQL
 * Server, comparing again. The populate helpers fill tables through the application API and pass
 * generated ids to each other through the m_i fields, so they must run in the order
 * populateEmptyDatabaseTablesWithData calls them.
 */
package com.valdalor.webapp.ketura.test.api.database;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DatabaseFactory;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Availability;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.Contact;
import com.valdalor.webapp.ketura.api.Favourites;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.Task;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.WorkJournal;
import com.valdalor.webapp.ketura.api.database.Configuration;
import com.valdalor.webapp.ketura.api.database.Export;
import com.valdalor.webapp.ketura.api.database.Import;
import com.valdalor.webapp.ketura.constants.Database;
import com.valdalor.webapp.ketura.setup.CreateAndPopulateDb;
import com.valdalor.webapp.ketura.setup.PopulateDb;
import com.valdalor.webapp.ketura.test.api.DatabaseFactoryFactory;
import com.valdalor.webapp.ketura.test.api.DatabaseTest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

public class ImportAndExportTest extends TestCase {

	/**
	 * Read once when the class loads, so every component and issue text built from it during a run
	 * gets the same numeric suffix.
	 */
	private static final long CURRENT_TIME = System.currentTimeMillis();

	private IDatabase m_dbMcKoi;

	/**
	 * Set by populateTblComponents; the issue-creating helpers attach their issues to this
	 * component, so components must be populated before any issue.
	 */
	private int m_iComponentId;

	/**
	 * Set by populateTblIssues and read by the task, relation, contact, attachment, milestone and
	 * favourite helpers, all of which must run after it.
	 */
	private int m_iIssueId;

	/**
	 * Set by populateTblTasks; populateTblWorkEntries assigns a user to this task and logs work
	 * against it.
	 */
	private int m_iTaskId;

	/**
	 * Set by populateTblProjects; the allocation and milestone helpers need it, so projects are
	 * populated before them.
	 */
	private int m_iProjectId;

	private IDatabase m_dbSQLServer;

	private Connection m_cnMcKoi;

	private IDatabase m_dbDerby;

	private Connection m_cnSQLServer;

	private Connection m_cnDerby;

	/**
	 * Includes the creation time, so each setUp creates a new SQL Server database; tearDown drops
	 * the database by this name.
	 */
	private String m_sSqlServerDatabaseName;
	
	/**
	 * A fixed name, so populateEachTableInDerbyDatabase deletes the Derby directory before
	 * creating the database again.
	 */
	private String m_sDerbyDatabaseName;

	private String m_sMckoiDatabaseName;

	/**
	 * $DatabaseName is replaced with StringUtils.replace when the connection is opened; for
	 * example testSqlServer42 gives ...:1433;DatabaseName=testSqlServer42;SelectMethod=cursor. The
	 * port matches the --port argument given to the setup tool.
	 */
	public static final String MSJDBC_DATABASE_URL = "jdbc:sqlserver://"
			+ DatabaseFactoryFactory.getSQLServerHostname()
			+ ":1433;DatabaseName=$DatabaseName;SelectMethod=cursor";

	/**
	 * Parameters bind in column order: user id, issue id, then the schedule timestamp.
	 */
	private static final String SQL_INSERT_TIMESTAMP = "INSERT INTO tblCacheUserScheduleDates (UserId,IssueId,ScheduledForDateTime) VALUES (?,?,?)";

	/**
	 * Parameters bind in column order: user id, location, property name, value.
	 */
	private static final String SQL_INSERT_USER_PROPERTY = "INSERT INTO tblUserProperties (UserId,Location,Property,Value) VALUES (?,?,?,?)";

	/**
	 * Ends with a space so a table name can be appended directly; compareDatabaseData adds the
	 * table and its ORDER BY clause.
	 */
	private static String SQL_GET_ITEMS_IN_TABLE = "SELECT * FROM  ";

	private static final String CONTENTS_OF_ISSUE_ATTACHMENT = "Ketura is the project and team management application from Valdalor. It helps project "
			+ "managers and project teams to work together efficiently to deliver products and services on time and within budget."
			+ "Ketura is easy to install and use and so is suitable for large and small teams, or even individuals who wish to manage "
			+ "their work effectively";

	/**
	 * Gives the ORDER BY columns for each table so both databases return rows in the same order
	 * and compareDatabaseData can match rows by position. Tables with composite keys list several
	 * columns, so the order is fixed even where one column alone would not fix it. Any table that
	 * Export.getTableNames returns and that is not skipped needs an entry here, or
	 * getOrderByClauseForTable throws.
	 */
	static final String[][] TABLE_NAMES_AND_SORT_COLUMNS = { 
		{ "tblValidate", "ColId" },
		{ "tblGroups", "GroupId" }, 
		{ "tblContactTypes", "ContactTypeId" },
		{ "tblCountries", "CountryId" }, 
		{ "tblContacts", "ContactId" }, 
		{ "tblUsers", "UserId" },
		{ "tblPermissions", "GroupId, PermissionType" }, 
		{ "tblEvents", "EventId" },
		{ "tblGlobalProperties", "Name" }, 
		{ "tblIssueTypes", "IssueType" },
		{ "tblIssueSeverityTypes", "Severity" }, 
		{ "tblIssueStateTypes", "State" },
		{ "tblComponents", "ComponentId" }, 
		{ "tblComponentVersions", "ComponentVersionId" },
		{ "tblSearchStopWords", "WordId" },
		{ "tblUserProperties", "UserId, Location, Property" }, 
		{ "tblIssues", "IssueId" },
		{ "tblSearchDictionary", "ObjectId, ObjectType, Word, WordLocation" },
		{ "tblEventNotifications", "NotificationId" }, 
		{ "tblIssueRelations", "IssueId1, IssueId2" },
		{ "tblIssueAttachments", "AttachmentId" }, 
		{ "tblIssueContacts", "ContactId, IssueId" },
		{ "tblIssueStateTransitions", "ToState, FromState, ComponentId" }, 
		{ "tblTasks", "TaskId" },
		{ "tblWorkEntries", "WorkEntryId" },
		{ "tblIssueStateTaskSet", "ComponentId, TaskSetId, IssueState" },
		{ "tblFavourites", "FavouriteId" }, 
		{ "tblMilestones", "MilestoneId" },
		{ "tblMilestoneIssues", "MilestoneId, IssueId" }, 
		{ "tblProjectPlans", "ProjectPlanId" },
		{ "tblAvailabilityTemplates", "AvailabilityTemplateId" },
		{ "tblUserAvailabilities", "UserId" }, 
		{ "tblUserAvailabilityExceptions", "UserId, Day" },
		{	"tblAvailabilityTemplateExceptions", "AvailabilityTemplateId, Day" },
		{ "tblUserAllocations", "UserId, Day, ProjectPlanId" }, 
		{ "tblCacheIssueValues", "IssueId" },
		{ "tblCacheTaskValues", "TaskId" }, 
		{ "tblCacheIssueWorkByUser", "IssueId, UserId" },
		{ "tblComponentIssueStates", "ComponentId, IssueState" },
		{	"tblCacheProjectPlanScheduleDates", "ProjectPlanId" },
		{ "tblCacheUserScheduleDates", "UserId, IssueId" }, 
		{ "tblProjectSnapshots", "ProjectId, DayDateTime" },
		{	"tblMilestoneSnapshots", "MilestoneId, DayDateTime" },
		{ "tblAlertSubscriptions", "AlertTypeId" }, 
		{ "tblScms", "ScmId" },
		{ "tblChangeSets", "ChangeSetId" }, 
		{ "tblChanges", "ChangeId" },
		{ "tblIssueChangeSets", "IssueId, ChangeSetId" } };

	/**
	 * JUnit 3 constructor; the argument is the name of the test method this instance runs.
	 */
	public ImportAndExportTest(String method) {

		super(method);
	}

	public void DONOTtestExportFromMckoiImportIntoSQLServer() throws ApplicationException, SQLException {
		
		// Loads Database.properties from the test output directory into the shared Configuration
		// before any export or import reads it.
		String sDatabaseConfig = getPathToTestDirectory() + File.separator + "Database.properties";
		Configuration config = Configuration.getConfiguration();
		config.load(sDatabaseConfig);

		// Reads from the Mckoi fields, which are set only by populateEachTableInMckoiDatabase and
		// not by setUp.
		String sXML = Export.exportToXML_PublicButOnlySoTestsCanCall(m_dbMcKoi, m_cnMcKoi, null, getPathToTestDirectory());

		Import.importAndOrVerifyFromXML(m_dbSQLServer, m_cnSQLServer, null, sXML,
				DatabaseFactoryFactory.getSQLScriptDir(), m_sSqlServerDatabaseName, 3);

		// The source database is passed first, so a mismatch is reported as source value against
		// imported value.
		compareDatabaseData(m_dbMcKoi, m_cnMcKoi, m_dbSQLServer, m_cnSQLServer);
	}

	public void DONOTtestExportFromSQLServerImportIntoMckoi() throws ApplicationException, SQLException {

		String sDatabaseConfig = getPathToTestDirectory() + File.separator + "Database.properties";
		Configuration config = Configuration.getConfiguration();
		config.load(sDatabaseConfig);

		String sXML = Export.exportToXML_PublicButOnlySoTestsCanCall(m_dbSQLServer, m_cnSQLServer, null, getPathToTestDirectory());

		Import.importAndOrVerifyFromXML(m_dbMcKoi, m_cnMcKoi, null, sXML,
				DatabaseFactoryFactory.getSQLScriptDir(), m_sMckoiDatabaseName, 3);

		compareDatabaseData(m_dbSQLServer, m_cnSQLServer, m_dbMcKoi, m_cnMcKoi);
	}

	public void testExportFromSQLServerImportIntoDerbyAndFromDerbyAndVisaVersa() throws ApplicationException, SQLException {

		// Configuration must be loaded before Export and Import run, just as in the other two
		// round-trip methods.
		String sDatabaseConfig = getPathToTestDirectory() + File.separator + "Database.properties";
		Configuration config = Configuration.getConfiguration();
		config.load(sDatabaseConfig);

		// Exports every table of the SQL Server database that setUp created into a single XML
		// string.
		String sXML = Export.exportToXML_PublicButOnlySoTestsCanCall(m_dbSQLServer, m_cnSQLServer, null, getPathToTestDirectory());

		// Imports the XML into the Derby database, using the SQL script directory and the Derby
		// database name to address the target.
		Import.importAndOrVerifyFromXML(m_dbDerby, m_cnDerby, null, sXML,
				DatabaseFactoryFactory.getSQLScriptDir(), m_sDerbyDatabaseName, 3);

		// First leg: the Derby copy must match the SQL Server source table by table.
		compareDatabaseData(m_dbSQLServer, m_cnSQLServer, m_dbDerby, m_cnDerby);

		// Second leg: exports Derby, which now holds the imported data, so the following import
		// into SQL Server also exercises the Derby export path.
		String sXmlFromDerbyDB = Export.exportToXML_PublicButOnlySoTestsCanCall(m_dbDerby, m_cnDerby, null, getPathToTestDirectory());
		
		Import.importAndOrVerifyFromXML(m_dbSQLServer, m_cnSQLServer, null, sXmlFromDerbyDB,
				DatabaseFactoryFactory.getSQLScriptDir(), m_sSqlServerDatabaseName, 3);

		// Compares in the reverse direction, so the data is checked after travelling both ways.
		compareDatabaseData(m_dbDerby, m_cnDerby, m_dbSQLServer, m_cnSQLServer);
	}

	/**
	 * Builds a uniquely named SQL Server database entirely through the setup tool and then opens
	 * the shared connection. Unlike the Mckoi variant, it does not call
	 * populateEmptyDatabaseTablesWithData, so its data comes only from createAndPopulateDb.
	 */
	public final void populateEachTableInSqlServerDatabase() throws FileNotFoundException,
			InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException,
			IOException, SQLException, ApplicationException {

		m_sSqlServerDatabaseName = "testSqlServer" + System.currentTimeMillis();

		// The install and backup directories passed to the setup tool both sit under the raw
		// directory, so it is created first when missing.
		if (!new File(DatabaseFactoryFactory.getRawDir()).exists()) {

			new File(DatabaseFactoryFactory.getRawDir()).mkdirs();
		}

		int iResult = CreateAndPopulateDb.createAndPopulateDb(new String[] { "--installdir=" + DatabaseFactoryFactory.getRawDir(),
				"--dbtype=SqlServer", "--dbname=" + m_sSqlServerDatabaseName, "--dbuser=sa", "--dbpw=DB_PASSWORD_PLACEHOLDER", "--adminpw=",
				"--hostname=" + DatabaseFactoryFactory.getSQLServerHostname(), "--port=1433", "--overwrite", "--language=en",
				"--backupdir=" + DatabaseFactoryFactory.getRawDir() + PopulateDb.DATABASE_BACKUP_DIRECTORY_PATH });

		// A non-zero result fails setUp before any connection is opened, so the test method does
		// not run.
		assertTrue(iResult == 0);

		initialiseSQLServerDatabaseAndConnectionObjects(m_sSqlServerDatabaseName);

		// The connection has autocommit off, so this commit ends the transaction opened when the
		// connection was set up.
		m_dbSQLServer.commit(m_cnSQLServer);
	}


	/**
	 * Deletes depth first, because File.delete fails on a directory that still has entries. It
	 * returns false and stops at the first entry that cannot be deleted, leaving later entries in
	 * place. For a path that does not exist, isDirectory and delete both report false, so the
	 * result is false.
	 */
	public static boolean deleteDir(File dir) {
		
	    if (dir.isDirectory()) {
	    	
	        String[] children = dir.list();
	        
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}	
	
	public final void populateEachTableInDerbyDatabase() throws FileNotFoundException,
			InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException,
			IOException, SQLException, ApplicationException {

		// The return value is ignored, so a Derby directory that is already missing does not stop
		// setup; removing it lets the fixed-name database be created fresh.
		deleteDir(new File(DatabaseFactoryFactory.getRawDir() + File.separator + "Database" + File.separator + "Derby"));
	
		m_sDerbyDatabaseName = "Ketura";

		if (!new File(DatabaseFactoryFactory.getRawDir()).exists()) {

			new File(DatabaseFactoryFactory.getRawDir()).mkdirs();
		}

		int iResult = CreateAndPopulateDb.createAndPopulateDb(new String[] { "--installdir=" + DatabaseFactoryFactory.getRawDir(),
				"--dbtype=Derby", "--dbname=" + m_sDerbyDatabaseName, "--dbuser=Ketura", "--dbpw=Ketura", "--adminpw=", "--overwrite=true", "--language=en",
				"--backupdir=" + DatabaseFactoryFactory.getRawDir() + PopulateDb.DATABASE_BACKUP_DIRECTORY_PATH });

		assertTrue(iResult == 0);

		initialiseDerbyDatabaseAndConnectionObjects(m_sDerbyDatabaseName);

		m_dbDerby.commit(m_cnDerby);
	}

	/**
	 * Creates a Mckoi database with the setup tool and then adds rows through the API helpers, so
	 * that more tables hold data for the comparison.
	 */
	public final void populateEachTableInMckoiDatabase() throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException, FileNotFoundException, IOException, SQLException, ApplicationException {

		m_sMckoiDatabaseName = "testMckoi" + System.currentTimeMillis();

		int iResult = CreateAndPopulateDb.createAndPopulateDb(new String[] { "--installdir=" + DatabaseFactoryFactory.getRawDir(),
				"--dbtype=Mckoi", "--dbname=" + m_sMckoiDatabaseName, "--dbuser=admin", "--dbpw=admin", "--adminpw=", "--overwrite=true",
				"--language=en", "--backupdir=" + DatabaseFactoryFactory.getRawDir() + PopulateDb.DATABASE_BACKUP_DIRECTORY_PATH });

		assertTrue(iResult == 0);

		initialiseMcKoiDatabaseAndConnectionObjects(m_sMckoiDatabaseName);

		// The connection was opened with autocommit off, so all the inserts stay in one
		// transaction until the commit below.
		populateEmptyDatabaseTablesWithData(m_dbMcKoi, m_cnMcKoi);
		
		m_dbMcKoi.commit(m_cnMcKoi);
	}

	public String getMckoiDatabaseURL(String sDatabaseName) {

		return "jdbc:mckoi:local://" + DatabaseFactoryFactory.getRawDir() + "\\Database\\Mckoi\\Normal\\db.conf\\" + sDatabaseName
				+ "?create_or_boot=true";
	}

	/**
	 * Each initialise method follows the same steps: load the driver class, register an instance
	 * under a key in a new DatabaseFactory, fetch it back by that key, and open a non-pooled
	 * connection. The connection is set to serializable with autocommit off, so writes only become
	 * visible to other connections after commit.
	 */
	private void initialiseSQLServerDatabaseAndConnectionObjects(String sDatabaseName) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException, FileNotFoundException, IOException, SQLException, ApplicationException {

		// Loading the driver class lets DriverManager find it for this URL prefix.
		Class.forName(Database.MSJDBC_DB_CLASS_NAME);

		DatabaseFactory factory = new DatabaseFactory();

		factory.createNewDatabaseInstance(Database.MSJDBC_DB_CLASS_NAME, "SqlServer",
				StringUtils.replace(MSJDBC_DATABASE_URL, "$DatabaseName", sDatabaseName), "sa", "DB_PASSWORD_PLACEHOLDER", Boolean.FALSE);

		m_dbSQLServer = factory.getDatabaseInstance("SqlServer");

		m_cnSQLServer = m_dbSQLServer.getNonpooledConnection();

		m_cnSQLServer.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		m_cnSQLServer.setAutoCommit(false);
	}

	private void initialiseDerbyDatabaseAndConnectionObjects(String sDatabaseName) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException, FileNotFoundException, IOException, SQLException, ApplicationException {

		Class.forName(Database.DERBY_DB_CLASS_NAME);

		DatabaseFactory factory = new DatabaseFactory();

		factory.createNewDatabaseInstance(Database.DERBY_DB_CLASS_NAME, "Derby", ImportAndExportTest.getDerbyDatabaseURL(sDatabaseName),
				"Ketura", "Ketura", Boolean.FALSE);

		m_dbDerby = factory.getDatabaseInstance("Derby");

		m_cnDerby = m_dbDerby.getNonpooledConnection();

		m_cnDerby.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		m_cnDerby.setAutoCommit(false);
	}

	/**
	 * The raw directory's separators become '/', and the later parts are joined with
	 * File.separator. On Unix, raw dir /r and name Ketura give
	 * jdbc:derby:/r/Database/Derby/Normal/Ketura, inside the directory that
	 * populateEachTableInDerbyDatabase deletes.
	 */
	public static String getDerbyDatabaseURL(String sDatabaseName) {
		
		return "jdbc:derby:" + DatabaseFactoryFactory.getRawDir().replace(File.separatorChar, '/') + File.separator + "Database"
				+ File.separator + "Derby" + File.separator + "Normal" + File.separator + sDatabaseName;
	}
	
	private void initialiseMcKoiDatabaseAndConnectionObjects(String sDatabaseName) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException, SQLException {

		Class.forName(Database.MCKOI_DB_CLASS_NAME);

		DatabaseFactory factory = new DatabaseFactory();

		factory.createNewDatabaseInstance(Database.MCKOI_DB_CLASS_NAME, "Mckoi", getMckoiDatabaseURL(sDatabaseName), "admin", "admin",
				Boolean.FALSE);

		m_dbMcKoi = factory.getDatabaseInstance("Mckoi");

		m_cnMcKoi = m_dbMcKoi.getNonpooledConnection();

		m_cnMcKoi.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		m_cnMcKoi.setAutoCommit(false);
	}

	/**
	 * The order follows data dependencies: the component comes before issues, the project before
	 * allocations and milestones, the main issue before tasks, and the task before work entries.
	 * The user id returned by the first createUser call is not used.
	 */
	private void populateEmptyDatabaseTablesWithData(IDatabase db, Connection cn) throws FileNotFoundException, IOException, SQLException, ApplicationException {
		
		createUser(db, cn);
		
		// tblComponents 
		populateTblComponents(db, cn);
		
		populateTblProjects(db, cn);
		
		// tblIssues
		populateTblIssues(db, cn);

		// tblUserAllocations
		populateTblUserAllocations(db, cn);
		
		//  tblTasks 
		populateTblTasks(db, cn);

		// tblWorkEntries
		populateTblWorkEntries(db, cn);
		
		populateTblProjectSnapshots(db, cn);

		populateTblMilestoneSnapshots(db, cn);
		
		// tblUserAvailabilityExceptions
		populateTblUserAvailabilityExceptions(db, cn);
		
		// tblIssueRelations
		populateTblIssueRelations(db, cn);

		// tblIssueContacts
		populateTblIssueContacts(db, cn);

		// tblIssueAttachments
		populateTblIssueAttachments(db, cn);
		
		// tblMilestoneIssues
		populateTblMilestoneIssues(db, cn);

		// tblFavourites
		populateTblFavourites(db, cn);
		
		// tblIssueStateTaskSet
		populateTblIssueStateTaskSet(db, cn);
		
		// tblAvailabilityTemplateExceptions
		populateTblAvailabilityTemplateExceptions(db, cn);
		
		// tblUserProperties
		populateTblUserProperties(db, cn);
	}

	/**
	 * Linear search over TABLE_NAMES_AND_SORT_COLUMNS; for example, tblPermissions gives " ORDER
	 * BY GroupId, PermissionType". An unknown table throws IllegalArgumentException, which makes
	 * the comparison fail.
	 */
	private String getOrderByClauseForTable(String sTableName) {
		
		for (int i = 0; i < ImportAndExportTest.TABLE_NAMES_AND_SORT_COLUMNS.length; i++) {
			
			if (ImportAndExportTest.TABLE_NAMES_AND_SORT_COLUMNS[i][0].equals(sTableName)) {
				
				return " ORDER BY " + ImportAndExportTest.TABLE_NAMES_AND_SORT_COLUMNS[i][1];
			}
		}
		
		throw new IllegalArgumentException("No sort order has been defined for " + sTableName);
	}
	
	private void compareDatabaseData(IDatabase db1, Connection cn1, IDatabase db2, Connection cn2) throws SQLException, ApplicationException {
		
		// The list of tables comes from Export itself, so the comparison covers the tables that
		// were exported.
		Object[] table_names = Export.getTableNames().toArray();

		for (int i = 0; i < table_names.length; i++) {

			// The search dictionary is skipped entirely, so its rows are never compared.
			if ("tblSearchDictionary".equalsIgnoreCase((String) table_names[i])) {
				
				continue;
			}
			
			InMemoryResultSet rs1 = Utils.getInMemoryResultSet(db1, cn1, null, SQL_GET_ITEMS_IN_TABLE + table_names[i]
					+ getOrderByClauseForTable((String) table_names[i]));

			InMemoryResultSet rs2 = Utils.getInMemoryResultSet(db2, cn2, null, SQL_GET_ITEMS_IN_TABLE + table_names[i]
					+ getOrderByClauseForTable((String) table_names[i]));

			// Row counts must agree before the cells are compared row by row.
			assertTrue(rs2.getCountRows() == rs1.getCountRows());

			for (int j = 0; j < rs1.getCountRows(); j++) {

				assertTrue(rs2.getColumnNames().length == rs1.getColumnNames().length);

				// Columns are matched by position, not by name, so the k-th column of each result
				// set must hold the same field.
				for (int k = 0; k < rs1.getColumnNames().length; k++) {

					Object value = rs1.getObject(j, rs1.getColumnNames()[k]);
					Object value2 = rs2.getObject(j, rs2.getColumnNames()[k]);

					// A binary column may come back as byte[] from one driver and as Blob from
					// another, so both sides are turned into byte[] before comparing.
					if (rs1.getObject(j, rs1.getColumnNames()[k]) instanceof byte[] || rs1.getObject(j, rs1.getColumnNames()[k]) instanceof Blob) {

						byte[] lVal1 = new byte[0];
						byte[] lVal2 = new byte[0];

						if (rs1.getObject(j, rs1.getColumnNames()[k]) instanceof byte[]) {

							lVal1 = (byte[]) value;
						}

						else if (rs1.getObject(j, rs1.getColumnNames()[k]) instanceof Blob) {

							// Blob positions start at 1; the length is cast to int, so the bytes
							// read must fit in an int-sized array.
							lVal1 = ((Blob) value).getBytes(1, (int) ((Blob) value).length());

						} else {

							assertTrue(false);
						}

						if (rs2.getObject(j, rs2.getColumnNames()[k]) instanceof byte[]) {

							lVal2 = (byte[]) value2;
						}

						else if (rs2.getObject(j, rs2.getColumnNames()[k]) instanceof Blob) {

							lVal2 = ((Blob) value2).getBytes(1, (int) ((Blob) value2).length());

						} else {

							assertTrue(false);
						}

						// Compares the contents of the arrays; comparing the array references
						// would always differ.
						assertTrue(Arrays.equals(lVal1, lVal2));

					} else {
						
						// timestamps only need to agree to within one second
						if (rs1.getObject(j, rs1.getColumnNames()[k]) instanceof java.sql.Timestamp) {
							
							long lDb1TimeInMillisecondsSinceEpoch = ((java.sql.Timestamp) value).getTime();
							long lDb2TimeInMillisecondsSinceEpoch = ((java.sql.Timestamp) value2).getTime();
							// Example: 12:00:00.400 against 12:00:01.200 differ by 800 ms and
							// pass; a difference of exactly 1000 ms still passes, and 1001 ms
							// fails.
							long lDifference = Math.abs(lDb1TimeInMillisecondsSinceEpoch - lDb2TimeInMillisecondsSinceEpoch);
							
							if (lDifference > 1000) {
								
								fail("Timestamp lDb1TimeInMillisecondsSinceEpoch with value " + lDb1TimeInMillisecondsSinceEpoch + 
										" and timestamp lDb2TimeInMillisecondsSinceEpoch with value " + lDb2TimeInMillisecondsSinceEpoch + 
										" are not within one second of each other." );
							}
							
						} else {
							
							// Uses equals, so values of different wrapper types, such as Integer
							// and Long, count as different even when the numbers are equal.
							assertEquals("The data should be the same", value, value2);
						}
					}
				}
			}
		}
	}



	private Integer createUser(IDatabase db, Connection cn) throws SQLException, ApplicationException {
		
		// The current time keeps the user name distinct from users created in earlier runs.
		String sUserName = "user" + System.currentTimeMillis();

		// inserts a new user and returns the generated id
		return User.createUser(db, cn, null, sUserName, -1, -1, "", "John", "Smith-" + System.currentTimeMillis(), null, null, null,
				null, null, null, null, null, null, null, null, "", User.PASSWORD_IS_NOT_HASHED);
	}


	public void populateTblComponents(IDatabase db, Connection cn) throws ApplicationException, SQLException {

		// Stores the new component id for the issue helpers that follow.
		m_iComponentId = Component.addNew(db, cn, null, "Component " + ImportAndExportTest.CURRENT_TIME, "This is component "
				+ ImportAndExportTest.CURRENT_TIME, null, true);
	}

	public void populateTblIssues(IDatabase db, Connection cn) throws ApplicationException, SQLException {
		
		// Creates the issue that most later helpers attach rows to, and keeps its id.
		m_iIssueId = Issue.createIssue(db, cn, 1000, "This is a summary"
				+ ImportAndExportTest.CURRENT_TIME, "This is the description" + ImportAndExportTest.CURRENT_TIME, 1, 1, m_iComponentId,
				null, "", null, null).getNewIssueId();
	}

	public void populateTblAvailabilityTemplateExceptions(IDatabase db, Connection cn) throws ApplicationException, SQLException {

		// A one-element list of exception dates, parsed by Availability.parseDate from a day
		// string and a year string.
		ArrayList gpstrExceptions = new ArrayList();
		gpstrExceptions.add(Availability.parseDate("4_11", "2002"));

		Availability.setAvailabilityExceptions(db, cn, -1, gpstrExceptions, 0, 100, 2, false);
	}

	public void populateTblCacheUserScheduleDates(IDatabase db, Connection cn) throws ApplicationException,
			SQLException {

		GregorianCalendar cal = DateUtils.getNewUTCGregorianCalendar();

		// The procedure is closed in finally, so it is released even when execute throws.
		UpdateProcedure upd = new UpdateProcedure(SQL_INSERT_TIMESTAMP, false);
		try {
			// The schedule time is the current instant taken from a UTC calendar.
			db.execute(cn, upd, new Object[] { new Integer(1000), new Integer(m_iIssueId),
					new Timestamp(cal.getTimeInMillis()) });

		} finally {

			upd.close();
		}
	}

	public void populateTblUserAllocations(IDatabase db, Connection cn) throws ApplicationException, SQLException {
		
		// Needs m_iProjectId, so populateTblProjects must already have run.
		User.setAllocation(db, cn, 1000, new Timestamp(Availability.parseDate("5_09", "2005").getTime()),
				m_iProjectId, 10);
	}

	private void populateTblProjects(IDatabase db, Connection cn) throws ApplicationException,
			SQLException {
		
	    // The name includes the current time so that each call creates a project plan with a
	    // distinct name.
	    m_iProjectId = ProjectPlan.addNew(db, cn, java.util.Locale.UK, null,
		        "PP" + System.currentTimeMillis(), new Timestamp(new java.util.Date().getTime()), Boolean.TRUE, true);
	}

	public void populateTblFavourites(IDatabase db, Connection cn) throws SQLException, ApplicationException {

		Favourites.addFavourite(db, cn, 1000, m_iIssueId, 2);
	}

	public void populateTblIssueAttachments(IDatabase db, Connection cn) throws FileNotFoundException, IOException, SQLException,
			ApplicationException {

		createAttachmentForIssues(db, cn, java.util.Locale.UK, m_iIssueId);
	}

	public void populateTblIssueContacts(IDatabase db, Connection cn) throws ApplicationException, SQLException {

		// Creates the contact first, because addContactToIssue needs its generated id.
		Integer iContactId = Contact.createContact(db, cn, 1000, -1, "First Name" + System.currentTimeMillis(),
				"Last Name" + System.currentTimeMillis(), null, null, null, null, null, null, null, null, null, null, null,
				"Test");

		Issue.addContactToIssue(db, cn, m_iIssueId, iContactId, 1000);
	}

	public void populateTblIssueRelations(IDatabase db, Connection cn) throws ApplicationException, SQLException {

		// A second issue with the same text, created only to be the other end of the relation.
		int iRelatedIssueId = Issue.createIssue(db, cn, 1000, "This is a summary" + ImportAndExportTest.CURRENT_TIME,
				"This is the description" + ImportAndExportTest.CURRENT_TIME, 1, 1, m_iComponentId, null, "", null, null)
				.getNewIssueId();

		Issue.createRelationshipBetweenIssues(db, cn, 1000, m_iIssueId, iRelatedIssueId);
	}

	/**
	 * Writes fixed text to a file, replacing any earlier contents, then streams the file into
	 * addAttachment with file.length() as the size. The writer is closed before the length is
	 * read, so the length includes all the written text; the input stream is closed in finally.
	 */
	private void createAttachmentForIssues(IDatabase db, Connection cn, Locale locale, Integer iIssueId) throws IOException,
			FileNotFoundException, SQLException, ApplicationException {

		String sTestDirectory = getPathToTestDirectory();
		new File(sTestDirectory).mkdirs();

		File file = new File(sTestDirectory + File.separator + "TestIssueAttachment.txt");

		// createNewFile returns false when the file already exists, so it is called only for a
		// missing file.
		if (!file.exists()) {

			Assert.assertTrue(file.createNewFile());
		}

		BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
		try {
			writer.write(CONTENTS_OF_ISSUE_ATTACHMENT);

		} finally {

			writer.close();
		}

		FileInputStream stream = new FileInputStream(file);
		try {
			Issue.addAttachment(db, cn, locale, iIssueId, "TestIssueAttachment.txt", "TestIssueAttachment.txt", "text/plain",
					file.length(), stream, 1000);
		} finally {
			stream.close();
		}
	}

	public void populateTblIssueStateTaskSet(IDatabase db, Connection cn) throws ApplicationException, SQLException {

		// A separate issue is created to act as the task set; the task below is attached to it
		// before it is associated with the component's issue state.
		int iTaskSetIssueId = Issue.createIssue(db, cn, 1000, "Summary", "Description", -1, 1, m_iComponentId, null, "",
				"TestTaskSetCatetory", null).getNewIssueId();

		Task.createTask(db, cn, 1000, 1000, iTaskSetIssueId, Boolean.FALSE, "Summary", 10L, 10L, 1, "Description");

		Component.associateTaskSetWithIssueState(db, cn, 1000, m_iComponentId, iTaskSetIssueId, -1);
	}

	public void populateTblMilestoneIssues(IDatabase db, Connection cn) throws ApplicationException, SQLException {

		// The milestone belongs to m_iProjectId, and the main issue is then added to it.
		int iMilestoneId = Milestone.addNew(db, cn, null, "MS" + System.currentTimeMillis(),
				new Timestamp(new Date().getTime()), m_iProjectId, true);

		Milestone.addIssueToMilestone(db, cn, 1000, iMilestoneId, m_iIssueId);
	}

	public void populateTblMilestoneSnapshots(IDatabase db, Connection cn) throws ApplicationException, SQLException {

		// Both snapshot helpers use the start of the current UTC day as the snapshot time.
		ProjectPlan.updateProjectSnapshots(db, cn,
				new Timestamp(DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendar()).getTime()));
	}

	public void populateTblProjectSnapshots(IDatabase db, Connection cn) throws ApplicationException, SQLException {

		Milestone.updateMilestoneSnapshots(db, cn,
				new Timestamp(DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendar()).getTime()));
	}
	
	public void populateTblTasks(IDatabase db, Connection cn) throws ApplicationException, SQLException {
		
		// The issue id is included in the task text; the two 50000L arguments are passed as given.
		m_iTaskId = Task.createTask(db, cn, null, 1000, m_iIssueId, Boolean.FALSE, "This is a summary"
				+ m_iIssueId, 50000L, 50000L, 1, "This is a description"
				+ m_iIssueId);
	}

	public void populateTblWorkEntries(IDatabase db, Connection cn) throws ApplicationException, SQLException {
		
		// A fresh user is assigned to the task before work is logged, and the entry is recorded
		// for that user.
		Integer lAssignedUserId = createUser(db, cn);
		
		Task.updateAssignedUser(db, cn, null, m_iTaskId, lAssignedUserId, 1000);

		GregorianCalendar dateFrom = DateUtils.getNewUTCGregorianCalendar();
		// The start is one month before now in UTC, and the end is 5000 seconds later, so the
		// entry lasts 1 hour 23 minutes 20 seconds.
		dateFrom.add(Calendar.MONTH, -1);

		Timestamp tsStartDateAndTime = new Timestamp(dateFrom.getTime().getTime());

		dateFrom.add(Calendar.SECOND, 5000);

		Timestamp tsEndDateAndTime = new Timestamp(dateFrom.getTime().getTime());
							
		WorkJournal.createWorkEntry(db, cn, null, lAssignedUserId, m_iTaskId, tsStartDateAndTime, tsEndDateAndTime, false, true);
	}

	
	public void populateTblUserAvailabilityExceptions(IDatabase db, Connection cn) throws ApplicationException, SQLException {
		
		Integer minutesAvailable = new Integer(3600);
		// Calendar months start at zero, so this is 5 June 2004, built in the default time zone
		// rather than UTC.
		Timestamp dateToCreateExceptionOn = new Timestamp( new GregorianCalendar(2004, 5, 5).getTimeInMillis() );

		User.setAvailability(db, cn, 1000, dateToCreateExceptionOn, minutesAvailable, 0, 0);
	}
	
	public void populateTblUserProperties(IDatabase db, Connection cn) throws ApplicationException, SQLException {
		
		// Inserts directly with SQL; the values bind in the order given by
		// SQL_INSERT_USER_PROPERTY.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_INSERT_USER_PROPERTY, new Object[] { new Integer(1000),
				"/Ketura/Components/ComponentF.xml", "SelectedIssues", "1001" }, false);
	}

	/**
	 * Runs before each test method and builds only the SQL Server and Derby databases, so the
	 * Mckoi fields stay null unless populateEachTableInMckoiDatabase is called.
	 */
	@Override
	protected void setUp() throws Exception {
		
		super.setUp();
		
		populateEachTableInSqlServerDatabase();
		populateEachTableInDerbyDatabase();
	}

	@Override
	protected void tearDown() throws Exception {
		// The null checks skip engines that this run never set up, such as Mckoi when only setUp
		// ran.
		super.tearDown();

		if (m_dbMcKoi != null) {

			m_dbMcKoi.close(m_cnMcKoi);
			m_dbMcKoi.close();
		}
		if (m_dbSQLServer != null) {

			m_dbSQLServer.close(m_cnSQLServer);
			m_dbSQLServer.close();
		}
		if (m_dbDerby != null) {

			m_dbDerby.close(m_cnDerby);
			m_dbDerby.close();
		}
		
		if (m_cnDerby != null) {

			m_cnDerby.close();
		}
		
		// Drops the SQL Server database created by setUp, so uniquely named test databases do not
		// pile up.
		DatabaseTest.dropMSSQLDatabase(m_sSqlServerDatabaseName);
	}
	
	/**
	 * Builds the test output path under the directory named by a system property. For example, a
	 * root of /w gives /w/Software/Products/WebApps/Ketura/Main/Build/Output/Test. The assert is
	 * checked only when assertions are enabled.
	 */
	public static final String getPathToTestDirectory() {
		
		assert System.getProperty("PerforceDirClientRoot") != null;
		StringBuffer sbPath = new StringBuffer();
		sbPath.append(System.getProperty("PerforceDirClientRoot"));

		sbPath.append(File.separator);
		sbPath.append("Software");
		sbPath.append(File.separator);
		sbPath.append("Products");
		sbPath.append(File.separator);
		sbPath.append("WebApps");
		sbPath.append(File.separator);
		sbPath.append("Ketura");
		sbPath.append(File.separator);
		sbPath.append("Main");
		sbPath.append(File.separator);
		sbPath.append("Build");
		sbPath.append(File.separator);
		sbPath.append("Output");
		sbPath.append(File.separator);
		sbPath.append("Test");

		return sbPath.toString();
	}
}
