package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.db.DatabaseFactory;

import junit.extensions.TestSetup;
import junit.framework.Test;

/**
 * Wraps a suite of API tests: the database factory the tests share is made before the first test
 * of the suite and closed after the last one.
 */
public class Setup extends TestSetup {

	/**
	 * Shared by every test; made by DatabaseFactoryFactory on first use.
	 */
	private static DatabaseFactory m_databaseFactory = null;

	public Setup(Test test) {
		super(test);
	}

	/**
	 * Returns the database factory holding the SqlServer, Mckoi and Derby instances the tests look
	 * up by key.
	 */
	public static synchronized DatabaseFactory getDatabaseFactory() {
		if (m_databaseFactory == null) {
			try {
				m_databaseFactory = DatabaseFactoryFactory.createDatabaseFactory();
			} catch (Exception e) {
				throw new IllegalStateException("The test database factory could not be created.", e);
			}
		}
		return m_databaseFactory;
	}

	protected void setUp() throws Exception {
		super.setUp();
		getDatabaseFactory();
	}

	protected void tearDown() throws Exception {
		synchronized (Setup.class) {
			if (m_databaseFactory != null) {
				m_databaseFactory.close();
				m_databaseFactory = null;
			}
		}
		super.tearDown();
	}
}
