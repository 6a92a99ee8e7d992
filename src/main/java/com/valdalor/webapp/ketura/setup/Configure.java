package com.valdalor.webapp.ketura.setup;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DatabaseFactory;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.appserver.xmlgen.Framework;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.database.Upgrade;
import com.valdalor.webapp.ketura.api.database.Utils;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.licence.runtime.InetAddrInfo;
import com.valdalor.webapp.ketura.licence.runtime.KeturaLicenceFile;
import com.valdalor.xml.NamespaceContextImpl;
import com.meterware.httpunit.WebConversation;

import jargs.gnu.CmdLineParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**	This application performs the configuration
 *	of Ketura. It assumes a database has already been
 *	created and initialised.
 */

public class Configure {
	
	/** Returned by the port search methods when no free port number could be found.
	 */
	private static final int CANNOT_FIND_FREE_PORT_NUMBER = -1;
	
	/** The path to the Ketura licence file relative to the installation folder.
	 */
	public static final String KETURA_LICENCE_FILE = File.separator+"Licence"+File.separator+
													 "licence.xml";
	
	/** The path to the Database SQL script directory relative to the installation folder.
	 */
	static final String DB_SQL_SCRIPT_DIR = File.separator+"Database"+File.separator+"Scripts";
	
	/** The path to the WEB.XML file relative to the installation folder.
	 */
	private static final String WEB_XML_PATH = File.separator+"WebApps"+File.separator+"Ketura"+
											   File.separator+"WEB-INF"+File.separator+"web.xml";
	
	/** The path to the SERVER.XML file relative to the installation folder.
	 */
	private static final String SERVER_XML_PATH = File.separator+"Tomcat"+File.separator+"conf"+
												  File.separator+"server.xml";
	
	/** The context-param parameter-name holding the example database URL.
	 */
	private static final String INIT_PARAMETER_NAME_MCKOI_DB_EXAMPLE_URL = "ExampleDatabaseURL";
	
	/** The context-param parameter-name holding the database URL.
	 */
	private static final String INIT_PARAMETER_NAME_MCKOI_DB_URL = "DatabaseURL";	
	
	/** The context-param parameter-name holding the database SQL script directory.
	 */
	private static final String INIT_PARAMETER_NAME_DB_SQL_SCRIPT_DIR = "DatabaseSqlScriptDirectory";
	
	/** The context-param parameter-name holding the signature of the 
	 *	timestamp of the build.
	 */
	private static final String INIT_PARAMETER_NAME_SIGNATURE = "Signature";
	
	/** The context-param parameter-name holding the timestamp of the build.
	 */
	private static final String INIT_PARAMETER_NAME_BUILD_TIMESTAMP = "BuildTimestamp";
	 
	/** The XPath to a context-param value in web.xml; {0} is the parameter name.
	 */
	private static final String XPATH_TO_INIT_PARAMETERS_IN_WEB_XML =
			"/web-app/context-param[param-name = '{0}']/param-value";
			
	/** The context-param parameter-name holding the host port.
	 */
	private static final String INIT_PARAMETER_NAME_HOST_PORT = "HostPort";
	
	/**	The exit code when our process completes successfully (zero).
	 */
	public static final int EXIT_CODE_SUCCESS = 0;
	
	/**	The exit code when our process cannot save the password in the 
	 *	database.
	 */
	private static final int EXIT_CODE_CANNOT_SAVE_PASSWORD = 1;
	
	/**	The exit code when our process cannot find a free port number.
	 */
	private static final int EXIT_CODE_CANNOT_FIND_FREE_PORT_NUMBER = 2;
	
	/** The exit code when the internal state of the system is bad.
	 */
	private static final int EXIT_CODE_FATAL_ERROR = 3;
	
	/** The exit code when the test connection fails.
	 */
	private static final int EXIT_CODE_LOG_ON_FAIL = 5;
	
	/** The exit code returned when the Ketura service fails.
	 */
	public static final int EXIT_CODE_KETURA_SERVICE_FAIL = 6;
	
	/**	The exit code when the administrator password is invalid.
	 */
	public static final int EXIT_CODE_INVALID_ADMIN_USER_NAME_OR_PASSWORD = 7;
	
	/**	The exit code when the existing database has an incompatible schema version.
	 */
	public static final int EXIT_CODE_INCOMPATIBLE_DATABASE_SCHEMA_VERSION = 8;
	
	
	/**	The exit code when the installer is unable to connect to an existing database.
	 */
	private static final int EXIT_CODE_CANNOT_CONNECT_TO_EXISTING_DATABASE = 9;
	
	/**	The exit code when the build being installed is not supported by the licence
	 *	contained in the existing database.
	 */
	private static final int EXIT_CODE_BUILD_UNSUPPORTED_BY_LICENCE_IN_DATABASE = 10;
	
	/**	The exit code if a problem occurred when attempting to upgrade an existing database.
	 */
	private static final int EXIT_CODE_DATABASE_UPGRADE_FAILURE = 11;
	
	/**
	 * Range bounds used by getFreePortNumberIfNecessary. Each start doubles as another range's
	 * exclusive end.
	 */
	private static final int PORT_NUMBER_RANGE_START_1 = 9000;
	private static final int PORT_NUMBER_RANGE_START_2 = 10000;
	private static final int PORT_NUMBER_RANGE_START_3 = 2000;
	private static final int PORT_NUMBER_HIGHEST = 65535;
	
	
	/**
	 * One conversation is shared by every canLogOn call, so state kept by it carries over between
	 * attempts.
	 */
	public static final WebConversation WEB_CONVERSATION = new WebConversation();									 
	
	/** The maximum number of consecutive attempts to connect onto Ketura.
	 *	Must be greater than zero.
	 */
	private static final int MAX_ATTEMPTS_TO_LOG_ONTO_KETURA = 10;
	
	/** The time to wait in milliseconds between each attempt to connect to
	 *	the Ketura server.
	 */
	private static final long WAIT_30_SECONDS_BETWEEN_EACH_TRY = 30 * 1000;
	
	/**
	 * Option values are matched with equals, so they are case-sensitive.
	 */
	private static final String INSTALL_OPTION_VERIFYDATABASE = "VerifyDatabase";

	private static final String INSTALL_OPTION_CONFIGURE = "Configure";

	private static final String INSTALL_OPTION_LOGON = "LogOn";


	public static final int EXIT_CODE_WRONG_ARGUMENT_ERROR = 1;

    public static final int EXIT_CODE_DATABASE_ERROR = 2;

    public static final  int EXIT_CODE_POPULATING_DATABASE_ERROR = 3;


    public static final int EXIT_CODE_OPTIONS_ERROR = 4;

    public static final int EXIT_CODE_PARSING_ARGUMENT_ERROR = 5;

	public static final int EXIT_CODE_DB_ALREADY_EXIST = 6;
	
	/**
	 * Passed as isAdmin. True writes HomePageForAdmin.url with ?ktUserId=admin, and false writes
	 * HomePage.url.
	 */
	public static final boolean SHOULD_CREATE_ADMIN_HOME_PAGE_URL_FILE = true;
	
	public static final boolean SHOULD_CREATE_HOME_PAGE_URL_FILE = false;
	
	
	public static void doUsageHelp(CmdLineParser parser, CmdLineParser.Option relevantOption) {
		System.out.println("\nConfigure");
		System.out.println("    --installoption={Configure|LogOn|Verify}");
		System.out.println("    --installdir=<full path to the Ketura installation folder>");
		System.out.println("    --keturadminpw=<the ketura admin password>");
		System.out.println("    --existingdb=<true, if existing database to be used, otherwise false>");
		System.out.println("    --checklicence=<true, if a licence check should be carried out, otherwise false>");
		System.out.println("    --leaveurlfiles=<true, if existing Home Page URL files should not be overwritten, otherwise false>");
		System.out.println("    --schemaupgradeonly=<true, if only a schema upgrade should be performed, otherwise false>");
		System.out.println("    --dbdriver=<jdbc driver>");
		System.out.println("    --dburl=<database url>");
		System.out.println("    --dbclassname=<database classname>");
		System.out.println("    --dbtype={Derby|McKoi|SqlServer}");
		System.out.println("    --dbname=Ketura");
		System.out.println("    --dbuser=<db admin user id>");
		System.out.println("    --dbpw=<db admin password>");
		System.out.println("    [--port=<port number>]");
		System.out.println("\n\nValues for --installoption:");
		System.out.println("\nConfigure");
		System.out.println("   Configure -- configures Ketura by storing the specified Ketura admin");
		System.out.println("   password in the database, determining a free port number, updating");
		System.out.println("   the web.xml and server.xml files, and creating the .url file needed");
		System.out.println("   for the Windows Start menu.");
		System.out.println("\nLogOn");
		System.out.println("   LogOn -- attempts to load the log on page (via HTTP), to determine if the");
		System.out.println("   Ketura service is working properly. Only the port");
		System.out.println("   option should be specified.");
		System.out.println("\nVerify");
		System.out.println("   Verify -- attempts to connect to the specified database to confirm that");
		System.out.println("   the schema version of the existing database is compatible with the version");
		System.out.println("   of Ketura being configured.");
		System.out.println("   All the options must be specified, except");
		System.out.println("   the port and keturaadminpw.");
	}


	/**
	 * parseArguments' result becomes the exit status. For Configure that result is the selected
	 * host port, so a successful Configure exits with the port number rather than
	 * EXIT_CODE_SUCCESS.
	 */
	public static void main(String []args) {
		try {
			System.exit(parseArguments(args));
		}
		catch (SetupException exception) {
			exception.printStackTrace(System.err);
			System.exit(exception.getErrorCode());
		}
		System.exit(EXIT_CODE_SUCCESS);
	}


	private static int parseArguments(String []args) throws SetupException {
		CmdLineParser parser = new CmdLineParser();
		CmdLineParser.Option helpOption = 							parser.addBooleanOption  ("help");
		CmdLineParser.Option installDirOption = 					parser.addStringOption   ("installdir"); // installation directory
		CmdLineParser.Option dbDriverOption = 						parser.addStringOption   ("dbdriver"); // database driver
		CmdLineParser.Option dbUrlOption = 							parser.addStringOption   ("dburl"); // database URL
		CmdLineParser.Option dbUserOption = 						parser.addStringOption   ("dbuser"); // database user id   
		CmdLineParser.Option dbPasswordOption = 					parser.addStringOption   ("dbpw"); // database password
		CmdLineParser.Option dbClassNameOption = 					parser.addStringOption   ("dbclassname"); // database classname
		CmdLineParser.Option dbTypeOption = 						parser.addStringOption   ("dbtype"); // database type
		CmdLineParser.Option keturaAdminPasswordOption = 			parser.addStringOption   ("keturaadminpw"); // Ketura admin password
		CmdLineParser.Option existingDbOption = 					parser.addStringOption   ("existingdb"); // use existing database?
		CmdLineParser.Option portOption = 							parser.addStringOption   ("port"); // port number
		CmdLineParser.Option installOptionOption = 					parser.addStringOption   ("installoption"); // installation option
		CmdLineParser.Option leaveUrlFilesOption = 					parser.addStringOption   ("leaveurlfiles");     // shortcut files creation
		CmdLineParser.Option schemaUpgradeOnlyOption = 				parser.addStringOption   ("schemaupgradeonly"); // Flag to indicate that we want to perform only a database schema upgrade.
		CmdLineParser.Option dbExampleUrlOption = 					parser.addStringOption   ("dbexampleurl"); 		// database example URL
		CmdLineParser.Option checkLicenceOption = 					parser.addStringOption   ("checklicence"); 		// licence check

		try {
				parser.parse(args);
		}
		catch (CmdLineParser.IllegalOptionValueException exception) {
			System.out.println(exception.getMessage());
			throw new SetupException(EXIT_CODE_PARSING_ARGUMENT_ERROR, exception.getMessage());
		}
		catch (CmdLineParser.UnknownOptionException exception) {
			System.out.println(exception.getMessage());
			throw new SetupException(EXIT_CODE_PARSING_ARGUMENT_ERROR, exception.getMessage());
		}

		// A boolean option's value is non-null only when --help was given.
		if (parser.getOptionValue(helpOption) != null) {
				doUsageHelp(parser, helpOption);
				return 0; // Configure.EXIT_CODE_SUCCESS
		}

		
		String  installationDirectory = (String) parser.getOptionValue(installDirOption); 
		String  databaseDriver = (String) parser.getOptionValue(dbDriverOption);
		String  databaseUrl = (String) parser.getOptionValue(dbUrlOption);
		String  databaseUserId = (String) parser.getOptionValue(dbUserOption);
		String  databasePassword = (String) parser.getOptionValue(dbPasswordOption);
		String  databaseClassName = (String) parser.getOptionValue(dbClassNameOption); 
		String  databaseType = (String) parser.getOptionValue(dbTypeOption);
		String  keturaPassword = (String) parser.getOptionValue(keturaAdminPasswordOption);
		String  existingDb = (String) parser.getOptionValue(existingDbOption);
		String  portNumber = (String) parser.getOptionValue(portOption);
		String  installOption = (String) parser.getOptionValue(installOptionOption);
		String  leaveUrlFiles = (String) parser.getOptionValue(leaveUrlFilesOption);
		String  schemaUpgradeOnly = (String) parser.getOptionValue(schemaUpgradeOnlyOption);
		String  dbExampleUrl = (String) parser.getOptionValue(dbExampleUrlOption);
		String  checkLicence = (String) parser.getOptionValue(checkLicenceOption);


		if (installationDirectory == null) {
			throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The installation directory must be specified.");
		}
		if (!new File(installationDirectory).exists()) {
			throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The installation directory is not valid.");
		}
		
		// The licence file must exist for every install option, LogOn included, because this runs
		// before the option is examined.
		String licenceFileLocation = installationDirectory+KETURA_LICENCE_FILE;
		if (!new File(licenceFileLocation).exists()) {
			throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The expected ketura licence file does not exist.");
		}

		if (installOption == null) {
			throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The instalation option must be specified.");
		}
		// Every option except LogOn needs all six database settings, so an unknown option with
		// missing settings fails here rather than in the final else.
		if(!INSTALL_OPTION_LOGON.equals(installOption)) {
			if (databaseDriver == null) {
				throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The database driver name must be specified.");
			}
			if (databaseUrl == null) {
				throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The database URL must be specified.");
			}
			if (databaseUserId == null) {
				throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The database user name must be specified.");
			}
			if (databasePassword == null) {
				throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The database password must be specified.");
			}
			if (databaseClassName == null) {
				throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The database class name must be specified.");
			}
			if(databaseType == null) {
				throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The database type must be specified.");
			}		
		}
		if(INSTALL_OPTION_CONFIGURE.equals(installOption)) {
			if (existingDb == null) {
				throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The use existing database flag must be specified.");
			}	
			// Boolean.valueOf is true only for "true", in any case. Any other value counts as a
			// new database and then requires the admin password.
			if (!Boolean.valueOf(existingDb) && (keturaPassword == null)) {
				throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The Ketura user password must be specified.");
			}	
			return configureKetura(
				installationDirectory,
				databaseDriver,
				databaseUrl,
				databaseUserId,
				databasePassword,
				databaseClassName,
				databaseType,
				keturaPassword,
				existingDb,
				leaveUrlFiles,
				schemaUpgradeOnly,
				dbExampleUrl,
				Boolean.valueOf(checkLicence)
			);

		}
		else if(INSTALL_OPTION_LOGON.equals(installOption)) {
			if (portNumber == null) {
				throw new SetupException(EXIT_CODE_WRONG_ARGUMENT_ERROR, "The Ketura port number must be specified.");
			}
			verifyKeturaService(portNumber);
		}	
		else if(INSTALL_OPTION_VERIFYDATABASE.equals(installOption)) {
			verifyExistingDatabaseSchemaVersion(databaseDriver,
												databaseClassName,
												databaseType,
												databaseUrl,
												databaseUserId,
												databasePassword,
												installationDirectory
												);			
		}
		else {
			throw new SetupException(EXIT_CODE_OPTIONS_ERROR, "A valid installation option must be specified.");														   
		}
		return EXIT_CODE_SUCCESS;		
	}
	

	/**	Throws a SetupException if the schema version of the existing database is not
	 *	compatible with the one expected by the current build (taken from web.xml).
	 */
		private static void verifySchemaVersionsAreCompatible(IDatabase db, Connection conn, Document webXml)
			throws SQLException, ApplicationException
		{
			// The upgrade flag returned here is discarded. This method is called only for the
			// exceptions the check can throw.
			doesSchemaNeedToBeUpgraded(db, conn, webXml);					
		}
		
		
		/**	Returns true if the existing database schema is older than the one expected by
		 *	the current build, false if it is compatible as it is.
		 */
		private static boolean doesSchemaNeedToBeUpgraded
		(
			IDatabase db,
			Connection conn,
			Document webXml
		)
			throws SQLException, ApplicationException
		{
			int databaseSchemaVersion = Utils.getDatabaseSchemaVersionOfExistingDatabase(db, conn);

			int webXmlSchemaVersion = getCurrentBuildDatabaseSchemaVersion(webXml);

			// The helper's result maps as follows: 1 means compatible, 2 means upgrade needed, -1
			// means incompatible. Any other value is treated as an internal error.
			switch(Utils.verifyDatabaseSchemasAreCompatible(databaseSchemaVersion,webXmlSchemaVersion))
			{
				case 1:	// compatible
					{
						return false;
					}
				case 2:	// existing schema older, needs upgrading
					{
						return true;
					}
				case -1:	// incompatible
					{
						throw new SetupException(EXIT_CODE_INCOMPATIBLE_DATABASE_SCHEMA_VERSION, "The database Schema versions are not compatible");
					}
				default:
					{
						throw new SetupException(EXIT_CODE_POPULATING_DATABASE_ERROR, "Unexpected return value from Utils.verifyDatabaseSchemasAreCompatible().");
					}
			}
		}


	/**
	 * Opens a throwaway connection only to compare schema versions, then commits and closes. An
	 * older schema that can be upgraded passes, and only an incompatible or unexpected result
	 * throws. Any failure other than a SetupException becomes
	 * EXIT_CODE_CANNOT_CONNECT_TO_EXISTING_DATABASE.
	 */
	private static void verifyExistingDatabaseSchemaVersion(
			String databaseDriver,
			String databaseClassName,
			String databaseType,
			String databaseUrl,
			String databaseUserId,
			String databasePassword,
			String installdir) throws SetupException 
	{

		try	{ 
			Class.forName (databaseDriver);
		}
		catch (ClassNotFoundException except1) {
			except1.printStackTrace();
			throw new SetupException(EXIT_CODE_CANNOT_CONNECT_TO_EXISTING_DATABASE, "Couldn't load JDBC driver", except1);
		}


		DatabaseFactory databaseFactory = new DatabaseFactory();
		try {
			databaseFactory.createNewDatabaseInstance(
				databaseClassName,
				databaseType,
				databaseUrl,
				databaseUserId,
				databasePassword,
				Boolean.FALSE);
			IDatabase database = databaseFactory.getDatabaseInstance(databaseType);
			if (database == null) {
				throw new SetupException(EXIT_CODE_CANNOT_CONNECT_TO_EXISTING_DATABASE, "Couldn't obtain database instance");
			}
			try {
				Connection connection = database.getNonpooledConnection();
				try {
					connection.setTransactionIsolation(
						Connection.TRANSACTION_SERIALIZABLE);
					connection.setAutoCommit(false);	//	We need to make sure we commit everything at the end

					Document webXml = Configure.createXMLDocumentFromXMLFile(installdir+WEB_XML_PATH);

					verifySchemaVersionsAreCompatible(database, connection, webXml);
					database.commit(connection);
				}
				finally {
					database.close(connection);
				}
			}
			finally {
				database.close();
			}
			databaseFactory.close();		
		}
		catch (SetupException e) {
			throw e;
		}
		catch (Exception sysErr) {
			throw new SetupException(EXIT_CODE_CANNOT_CONNECT_TO_EXISTING_DATABASE, "Can not connect to existing database", sysErr);
		}
	}
	
	
	private static int configureKetura(
			String installationDirectory,
			String databaseDriver,
			String databaseUrl,
			String databaseUserId,
			String databasePassword,
			String databaseClassName,
			String databaseType,
			String keturaPassword,
			String existingDb,
			String leaveUrlFiles,
			String schemaUpgradeOnly,
			String dbExampleUrl,
			boolean checkLicence)
		throws SetupException {

		boolean isSchemaUpgradeOnly = false;
		if(schemaUpgradeOnly != null ) {
			isSchemaUpgradeOnly = Boolean.valueOf(schemaUpgradeOnly).booleanValue();
		}
		
		System.out.println(CreateAndPopulateDb.getTimestampPrefix() + "Configuring Ketura");
		
		String webXMLFileLocation = installationDirectory+WEB_XML_PATH;
		Document webXml = Configure.createXMLDocumentFromXMLFile(webXMLFileLocation);
	
		// The server port is chosen first and then excluded from the host port search. Passing 0
		// excludes nothing, because every search range starts at 2000 or above.
		int serverPort = Configure.getFreePortNumberIfNecessary(9452, 0);
		// Only the range searches skip serverPort. The preferred 9453 is tested on its own and is
		// not compared with it.
		int hostPort = Configure.getFreePortNumberIfNecessary(9453, serverPort);
		if (isSchemaUpgradeOnly) {
			// server.xml is not rewritten in this mode, so keep the port it already holds.
			hostPort = Integer.parseInt(getNodeWithPortAttributeFromWebXMLFile(
					createXMLDocumentFromXMLFile(installationDirectory+SERVER_XML_PATH),
					"/Server/Service/Connector").getAttribute("port"));
		}
	
		// These edits exist only in the in-memory Document until saveWebXMLFile runs. In
		// schema-upgrade-only mode they are never written.
		updateInitParameterValueInWebXML(webXml, INIT_PARAMETER_NAME_MCKOI_DB_URL, databaseUrl);
		updateInitParameterValueInWebXML(webXml, INIT_PARAMETER_NAME_MCKOI_DB_EXAMPLE_URL, dbExampleUrl);		
		updateInitParameterValueInWebXML(
				webXml, 
				INIT_PARAMETER_NAME_DB_SQL_SCRIPT_DIR, 
				installationDirectory+DB_SQL_SCRIPT_DIR);

		// The database work runs before any file is written, so a failure here leaves server.xml,
		// web.xml and the .url files as they were on disk.
		updateSchemaOrSaveNewAdministratorPassword(
				databaseDriver,
				databaseClassName, 
				databaseType, 
				databaseUrl, 
				databaseUserId, 
				databasePassword, 
				keturaPassword, 
				installationDirectory,
				webXml,
				Boolean.valueOf(existingDb),
				checkLicence);
		// In schema-upgrade-only mode server.xml is left alone, and so is its check for
		// CANNOT_FIND_FREE_PORT_NUMBER.
		if (!isSchemaUpgradeOnly) {
			updateServerXMLPortAttributes(
					installationDirectory+SERVER_XML_PATH,
					serverPort,
					hostPort);
		}
		// Boolean.valueOf(null) is false, so when --leaveurlfiles is absent both .url files are
		// rewritten, even in schema-upgrade-only mode.
		if (!Boolean.valueOf(leaveUrlFiles)) {
			createKeturaHomePageURLFile(installationDirectory, hostPort, SHOULD_CREATE_ADMIN_HOME_PAGE_URL_FILE);
			createKeturaHomePageURLFile(installationDirectory, hostPort, SHOULD_CREATE_HOME_PAGE_URL_FILE);
		}
		
		// HostPort must be set before the save below, because the Document is written only once.
		updateInitParameterValueInWebXML(webXml, INIT_PARAMETER_NAME_HOST_PORT, String.valueOf(hostPort));
		if (!isSchemaUpgradeOnly) {
			saveWebXMLFile(webXml, webXMLFileLocation);
		}
		
		// The host port travels back through parseArguments to System.exit in main, so the caller
		// reads it from the exit status.
		return hostPort;
   }
	


	/**
	 * All changes go through one non-pooled, serializable connection with auto-commit off. They
	 * are committed together at the end, and any throw skips the commit. SetupExceptions keep
	 * their own exit code. Any other failure becomes EXIT_CODE_CANNOT_SAVE_PASSWORD, even on the
	 * upgrade path.
	 */
	private static void updateSchemaOrSaveNewAdministratorPassword(
				String databaseDriver,
				String databaseClassName, 
				String databaseType,
				String databaseUrl, 
				String databaseUserId, 
				String databasePassword, 
				String keturaPassword, 
				String installdir, 
				Document webXml,
				boolean existingDb,
				boolean checkLicence)
		throws SetupException {
		try	{
			Class.forName (databaseDriver);
		} catch (ClassNotFoundException except1) {
			except1.printStackTrace();
			throw new SetupException(EXIT_CODE_CANNOT_SAVE_PASSWORD, "Couldn't load JDBC driver",except1);
		}

		DatabaseFactory databaseFactory = new DatabaseFactory();
		try {
			databaseFactory.createNewDatabaseInstance(
				databaseClassName,
				databaseType, 
				databaseUrl, 
				databaseUserId, 
				databasePassword,
				Boolean.FALSE);
			IDatabase database = databaseFactory.getDatabaseInstance(databaseType);
			if (database == null) {
				throw new SetupException(EXIT_CODE_CANNOT_SAVE_PASSWORD, "Couldn't obtain database instance");
			}
			try {
				Connection connection = database.getNonpooledConnection();
				try {
					connection.setTransactionIsolation(
						Connection.TRANSACTION_SERIALIZABLE);
					connection.setAutoCommit(false);	//	We need to make sure we commit everything at the end
						
					// The schema is checked first for a new database too, so an incompatible
					// schema aborts before the password is stored. For a new database the upgrade
					// flag is not used.
					boolean shouldUpgradeSchema = doesSchemaNeedToBeUpgraded(database, connection, webXml);
					if(existingDb) {
						if(checkLicence) {
							checkLicenceFile(database, connection, webXml);
						}
						if(shouldUpgradeSchema) {
							try {
								// The version is read again inside the same transaction and passed
								// as the starting point of the upgrade.
								Upgrade.upgradeSchemaFromVersion(database, 
																 connection, 
																 Utils.getDatabaseSchemaVersionOfExistingDatabase(database,connection));									 
							}
							catch(Exception ex) {
								// Every failure inside the upgrade is reported as
								// EXIT_CODE_DATABASE_UPGRADE_FAILURE, whatever its cause.
								throw new SetupException(EXIT_CODE_DATABASE_UPGRADE_FAILURE,"Problem occurred whilst upgrading database", ex);
							}
						}
					}
					else {
						saveAdministratorPassword(keturaPassword, connection);
					}
					database.commit(connection);
				}
				finally {
					database.close(connection);
				}
			}
			finally {
				database.close();
			}
			databaseFactory.close();		
		}
		catch (SetupException except3) {
			throw except3;
		}
		catch (Exception sysErr) {
			throw new SetupException(EXIT_CODE_CANNOT_SAVE_PASSWORD, "Could not save password", sysErr);
		}
	}
	

	/**
	 * Order matters. The build timestamp's signature is verified before that timestamp is trusted
	 * for parsing and for the licence check. The licence XML is read from the database, not from
	 * the licence file on disk.
	 */
	private static void checkLicenceFile(IDatabase db, Connection conn, Document document) 
				throws SetupException, ApplicationException, SQLException
	{
		String buildTimeStamp = getInitParameterValueFromWebXMLFile(document, INIT_PARAMETER_NAME_BUILD_TIMESTAMP);
		String encryptedSignature = getInitParameterValueFromWebXMLFile(document, INIT_PARAMETER_NAME_SIGNATURE);
		if(!KeturaLicenceFile.isBuildTimestampSignatureValid(buildTimeStamp, encryptedSignature)) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR, "Build timestamp signature is invalid for build timestamp");
		}				
		// ".000" is appended before parsing. The signature above was checked against the value
		// without it.
		Timestamp buildTimestamp =	new Timestamp(DateUtils.parseUTCTimestamp(buildTimeStamp+".000").getTimeInMillis());
		String  licenceXML = GlobalProperty.getLicenceXMLStringGlobalProperty(db,conn);
		if (licenceXML == null) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR, "Could not retreive expected existing licence from database");
		}
		KeturaLicenceFile keturaLicenceFile = null;
		try {
			keturaLicenceFile = new KeturaLicenceFile(db, conn, buildTimestamp, licenceXML);
		} catch (Exception except1) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR, "Could not create Ketura licence object. See stack trace for cause.", except1);
		}
		if (!keturaLicenceFile.isSupportedBuild(buildTimestamp)) {
			throw new SetupException(EXIT_CODE_BUILD_UNSUPPORTED_BY_LICENCE_IN_DATABASE, "The licence in the database does not support the build being installed.");
		}
	}

	 
	private static void saveAdministratorPassword(String keturaPassword, Connection connection) 
				throws ApplicationException, SQLException
	{
		// The hash is computed from keturaPassword and written inside the caller's transaction;
		// nothing is committed here.
		String query = "UPDATE tblUsers SET PasswordHash =  '" + User.getMessageHash(keturaPassword) + "' WHERE UserId =" + Constants.ADMIN_USER;
		Statement statement = connection.createStatement();
		try {	
			statement.executeUpdate(query);
		}
		finally {
			statement.close();
		}
	}
    
    
	/**	Returns the specified port number if it is free, otherwise attempts to find
	 *	a free port number within a reasonable range.
	 */
	static private int getFreePortNumberIfNecessary(int portNumber, int anotherSelectedPortNumber)
	{
		int freePortNumber = CANNOT_FIND_FREE_PORT_NUMBER;

		try {
			byte[] ip = {127, 0, 0, 1};
			InetAddress localhost = InetAddress.getByAddress("localhost", ip);
			// A backlog of 0 selects the default queue length. Only the success of the bind
			// matters.
			new ServerSocket(portNumber, 0, localhost).close();
			new ServerSocket(portNumber).close();
			
			//	If we reach this point, then both ServerSockets were created successfully,
			//	so the requested port is free and we can skip looking for another port
			return portNumber;
		}
		catch (Exception exception) {
			//	The port is taken; look for another one below.
		}

		freePortNumber = Configure.getFreePortNumberWithinRange(
			PORT_NUMBER_RANGE_START_1,
			PORT_NUMBER_RANGE_START_2,
			anotherSelectedPortNumber);

		if (freePortNumber != CANNOT_FIND_FREE_PORT_NUMBER) {
			return freePortNumber;
		}

		freePortNumber = Configure.getFreePortNumberWithinRange(
			PORT_NUMBER_RANGE_START_3,
			PORT_NUMBER_RANGE_START_1,
			anotherSelectedPortNumber);

		if (freePortNumber != CANNOT_FIND_FREE_PORT_NUMBER) {
			return freePortNumber;
		}

		return Configure.getFreePortNumberWithinRange(
			PORT_NUMBER_RANGE_START_2,
			PORT_NUMBER_HIGHEST,
			anotherSelectedPortNumber);
	}


	/**
	 * Searches the half-open range [startNumber, endNumber) and returns the first free port or -1.
	 * For example, (9000, 10000, 9452) tries 9000 to 9999 and skips 9452. 65535 is never tried
	 * because the end is exclusive.
	 */
	static private int getFreePortNumberWithinRange(int startNumber, int endNumber, int anotherSelectedPortNumber)
	{
		int freePortNumber = CANNOT_FIND_FREE_PORT_NUMBER;
		int i;

		for (i=startNumber; i<endNumber; ++i) {
			if (i != anotherSelectedPortNumber) {
				try {
					byte[] ip = {127, 0, 0, 1};
					InetAddress localhost = InetAddress.getByAddress("localhost", ip);
					new ServerSocket(i, 0, localhost).close();
					new ServerSocket(i).close();
	
					freePortNumber = i;
					break;
				}
				catch (Exception exception) {
					//	The port is taken; try the next one.
				}
			}
		}
		return freePortNumber;
	}

	/**	Returns the database schema version expected by the current build, as held
	 *	in web.xml, or zero if it is not set.
	 */
	private static int getCurrentBuildDatabaseSchemaVersion(Document webXml)
			throws SetupException 
	{
		Text databaseSchemaVersion =  Configure.getInitParameterTextNodeFromWebXMLFile(webXml,"DatabaseSchemaVersion");	
		if (databaseSchemaVersion == null || databaseSchemaVersion.getNodeValue().length() == 0) {
			return 0;
		}
		else {
			// A non-numeric value throws NumberFormatException, which is unchecked and not wrapped
			// in a SetupException.
			return Integer.parseInt(databaseSchemaVersion.getNodeValue());
		}		
	}
	
	
	/**	Returns the value of the specified context initialisation
	 *	parameter from the web.xml file Document object.
	 *	@param document		The Document object corresponding to the web.xml file.
	 *	@param parameterName	The name of the configuration context initialisation
	 *	parameter to get the value of.
	 *	@return	The value of the node associated with the specified configuration context
	 *	initialisation parameter.
	 */
	private static String getInitParameterValueFromWebXMLFile(Document document, String parameterName)
			throws SetupException 
	{
		return getInitParameterTextNodeFromWebXMLFile(document, parameterName).getNodeValue();
	}
	

	/**	Returns the element at the specified xPath from the XML Document object.
	 *	@param document	The Document object corresponding to the XML file.
	 *	@param xPath	The XPath of the element to get.
	 *	@return	The element containing the port attribute.
	 */
	
	private static Element getNodeWithPortAttributeFromWebXMLFile(Document document, String xPath)
			throws SetupException 
	{
		try {
			javax.xml.xpath.XPath xpath = NamespaceContextImpl.getNewXPath();
	
			return (Element) xpath.evaluate(xPath, document, XPathConstants.NODE);
		}
		catch(Exception exception) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR,
					"Couldn't get the element with port node from web.xml file", exception);
		}	
	}
	

	/**	Returns the text node holding the value of the specified context initialisation
	 *	parameter from the web.xml file Document object.
	 *	@param document		The Document object corresponding to the web.xml file.
	 *	@param parameterName	The name of the configuration context initialisation
	 *	parameter to get the value of.
	 *	@return	The text node associated with the specified configuration context
	 *	initialisation parameter.
	 */

	private static Text getInitParameterTextNodeFromWebXMLFile(Document document, String parameterName)
			throws SetupException 
	{
		Element xPathItem = null;
		try {
			javax.xml.xpath.XPath xpath = NamespaceContextImpl.getNewXPath();
	
			xPathItem = (Element) xpath.evaluate(
										I18nUtils.replace(XPATH_TO_INIT_PARAMETERS_IN_WEB_XML,parameterName),
										document,
                                        XPathConstants.NODE);
		}
		catch(Exception exception) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR,
					"Couldn't get the context initialization parameter '"+parameterName+
					"' from web.xml file", exception);
		}

		// Normalising merges adjacent text nodes, so the first child holds the whole value. An
		// empty param-value has no child, and then null is returned, as it is for a missing one.
		if (xPathItem == null) {
			return null;
		}
		xPathItem.normalize();
		return (Text) xPathItem.getFirstChild();
	}


	private static void updateInitParameterValueInWebXML(Document document, String parameterName, String parameterValue)
			throws SetupException 
	{
		Text textNode = getInitParameterTextNodeFromWebXMLFile(document,parameterName);

		textNode.setNodeValue(parameterValue);
	}

	private static void updateServerXMLPortAttributes(String serverXMLFileLocation, int serverPort, int connectorPort) 
			throws SetupException
	{	
		if (serverPort == CANNOT_FIND_FREE_PORT_NUMBER || connectorPort == CANNOT_FIND_FREE_PORT_NUMBER) {
			throw new SetupException(EXIT_CODE_CANNOT_FIND_FREE_PORT_NUMBER, "Cannot find free port number");
		}
		// Every failure here is rewrapped as EXIT_CODE_FATAL_ERROR, including a SetupException
		// from the helpers or a missing node.
		try {
			Document document = createXMLDocumentFromXMLFile(serverXMLFileLocation);

			// The XPath returns the first matching node in document order, so with several
			// Connector elements only the first one gets the port.
			Element serverNode = getNodeWithPortAttributeFromWebXMLFile(document, "/Server");
			Element connectorNode = getNodeWithPortAttributeFromWebXMLFile(document, "/Server/Service/Connector");
			
			serverNode.setAttribute("port", String.valueOf(serverPort));
			connectorNode.setAttribute("port", String.valueOf(connectorPort));

			saveServerXMLFile(document, serverXMLFileLocation);
		}  
		catch (Exception exception) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR, "Couldn't update server XML port attribute", exception);
		}
	}


	/**	Returns an XML Document object for the XML file at the specified file path.
	 *	@param xmlFilePath	The file path to the XML file.
	 *	@return	An XML Document object for the XML file at the specified file path.
	 */
	private static Document createXMLDocumentFromXMLFile(String xmlFilePath) 
			throws SetupException 
	{
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			dbf.setValidating(false);
			// Comments are kept in the DOM, so the rewritten web.xml and server.xml keep them.
			dbf.setIgnoringComments(false);
			//	Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

			return documentBuilder.parse(new File(xmlFilePath));
		}
		catch (Exception exception) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR, "Error parsing "+xmlFilePath, exception);
		}
	}

	            
	/**	Saves the specified server.xml Document object, overwriting the original file.
	 *	@param document	The Document object that was used for update and is to be saved.
	 *	@param filePath	The filepath of the XML file to be created after the transform of
	 *	the specified Document object.
	 */
	private static void saveServerXMLFile(Document document, String filePath) 
			throws SetupException 
	{
		try {
    		File file = new File(filePath);

			// The default Transformer copies the DOM unchanged and overwrites the file in place.
			Transformer tf = TransformerFactory.newInstance().newTransformer();

			tf.transform(new DOMSource(document), new StreamResult(file));
		}
		catch (Exception exception) {
			exception.printStackTrace();
			throw new SetupException(EXIT_CODE_FATAL_ERROR, "Problem saving file "+filePath, exception);
		}
	}			 
    

	/**	Saves the specified web.xml Document object, overwriting the original file.
	 *	@param document	The Document object that was used for update and is to be saved.
	 *	@param filePath	The filepath of the XML file to be created after the transform of
	 *	the specified Document object.
	 */
	private static void saveWebXMLFile(Document document, String filePath) 
			throws SetupException 
	{
		try {		    		 
    		File file = new File(filePath);

			Transformer tf = TransformerFactory.newInstance().newTransformer();

			tf.transform(new DOMSource(document), new StreamResult(file));
		}
		catch (Exception exception) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR, "Couldn't save file "+filePath, exception);
		}
	}


	/** Creates the .url shortcut to the Ketura home page in the installation directory.
	*/
	private static void createKeturaHomePageURLFile(String installationDirectory, int hostPort, boolean isAdmin) 
			throws SetupException {
		String keturaURI;
		try {
			keturaURI = InetAddrInfo.getURIForStartMenuShortcut(String.valueOf(hostPort));
		} catch (ApplicationException exception) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR, "Couldn't determine host name", exception);
		}

		// The same target URL is written under both [DEFAULT] BASEURL and [InternetShortcut] URL.
		// The file is overwritten, with no newline after the last line.
		StringBuffer urlShortcutContents = new StringBuffer();

		urlShortcutContents.append("[DEFAULT]");
		urlShortcutContents.append('\n');
		urlShortcutContents.append("BASEURL=");
		urlShortcutContents.append(keturaURI);
		if (isAdmin) {
			urlShortcutContents.append("?ktUserId=admin");
		}
		urlShortcutContents.append('\n');
		urlShortcutContents.append("[InternetShortcut]");
		urlShortcutContents.append('\n');
		urlShortcutContents.append("URL=");
		urlShortcutContents.append(keturaURI);
		if (isAdmin) {
			urlShortcutContents.append("?ktUserId=admin");
		}
		
		try {
			String urlFileName = isAdmin ? "HomePageForAdmin.url" : "HomePage.url";

			// The second argument false makes FileWriter truncate any existing file.
			BufferedWriter out = new BufferedWriter(
				new FileWriter(installationDirectory+File.separator+urlFileName, false));
			try {
				out.write(urlShortcutContents.toString());
			}
			finally {
				out.close();
			}
		}
		catch (Exception exception) {
			throw new SetupException(EXIT_CODE_FATAL_ERROR, "Couldn't create  shortcut to Home Page", exception);
		}
	}


	/** Checks that the application has started without error, by connecting to the URL
	 *  		http://localhost:&lt;port&gt;/Ketura/User/LogOnF.xml
	 *
	 *  It tries MAX_ATTEMPTS_TO_LOG_ONTO_KETURA times to talk to Ketura, waiting
	 *  30 seconds between each attempt.
	 *
     * @param port the port number Ketura is listening on.
     * @throws Configure.SetupException if none of the attempts succeeds.
	 */
	private static void verifyKeturaService(String port) throws SetupException {
		System.out.println(CreateAndPopulateDb.getTimestampPrefix() + "Attempting to load the log on page...");

		// This is a JVM-wide property read by the JDK's URL connection handler. It reuses the
		// 30000 ms wait as the connect timeout.
		System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(WAIT_30_SECONDS_BETWEEN_EACH_TRY));

		// Worst case is 10 attempts with 9 waits of 30 s between them, that is 270 s plus the time
		// spent connecting. No wait follows the last attempt.
		for (int i=MAX_ATTEMPTS_TO_LOG_ONTO_KETURA; i>0; --i) {
			if (Configure.canLogOn(port)) {
				System.out.println(CreateAndPopulateDb.getTimestampPrefix() + "Log on successful");
				return;
			}		
			System.out.println(CreateAndPopulateDb.getTimestampPrefix() + "Log on attempt failed");

			if (i > 1) {
				try {
					Thread.sleep(WAIT_30_SECONDS_BETWEEN_EACH_TRY);
				}
				catch (InterruptedException exception) {
					//	Ignored; carry on with the next attempt.
				}
			}
		}

		throw new SetupException(EXIT_CODE_LOG_ON_FAIL, "Failed to log on");
	}

	/** Tries to load the log on page at the URL
	 *		http://localhost:&lt;port&gt;/Ketura/User/LogOnF.xml
	 *
	 *  @param port the port number Ketura is listening on.
     * @return true if the log on page was returned, otherwise false.
     */
	private static boolean canLogOn(String port) throws SetupException {
		try {
			String applicationPath = "Ketura";

			// Only the port varies. The host is always localhost and the application path is
			// fixed.
			String urlToGet = "http://localhost:" + port + "/" + applicationPath + "/User/LogOnF.xml";

			// No newline is printed here; the caller's next message finishes the line.
			System.out.print("Attempting to connect to "+urlToGet+" ...");

			String expected = "/User/LogOnF.xml";

			String text = XPathUtilities.getNodeValueAsString(
					HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createPostRequest(urlToGet), Configure.WEB_CONVERSATION),
					XPathUtilities.getRecordItemXPath(Framework.class.getName(), "LocalPagePath"));

			// Success means the page's LocalPagePath record equals the expected path. Any
			// exception, including a refused connection, counts as a failed attempt.
			return text.equals(expected);
		}
		catch (Exception exception) {
			exception.printStackTrace(System.err);
			return false;
		}
	}
	
	/**
	 * Constructing one immediately prints its message to stdout, and the three-argument form also
	 * prints the cause's stack trace. Rethrowing the same instance prints nothing more. The code
	 * passed in becomes the process exit status in main.
	 */
	public static class SetupException extends ApplicationException {
		
		public SetupException(int exitcode, String message, Throwable cause) {
			super(exitcode, message, cause);
			System.out.println(CreateAndPopulateDb.getTimestampPrefix() + message);
			cause.printStackTrace(System.err);
		}
		
		public SetupException(int exitcode, String message) {
			super(exitcode, message);
			System.out.println(CreateAndPopulateDb.getTimestampPrefix() + message);
		}			
	}

}
