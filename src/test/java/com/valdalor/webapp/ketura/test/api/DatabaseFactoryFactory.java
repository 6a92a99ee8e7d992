/*
 * Builds the test database configuration: connection URLs and credentials for SQL Server, Mckoi
 * and Derby, file-system paths into the build output such as schema scripts and database
 * directories, and a DatabaseFactory holding one instance of each. Paths are built from fragments
 * joined with the platform separator and are prefixed at call time by a client-root system
 * property, which every path getter asserts is set. The SQL Server URLs instead read their host
 * once, when the class is initialised.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DatabaseFactory;
import com.valdalor.webapp.ketura.constants.Database;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import junit.framework.Assert;

/**
 * @see DatabaseFactoryFactory#createDatabaseFactory()
 * 
 */
public class DatabaseFactoryFactory
{
	public static final String DATABASE_NAME = "Ketura";
	public static final String IRONGRID_JDBC_DRIVER_CLASS = "com.p6spy.engine.spy.P6SpyDriver";
	/**
	 * getSQLServerHostname runs during class initialisation, so the host is fixed when the class
	 * loads and setting the property later does not change these URLs. The master URL is the one
	 * DatabaseTest.dropMSSQLDatabase connects to.
	 */
	public static final String MSJDBC_DATABASE_URL_MASTER = "jdbc:sqlserver://"
			+ getSQLServerHostname() + ":1433;DatabaseName=Master;SelectMethod=cursor";
	public static final String MSJDBC_DATABASE_URL = "jdbc:sqlserver://" + getSQLServerHostname()
			+ ":1433;DatabaseName=" + DATABASE_NAME + ";SelectMethod=cursor";
	public static final String DERBY_DATABASE_USER = DATABASE_NAME;
	public static final String DERBY_DATABASE_PASSWORD = DATABASE_NAME;
	public static final String MSJDBC_DATABASE_USER = "sa";
	public static final String MSJDBC_DATABASE_PASSWORD = "sasa";
	public static final String KETURA_ADMIN_PASSWORD = "";
	public static final String MCKOI_DATABASE_USER = "admin";
	public static final String MCKOI_DATABASE_PASSWORD = "admin";
	public static final String MCKOI_DATABASE_URL_SERVER = "jdbc:mckoi://localhost/Ketura";

	// Relative to %PerforceDirClientRoot%
	private final static String OUTPUT_DIR_PATH_FRAGMENT = File.separator
			+ "Software"
			+ File.separator
			+ "Products"
			+ File.separator
			+ "WebApps"
			+ File.separator
			+ "Ketura"
			+ File.separator
			+ "Main"
			+ File.separator
			+ "Build"
			+ File.separator
			+ "Output";

	private final static String MCKOI_OUTPUT_DIR_PATH_TEST_DB_DIR_FRAGMENT = OUTPUT_DIR_PATH_FRAGMENT
			+ File.separator + "Test" + File.separator + "Database" + File.separator + "Mckoi";

	/**
	 * Converted to forward slashes because it goes into the Derby JDBC URL; getDerbyDir also
	 * prefixes it to the unconverted root.
	 */
	public final static String DERBY_OUTPUT_DIR_PATH_TEST_DB_DIR_FRAGMENT = OUTPUT_DIR_PATH_FRAGMENT
			.replace(File.separatorChar, '/')
			+ "/Test/Database/Derby";

	private final static String MCKOI_LOG_DIR_PATH_FRAGMENT = MCKOI_OUTPUT_DIR_PATH_TEST_DB_DIR_FRAGMENT
			+ File.separator + "log";

	private final static String MCKOI_DATA_DIR_PATH_FRAGMENT = MCKOI_OUTPUT_DIR_PATH_TEST_DB_DIR_FRAGMENT
			+ File.separator + "data";

	private final static String RAW_DIR_PATH_FRAGMENT = OUTPUT_DIR_PATH_FRAGMENT + File.separator
			+ "Raw";

	private final static String SQL_SCRIPT_PATH = OUTPUT_DIR_PATH_FRAGMENT + File.separator + "Raw"
			+ File.separator + "Database" + File.separator + "Scripts";

	/**
	 * The three install-script paths differ only in the database name inside the script file name.
	 */
	private final static String MSSQL_INSTALL_SCRIPT_PATH_FRAGMENT = OUTPUT_DIR_PATH_FRAGMENT
			+ File.separator + "Raw" + File.separator + "Database" + File.separator + "Scripts"
			+ File.separator + "CreateSchemaSqlServerV"
			+ String.valueOf(38) + ".sql";
	private final static String DERBY_INSTALL_SCRIPT_PATH_FRAGMENT = OUTPUT_DIR_PATH_FRAGMENT
			+ File.separator + "Raw" + File.separator + "Database" + File.separator + "Scripts"
			+ File.separator + "CreateSchemaDerbyV"
			+ String.valueOf(38) + ".sql";
	private final static String MCKOI_INSTALL_SCRIPT_PATH_FRAGMENT = OUTPUT_DIR_PATH_FRAGMENT
			+ File.separator + "Raw" + File.separator + "Database" + File.separator + "Scripts"
			+ File.separator + "CreateSchemaMckoiV"
			+ String.valueOf(38) + ".sql";
	private final static String MCKOI_BACK_UP_DIR_FOR_WEB_APP_TEST = OUTPUT_DIR_PATH_FRAGMENT
			+ File.separator + "Test" + File.separator + "Database" + File.separator + "Backups";

	/**
	 * Mckoi URLs append the database name directly after this fragment, giving a path ending in
	 * .../Mckoi/db.conf/Ketura.
	 */
	private final static String MCKOI_CONF_FILE_PATH_FRAGMENT = MCKOI_OUTPUT_DIR_PATH_TEST_DB_DIR_FRAGMENT
			+ File.separator + "db.conf/";

	public static String getDerbyDatabaseURL()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		// Assert.assertTrue fails the calling test with a JUnit assertion error when the property
		// is unset, before any string is built.
		Assert.assertTrue(PD != null);

		// Backslashes in the root become forward slashes; for example, a root of C:\ws gives
		// jdbc:derby:C:/ws/Software/Products/WebApps/Ketura/Main/Build/Output/Test/Database/Derby/Ketura;create=true.
		return "jdbc:derby:" + PD.replaceAll("\\\\", "/")
				+ DERBY_OUTPUT_DIR_PATH_TEST_DB_DIR_FRAGMENT + "/" + DATABASE_NAME + ";create=true";
	}

	public static String getMckoiDatabaseURL()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		// Only the root is converted to forward slashes here; the fragment keeps the platform
		// separator it was built with.
		final String stURL = "jdbc:mckoi:local://" + PD.replaceAll("\\\\", "/")
				+ MCKOI_CONF_FILE_PATH_FRAGMENT + DATABASE_NAME + "?create_or_boot=true";

		return stURL;
	}

	public static String getSQLScriptDir()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		// The root is used as given, without separator conversion, as in the other file-path
		// getters below.
		final String stSqlScriptDir = PD + SQL_SCRIPT_PATH;
		return stSqlScriptDir;
	}

	public static String getMckoiDatabaseSqlInstallScript()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		final String stSqlScriptDir = PD + MCKOI_INSTALL_SCRIPT_PATH_FRAGMENT;
		return stSqlScriptDir;
	}

	public static String getMckoiBackupDir()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		final String stBackupDir = PD + MCKOI_BACK_UP_DIR_FOR_WEB_APP_TEST;
		return stBackupDir;
	}

	public static String getMsJdbcDatabaseSqlInstallScript()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		final String stSqlScriptDir = PD + MSSQL_INSTALL_SCRIPT_PATH_FRAGMENT;
		return stSqlScriptDir;
	}

	public static String getDerbyDatabaseSqlInstallScript()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		final String stSqlScriptDir = PD + DERBY_INSTALL_SCRIPT_PATH_FRAGMENT;
		return stSqlScriptDir;
	}

	public static String getMckoiDataDir()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		final String stDataDir = PD + MCKOI_DATA_DIR_PATH_FRAGMENT;
		return stDataDir;
	}

	public static String getDerbyDir()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		final String stDataDir = PD + DERBY_OUTPUT_DIR_PATH_TEST_DB_DIR_FRAGMENT;
		return stDataDir;
	}

	public static String getMckoiLogDir()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		final String stLogDir = PD + MCKOI_LOG_DIR_PATH_FRAGMENT;
		return stLogDir;
	}

	public static String getRawDir()
	{
		final String PD = System.getProperty("PerforceDirClientRoot");

		Assert.assertTrue(PD != null);

		final String stInstallDir = PD + RAW_DIR_PATH_FRAGMENT;
		return stInstallDir;
	}

	/**
	 * Creates a DatabaseFactory holding SqlServer, Mckoi and Derby database instances for use by
	 * the tests.
	 */
	public synchronized static DatabaseFactory createDatabaseFactory()
			throws InstantiationException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException, ApplicationException
	{
		final DatabaseFactory ret = new DatabaseFactory();

		// Loads the SQL Server and Derby JDBC driver classes so DriverManager can find them before
		// the instances are created.
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver");

		// Each instance is registered under the key that a test subclass returns from
		// getDatabaseKey: SqlServer, Mckoi or Derby.
		ret.createNewDatabaseInstance(
			Database.MSJDBC_DB_CLASS_NAME,
			"SqlServer",
			DatabaseFactoryFactory.MSJDBC_DATABASE_URL,
			MSJDBC_DATABASE_USER,
			MSJDBC_DATABASE_PASSWORD,
			Boolean.FALSE);
		// Builds the Mckoi URL at this point, so this call fails its assertion if the client-root
		// property is unset.
		ret.createNewDatabaseInstance(
			Database.MCKOI_DB_CLASS_NAME,
			"Mckoi",
			DatabaseFactoryFactory.getMckoiDatabaseURL(),
			MCKOI_DATABASE_USER,
			MCKOI_DATABASE_PASSWORD,
			Boolean.FALSE);
		ret.createNewDatabaseInstance(
			Database.DERBY_DB_CLASS_NAME,
			"Derby",
			DatabaseFactoryFactory.getDerbyDatabaseURL(),
			DERBY_DATABASE_USER,
			DERBY_DATABASE_PASSWORD,
			Boolean.FALSE);
		return ret;
	}

	public static String getSQLServerHostname()
	{
		// Falls back to localhost when the property is missing or empty.
		if (System.getProperty("SQLServerHostname") != null
				&& System.getProperty("SQLServerHostname").length() != 0)
		{
			return System.getProperty("SQLServerHostname");
		}
		return "localhost";
	}
}
