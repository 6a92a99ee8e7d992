/*
 * Command-line setup that creates the application's database schema and then populates it, for
 * embedded Derby or Mckoi or for a SQL Server host. createAndPopulateDb parses the options and
 * checks the required arguments and the licence file. It then picks the driver class, schema
 * script and JDBC URLs for the chosen type and stops if the target already holds tblValidate,
 * unless it is overwriting SQL Server. Next it runs CreateDb and then PopulateDb. Failures surface
 * as SetupException carrying an EXIT_CODE value, which main turns into the process status; for
 * Mckoi an existing admin password hash can be copied from the Normal database.
 */
package com.valdalor.webapp.ketura.setup;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DatabaseFactory;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.database.Utils;
import com.valdalor.webapp.ketura.constants.Database;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class CreateAndPopulateDb {
		
	/**
	 * Relative to the install directory: each schema path below is installDir plus this value, so
	 * it starts with a separator.
	 */
	static final String SCHEMA_SCRIPT_DIR					  					= File.separator + "Database" + File.separator + "Scripts";
	/**
	 * Per-type schema scripts; the one matching the database type becomes pathToSchemaFile and is
	 * handed to CreateDb.
	 */
	static final String SCHEMA_SCRIPT_FOR_MCKOI  								= SCHEMA_SCRIPT_DIR + File.separator + "CreateSchemaMckoiV"      + String.valueOf(38) + ".sql";
	static final String SCHEMA_SCRIPT_FOR_DERBY  								= SCHEMA_SCRIPT_DIR + File.separator + "CreateSchemaDerbyV"      + String.valueOf(38) + ".sql";
	static final String SCHEMA_SCRIPT_FOR_SQL_SERVER					  		= SCHEMA_SCRIPT_DIR + File.separator + "CreateSchemaSqlServerV"  + String.valueOf(38) + ".sql";
	
	static final String DATABASE_DATA_FOR_EMBEDDED_MCKOI						= File.separator + "Database" + File.separator + "Mckoi" + File.separator + "data";
	static final String DATABASE_LOG_FOR_EMBEDDED_MCKOI							= File.separator + "Database" + File.separator + "Mckoi" + File.separator + "log";
	
	/**
	 * Short option letters, registered with the jargs parser next to the long names in
	 * createAndPopulateDb; the databasedir option has no letter.
	 */
	static final char CMDLINE_OPTION_HELP										= 'h';
	static final char CMDLINE_OPTION_KETURA_ADMIN_PASSSWORD						= 'k';
	static final char CMDLINE_OPTION_MSSQL_HOST_NAME							= 's';
	static final char CMDLINE_OPTION_MSSQL_PORT_NUMBER							= 'r';
	static final char CMDLINE_OPTION_ADMIN_PW_FROM_NORMAL_DB					= 'x';
	static final char CMDLINE_OPTION_OVERWRITE									= 'o';
	static final char CMDLINE_OPTION_EXAMPLE									= 'e';
	static final char CMDLINE_DATABASE_TYPE										= 'd';
	static final char CMDLINE_OPTION_DATABASE_NAME								= 'n';
	static final char CMDLINE_OPTION_DATABASE_USER								= 'u';
	static final char CMDLINE_OPTION_DATABASE_PASSSWORD							= 'p';
	static final char CMDLINE_OPTION_INSTALL_DIR								= 'i';
	static final char CMDLINE_OPTION_LOG_FILE									= 'l';
	static final char CMDLINE_OPTION_LANGUAGE									= 'g';
	static final char CMDLINE_OPTION_BACKUP_DIR									= 'b';
	
	/**
	 * Process exit statuses, either returned directly by createAndPopulateDb or carried by
	 * SetupException; main passes whichever applies to System.exit.
	 */
	public static final int EXIT_CODE_SUCCESS										=  0;
	public static final int EXIT_CODE_WRONG_ARGUMENT_ERROR							=  1;
	public static final int EXIT_CODE_DATABASE_ERROR								=  2;
	public static final int EXIT_CODE_POPULATING_DATABASE_ERROR						=  3;
	public static final int EXIT_CODE_OPTIONS_ERROR									=  4;
	public static final int EXIT_CODE_PARSING_ARGUMENT_ERROR						=  5;
	public static final int EXIT_CODE_DB_ALREADY_EXIST								=  6;
	
	/**
	 * Prints a fixed usage line to standard output; the parser and help option passed in are not
	 * consulted.
	 */
	public static void doUsageHelp(CmdLineParser cmdLineParser, CmdLineParser.Option helpOption) {
		
		System.out.println("\nCreateSqlDb --adminpw=<password of Ketura admin user> --dbname=<database name> " +
				"--dbuser=<database admin user id> --dbpw=<database admin password> --hostname=<database host> --port=<database port> [--example]");
	}
		
	/**
	 * Exits with the returned code, or prints the SetupException trace and exits with its code;
	 * other exceptions are not caught here.
	 */
	public static void main(String[] args) {

		try {
			
			System.exit(CreateAndPopulateDb.createAndPopulateDb(args));
			
		} catch (SetupException e) {
			e.printStackTrace(System.err);
			System.exit(e.getErrorCode());
		}

	}
	
	/**
	 * Runs the whole setup and returns an exit code. Parse errors and --help return a code
	 * directly, and every other failure is thrown as SetupException. The steps depend on each
	 * other's results and must keep their order: validation, URL selection, the existence check,
	 * schema creation, then population.
	 */
	public static int createAndPopulateDb(String[] args) throws SetupException {
		
		//Create an instance of the parser.
		CmdLineParser cmdLineParser = new CmdLineParser();
		
		//Setup options
		CmdLineParser.Option helpOption						= cmdLineParser.addBooleanOption(CMDLINE_OPTION_HELP, "help");
		CmdLineParser.Option adminPassswordOption			= cmdLineParser.addStringOption(CMDLINE_OPTION_KETURA_ADMIN_PASSSWORD, "adminpw");
		CmdLineParser.Option databaseTypeOption				= cmdLineParser.addStringOption(CMDLINE_DATABASE_TYPE, "dbtype");
		CmdLineParser.Option databaseNameOption				= cmdLineParser.addStringOption(CMDLINE_OPTION_DATABASE_NAME, "dbname");
		CmdLineParser.Option databaseUserOption				= cmdLineParser.addStringOption(CMDLINE_OPTION_DATABASE_USER, "dbuser");
		CmdLineParser.Option databasePasswordOption			= cmdLineParser.addStringOption(CMDLINE_OPTION_DATABASE_PASSSWORD, "dbpw");
		CmdLineParser.Option installDirOption				= cmdLineParser.addStringOption(CMDLINE_OPTION_INSTALL_DIR, "installdir");
		CmdLineParser.Option overwriteOption				= cmdLineParser.addBooleanOption( CMDLINE_OPTION_OVERWRITE, "overwrite");
		CmdLineParser.Option exampleOption					= cmdLineParser.addBooleanOption(CMDLINE_OPTION_EXAMPLE, "example");
		CmdLineParser.Option localeOption					= cmdLineParser.addStringOption( CMDLINE_OPTION_LANGUAGE, "language");
		CmdLineParser.Option backupDirOption				= cmdLineParser.addStringOption( CMDLINE_OPTION_BACKUP_DIR, "backupdir");
		// Long-only option that replaces $DATABASEDIR in the embedded URLs; without it a Database
		// folder under installDir is used.
		CmdLineParser.Option databaseDirOption				= cmdLineParser.addStringOption( "databasedir");
		CmdLineParser.Option hostNameOption					= cmdLineParser.addStringOption( CMDLINE_OPTION_MSSQL_HOST_NAME, "hostname");
		CmdLineParser.Option portNumberOption				= cmdLineParser.addStringOption( CMDLINE_OPTION_MSSQL_PORT_NUMBER, "port");
		// String option: any value at all turns on copying the admin password hash from the Normal
		// Mckoi database, and only the Mckoi branch reads it.
		CmdLineParser.Option adminPwFromNormalDbOption		= cmdLineParser.addStringOption( CMDLINE_OPTION_ADMIN_PW_FROM_NORMAL_DB, "adminpwfromnormaldb");
		
		try {
		
			// Unknown options and bad values print the parser message and return 5 rather than
			// throwing.
			cmdLineParser.parse(args);
		
		} catch (CmdLineParser.IllegalOptionValueException e) {
			System.out.println(e.getMessage());
			return EXIT_CODE_PARSING_ARGUMENT_ERROR;
		} catch (CmdLineParser.UnknownOptionException e) {
			System.out.println(e.getMessage());
			return EXIT_CODE_PARSING_ARGUMENT_ERROR;
		}

		// jargs reports an absent boolean option as null, so the mere presence of --help prints
		// usage and returns 0 before any required-argument check.
		if ( cmdLineParser.getOptionValue(helpOption) != null ) {
			doUsageHelp( cmdLineParser , helpOption);
			return EXIT_CODE_SUCCESS;
		}
		
		String  databaseType					= (String) cmdLineParser.getOptionValue(databaseTypeOption);		
		String  databaseName					= (String) cmdLineParser.getOptionValue(databaseNameOption);
		String  databaseUser					= (String) cmdLineParser.getOptionValue(databaseUserOption);
		String  databasePassword				= (String) cmdLineParser.getOptionValue(databasePasswordOption);
		// Defaults to FALSE, so later code can rely on a non-null value; createExampleDatabase has
		// no default and is null-checked wherever it is used.
		Boolean overwriteDatabase				= (Boolean) cmdLineParser.getOptionValue(overwriteOption, Boolean.FALSE);
		Boolean createExampleDatabase  			= (Boolean) cmdLineParser.getOptionValue(exampleOption);
		String  language				 		= (String)  cmdLineParser.getOptionValue(localeOption);
		String  installDir						= (String)  cmdLineParser.getOptionValue(installDirOption);
		String  adminPasswordPlainText			= (String)  cmdLineParser.getOptionValue(adminPassswordOption);
		String  pathToBackupFile				= (String)  cmdLineParser.getOptionValue(backupDirOption);
		String  pathToDatabaseDir				= (String)  cmdLineParser.getOptionValue(databaseDirOption);
		String  getAdminPasswordFromNormalDatabase	=	(String)  cmdLineParser.getOptionValue(adminPwFromNormalDbOption);
		
		
		// Required arguments are checked one at a time in this order, and the first missing one
		// throws with code 1, so errors are reported singly.
		if ( installDir != null ) {
			File file = new File(installDir);
			if ( !file.exists() ) {
				throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "The installation directory is not valid.");					
			}			
		} else {
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "The installation directory must be specified.");
		}
		
		// The licence constant is appended to installDir as-is, and the file must exist before any
		// database is touched.
		String pathToLicenceFile = installDir + Configure.KETURA_LICENCE_FILE;
		File file = new File(pathToLicenceFile);
		if (!file.exists() ) {
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "The expected ketura licence file does not exist.");
		}

		if ( databaseType == null ) {
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "The database type must be specified. i.e. McKoi or SqlServer.");
		}		

		if ( databaseName == null ) {
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "Database name must be specified.");
		}	
		
		// Either a plain admin password or the copy-from-Normal option passes this check; if both
		// are given, a copied hash takes precedence when populating.
		if ( getAdminPasswordFromNormalDatabase == null && adminPasswordPlainText == null ) {  // Special case.
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "Ketura admin password must be specified.");
		}
		
		if ( databaseUser == null ) {
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "Database admin account user name must be specified.");
		}
		
		if ( databasePassword == null ) {
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "Database admin account password  must be specified.");
		}		
		
		if ( language == null ) {
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "Language must be specified.");
		}			
				
		if ( pathToBackupFile == null ) {
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "Backup directory must be specified.");
		}
		
		// Host and port are not required above because their rule depends on the type: the
		// embedded types forbid them and SQL Server needs both.
		String hostName 	= (String) cmdLineParser.getOptionValue(hostNameOption);
		String portNumber 	= (String) cmdLineParser.getOptionValue(portNumberOption);
		
		String jdbcConnectionURL;
		String jdbcConnectionURLForDatabase;
		String jdbcDriverClassName;
		String jdbcAbstractClassName;
		String pathToSchemaFile;
		String databaseTypeName;
		// Stays null unless the Mckoi copy-from-Normal path runs; whether it is null later decides
		// which password and which hash flag PopulateDb receives.
		String adminPasswordHashed = null;
		
		// Type names match case-insensitively, so derby, MCKOI and sqlserver all work; anything
		// else throws "Invalid database type." with code 1.
		if ( "Derby".equalsIgnoreCase(databaseType)) {
			
			if ( hostName != null || portNumber != null )
				throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "The host name and connection port number must not be specified for the selected database type.");
				
			jdbcAbstractClassName			= Database.DERBY_DB_CLASS_NAME;
			jdbcDriverClassName 			= "org.apache.derby.jdbc.EmbeddedDriver";
			pathToSchemaFile		 	 	= installDir + SCHEMA_SCRIPT_FOR_DERBY;
			
			// The example flag selects a separate URL template before $DATABASEDIR and
			// $DATABASE_NAME are replaced. With installDir /opt/app, no --databasedir and a '/'
			// separator, $DATABASEDIR becomes /opt/app/Database.
			String temp = ( createExampleDatabase != null && createExampleDatabase) ?  Database.EXAMPLE_EMBEDDED_DERBY_CONNECTION_URL_FOR_CREATE_OR_BOOT : Database.EMBEDDED_DERBY_CONNECTION_URL_FOR_CREATE_OR_BOOT;
			temp = StringUtils.replace(temp , "$DATABASEDIR", ( pathToDatabaseDir == null ) ? (installDir + File.separator + "Database") : pathToDatabaseDir);
			jdbcConnectionURL				= StringUtils.replace(temp , "$DATABASE_NAME", databaseName);
			// Drops the create-or-boot suffix so the existence check connects without creating;
			// StringUtils.substringBefore returns the whole URL when the suffix is absent.
			jdbcConnectionURLForDatabase 	= StringUtils.substringBefore(jdbcConnectionURL, "?create_or_boot=true");
			databaseTypeName				= "Derby";
			
		} else if ( "Mckoi".equalsIgnoreCase(databaseType)) {
						
			if ( hostName != null || portNumber != null )
				throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "The host name and connection port number must not be specified for the selected database type.");
			
			jdbcAbstractClassName			= Database.MCKOI_DB_CLASS_NAME;
			jdbcDriverClassName 			= "com.mckoi.JDBCDriver";
			pathToSchemaFile		 	 	= installDir + SCHEMA_SCRIPT_FOR_MCKOI;
			
			// Reads the Normal database even when --example is set, and before the new database is
			// created. The returned hash later replaces the plain password given to PopulateDb,
			// and a failure here aborts with code 2.
			if ( getAdminPasswordFromNormalDatabase != null ) {
				
				/*
				 * Special case.
				 * The adminPasswordFromNormalDatabase flag is set.
				 * Extract the password from the Normal Mckoi database.
				 */
				
				String templ = "jdbc:mckoi:local://$DATABASEDIR/Mckoi/Normal/db.conf/$DATABASE_NAME?create_or_boot=true"; 
			 
				String temp1 = StringUtils.replace(templ , "$DATABASEDIR", ( pathToDatabaseDir == null ) ? (installDir + "/Database/") : pathToDatabaseDir);
				String temp2 = StringUtils.replace(temp1 , "$DATABASE_NAME", databaseName);
				String jdbcUrl = StringUtils.substringBefore( temp2 , "?create_or_boot=true"); 
				
				adminPasswordHashed = getAdminPasswordHashed(jdbcDriverClassName, jdbcAbstractClassName, databaseType, jdbcUrl, databaseUser, databasePassword);		

			}
			
			// Unlike Derby, the Mckoi templates are inline literals, and the default $DATABASEDIR
			// is installDir plus "/Database/" written with forward slashes on every platform.
			String temp = ( createExampleDatabase != null && createExampleDatabase) ?  "jdbc:mckoi:local://$DATABASEDIR/Mckoi/Example/db.conf/$DATABASE_NAME?create_or_boot=true" : "jdbc:mckoi:local://$DATABASEDIR/Mckoi/Normal/db.conf/$DATABASE_NAME?create_or_boot=true";
			
			temp = StringUtils.replace(temp , "$DATABASEDIR", ( pathToDatabaseDir == null ) ? (installDir + "/Database/") : pathToDatabaseDir);
			
			jdbcConnectionURL				= StringUtils.replace(temp , "$DATABASE_NAME", databaseName);
						
			jdbcConnectionURLForDatabase 	= StringUtils.substringBefore(jdbcConnectionURL, "?create_or_boot=true");
			databaseTypeName				= "Mckoi";
			
		} else if ( "SqlServer".equalsIgnoreCase(databaseType)) {

			// SQL Server is the only type reached over the network, so host and port are both
			// required.
			if ( hostName == null || portNumber == null )
				throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR, "The host name and connection port number must be specified for the selected database type.");
			
			jdbcAbstractClassName			= Database.MSJDBC_DB_CLASS_NAME;
			jdbcDriverClassName				= "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			pathToSchemaFile	 	 	    = installDir + SCHEMA_SCRIPT_FOR_SQL_SERVER;
			
			String temp = "jdbc:sqlserver://$HOST_NAME:$PORT_NUMBER;DatabaseName=$DATABASE_NAME;SelectMethod=cursor"; 
			temp = StringUtils.replace(temp , "$PORT_NUMBER", portNumber);
			temp = StringUtils.replace(temp , "$HOST_NAME", hostName);
			// One template yields two URLs: creation runs against Master because the target may
			// not exist yet, while the existence check and population use the target. For example,
			// host db1, port 1433 and name App give DatabaseName=Master and DatabaseName=App.
			jdbcConnectionURL				= StringUtils.replace(temp , "$DATABASE_NAME", "Master");			
			jdbcConnectionURLForDatabase    = StringUtils.replace(temp , "$DATABASE_NAME", databaseName);
			databaseTypeName				= "SqlServer";
									
		} else {
			throw new SetupException( EXIT_CODE_WRONG_ARGUMENT_ERROR,"Invalid database type.");
		}
		
		/**********************************************************
		 * Check if the database already exists.                  *
		 **********************************************************/
		boolean doesDatabaseAlreadyExist = doesDatabaseAlreadyExist(jdbcDriverClassName, jdbcAbstractClassName, databaseTypeName, jdbcConnectionURLForDatabase,
				databaseUser, databasePassword, databaseName);
		// An existing embedded database is always refused with code 6; SQL Server is refused only
		// without --overwrite, and otherwise the flag goes on to CreateDb.
		if ( doesDatabaseAlreadyExist ) {
			
			if ( "Mckoi".equalsIgnoreCase(databaseTypeName) || "Derby".equalsIgnoreCase(databaseTypeName)) {
				throw new SetupException( EXIT_CODE_DB_ALREADY_EXIST, "Cannot create a new database. A database with the same name already exists.");
			}
			
			if ( overwriteDatabase != null && overwriteDatabase == false ) {
				throw new SetupException( EXIT_CODE_DB_ALREADY_EXIST, "A database with the same name already exists.\n,Specify the -overwrite option to drop it.");					
			}
		}
		
		/*******************************************************
		 * Create database                                     *
		 *******************************************************/			
		try {		
			
			assert(overwriteDatabase != null);
			// Runs the schema script through jdbcConnectionURL, which is Master for SQL Server and
			// the create-or-boot URL for the embedded types, together with CreateDb's identity
			// start values; any exception becomes code 2.
			CreateDb.prepareAndRunScript(jdbcAbstractClassName, jdbcDriverClassName, databaseTypeName, jdbcConnectionURL, databaseName, pathToSchemaFile, databaseUser, databasePassword, CreateDb.getMapOfTableNamesAndIdentityDefaultStartValues(), overwriteDatabase);
								
		} catch (Exception e) {				
			e.printStackTrace();
			throw new SetupException( EXIT_CODE_DATABASE_ERROR, "Cannot create database.", e);				
		}
		/*******************************************************
		 * End of Create Database                              *
		 *******************************************************/	

		/*******************************************************
		 * Populate the database                               *
		 *******************************************************/			
		PopulateDbSettings settings = null;
		// settings stays null for a normal database; for an example database it carries the script
		// directory, the name and the localized backup file chosen by language.
		if ( createExampleDatabase != null && createExampleDatabase) {
			settings 									= new PopulateDbSettings();
			settings.setCreateExampleDatabase(true);
			settings.m_PathToSQLScriptDirectory 		= installDir + File.separator + SCHEMA_SCRIPT_DIR;
			settings.m_DatabaseName			  			= databaseName;	
			settings.m_FilenameOfExampleDatabaseBackup  = Utils.getFilenameOfLocalizedExampleDatabaseBackup(installDir, language);
		}
			
		try {

			// SQL Server is populated through the target-database URL and the embedded types
			// through the create-or-boot URL. A copied hash replaces the plain password and is
			// marked PASSWORD_IS_HASHED, and any exception becomes code 2.
			PopulateDb.populateDatabase( jdbcAbstractClassName, jdbcDriverClassName, databaseTypeName, 
					"SqlServer".equalsIgnoreCase(databaseTypeName) ? jdbcConnectionURLForDatabase : jdbcConnectionURL , installDir, pathToLicenceFile, databaseUser, databasePassword, 
					((adminPasswordHashed != null) ? adminPasswordHashed : adminPasswordPlainText), settings, new Locale(language),  pathToBackupFile, 
					(adminPasswordHashed != null) ? User.PASSWORD_IS_HASHED : User.PASSWORD_IS_NOT_HASHED );
								
		} catch (Exception e) {	
			e.printStackTrace();
			throw new SetupException( EXIT_CODE_DATABASE_ERROR, "Cannot populate database.", e);				
		}
		/*******************************************************
		 * End of Populate Database                            *
		 *******************************************************/	
						
		System.out.println(getTimestampPrefix() + "Database initialisation successful.");
				
		return EXIT_CODE_SUCCESS;
		
	}
	
	/**
	 * Decides existence by asking JDBC metadata for a table named tblValidate in the schema named
	 * databaseName, and returns true if at least one row comes back. Only a missing driver throws.
	 * Any other failure, including a refused connection or a null instance, is caught and reported
	 * as false, so an unreachable server counts as having no database.
	 */
	private static boolean doesDatabaseAlreadyExist(String jdbcDriverClassName, String jdbcAbstractClassName, String databaseType, String jdbcConnectionURL, String databaseUser, String databasePassword, String databaseName) throws SetupException {
		
		try {
			Class.forName(jdbcDriverClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new SetupException( EXIT_CODE_DATABASE_ERROR, "Creating database driver error", e);	
		}

		DatabaseFactory databaseFactory = new DatabaseFactory();
		try {
						
			// Non-pooled instance created in the factory under databaseType and then fetched back
			// with the same key.
			databaseFactory.createNewDatabaseInstance(jdbcAbstractClassName, databaseType, jdbcConnectionURL, databaseUser, databasePassword, Boolean.FALSE); // Not pooled.
	
			IDatabase database = databaseFactory.getDatabaseInstance(databaseType);

			if ( database == null ) {
				throw new SetupException( EXIT_CODE_DATABASE_ERROR, "Couldn't obtain database instance");
			} else {
				
				Connection connection = null;
				try {
					
					connection 	= database.getNonpooledConnection();
					DatabaseMetaData dmd 	= connection.getMetaData();
					ResultSet rs = dmd.getTables(null, databaseName, "tblValidate", null);
					// If there are results, the database already exists.
					// If not, either the database does not exist or the tblValidate table does not exist.
					return ( rs.next() == true );
					
				} finally {
					
					// Closes the connection, then the database, then the factory, even when the
					// metadata lookup throws.
					if ( connection != null) {
						database.close(connection);
					}
					
					database.close();				
					databaseFactory.close();
				}
				
			}
								
		} catch (Exception e) {				

			return false;				
		}

	}	
	
	/**
	 * Log prefix: the current time in the application's yyyy-MM-dd HH:mm:ss format followed by ":
	 * ", using a formatter obtained on each call.
	 */
	public static String getTimestampPrefix() {
	    SimpleDateFormat sdf = DateUtils.getApplicationSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date now = new Date(System.currentTimeMillis());	   
	    return sdf.format(now) + ": ";
	}

	/**
	 * Setup failure carrying an exit code, and building one prints at once. The variant with a
	 * cause writes the message to stdout and the cause's stack trace to stderr, while the plain
	 * variant writes the message to stderr. A message therefore appears even when the exception is
	 * caught and discarded later.
	 */
	public static class SetupException extends ApplicationException {
		
		public SetupException( int errorCode, String message, Throwable e) {
			super( errorCode, message, e);
			System.out.println(getTimestampPrefix() + message);
			e.printStackTrace(System.err);
		}
		
		public SetupException( int errorCode, String message) {
			super( errorCode, message);
			System.err.println(getTimestampPrefix() + message);
		}
		
	}
	
	/**
	 * Reads the admin password hash from an existing database by passing 1000 to
	 * User.getUserPasswordHash on a serializable, non-auto-commit connection. The connection is
	 * closed before the database and the factory. SetupException passes through unchanged, and any
	 * other exception is wrapped with code 2.
	 */
	public static String getAdminPasswordHashed(String jdbcDriverClassName, String jdbcAbstractClassName, String databaseType, String jdbcConnectionURL, String databaseUser, String databasePassword) throws SetupException {

		try {
			
			Class.forName(jdbcDriverClassName);
			
		} catch ( ClassNotFoundException e ) {
			e.printStackTrace();
			throw new SetupException( CreateAndPopulateDb.EXIT_CODE_DATABASE_ERROR, "Couldn't load JDBC driver", e );
		}

		DatabaseFactory databaseFactory = new DatabaseFactory();
		try {
			
			databaseFactory.createNewDatabaseInstance(jdbcAbstractClassName, databaseType, jdbcConnectionURL, databaseUser, databasePassword, Boolean.FALSE); // Not pooled.

			IDatabase database = databaseFactory.getDatabaseInstance(databaseType);

			if ( database == null ) {
				throw new SetupException( CreateAndPopulateDb.EXIT_CODE_DATABASE_ERROR, "Couldn't obtain database instance");
			} else {
				
				try {
					Connection connection = database.getNonpooledConnection();
					try {	
						connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);					
						connection.setAutoCommit(false);
						return User.getUserPasswordHash(database, connection, 1000);
					} finally {	
						database.close(connection);
					}
					
				} finally {
					database.close();
					databaseFactory.close();
				}	
			}
			
		} catch ( SetupException e ) {
			// Re-thrown as-is so the null-instance message keeps its own text instead of being
			// wrapped by the generic catch below.
			throw e;
		} catch ( Exception e ) {			
			throw new SetupException( CreateAndPopulateDb.EXIT_CODE_DATABASE_ERROR, "Could not get admin password from Normal database.", e);			
		}		
				
	}	

}
