package com.valdalor.webapp.ketura.test.api.database;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.test.misc.VerifyLicenceTest;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Runs the export and import tests together with the licence verification tests.
 *
 */
public class AllTests {

	public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SQLException,
			ApplicationException {
		// Running through main gives the same suite, and the same UTC setup, as any JUnit runner
		// that calls suite().
		junit.textui.TestRunner.run(suite());
	}

	/**
	 * This runs before any test in either suite, so the UTC default is in place however the tests
	 * are launched.
	 */
	public static Test suite() throws IOException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SQLException,
			ApplicationException {

		// Set Default JVM TimeZone to UTC
		// Any test that adds data with dates to the test database must do so AFTER the following call,
		// otherwise the dates set in such tests will be wrong.
		DateUtils.setDefaultJVMTimezoneToUTC();

		// Database import and export tests run first, then the licence verification tests, in the
		// order added.
		TestSuite toRun = new TestSuite("Ketura Export and Import  Tests");
		toRun.addTest(new TestSuite(ImportAndExportTest.class, "Database Tests"));
		toRun.addTest(new TestSuite(VerifyLicenceTest.class, "Licence Verfication Tests"));


		// wrap TestSetup around TestSuite so up and down set up methods are only run once for all the tests
		return new TestSetup(toRun);
	}
}
