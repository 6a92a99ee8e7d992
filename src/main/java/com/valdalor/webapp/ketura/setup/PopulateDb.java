package com.valdalor.webapp.ketura.setup;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DatabaseFactory;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.ContactType;
import com.valdalor.webapp.ketura.api.Country;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.Group;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.Search;
import com.valdalor.webapp.ketura.api.Task;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.licence.runtime.LicenceFile;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

/** A utility class that creates the initial database for Ketura. */
public class PopulateDb
{
	/**	The short command-line option for displaying help usage instructions. */
	static final char CMDLINE_OPTION_HELP = 'h';
	
	/**	The short command-line option for defining the qualified name of
	 *	the database class for the database to load/store the initial
	 *	database in. */
	private static final char CMDLINE_DATABASE_CLASS_NAME = 'c';
	
	/** The short command-line option for defining the name of the JDBC driver
	 *  for the database to load/store the initial database in. */
	private static final char CMDLINE_DATABASE_DRIVER = 'd';
	
	/** The short command-line option for defining the database JDBC URL to the database to load/store the initial
	 *  database in. */
	private static final char CMDLINE_OPTION_DATABASE_URL = 'r';
	
	/**	The short command-line option for defining the full path and filename of the Ketura licence XML file. */
	private static final char CMDLINE_OPTION_LICENCE_FILE_ = 'l';

	/** The short command-line option for defining the Ketura admin password. */
	static final char CMDLINE_OPTION_KETURA_ADMIN_PASSSWORD = 'k';
	
	/** The short command-line option for defining the type of the
	 *  database to load/store the initial database in. */
	static final char CMDLINE_DATABASE_TYPE = 't';
	
	/** The short command-line option for defining the database administration user name. */
	static final char CMDLINE_OPTION_DATABASE_USER = 'u';

	/** The short command-line option for defining the database administration password. */
	static final char CMDLINE_OPTION_DATABASE_PASSSWORD = 'p';
	
	/** The short command-line option for defining the Ketura installation directory. */
	static final char CMDLINE_OPTION_INSTALL_DIR = 'i';
	
	/** The short command-line option for defining the language to use to populate the initial database. */
	static final char CMDLINE_OPTION_LANGUAGE = 'g';
	
	/** The short command-line option for defining the full path to the backup directory. */
	static final char CMDLINE_OPTION_BACKUP_DIR = 'b';
	
	/** Delete all of the task caching values. */
	private static final String SQL_DELETE_ALL_TASK_CACHE_VALUES = "DELETE FROM tblCacheTaskValues";
	
	/** Delete all of the issue caching values. */
	private static final String SQL_DELETE_ALL_ISSUE_CACHE_VALUES = "DELETE FROM tblCacheIssueValues";

	/** Delete all of the user-issue caching values. */
	private static final String SQL_DELETE_ALL_USER_ISSUE_CACHE_VALUES = "DELETE FROM tblCacheIssueWorkByUser";

	//--------------------------------------------------------------------------
	// BEGIN create cache values for all tasks SQL query strings.
	//--------------------------------------------------------------------------
	/** Insert a row for every task into the task cache table and fill the columns with the information
	 * already stored in the database. */
	private static final String SQL_CREATE_CACHE_VALUES_FOR_ALL_TASKS =
		"INSERT INTO tblCacheTaskValues (TaskId,WorkDone,Timed) SELECT \tqry1.TaskId AS TaskId, \tCOALESCE(qry1.WorkDone, 0) AS WorkDone,\t    qry1.Timed AS Timed     FROM (  SELECT \ttblTasks.TaskId, \tSUM(tblWorkEntries.Duration) AS WorkDone,\t0 AS Timed FROM \ttblTasks \t\tLEFT JOIN tblWorkEntries ON tblTasks.TaskId = tblWorkEntries.TaskId GROUP BY tblTasks.TaskId  ) AS qry1";
	//--------------------------------------------------------------------------
	// END create cache values for all tasks SQL query strings.
	//--------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	// BEGIN create cache values for all issues SQL query strings.
	//--------------------------------------------------------------------------
	/** Insert a row into the issue cache table for every issue in the database and fill the columns with the information already
	 * stored in the database. */
	private static final String SQL_CREATE_CACHE_VALUES_FOR_ALL_ISSUES =
		" INSERT INTO tblCacheIssueValues \t( IssueId, WorkDone, WorkRemaining, WorkPlanned, IssueHasTasksWithNoWorkPlanned, IssueHasUnassignedTasks \t\t) SELECT qry1.IssueId, COALESCE(qry1.WorkDone, 0) AS WorkDone, COALESCE(qry1.WorkRemaining, 0) AS WorkRemaining, COALESCE(qry1.WorkPlanned, 0) AS WorkPlanned, qry1.IssueHasTasksWithNoWorkPlanned AS IssueHasTasksWithNoWorkPlanned, qry1.IssueHasUnassignedTasks AS IssueHasUnassignedTasks \t\tFROM \t\t( \t\tSELECT qryIssueTasks.IssueId, SUM(qryIssueTasks.WorkDone) AS WorkDone, SUM(qryIssueTasks.WorkRemaining) AS WorkRemaining, SUM(qryIssueTasks.WorkPlanned) AS \tWorkPlanned, IF(COUNT(qryIssueTasks.WorkPlannedIsZero) = 0, 0, 1) AS IssueHasTasksWithNoWorkPlanned, IF(COUNT(qryIssueTasks.AssignedUserIsNull) = 0, 0, 1) AS IssueHasUnassignedTasks \t\tFROM \t\t( SELECT tblTasks.WorkPlanned, tblTasks.WorkRemaining, qryIssue.IssueId, SUM(tblWorkEntries.Duration) AS WorkDone, IF(tblTasks.TaskId IS NOT NULL AND tblTasks.WorkPlanned = 0, 1, NULL) AS WorkPlannedIsZero, IF(tblTasks.TaskId IS NOT NULL AND tblTasks.AssignedUserId IS NULL, 1, NULL) AS AssignedUserIsNull FROM ( SELECT IssueId FROM tblIssues ) AS qryIssue LEFT JOIN tblTasks \t ON qryIssue.IssueId = tblTasks.IssueId LEFT JOIN tblWorkEntries ON tblTasks.TaskId = tblWorkEntries.TaskId GROUP BY  tblTasks.TaskId,tblTasks.WorkPlanned,tblTasks.WorkRemaining,qryIssue.IssueId,tblTasks.AssignedUserId \t\t) AS qryIssueTasks \t\tGROUP BY qryIssueTasks.IssueId    ) AS qry1";
	//--------------------------------------------------------------------------
	// END create cache values for all issues SQL query strings.
	//--------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	// BEGIN create all user and issue cache values SQL query strings.
	//--------------------------------------------------------------------------
	/** Insert a row into the user-issue cache table for every user and issue in the database and fill the columns with the
	 *  information already stored in the database. */
	private static final String SQL_CREATE_CACHE_VALUES_FOR_ALL_USERS_ISSUES =
		" INSERT INTO tblCacheIssueWorkByUser  ( IssueId,\tUserId,\tWorkPlanned,  \tWorkRemaining, \tWorkDone )   SELECT\tqry1.IssueId,\tqry1.UserId,\tCOALESCE(qry1.WorkPlanned, 0) AS WorkPlanned,\tCOALESCE(qry1.WorkRemaining, 0) AS WorkRemaining,\tCOALESCE(qry1.WorkDone, 0) AS WorkDone FROM ( SELECT\tqryIssueUserWork.IssueId,\tqryIssueUserWork.UserId,\tSUM(qryIssueUserWork.WorkPlanned) AS WorkPlanned,\tSUM(qryIssueUserWork.WorkRemaining) AS WorkRemaining,\tSUM(qryIssueUserWork.WorkDone) AS WorkDone FROM (\tSELECT\t\tqryIssue.IssueId,\t\ttblWorkEntries.UserId,\t\t0 AS WorkPlanned,\t\t0 AS WorkRemaining,\t\tSUM(tblWorkEntries.Duration) AS WorkDone\tFROM\t(\t\tSELECT IssueId FROM tblIssues WHERE tblIssues.IssueType <> -1\t) AS qryIssue\tINNER JOIN tblTasks\t\tON qryIssue.IssueId = tblTasks.IssueId\tINNER JOIN tblWorkEntries\t\tON tblTasks.TaskId = tblWorkEntries.TaskId\tGROUP BY\t\ttblWorkEntries.UserId,\t\tqryIssue.IssueId\tUNION ALL\tSELECT \t\tqryIssue.IssueId,\t\ttblTasks.AssignedUserId AS UserId,\t\ttblTasks.WorkPlanned,\t\ttblTasks.WorkRemaining,\t\t0 AS WorkDone\tFROM\t(\t\tSELECT IssueId FROM tblIssues WHERE tblIssues.IssueType <> -1\t) AS qryIssue\tINNER JOIN tblTasks\t\tON qryIssue.IssueId = tblTasks.IssueId ) AS qryIssueUserWork GROUP BY qryIssueUserWork.UserId, qryIssueUserWork.IssueId ) AS qry1";
	//--------------------------------------------------------------------------
	// END create all user and issue cache values SQL query strings.
	//--------------------------------------------------------------------------
	
	private Integer m_iIssueStateTypeDeferred, m_iIssueStateTypeInProgress, m_iIssueStateTypeDuplicate, m_iIssueStateTypeNotReproducible, 
		m_iIssueStateTypeRejected, m_iIssueStateTypeResolved, m_iIssueStateTypePendingResolution;
	
	/**
	 * "HH:mm" form, as the TimeFormat property uses: 04:00 on a 24-hour clock.
	 */
	public static final String DEFAULT_DATABASE_BACKUP_TIME = "04:00";
	public static final String DEFAULT_DATABASE_BACKUP_FLAG = "true";
	public static final String DEFAULT_DATABASE_BACKUP_LOCATION = "";
	/**
	 * Number of days of backups to keep, stored as a string.
	 */
	public static final String DEFAULT_DATABASE_DAYS_OF_BACKUP_NEEDED = "30";
	/**
	 * Global properties are stored as strings. The week figure is 5 days × DEFAULT_HOURS_PER_DAY
	 * of 8 = 40.
	 */
	public static final String DEFAULT_HOURS_PER_WEEK = "40";
	public static final String DEFAULT_HOURS_PER_DAY = "8";
	public static final String DEFAULT_DAYS_PER_MONTH = "20";
	public static final String DEFAULT_AUTOMATICALLY_CREATE_NEW_TOPIC_FOR_NEW_PROJECTS_VALUE = "true";

	/** The relative path of the database backup directory. */
	public static final String DATABASE_BACKUP_DIRECTORY_PATH = java.io.File.separator + "Database" + java.io.File.separator +
		"Backups";
	
	/** An exit code to indicate that there was an error parsing an argument. */
	public final static int EXIT_CODE_PARSING_ARGUMENT_ERROR = 5;
	
	/**
	 * This constructor touches no database. It leaves the state-type fields null until
	 * createTypicalIssueStateTypes runs on this instance.
	 */
	public PopulateDb()
	{
	}
	
	/** This application entry point allows the database to be populated directly
	 * from the command-line. */
	public static void main( String[] sArgs )
	{	
		CmdLineParser cmdLineParser = new CmdLineParser();
		
		// Options have both a short letter and a long name, so -h and --help are the same switch.
		CmdLineParser.Option cmdLineOptionHelp = cmdLineParser.addBooleanOption( CMDLINE_OPTION_HELP, "help" );
		
		/** The qualified database class name. */
		CmdLineParser.Option cmdLineDbQualifiedDatabaseClassName = cmdLineParser.addStringOption( CMDLINE_DATABASE_CLASS_NAME, "dbclass" );
		
		/** The name of the JDBC driver for the database. */
		CmdLineParser.Option cmdLineDbDriver = cmdLineParser.addStringOption( CMDLINE_DATABASE_DRIVER, "dbdriver" );
		
		/** The database type. */
		CmdLineParser.Option cmdLineDbType = cmdLineParser.addStringOption( CMDLINE_DATABASE_TYPE, "dbtype" );
		
		/** The database URL connection string. */
		CmdLineParser.Option cmdLineDbUrl = cmdLineParser.addStringOption( CMDLINE_OPTION_DATABASE_URL, "dburl" );
		
		/** The installation directory. */
		CmdLineParser.Option cmdLineInstallDir = cmdLineParser.addStringOption( CMDLINE_OPTION_INSTALL_DIR, "installdir" );
		
		/** The path to the licence file. */
		CmdLineParser.Option cmdLineDbLicenceFilePath = cmdLineParser.addStringOption( CMDLINE_OPTION_LICENCE_FILE_, "licencefile" );
		
		/** The database administrator user name. */
		CmdLineParser.Option cmdLineDbUserName = cmdLineParser.addStringOption( CMDLINE_OPTION_DATABASE_USER, "dbuser" );
		
		/** The database password. */
		CmdLineParser.Option cmdLineDbPassword = cmdLineParser.addStringOption( CMDLINE_OPTION_DATABASE_PASSSWORD, "dbpw" );
		
		/** The Ketura admin password. */
		CmdLineParser.Option cmdLineAdminPassword = cmdLineParser.addStringOption( CMDLINE_OPTION_KETURA_ADMIN_PASSSWORD, "adminpw" );
		
		/** The language to use to populate the initial database. */
		CmdLineParser.Option cmdLineLanguage = cmdLineParser.addStringOption( CMDLINE_OPTION_LANGUAGE, "language" );
		
		/** The full path to the backup directory. */
		CmdLineParser.Option cmdLineBackupDir = cmdLineParser.addStringOption( CMDLINE_OPTION_BACKUP_DIR, "backupdir" );
		
		try
		{
			//	Parse the passed in command-line arguments.
			
			cmdLineParser.parse( sArgs );
		}
		catch ( CmdLineParser.IllegalOptionValueException exception )
		{
			System.out.println( exception.getMessage() );
			exception.printStackTrace();
			// Any unparsable or unknown option ends the process with -1 before any value is read.
			System.exit( -1 );
		}
		catch ( CmdLineParser.UnknownOptionException exception )
		{
			System.out.println( exception.getMessage() );
			exception.printStackTrace();
			System.exit( -1 );
		}
		
		// A boolean option yields null when absent, so any use of -h or --help shows usage and
		// exits 0 before the required options are checked.
		if ( cmdLineParser.getOptionValue( cmdLineOptionHelp ) != null )
		{
			doUsageHelp( cmdLineParser, cmdLineOptionHelp );
			System.exit( 0 );
		}
		
		try
		{
			// String options yield null when absent. The checks below turn each null into an
			// exception.
			String sQualifiedDatabaseClassName = ( String ) cmdLineParser.getOptionValue( cmdLineDbQualifiedDatabaseClassName );
			
			String sDriverClassName = ( String ) cmdLineParser.getOptionValue( cmdLineDbDriver );
			String sDatabaseType = ( String ) cmdLineParser.getOptionValue( cmdLineDbType );
			String sDatabaseUrl = ( String ) cmdLineParser.getOptionValue( cmdLineDbUrl );
			String sInstallDirectory = ( String ) cmdLineParser.getOptionValue( cmdLineInstallDir );
			String sLicenceFilePath = ( String ) cmdLineParser.getOptionValue( cmdLineDbLicenceFilePath );
			String sDatabaseUserName = ( String ) cmdLineParser.getOptionValue( cmdLineDbUserName );
			String sDatabasePassword = ( String ) cmdLineParser.getOptionValue( cmdLineDbPassword );
			String sAdminPassword = ( String ) cmdLineParser.getOptionValue( cmdLineAdminPassword );
			String sLanguage = ( String ) cmdLineParser.getOptionValue( cmdLineLanguage );
			String sBackupDir = ( String ) cmdLineParser.getOptionValue( cmdLineBackupDir );
			
			// All values are echoed before validation, so a failed run still shows what was
			// received.
			System.out.println( "--dbclass=" + sQualifiedDatabaseClassName );
			
			System.out.println( "--dbdriver=" + sDriverClassName );
			System.out.println( "--dbtype=" + sDatabaseType );
			System.out.println( "--dburl=" + sDatabaseUrl );
			System.out.println( "--installdir=" + sInstallDirectory );
			System.out.println( "--dbuser=" +	sDatabaseUserName );
			//	Passwords are masked so that they do not end up in the output.
			System.out.println( "--dbpw=" + ( sDatabasePassword == null ? null : "********" ) );
			// Masking keeps passwords out of the console output. null is still printed when the
			// option is missing.
			System.out.println( "--adminpw=" + ( sAdminPassword == null ? null : "********" ) );
			System.out.println( "--licencefile=" + sLicenceFilePath );
			System.out.println( "--language=" + sLanguage );
			System.out.println( "--backupdir=" + sBackupDir );
			
			// Each missing option throws, and the catch below prints the trace and exits -1. Only
			// the first missing option is reported.
			if ( sQualifiedDatabaseClassName == null )
			{
				throw new Exception( "The database class name must be specified." );
			}
			
			if ( sDriverClassName == null )
			{
				throw new Exception( "The database driver name must be specified." );
			}
			
			if ( sDatabaseType == null )
			{
				throw new Exception( "The database type must be specified." );
			}
			
			if ( sDatabaseUrl == null )
			{
				throw new Exception( "The database url must be specified." );
			}
			
			if ( sInstallDirectory == null )
			{
				throw new Exception( "The Ketura install directory must be specified." );
			}

			if ( sLicenceFilePath == null )
			{
				throw new Exception( "The licence file path must be specified." );
			}

			if ( sDatabasePassword == null )
			{
				throw new Exception( "The database password must be specified." );
			}

			if ( sAdminPassword == null )
			{
				throw new Exception( "The Ketura admin password must be specified." );
			}

			if ( sDatabaseUserName == null )
			{
				throw new Exception( "The database user name must be specified." );
			}
			
			if ( sLanguage == null )
			{
				throw new Exception( "The language must be specified." );
			}
			
			if ( sBackupDir == null )
			{
				throw new Exception( "The full path to the backup directory." );
			}

			//	Populate the database.
			
			populateDatabase( sQualifiedDatabaseClassName, sDriverClassName, sDatabaseType, sDatabaseUrl, sInstallDirectory, sLicenceFilePath, sDatabaseUserName, sDatabasePassword, sAdminPassword, null, new Locale( sLanguage ), sBackupDir, User.PASSWORD_IS_NOT_HASHED );
		}
		catch ( Exception exception )
		{
			// Validation errors and population failures both end here with exit code -1.
			exception.printStackTrace();
			System.exit( -1 );
		}
		
		// Reached only after population succeeded.
		System.exit( 0 );
	}
	
	/** Display the usage instructions to stdout. */
	public static void doUsageHelp( CmdLineParser cmdLineParser, CmdLineParser.Option cmdLineOption )
	{
		System.out.println( "" );
		System.out.println( "--dbclass=<the database class name>" +
			" --dbdriver=<the JDBC driver>" +
			" --dbtype=<the database type>" +
			" --dburl=<the database conection URI>" +
			" --installdir=<Ketura installtion directory>" +
			" --dbuser=<the database admin user name>" +
			" --dbpw=<the database admin password>" +
			" --adminpw=<Katura admin password>" +
			" --backupdir=<Path to backup directory>");
	}

	/** Populate a database by adding a minimal database and, if requested, a typical database.
	 * @exception	IllegalAccessException
	 * @exception	ClassNotFoundException
	 * @exception	InvocationTargetException
	 * @exception	NoSuchMethodException
	 * @exception	InstantiationException
	 */
	public static void populateDatabase(
		String sQualifiedDatabaseClassName,
		String sDriverClassName,
		String sDatabaseType,
		String sDatabaseUrl,
		String sInstallDirectory,
		String sLicenceFilePath,
		String sDatabaseUserName,
		String sDatabasePassword,
		String sAdminPassword,
		PopulateDbSettings populateDbSettings,
		Locale locale,
		String sBackupDir,
		Boolean passwordIsNotHashed
	)
		throws
			InstantiationException,
			IllegalAccessException,
			InvocationTargetException,
			NoSuchMethodException,
			ClassNotFoundException,
			SQLException,
			ApplicationException
	{
		// The constructor does all the work, including opening, committing and closing. The
		// instance itself is discarded.
		new PopulateDb( sQualifiedDatabaseClassName, sDriverClassName, sDatabaseType, sDatabaseUrl, sInstallDirectory, sLicenceFilePath, sDatabaseUserName, sDatabasePassword, sAdminPassword, populateDbSettings, locale, sBackupDir, passwordIsNotHashed );
	}

	/** Populate the initial database. */
	protected PopulateDb(
		String sQualifiedDatabaseClassName,
		String sDriverClassName,
		String sDatabaseType,
		String sDatabaseUrl,
		String sInstallDirectory,
		String sLicenceFilePath,
		String sDatabaseUserName,
		String sDatabasePassword,
		String sAdminPassword,
		PopulateDbSettings populateDbSettings,
		Locale locale,
		String sBackupDir,
		Boolean passwordIsNotHashed
	)
		throws
			InstantiationException,
			IllegalAccessException,
			InvocationTargetException,
			NoSuchMethodException,
			ClassNotFoundException,
			SQLException,
			ApplicationException
	{
		// Both start null so the finally block can tell how far setup got before a failure.
		IDatabase db = null;
	
		Connection cn = null;
		
		try
		{
			//	Load the JDBC driver for the database connections we'll be using.
			
			Class.forName( sDriverClassName );
			
			//	Get an instance of the database we'll be using.
			
			db = getDatabase( sQualifiedDatabaseClassName, sDatabaseType, sDatabaseUrl, sDatabaseUserName, sDatabasePassword );
			
			//	Create a connection that we can use for this operation.
			
			cn = db.getConnection( this );
			
			//	Set the isolation level for serializable transactions. This
			//	needs to be set straight after you create the connection,
			//	before auto-commit is turned off.
			
			cn.setTransactionIsolation( Connection.TRANSACTION_SERIALIZABLE );
			
			//	Set auto-commit to off for this connection.
			
			cn.setAutoCommit( false );
			
			//	Populate the database with its initial state.
			
			doPopulation( db, cn, sAdminPassword, populateDbSettings, locale, passwordIsNotHashed );
			
			// This runs after doPopulation has already committed. If the licence file cannot be
			// read, the populated data stays in the database without a licence property.
			System.out.println( "PopulateDb(): About to load licence file " + sLicenceFilePath );
			
			// The licence is loaded from disk and then serialised back to a string, so the stored
			// XML is what LicenceFile writes, not the raw file bytes.
			LicenceFile licenceFile = new LicenceFile( new File( sLicenceFilePath ) );
			
			System.out.println( "PopulateDb(): About to store licence file in database" );
			
			GlobalProperty.setLicenceXMLStringGlobalProperty( db, cn, licenceFile.saveToString() );
			
			System.out.println( "PopulateDb(): About to commit database change for licence file" );
			
			// The argument is the backup directory, not the install directory, despite the
			// callee's parameter name. It is stored in the same transaction as the licence and
			// committed with it below.
			storeDatabaseBackupLocationGlobalProperty( db, cn, sBackupDir );
			
			//	Commit the transactions we've done so far.
			
			db.commit( cn );
						
			System.out.println( "PopulateDb(): All done storing licence file in database" );
		}
		
		finally
		{
			// The connection is closed before the database manager it came from. It is only closed
			// when both were obtained.
			if ( ( db != null ) && ( cn != null ) )
			{
				//	Close this connection.
				
				db.close( cn );
				cn = null;
			}
			
			if ( db != null )
			{
				//	Close the database manager instance.
				
				db.close();
				db = null;
			}
		}
	}

	/** Populate the database with initial data. */
	public void doPopulation( IDatabase db, Connection cn, String sAdminPassword, PopulateDbSettings populateDbSettings, Locale locale, Boolean passwordIsNotHashed )
		throws
			SQLException,
			ApplicationException,
			ClassNotFoundException
	{
		// When the example-database flag is set, the minimal and typical steps are skipped
		// entirely. main always passes null settings, so the command line always takes the else
		// branch.
		if ( ( populateDbSettings != null ) && ( populateDbSettings.getCreateExampleDatabase() == true ) )
		{
			//	Create a database that contains historical data and new user data.
			
			ExampleDatabase.importExampleDatabaseAndCreateHistoricalData( db, cn, populateDbSettings.m_FilenameOfExampleDatabaseBackup, populateDbSettings.m_PathToSQLScriptDirectory, populateDbSettings.m_DatabaseName, sAdminPassword, passwordIsNotHashed );
		}
		else
		{
			//	Creates a minimal database with all bare essential records added.
			
			createMinimalDatabase( db, cn, sAdminPassword, locale, passwordIsNotHashed );

			//	Add a typical database setup.

			createTypicalDatabase( db, cn, locale );
		}
		
		//	Commit this population.
		
		db.commit( cn );
		
		// Refresh the schedule cache of ProjectPlan.
		ProjectPlan.refreshScheduleCachesWithInitialRollbackAndFinalCommit( db, cn );
	}

	/** Get the IDatabase instance to use. */
	protected static IDatabase getDatabase( String sQualifiedDatabaseClassName, String sDatabaseType, String sJdbcDatabaseUrl, String sQualifiedDatabaseUserName, String sDatabasePassword )
		throws
			InstantiationException,
			IllegalAccessException,
			InvocationTargetException,
			NoSuchMethodException,
			ClassNotFoundException
	{
		// A new factory is created on each call. The instance is registered under the database
		// type and then fetched back by that same key.
		DatabaseFactory databaseFactory = new DatabaseFactory();

		databaseFactory.createNewDatabaseInstance( sQualifiedDatabaseClassName, sDatabaseType, sJdbcDatabaseUrl, sQualifiedDatabaseUserName, sDatabasePassword, false );
		
		return( databaseFactory.getDatabaseInstance( sDatabaseType ) );
	}

	/** This database manager routine creates a minimal database that includes
	 *  all bare essential records. */
	public static void createMinimalDatabase( IDatabase db, Connection cn, String sAdminPassword, Locale locale, Boolean passwordIsNotHashed )
		throws
			SQLException,
			ApplicationException,
			ClassNotFoundException
	{
		//	Log the database initialization event.
		createMinimalEvents( db, cn );
		
		//	Add the reserved contact type.
		createMinimalContactTypes( db, cn, locale );

		//	Populate global properties.
		createMinimalGlobalProperties( db, cn, locale );
		
		//	Add the bare essential availability templates
		createMinimalAvailabilityTemplates( db, cn );
		
		//	Add a set of groups. There is one reserved group: administrator.
		createMinimalGroups( db, cn, locale );
		
		//	Add a set of contacts, followed by a set of user accounts. There are three reserved contacts/users:
		//	admin, deleted, and user performing action.
		createMinimalUsers( db, cn, sAdminPassword, locale, passwordIsNotHashed );

		// Grant all permissions to the administrator group.
		Group.giveAllPermissionsToAdministratorGroup( db, cn );
		
		//	Add the reserved issue state.
		createMinimalIssueStateTypes( db, cn, locale );
		
		//	Create a small stop word list for the search algorithm.
		createMinimalSearchStopWordList( db, cn, locale );
		
		//	Create the most used countries.
		createMinimalCountries( db, cn, locale );
	} // End createMinimalDatabase().
	
	/** Create a typical database. */
	public void createTypicalDatabase( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Create the database continuing with the creation of contact types.
		//	They will probably need changing for each installation.
		
		createTypicalContactTypes( db, cn, locale );
		
		//	Add a set of issue severity values.
		createTypicalIssueSeverityTypes( db, cn, locale );
		
		//	Add a set of issue types.
		createTypicalIssueTypes( db, cn, locale );
		
		//	Add issue states beyond the reserved state. They will probably
		//	need changing for each installation.
	
		createTypicalIssueStateTypes( db, cn, locale );
		
		//	Add a set of groups beyond the administrator group.
		
		createTypicalGroups( db, cn, locale );
		
		//	Add initial permissions to the Users group.
		
		createPermissionsForTypicalUsersGroup( db, cn );
		
		//	Add initial permissions to the Guests group.
		
		createPermissionsForTypicalGuestsGroup( db, cn );
		
		//	Add a project plan and get its current milestone.
		
		Integer iMilestoneId = ProjectPlan.getCurrentMilestoneForProjectPlan( db, cn, createTypicalProjectPlan( db, cn, locale ) );
		
		//	Add a component - one reserved and one normal component.
		
		int iNormalComponentId = createTypicalComponent( db, cn, iMilestoneId, locale );
		
		//	Add issue state transitions for the normal component.
		
		createTypicalIssueStateTransitions( db, cn, iNormalComponentId );
		
		//	Add a task set in the normal component.
		
		createTypicalTaskSet( db, cn, iNormalComponentId, locale );
	}

	//--------------------------------------------------------------------------
	// BEGIN sub task functions.
	//--------------------------------------------------------------------------
	private void createTypicalIssueStateTransitions( IDatabase db, Connection cn, int iNormalComponentId )
		throws
			SQLException,
			ApplicationException
	{
		// Each call adds one allowed from→to pair for the normal component: 33 pairs here and 13
		// in the pending-resolution block, 46 in total. The state fields are null until
		// createTypicalIssueStateTypes has run.
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDeferred, m_iIssueStateTypeDuplicate );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDeferred, m_iIssueStateTypeInProgress );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDeferred, m_iIssueStateTypeRejected );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDeferred, m_iIssueStateTypeResolved );
		
		// -1 is the reserved issue state asserted in createMinimalIssueStateTypes. Every typical
		// state can move to it and back from it.
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDeferred, -1 );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDuplicate, m_iIssueStateTypeInProgress );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDuplicate, m_iIssueStateTypeRejected );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDuplicate, -1 );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeInProgress, m_iIssueStateTypeDeferred );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeInProgress, m_iIssueStateTypeDuplicate );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeInProgress, m_iIssueStateTypeNotReproducible );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeInProgress, m_iIssueStateTypeRejected );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeInProgress, m_iIssueStateTypeResolved );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeInProgress, -1 );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeNotReproducible, m_iIssueStateTypeInProgress );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeNotReproducible, m_iIssueStateTypeRejected );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeNotReproducible, -1 );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeRejected, m_iIssueStateTypeDeferred );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeRejected, m_iIssueStateTypeDuplicate );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeRejected, m_iIssueStateTypeInProgress );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeRejected, m_iIssueStateTypeNotReproducible );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeRejected, m_iIssueStateTypeResolved );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeRejected, -1 );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeResolved, m_iIssueStateTypeInProgress );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeResolved, m_iIssueStateTypeRejected );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeResolved, -1 );

		// From the reserved state every typical state is reachable, including pending resolution.
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, -1, m_iIssueStateTypeDeferred );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, -1, m_iIssueStateTypeDuplicate );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, -1, m_iIssueStateTypeInProgress );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, -1, m_iIssueStateTypeNotReproducible );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, -1, m_iIssueStateTypeRejected );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, -1, m_iIssueStateTypeResolved );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, -1, m_iIssueStateTypePendingResolution );
		
		// Add the issue state transitions for the pending resolution state type.
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDeferred, m_iIssueStateTypePendingResolution );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeDuplicate, m_iIssueStateTypePendingResolution );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeInProgress, m_iIssueStateTypePendingResolution );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeNotReproducible, m_iIssueStateTypePendingResolution );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeRejected, m_iIssueStateTypePendingResolution );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypeResolved, m_iIssueStateTypePendingResolution );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypePendingResolution, -1 );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypePendingResolution, m_iIssueStateTypeDeferred );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypePendingResolution, m_iIssueStateTypeDuplicate );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypePendingResolution, m_iIssueStateTypeInProgress );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypePendingResolution, m_iIssueStateTypeNotReproducible );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypePendingResolution, m_iIssueStateTypeRejected );
		
		Component.createIssueStateTransition( db, cn, null, iNormalComponentId, m_iIssueStateTypePendingResolution, m_iIssueStateTypeResolved );
	} // End createTypicalIssueStateTransitions().

	private static int createTypicalComponent( IDatabase db, Connection cn, Integer iMilestoneId, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		// Boxed because they travel inside the Object[] below.
		Boolean bDefault = false;
		Boolean bHasTasks = false;
		
		//	Add an unknown (reserved) component.
		
		int iComponentId = Component.addNew( db, cn, null, L10n.getResourceString( locale, "1564" ), L10n.getResourceString( locale, "1565" ), null, true );
		
		// Asserts run only when the JVM is started with -ea; without it a different id passes
		// silently. createTypicalTaskSet later passes the literal 999, so the reserved component
		// must keep being created first and receive this id.
		assert( iComponentId == 999 );
		
		//	Add a normal component.
		
		int iNormalComponentId = Component.addNew( db, cn, null, L10n.getResourceString( locale, "1566" ), "", null, false );
		
		// The array is positional and must keep the order updateComponentDetailsInDatabase reads.
		// The component was added with an empty second text, which this update replaces.
		Component.updateComponentDetailsInDatabase( db, cn, new Object[] {
			L10n.getResourceString( locale, "1567" ),
			L10n.getResourceString( locale, "1566" ),
			iMilestoneId,
			bDefault,
			bHasTasks,
			iNormalComponentId
		});
		
		//	Add a version for the normal component.
		
		Component.addVersion( db, cn, null, iNormalComponentId, L10n.getResourceString( locale, "1568" ), L10n.getResourceString( locale, "1569" ) );
		
		return( iNormalComponentId );
	}

	private static int createTypicalProjectPlan( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		// The plan starts at midnight UTC of the current day, since the calendar's time fields are
		// cleared.
		return( ProjectPlan.addNew( db, cn, locale, null, L10n.getResourceString( locale, "1562" ), new Timestamp( DateUtils.getNewUTCGregorianCalendarWithClearedTime().getTimeInMillis() ), true, false ) );
	}

	private static void createTypicalGroups( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Add a regular users group.
		
		Group.createGroup( db, cn, null, L10n.getResourceString( locale, "1558" ), L10n.getResourceString( locale, "1559" ), null );
		
		//	Add a guest group.
		
		Group.createGroup( db, cn, null, L10n.getResourceString( locale, "1560" ), L10n.getResourceString( locale, "1561" ), null );
	}

	/**
	 * The literals 1000, 999 and -1 match ids asserted earlier for the admin, reserved and default
	 * rows. They resolve only because those rows were created first on this connection.
	 */
	private static void createTypicalTaskSet( IDatabase db, Connection cn, int iNormalComponentId, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Add an issue with a single task.
		
		int iIssueId = Issue.createIssue(
			db,
			cn,
			1000,
			L10n.getResourceString( locale, "1570" ),
			L10n.getResourceString( locale, "1571" ),
			-1,
			-1,
			999,
			null,
			"",
			L10n.getResourceString( locale, "1572" ),
			null
		)
			.getNewIssueId();
		
		Task.createTask( db, cn, 1000, 1000, iIssueId, Boolean.FALSE, L10n.getResourceString( locale, "1573" ), 1800L, 1800L, null, L10n.getResourceString( locale, "1574" ) );
		
		// The task set is tied to the reserved issue state -1.
		Component.associateTaskSetWithIssueState(
				db,
				cn,
				1000,
				iNormalComponentId,
				iIssueId,
				-1);
	}

	private static void createPermissionsForTypicalGuestsGroup( IDatabase db, Connection cn )
		throws
			SQLException,
			ApplicationException
	{
		// Group id 1 is hard-coded. It relies on the guest group being the second group created by
		// createTypicalGroups. This group gets view-only permissions and no modify rights.
		Group.addPermissionToGroup( db, cn, 1, Permission.PERMISSION_VIEW_CONTACTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 1, Permission.PERMISSION_VIEW_ISSUES.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 1, Permission.PERMISSION_VIEW_TOPICS.getPermissionId() );
				
		Group.addPermissionToGroup( db, cn, 1, Permission.PERMISSION_VIEW_OWN_PROFILE.getPermissionId() );
				
		Group.addPermissionToGroup( db, cn, 1, Permission.PERMISSION_VIEW_OWN_TASK.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 1, Permission.PERMISSION_VIEW_PROJECTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 1, Permission.PERMISSION_VIEW_MILESTONES.getPermissionId() );
	}

	/** Add permissions to users group. */
	private static void createPermissionsForTypicalUsersGroup( IDatabase db, Connection cn ) throws SQLException, ApplicationException
	{
		// Group id 0 is hard-coded. It relies on createTypicalGroups creating the users group
		// first after the reserved administrator group (-1), and on that method running just
		// before this one.
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_CONTACTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_REMOVE_ISSUE_CONTACTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_ISSUES.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId() );		

		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_TOPICS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_TOPICS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_OWN_PROFILE.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_OWN_PROFILE.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_OWN_TASK.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_ADD_COMMENT_TO_ISSUE.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_ADD_ISSUE_ATTACHMENTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_DELETE_ISSUE_ATTACHMENTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_ADD_ISSUE_CONTACTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_ISSUE_STATE.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_OWN_CONTACT_DETAILS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_OWN_PASSWORD.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_EVENTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_USERS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_TASKS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_OWN_TASK_WORK_REMAINING.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_PROJECTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_PROJECTS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_MILESTONES.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_TASK_SETS.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_USERS_AVAILABILITIES.getPermissionId() );
		
		Group.addPermissionToGroup( db, cn, 0, Permission.PERMISSION_VIEW_USERS_ALLOCATIONS.getPermissionId() );
	}

	/**
	 * The new ids go into fields rather than locals because createTypicalIssueStateTransitions
	 * reads them. This is why the typical-database path needs an instance.
	 */
	private void createTypicalIssueStateTypes( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Add a deferred issue state. By standard, this is a closed state.
		
		m_iIssueStateTypeDeferred = Admin.createIssueStateType( db, cn, 1000, L10n.getResourceString( locale, "1544" ), L10n.getResourceString( locale, "1545" ), Boolean.FALSE );
		
		//	Add a in progress issue status. By standard, this is an open state.
		
		m_iIssueStateTypeInProgress = Admin.createIssueStateType( db, cn, 1000, L10n.getResourceString( locale, "1546" ), L10n.getResourceString( locale, "1547" ), Boolean.TRUE );
		
		//	Add a duplicate issue status. By standard, this is a closed state.
		
		m_iIssueStateTypeDuplicate = Admin.createIssueStateType( db, cn, 1000, L10n.getResourceString( locale, "1548" ), L10n.getResourceString( locale, "1549" ), Boolean.FALSE );
		
		//	Add a not reproducible issue status. By standard, this is a closed state.
		
		m_iIssueStateTypeNotReproducible = Admin.createIssueStateType( db, cn, 1000, L10n.getResourceString( locale, "1550" ), L10n.getResourceString( locale, "1551" ), Boolean.FALSE );
		
		//	Add a rejected issue status. By standard, this is a closed state.
		
		m_iIssueStateTypeRejected = Admin.createIssueStateType( db, cn, 1000, L10n.getResourceString( locale, "1552" ), L10n.getResourceString( locale, "1553" ), Boolean.FALSE );
		
		//	Add a resolved issue status. By standard, this is a closed state.
		
		m_iIssueStateTypeResolved = Admin.createIssueStateType( db, cn, 1000, L10n.getResourceString( locale, "1554" ), L10n.getResourceString( locale, "1555" ), Boolean.FALSE );
		
		// Add a pending resolution issue status. By standard, this is an open state.
		m_iIssueStateTypePendingResolution = Admin.createIssueStateType( db, cn, 1000, L10n.getResourceString( locale, "1556" ), L10n.getResourceString( locale, "1557" ), Boolean.TRUE );
	}

	private static void createTypicalIssueTypes( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Add an issue type - one reserved. Issue types are usually best
		//	designed to give a good indication of what the issue is about.
		
		int iIssueType = Admin.createIssueType( db, cn, null, L10n.getResourceString( locale, "1514" ), L10n.getResourceString( locale, "1515" ), L10n.getResourceString( locale, "1534" ) );
			
		// The first issue type created must get the reserved id -1. Later types are added only
		// after it.
		assert( iIssueType == -1 );
			
		//	Add normal issue types.
			
		Admin.createIssueType( db, cn, null, L10n.getResourceString( locale, "1516" ), L10n.getResourceString( locale, "1517" ), L10n.getResourceString( locale, "1535" ) );
			
		Admin.createIssueType( db, cn, null, L10n.getResourceString( locale, "1518" ), L10n.getResourceString( locale, "1519" ), L10n.getResourceString( locale, "1536" ) );
			
		Admin.createIssueType( db, cn, null, L10n.getResourceString( locale, "1520" ), L10n.getResourceString( locale, "1521" ), L10n.getResourceString( locale, "1537" ) );
			
		Admin.createIssueType( db, cn, null, L10n.getResourceString( locale, "1522" ), L10n.getResourceString( locale, "1523" ), L10n.getResourceString( locale, "1538" ) );
			
		Admin.createIssueType( db, cn, null, L10n.getResourceString( locale, "1524" ), L10n.getResourceString( locale, "1525" ), L10n.getResourceString( locale, "1539" ) );
			
		Admin.createIssueType( db, cn, null, L10n.getResourceString( locale, "1526" ), L10n.getResourceString( locale, "1527" ), L10n.getResourceString( locale, "1540" ) );
			
		Admin.createIssueType( db, cn, null, L10n.getResourceString( locale, "1528" ), L10n.getResourceString( locale, "1529" ), L10n.getResourceString( locale, "1541" ) );
		
		Admin.createIssueType( db, cn, null, L10n.getResourceString( locale, "1530" ), L10n.getResourceString( locale, "1531" ), L10n.getResourceString( locale, "1542" ) );
	}

	private static void createTypicalIssueSeverityTypes( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Add an issue severity - one reserved. Severities are placed
		//	along a scale of 0 to 100 with 100 being most severe.
		
		int iIssueSeverityType = Admin.createIssueSeverityType( db, cn, null, L10n.getResourceString( locale, "1506" ), L10n.getResourceString( locale, "1507" ), 10 );
		
		// The reserved severity gets 10 on the 0 to 100 scale, below the normal 100, 70 and 30.
		assert( iIssueSeverityType == -1 );
		
		//	Add normal issue severities.
		
		Admin.createIssueSeverityType( db, cn, null, L10n.getResourceString( locale, "1508" ), L10n.getResourceString( locale, "1509" ), 100 );
		
		Admin.createIssueSeverityType( db, cn, null, L10n.getResourceString( locale, "1510" ), L10n.getResourceString( locale, "1511" ), 70 );
		
		Admin.createIssueSeverityType( db, cn, null, L10n.getResourceString( locale, "1512" ), L10n.getResourceString( locale, "1513" ), 30 );
	} // End createTypicalIssueSeverityTypes().

	/** Create some typical contact types. */
	public static void createTypicalContactTypes( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Add contact types that will probably need adjusting or deleting for each installation.
		
		ContactType.createContactType( db, cn, null, L10n.getResourceString( locale, "1500" ), L10n.getResourceString( locale, "1501" ) );
		
		ContactType.createContactType( db, cn, null, L10n.getResourceString( locale, "1502" ), L10n.getResourceString( locale, "1503" ) );
		
		ContactType.createContactType( db, cn, null, L10n.getResourceString( locale, "1504" ), L10n.getResourceString( locale, "1505" ) );
	} // End createTypicalContactTypes().
	//--------------------------------------------------------------------------
	// END sub task functions.
	//--------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	// BEGIN create minimal database sub task functions.
	//--------------------------------------------------------------------------
	private static void createMinimalGroups( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Add a reserved group for administrators.
		
		int iGroupId = Group.createGroup( db, cn, null, L10n.getResourceString( locale, "1408" ), L10n.getResourceString( locale, "1409" ), null );
		
		// The administrator group must be the first group created, so that it gets -1. The typical
		// groups are numbered after it.
		assert( iGroupId == -1 );
	}

	private static void createMinimalContactTypes( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Create the reserved contact type for users.
		
		int iContactTypeId = ContactType.createContactType( db, cn, null, L10n.getResourceString( locale, "1400" ), L10n.getResourceString( locale, "1401" ) );
		
		// The reserved contact type must be the first created so that it gets -1.
		assert( iContactTypeId == -1 );
	}

	private static void createMinimalUsers( IDatabase db, Connection cn, String sAdminPassword, Locale locale, Boolean passwordIsNotHashed )
		throws
			SQLException,
			ApplicationException
	{
		//	Create the reserved contact for the contact that will perform
		//	the action of adding the initial group records.
		
		Integer iContactRecordId = User.createContactInDatabase( db, cn, -1, "User Performing Action", "User", null, null, null, null, null, null, null, null, null, null, null, "" );
		
		// The reserved contacts come out in descending ids: -3 here, then -2 for the deleted-user
		// contact.
		assert( iContactRecordId.intValue() == -3 );
		
		//	Create the user for the contact that will perform the action of adding the initial group records.
		
		Integer iUserId = User.createUserInDatabase( db, cn, "userperformingaction", -1, "", iContactRecordId, Constants.USER_INACTIVE_FLAG, User.PASSWORD_IS_NOT_HASHED );
		
		// Reserved user ids rise from 998 so the admin lands on 1000. Adding or reordering users
		// here shifts every later literal 1000.
		assert( iUserId.intValue() == 998 );
		
		//	Create the reserved contact for who will be associated with any actions performed by users who have been deleted.
		
		iContactRecordId = User.createContactInDatabase( db, cn, -1, "Deleted", "User", null, null, null, null, null, null, null, null, null, null, null, "" );
		
		assert( iContactRecordId.intValue() == -2 );
		
		//	Create the user for who will be associated with any actions performed by users who have been deleted.
		
		iUserId = User.createUserInDatabase( db, cn, "deleted", -1, "", iContactRecordId, Constants.USER_INACTIVE_FLAG, User.PASSWORD_IS_NOT_HASHED );
		
		assert( iUserId.intValue() == 999 );
		
		//	Create an administrator. This first administrator can then create other users in the application itself.
		
		iUserId = User.createUser(
			db,
			cn,
			null,
			"admin",
			-1,
			-1,
			sAdminPassword,
			L10n.getResourceString( locale, "1410" ),
			L10n.getResourceString( locale, "1411" ),
			null, null, null, null, null, null, null, null, null, null, null,
			"",
			passwordIsNotHashed
		);
		
		// The admin's id 1000 is hard-coded later as a literal. It appears in
		// createIssueStateType, Issue.createIssue, Task.createTask and the DatabaseBackupLocation
		// property. This method must therefore run before those calls, and the admin must stay the
		// third user created here.
		assert( iUserId.intValue() == 1000 );
	}

	private static void createMinimalGlobalProperties( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Store the database schema version, used to determine whether
		//	or not the database schema needs upgrading.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DatabaseSchemaVersion", String.valueOf( 38 ) );
		
		//	Add a default page size.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DefaultTablePageSize", "15" );
		
		//	Add the title of the software.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "ApplicationTitle", L10n.getResourceString( locale, "1402" ) );
		
		//	Set the minimum word length, used in the search implementation.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "MinimumDictWordLength", "3" );
		
		//	Set the long date format.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "LongDateFormat", "dd-MMM-yyyy" );
		
		//	Set the short date format.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "ShortDateFormat", "MMM-yyyy" );
		
		//	Set the separator for the date format.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DateFormatSeparator", "-" );
		
		//	Set the time format.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "TimeFormat", "HH:mm" );
		
		//		The value of the Work Effort Display Units property.
		
		GlobalProperty.setGlobalPropertyWithoutRecordingEvent(db, cn, "WorkEffortDisplayUnits", String.valueOf(1));
		
		// Set the number of hours per day.
		GlobalProperty.setGlobalProperty( db, cn, null, "HoursPerDay", "8" );
		
		// Set the number of hours per week.
		GlobalProperty.setGlobalProperty( db, cn, null, "HoursPerWeek", "40" );
		
		// Set the number of days per month.
		GlobalProperty.setGlobalProperty( db, cn, null, "DaysPerMonth", "20" );

		//	The decimal separator.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DecimalSeparator", "." );
		
		//	The digit grouping separator.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DigitGroupingSeparator", "," );
		
		//	Set the abbreviation for minute - used in the formatting of durations.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "MinuteAbbreviation", L10n.getResourceString( locale, "1403" ) );
		
		//	Set the abbreviation for hour - used in the formatting of durations.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "HourAbbreviation", L10n.getResourceString( locale, "1404" ) );
		
		//	Set the abbreviation for day - used in the formatting of durations.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DayAbbreviation", L10n.getResourceString( locale, "1405" ) );
		
		//	Set the abbreviation for week - used in the formatting of durations.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "WeekAbbreviation", L10n.getResourceString( locale, "1406" ) );
		
		//	Set the abbreviation for month - used in the formatting of durations.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "MonthAbbreviation", L10n.getResourceString( locale, "1407" ) );
		
		//	The position of the currency symbol.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "CurrencyPosition", "prefix" );
		
		//	Set the default currency.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "Currency", "$" );
		
		//	The default currency accuracy.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "CurrencyAccuracy", "0" );
		
		//	The server name of the smtp (email) server used to send email.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "EmailerEventListenerImplSmtpServer", "smtp");

		//	The time to backup the database at.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DatabaseBackupTime", DEFAULT_DATABASE_BACKUP_TIME );
		
		//	The time the database was created.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DatabaseCreationTimeInMilliseconds", String.valueOf( System.currentTimeMillis() ) );
		
		//	Should the database be backed up?
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DatabaseShouldBackup", DEFAULT_DATABASE_BACKUP_FLAG );
		
		//	The Number of days of backups to keep.
		
		GlobalProperty.setGlobalProperty( db, cn, null, "DaysOfDatabaseBackupsToKeep", DEFAULT_DATABASE_DAYS_OF_BACKUP_NEEDED );
	}
	
	/**
	 * This runs before any user exists, so no acting user is passed.
	 */
	private static void createMinimalEvents( IDatabase db, Connection cn )
		throws
			SQLException,
			ApplicationException
	{
		Event.log( db, cn, null, EventType.EVENT_DATABASE_INITIALIZED, null, null, null, null, null );
	}
	
	/** Add the reserved issue state. */
	private static void createMinimalIssueStateTypes( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		//	Add an initial reserved issue state. Rename this if you like, but don't remove it.
		
		int iIssueStateType = Admin.createIssueStateType( db, cn, 1000, L10n.getResourceString( locale, "1412" ), L10n.getResourceString( locale, "1413" ), Boolean.TRUE );
		
		// The reserved state must be the first issue state created so that it gets -1. It must
		// also come after createMinimalUsers, since 1000 is passed.
		assert( iIssueStateType == -1 );
	}

	/** Add a small stop word list for the search algorithm. These are words that are generally useless for search
	 *  purposes. */
	private static void createMinimalSearchStopWordList( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		// An empty list for the locale simply adds no stop words.
		String sMinimalSearchStopWordList[] = L10n.getMinimalSearchStopWordList( locale );
		
		for ( int i = 0; i < sMinimalSearchStopWordList.length; i++ )
		{
			// Stop words are added one call per word, in list order.
			Search.createSearchStopWord( db, cn, null, sMinimalSearchStopWordList[ i ] );
		}
	}
	
	/** Add the default availability template, with a full working day (in seconds) on five days. */
	private static void createMinimalAvailabilityTemplates( IDatabase db, Connection cn )
		throws
			SQLException,
			ApplicationException
	{
		// Reads back the HoursPerDay value that createMinimalGlobalProperties stored earlier in
		// this same transaction, so that method must run first. With the stored "8": 8 × 60 × 60 =
		// 28800 seconds. Math.round keeps a fractional setting exact, so "7.5" gives 27000.
		Integer iSecondsPerDay = Long.valueOf( Math.round( Double.parseDouble( GlobalProperty.getGlobalPropertyCached( db, cn, "HoursPerDay" ) ) * 60.0 * 60.0 ) ).intValue();
		
		// The five middle arguments each get the per-day figure and the outer two get zero. With
		// the default settings that is 5 × 28800 = 144000 seconds in the template.
		Admin.createAvailabilityTemplate( db, cn, 0, iSecondsPerDay, iSecondsPerDay, iSecondsPerDay, iSecondsPerDay, iSecondsPerDay, 0 );
	}
	
	/** Add the most used country values. */
	private static void createMinimalCountries( IDatabase db, Connection cn, Locale locale )
		throws
			SQLException,
			ApplicationException
	{
		// An empty list for the locale simply adds no countries.
		String sMinimalCountryList[] = L10n.getMinimalCountriesList( locale );
		
		for ( int i = 0; i < sMinimalCountryList.length; i++ )
		{
			// Countries are added one call per name, in list order.
			Country.createCountry( db, cn, null, sMinimalCountryList[ i ] );
		}
	}
	//--------------------------------------------------------------------------
	// END create minimal database sub task functions.
	//--------------------------------------------------------------------------
	
	/** Write the database backup path to the global properties table, creating the directory if needed. */
	public static void storeDatabaseBackupLocationGlobalProperty( IDatabase db, Connection cn, String sInstallDirectory )
		throws
			ApplicationException,
			SQLException
	{
		// This check comes before the db/cn check, so a null path is reported even when the
		// connection is also missing.
		if ( sInstallDirectory == null )
		{
			throw( new NullPointerException( "sInstallDirectory cannot be null" ) );
		}
		
		if ( ( db != null ) && ( cn != null ) )
		{
			// The path is used as given; a relative path resolves against the process working
			// directory.
			java.io.File databaseBackupFolder = new java.io.File( sInstallDirectory );
			
			// mkdirs returns false when the directory already exists. The exists check tells that
			// case apart from a real failure, so an existing directory is accepted.
			if ( ( databaseBackupFolder.mkdirs() == false ) && ( databaseBackupFolder.exists() == false ) )
			{
				// Nothing is written to the property when the directory cannot be created.
				throw new ApplicationException( -13003, "Backup directory could not be created." );
			}

			// Unlike the other global properties this one passes 1000, the admin user's id, which
			// must already exist.
			GlobalProperty.setGlobalProperty( db, cn, 1000, "DatabaseBackupLocation", sInstallDirectory );
		}
		else
		{
			throw new NullPointerException( "db and/or cn cannot be null." );
		}
		
	} // End storeDatabaseBackupLocationGlobalProperty().
	
	/** Delete all of the cache values and create new cache values. */
	public static void createCacheValues( IDatabase db, Connection cn ) throws SQLException, ApplicationException
	{
		// The deletes run first, so the three cleared cache tables are rebuilt from the base tables
		// rather than added to.
		if ( ( db != null ) && ( cn != null ) )
		{
			//	Delete all of the cache values in the tasks cache values table.
			
			Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_DELETE_ALL_TASK_CACHE_VALUES, null, false );
			
			//	Delete all of the cache values in the issues cache values table.
			
			Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_DELETE_ALL_ISSUE_CACHE_VALUES, null, false );
			
			//	Delete all of the cache values in the user-issue cache values table.
			
			Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_DELETE_ALL_USER_ISSUE_CACHE_VALUES, null, false );
			
			//	Add a new cache value for each issue in the issues cache table.
			
			Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_CREATE_CACHE_VALUES_FOR_ALL_ISSUES, null, false );
			
			//	Add a new cache value for each task in the tasks cache table.
			
			Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_CREATE_CACHE_VALUES_FOR_ALL_TASKS, null, false );
			
			//	Add a new cache value for each user-issue in the user-issue cache table.
			
			Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_CREATE_CACHE_VALUES_FOR_ALL_USERS_ISSUES, null, false );
		}
		else
		{
			// Nothing is deleted or inserted when either argument is null.
			throw new NullPointerException( "db and/or cn cannot be null." );
		}
	} // End createCacheValues().

	/**
	 * Stores the latest work entry end date of a user as a user property.
	 */
	public static void updateUserPropertyWorkEntryLatestEndDate(IDatabase database,
			Connection cnSchema, Integer iUserId, Timestamp tNewWorkEntryLatestEndDate) throws SQLException, ApplicationException {

		// Nothing to store without an end date
		if (tNewWorkEntryLatestEndDate == null)
			return;

		String sOldWorkEntryLatestEndDate = null;

		try {

			String sProcedure = "SELECT Value FROM tblUserProperties WHERE UserId=? AND Property='workEntryLatestEndDate'";

			// The value is stored as epoch milliseconds in text form. An ApplicationException from
			// this lookup is treated the same as no stored value.
			sOldWorkEntryLatestEndDate = (String) Utils.getInMemoryResultSet(database, cnSchema, sProcedure, new Object[] {iUserId}, true).getObject(0, "Value");

		} catch (ApplicationException ae) {

			// Ignore
		}

		// No existing value, create it
		if (sOldWorkEntryLatestEndDate == null) {

			{
				// The old row is deleted before inserting, so that only one row per user remains.
				String sProcedure = "DELETE FROM tblUserProperties WHERE UserId = ? AND Property='workEntryLatestEndDate'";
				// No after operation.
				Utils.executeUpdateProcedureAndReturnRowCount(database,
						cnSchema, sProcedure, new Object[] {iUserId}, false);
			}

			// Create it
			{
				String sProcedure = "INSERT INTO tblUserProperties (UserId,Location,Property,Value)"
						+ " VALUES (?,'ktGLOBAL_PROPERTY','workEntryLatestEndDate',?)";
				Utils.executeUpdateProcedureAndReturnRowCount(database,
						cnSchema, sProcedure, new Object[] {iUserId,
								Long.toString(tNewWorkEntryLatestEndDate
										.getTime())}, true);
			}
		} else {
			// Update it

			// Replace only if the date is later than the old one
			Timestamp tOldWorkEntryLatestEndDate = new Timestamp(
					Long.valueOf(sOldWorkEntryLatestEndDate).longValue());

			// The value is replaced only when the new date is strictly later. An equal or earlier
			// date leaves the stored value unchanged.
			if (tNewWorkEntryLatestEndDate.after(tOldWorkEntryLatestEndDate)) {
				{
					String sProcedure = "DELETE FROM tblUserProperties WHERE UserId = ? AND Location='ktGLOBAL_PROPERTY' AND Property='workEntryLatestEndDate'";

					// No after operation.
					Utils.executeUpdateProcedureAndReturnRowCount(database,
							cnSchema, sProcedure, new Object[] {iUserId}, false);
				}

				// Create it
				{
					String sProcedure = "INSERT INTO tblUserProperties (UserId,Location,Property,Value)"
							+ " VALUES (?,'ktGLOBAL_PROPERTY','workEntryLatestEndDate',?)";

					Utils.executeUpdateProcedureAndReturnRowCount(database,
							cnSchema, sProcedure, new Object[] {iUserId,
									Long.toString(tNewWorkEntryLatestEndDate
											.getTime())}, true);
				}
			}
		}
	}

}
