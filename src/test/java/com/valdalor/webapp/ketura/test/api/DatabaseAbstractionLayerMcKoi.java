package com.valdalor.webapp.ketura.test.api;

/**
 * This class runs the tests in its base class using the McKoi driver.
 * 
 */
public class DatabaseAbstractionLayerMcKoi extends DatabaseAbstractionLayer
{

	/**
	 * Creates a new instance of DatabaseAbstractionLayerMcKoi
	 */
	public DatabaseAbstractionLayerMcKoi(String testName)
	{
		super(testName);
	}

	/**
	 * The spelling "Mckoi" must match the instance name registered in
	 * DatabaseFactoryFactory.createDatabaseFactory.
	 */
	@Override
	protected String getDatabaseKey()
	{
		return "Mckoi";
	}

}
