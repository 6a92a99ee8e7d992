package com.valdalor.webapp.ketura.test.api;

/**
 * This class runs the tests in its base class using the Microsoft JDBC driver.
 * 
 */
public class DatabaseAbstractionLayerMSJDBC extends DatabaseAbstractionLayer
{
	/**
	 * Creates a new instance of DatabaseAbstractionLayerMSJDBC
	 */
	public DatabaseAbstractionLayerMSJDBC(String testName)
	{
		super(testName);
	}

	/**
	 * Must equal the name the SQL Server instance is registered under in
	 * DatabaseFactoryFactory.createDatabaseFactory.
	 */
	@Override
	protected String getDatabaseKey()
	{
		return "SqlServer";
	}
}
