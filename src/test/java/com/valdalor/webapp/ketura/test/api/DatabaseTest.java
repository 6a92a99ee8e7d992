/*
 * Tests the CreateAndPopulateDb setup entry point by passing it command-line style arguments for
 * SQL Server, Mckoi and Derby and checking that it returns 0. Each run uses a database name with a
 * millisecond timestamp. The SQL Server run drops its database afterwards through
 * dropMSSQLDatabase, which connects to the master database with its own factory. The Mckoi and
 * Derby runs delete an existing data directory first.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.db.DatabaseFactory;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.constants.Database;
import com.valdalor.webapp.ketura.setup.CreateAndPopulateDb;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseTest extends APIBaseTestCase
{
	public final void testCreateAndPopulateSqlServerDatabase() throws CreateAndPopulateDb.SetupException,
			InstantiationException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException, SQLException
	{
		final String dbname = "testSqlSrever" + System.currentTimeMillis();
		// Ten slots, one per option; --overwrite is passed bare here, but as --overwrite=true for
		// Mckoi and Derby.
		String[] args = new String[10];

		args[0] = "--installdir=" + DatabaseFactoryFactory.getRawDir();
		args[1] = "--dbtype=SqlServer";
		args[2] = "--dbname=" + dbname;
		args[3] = "--dbuser=sa";
		args[4] = "--dbpw=sasa";
		args[5] = "--adminpw=";
		args[6] = "--hostname=localhost";
		args[7] = "--port=1433";
		args[8] = "--overwrite";
		args[9] = "--language=en";

		final int i = CreateAndPopulateDb.createAndPopulateDb(args);

		// The database is dropped before the return code is checked, so a non-zero result still
		// removes it; an exception from the setup call skips the drop.
		dropMSSQLDatabase(dbname);

		assertEquals("We should expect o to be returned ", 0, i);
	}

	public final void testCreateAndPopulateMckoiDatabase() throws CreateAndPopulateDb.SetupException,
			InstantiationException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException, SQLException
	{
		final String dbname = "testMckoi" + System.currentTimeMillis();
		String[] args = new String[8];

		args[0] = "--installdir=" + DatabaseFactoryFactory.getRawDir();
		args[1] = "--dbtype=Mckoi";
		args[2] = "--dbname=" + dbname;
		args[3] = "--dbuser=admin";
		args[4] = "--dbpw=admin";
		args[5] = "--adminpw=";
		args[6] = "--overwrite=true";
		args[7] = "--language=en";

		String stDataPath = DatabaseFactoryFactory.getRawDir() + "\\Database\\Mckoi\\data";
		final File dataPath = new java.io.File(stDataPath);

		// A directory that cannot be deleted ends the test early, without running the setup.
		if (dataPath.exists())
		{
			if (!Util.deleteDir(dataPath))
			{
				return;
			}
		}

		final int i = CreateAndPopulateDb.createAndPopulateDb(args);
		assertEquals("We should expect o to be returned ", 0, i);
	}

	public final void DONOTtestCreateAndPopulateDerbyDatabase() throws CreateAndPopulateDb.SetupException,
			InstantiationException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException, SQLException
	{
		final String dbname = "testDerby" + System.currentTimeMillis();
		String[] args = new String[8];

		args[0] = "--installdir=" + DatabaseFactoryFactory.getRawDir();
		args[1] = "--dbtype=Derby";
		args[2] = "--dbname=" + dbname;
		args[3] = "--dbuser=Ketura";
		args[4] = "--dbpw=Ketura";
		args[5] = "--adminpw=Ketura";
		args[6] = "--overwrite=true";
		args[7] = "--language=en";

		String stDataPath = DatabaseFactoryFactory.getRawDir() + "\\Database\\" + dbname;
		final File dataPath = new java.io.File(stDataPath);

		if (dataPath.exists())
		{
			if (!Util.deleteDir(dataPath))
			{
				return;
			}
		}

		final int i = CreateAndPopulateDb.createAndPopulateDb(args);
		assertEquals("We should expect o to be returned ", 0, i);
	}

	public static void dropMSSQLDatabase(String dbname) throws InstantiationException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException, SQLException
	{
		// The name is escaped both as a string literal and as a bracketed identifier
		String stDrop = "IF EXISTS (SELECT name FROM master.dbo.sysdatabases WHERE name = '"
				+ dbname.replace("'", "''") + "' ) DROP DATABASE ["
				+ dbname.replace("]", "]]") + "]";
		Statement ps = null;
		IDatabase database = null;
		Connection cn = null;

		try
		{
			// Loads the database class named by MSJDBC_DB_CLASS_NAME before the factory is asked
			// to create an instance of it by that name.
			Class
				.forName(com.valdalor.webapp.ketura.constants.Database.MSJDBC_DB_CLASS_NAME);
			final DatabaseFactory factory = new DatabaseFactory();
			// A separate factory pointed at the master database is used, because SQL Server cannot
			// drop a database that the connection is currently using.
			factory.createNewDatabaseInstance(
				com.valdalor.webapp.ketura.constants.Database.MSJDBC_DB_CLASS_NAME,
				"SqlServer",
				DatabaseFactoryFactory.MSJDBC_DATABASE_URL_MASTER,
				"sa",
				"sasa",
				Boolean.FALSE);

			database = factory.getDatabaseInstance("SqlServer");

			cn = database.getNonpooledConnection();
			// The drop runs with auto-commit on, because SQL Server does not allow DROP DATABASE
			// inside a user transaction.
			cn.setAutoCommit(true);

			ps = cn.createStatement();
			ps.execute(stDrop);
		}
		finally
		{
			// Cleanup runs in reverse order of acquisition (statement, then connection, then the
			// database instance), each step guarded so a failure earlier in the try only closes
			// what was opened.
			if (ps != null)
			{
				ps.close();
				ps = null;
			}

			if (database != null && cn != null)
			{
				database.close(cn);
				cn = null;
			}

			if (database != null)
			{
				database.close();
				database = null;
			}
		}
	}

	/**
	 * Creates a new instance of DatabaseTest
	 */
	public DatabaseTest(String testName)
	{
		super(testName);
	}

	/**
	 * Names the Mckoi instance among the keys that DatabaseFactoryFactory.createDatabaseFactory
	 * registers.
	 */
	@Override
	protected String getDatabaseKey()
	{
		return "Mckoi";
	}
}
