package com.valdalor.webapp.ketura.test.misc;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;

import java.sql.SQLException;

import junit.framework.TestCase;

/**
 * 
 * Tests basic miscellaneous utilities such as date range calculation and SQL statement conversion.
 * This is just a ad hoc collection of tests as they occur to us.
 *
 */
public class MiscTest extends TestCase {

	/**
	 * Proves that the methods getFromDateForTimePeriod and getToDateForTimePeriod from the ValueVerifier servlet
	 * class used by various API methods work as they should.
	 */
	public final void testGetDateRangeControlFromAndToDates() throws ApplicationException {
		
		// NB: These tests relate to the method arguments' 'relative to.. year, month, date' combinations.
		// The month argument is zero based.
		
		// Last month and this month within a leap year February
		assertEquals(ValueVerifier.getFromDateForTimePeriod("lastmonth", 2004,2,12).toString(), "2004-02-01 00:00:00.0");
		// The month argument is zero based, so 2 is March and last month is February 2004. That is
		// a leap year, so the month ends on the 29th.
		assertEquals(ValueVerifier.getToDateForTimePeriod("lastmonth", 2004,2,12).toString(), "2004-02-29 23:59:59.0"); 
		// Month 1 is February, so this month is the same leap February as above.
		assertEquals(ValueVerifier.getFromDateForTimePeriod("thismonth", 2004,1,29).toString(), "2004-02-01 00:00:00.0");
		assertEquals(ValueVerifier.getToDateForTimePeriod("thismonth", 2004,1,29).toString(), "2004-02-29 23:59:59.0");
		
		// This is within a week without year change
		assertEquals(ValueVerifier.getFromDateForTimePeriod("lastweek", 2004,0,12).toString(), "2004-01-04 00:00:00.0");
		// Weeks run Sunday to Saturday. 12 Jan 2004 is a Monday, so last week is Sunday 4 to
		// Saturday 10 Jan.
		assertEquals(ValueVerifier.getToDateForTimePeriod("lastweek", 2004,0,12).toString(), "2004-01-10 23:59:59.0");	
		assertEquals(ValueVerifier.getFromDateForTimePeriod("thisweek", 2004,0,8).toString(), "2004-01-04 00:00:00.0");
		assertEquals(ValueVerifier.getToDateForTimePeriod("thisweek", 2004,0,8).toString(), "2004-01-10 23:59:59.0");
		
		// Weeks within February
		assertEquals(ValueVerifier.getFromDateForTimePeriod("thisweek", 2004,1,8).toString(), "2004-02-08 00:00:00.0");
		assertEquals(ValueVerifier.getToDateForTimePeriod("thisweek", 2004,1,8).toString(), "2004-02-14 23:59:59.0");		

		// 16 Feb 2004 is a Monday, so its week starts the day before, on Sunday 15 Feb.
		assertEquals(ValueVerifier.getFromDateForTimePeriod("thisweek", 2004,1,16).toString(), "2004-02-15 00:00:00.0");
		assertEquals(ValueVerifier.getToDateForTimePeriod("thisweek", 2004,1,16).toString(), "2004-02-21 23:59:59.0");	

		// 14 Feb is a Saturday, the last day of the week that began on 8 Feb.
		assertEquals(ValueVerifier.getFromDateForTimePeriod("thisweek", 2004,1,14).toString(), "2004-02-08 00:00:00.0");
		assertEquals(ValueVerifier.getToDateForTimePeriod("thisweek", 2004,1,14).toString(), "2004-02-14 23:59:59.0");
		
		// This is last year
		assertEquals(ValueVerifier.getFromDateForTimePeriod("lastyear", 2004,0,1).toString(), "2003-01-01 00:00:00.0");
		// From 1 Jan 2004, last year covers the whole of 2003, from its first second to its last.
		assertEquals(ValueVerifier.getToDateForTimePeriod("lastyear", 2004,0,1).toString(), "2003-12-31 23:59:59.0");	
		
		// This is 'relative to' today and yesterday		
		assertEquals(ValueVerifier.getFromDateForTimePeriod("today", 2004,2,12).toString(), "2004-03-12 00:00:00.0");
		assertEquals(ValueVerifier.getToDateForTimePeriod("today", 2004,2,12).toString(), "2004-03-12 23:59:59.0");
		// Yesterday from 12 March is 11 March, covering that whole day.
		assertEquals(ValueVerifier.getFromDateForTimePeriod("yesterday", 2004,2,12).toString(), "2004-03-11 00:00:00.0");
		assertEquals(ValueVerifier.getToDateForTimePeriod("yesterday", 2004,2,12).toString(), "2004-03-11 23:59:59.0");
		
		// This is 'since' 'up until' all time.
		assertEquals(ValueVerifier.getFromDateForTimePeriod("alltime", 2004,2,12).toString(), "2001-01-01 00:00:00.0");
		// All time ignores the reference date and always spans the fixed bounds 2001-01-01 to
		// 2104-12-31.
		assertEquals(ValueVerifier.getToDateForTimePeriod("alltime", 2004,2,12).toString(), "2104-12-31 23:59:59.0");
	}
	

	/**
	 * Just proves that the method to convert a if statement from MCKOI to a case statement in SQL Server works OK
	 * @throws SQLException
	 */
	public void testConvertMckoiIfStatementToSqlServerStatement()  throws SQLException, ApplicationException {
		// Each IF(cond,a,b) becomes CASE WHEN cond THEN a ELSE b END, followed by two spaces. Text
		// outside the IF calls is unchanged.
		assertEquals("SELECT CASE WHEN 1=0 THEN 'wibble' ELSE 'wobble' END  AS Test, '1' as WIBBLE, CASE WHEN A=ddd THEN 'qqq' ELSE 'eee' END  AS test2",
				DbUtils.convertMckoiIfStatementsToSQLServerCaseStatements(
				"SELECT IF(1=0,'wibble','wobble') AS Test, '1' as WIBBLE, IF(A=ddd,'qqq','eee') AS test2"));
	}

	/**
	 * JUnit 3 uses the name to pick which test method this instance runs.
	 */
	public MiscTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
