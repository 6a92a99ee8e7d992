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
public class AllTestsMckoi {

	public AllTestsMckoi() {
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

		// The default zone is set before the suites are built and the database is created, so both
		// use the same zone.
		DateUtils.setDefaultJVMTimezoneToUTC();
		TestSuite ts = new TestSuite( "Ketura API Tests - Mckoi" );

		ts.addTest( new TestSuite( DatabaseAbstractionLayerMcKoi.class, 	"Database Abstraction Layer Tests - Mckoi"));
		ts.addTest( new TestSuite (IssueMcKoi.class,					    "Issue Tests - Mckoi"));
		ts.addTest( new TestSuite (UsersInfoMcKoi.class,			 	    "API UsersInfo Tests - Mckoi"));
		ts.addTest( new TestSuite( WorkJournalMcKoi.class, 	  				"API Work Journal Tests - Mckoi"));
	 	ts.addTest( new TestSuite( MiscMcKoi.class, 						"API Misc Tests - Mckoi"));
		ts.addTest( new TestSuite( AllocationMcKoi.class, 		    "API Allocation Tests - Mckoi"));
		ts.addTest( new TestSuite( ScheduleMcKoi.class, 		    	"API Scheduler Tests - Mckoi"));
		ts.addTest( new TestSuite( ProjectPlanMcKoi.class, 		    "API ProjectPlan Tests - Mckoi"));
		ts.addTest (new TestSuite( TaskMckoi.class,							"Task Tests - Mckoi"));
		ts.addTest (new TestSuite( RequestParameterParsingMcKoi.class,      "Request Parameter Parsing - Mckoi"));
		ts.addTest (new TestSuite( ImportExportMcKoi.class, "Import/Export Tests - Mckoi"));
		ts.addTest (new TestSuite( TimeZonesMcKoi.class, "Time zone Tests - Mckoi"));
		
		// The wrapper, not ts, is returned, so every test in the suite runs through Setup.
		Setup wrapper = new Setup ( ts );

		// Turn on dev mode so user password is not checked
		Util.turnOnDevMode();
		
		// Creation happens during suite construction, so the database exists before the first
		// test.
		Util.createMckoiDb (Util.getPopulateDbSettings());
		
		Util.turnOffDevMode();

		return wrapper;
	}

}
