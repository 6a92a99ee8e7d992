package com.valdalor.webapp.ketura.test.api;

/**
 * This class runs the tests in its base class using the Derby database.
 * 
 */
public class DatabaseAbstractionLayerDerby extends DatabaseAbstractionLayer
{
	/**
	 * Creates a new instance of DatabaseAbstractionLayerDerby
	 */
	public DatabaseAbstractionLayerDerby(String testName)
	{
		super(testName);
	}

	/**
	 * Must equal the name the Derby instance is registered under in
	 * DatabaseFactoryFactory.createDatabaseFactory.
	 */
	@Override
	protected String getDatabaseKey()
	{
		return "Derby";
	}

}
