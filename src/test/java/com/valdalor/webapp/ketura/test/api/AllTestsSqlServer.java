/*
 * Assembles the SQL Server JUnit 3 suite: twelve MSJDBC test classes are added in a fixed order,
 * the suite is wrapped in Setup, and the SQL Server database is created with the populate
 * settings. Because that creation happens inside suite(), before it returns, every test class runs
 * against a database that already exists.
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

public class AllTestsSqlServer {

	public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SQLException, ApplicationException {
		TestRunner.run(suite());
	}

	public static Test suite() throws IOException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SQLException, ApplicationException {
		// The JVM default timezone is set first, before the database creation and before every
		// test.
		DateUtils.setDefaultJVMTimezoneToUTC();
		TestSuite suite = new TestSuite("Ketura API Tests -  SqlServer");
		// JUnit runs the added suites in this order, first to last.
		suite.addTest(new TestSuite(DatabaseAbstractionLayerMSJDBC.class, "Database Abstraction Layer Tests - SqlServer"));
		suite.addTest(new TestSuite(IssueMSJDBC.class, "Issue Tests - SqlServer"));
		suite.addTest(new TestSuite(UsersInfoMSJDBC.class, "API UsersInfo Tests - SqlServer"));
		suite.addTest(new TestSuite(WorkJournalMSJDBC.class, "API Work Journal Tests - SqlServer"));
		suite.addTest(new TestSuite(MiscMSJDBC.class, "API Misc Tests - SqlServer"));
		suite.addTest(new TestSuite(AllocationMSJDBC.class, "API Allocation Tests - SqlServer"));
		suite.addTest(new TestSuite(ScheduleMSJDBC.class, "API Scheduler Tests - SqlServer"));
		suite.addTest(new TestSuite(ProjectPlanMSJDBC.class, "API ProjectPlan Tests - SqlServer"));
		suite.addTest(new TestSuite(TaskMSJDBC.class, "Task Tests - SqlServer"));
		suite.addTest(new TestSuite(RequestParameterParsingMSJDBC.class, "Request Parameter Parsing Tests - SqlServer"));
		suite.addTest(new TestSuite(ImportExportMSJDBC.class, "Import/Export Tests - SqlServer"));
		suite.addTest(new TestSuite(TimeZonesMSJDBC.class, "Time zone Tests - SqlServer"));


		// Wrap only after all test classes are added; callers get the Setup, not the bare suite.
		Setup setup = new Setup(suite);
		// Dev mode is on only for the database creation and is turned off again before any test
		// runs.
		Util.turnOnDevMode();
		Util.createSqlServerDb(Util.getPopulateDbSettings());
		Util.turnOffDevMode();
		return setup;
		
	}
}
