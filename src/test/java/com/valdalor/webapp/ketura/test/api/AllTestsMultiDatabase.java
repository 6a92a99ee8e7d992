/*
 * Builds a JUnit 3 suite that runs the DatabaseTest cases, wrapped in Setup, against both a Mckoi
 * and a SQL Server database created with the same populate settings. Both databases are created
 * inside suite(), so they exist before TestRunner starts any test.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class AllTestsMultiDatabase {

	public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SQLException, ApplicationException {
		TestRunner.run(suite());
	}

	public static Test suite() throws IOException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SQLException, ApplicationException {
		DateUtils.setDefaultJVMTimezoneToUTC();
		TestSuite suite = new TestSuite("Ketura API Tests - Multi database"); 
	    suite.addTest(new TestSuite(DatabaseTest.class, "Database Tests"));
		Setup setup = new Setup(suite);
  	    // Dev mode is on only around the two database creation calls and off before the suite is
  	    // returned.
  	    Util.turnOnDevMode();
		Util.createMckoiDb(Util.getPopulateDbSettings());
		Util.createSqlServerDb(Util.getPopulateDbSettings());
		Util.turnOffDevMode();
		return setup;
	}
	
}
