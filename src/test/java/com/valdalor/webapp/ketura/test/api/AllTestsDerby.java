package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Runs all Ketura API unit tests.
 */
public class AllTestsDerby {

	public AllTestsDerby() {
		super();
	}

	/**
	 * Runs all the tests in the same JVM using the text UI.
	 * 
	 * @param args
	 * @throws ApplicationException
	 * @throws SQLException 
	 * @throws ClassNotFoundException 
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException,
													InvocationTargetException, NoSuchMethodException,
													ClassNotFoundException, SQLException, ApplicationException {
		TestRunner.run(suite());
	}

	/**
	 * Returns a test that runs all the Ketura API tests.
	 * 
	 * @return Test
	 * @throws ApplicationException
	 * @throws SQLException 
	 * @throws ClassNotFoundException 
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws IOException 
	 */
	public static Test suite() throws IOException, InstantiationException, IllegalAccessException,
									  InvocationTargetException, NoSuchMethodException,
									  ClassNotFoundException, SQLException, ApplicationException {

		// The time zone is set before the suites are built and the database is created, so both
		// see the same default zone.
		DateUtils.setDefaultJVMTimezoneToUTC();
		TestSuite ts = new TestSuite( "Ketura API Tests - Derby" );

		ts.addTest( new TestSuite( DatabaseAbstractionLayerDerby.class, 	"Database Abstraction Layer Tests - Derby"));
		ts.addTest( new TestSuite (IssueDerby.class,					    "Issue Tests - Derby"));
		ts.addTest( new TestSuite (UsersInfoDerby.class,			 	    "API UsersInfo Tests - Derby"));
		ts.addTest( new TestSuite( WorkJournalDerby.class, 	  				"API Work Journal Tests - Derby"));
	 	ts.addTest( new TestSuite( MiscDerby.class, 						"API Misc Tests - Derby"));
		ts.addTest (new TestSuite( AllocationDerby.class, 		    		"API Allocation Tests - Derby"));
		ts.addTest (new TestSuite( ScheduleDerby.class, 		    		"API Scheduler Tests - Derby"));
		ts.addTest (new TestSuite( ProjectPlanDerby.class, 		    		"API ProjectPlan Tests - Derby"));
		ts.addTest (new TestSuite( TaskDerby.class,							"Task Tests - Derby"));
		ts.addTest (new TestSuite( RequestParameterParsingDerby.class,      "Request Parameter Parsing - Derby"));
		ts.addTest (new TestSuite( ImportExportDerby.class, "Import/Export Tests - Derby"));
		ts.addTest (new TestSuite( TimeZonesDerby.class, "Time zone Tests - Derby"));
		
		// The wrapper, not ts, is returned, so the whole suite runs through Setup.
		Setup wrapper = new Setup ( ts );

		// Turn on dev mode so user password is not checked
		Util.turnOnDevMode();
		
		// The database is created while the suite is being built, so it exists before the first
		// test starts.
		Util.createDerbyDb(Util.getPopulateDbSettings());
		
		Util.turnOffDevMode();

		return wrapper;
	}

}
