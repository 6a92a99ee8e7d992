package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import junit.framework.TestCase;

/**
 * Subclasses supply the database key. Each test gets its own connection in setUp, and tearDown
 * rolls that connection back so test data does not persist between tests.
 */
abstract public class APIBaseTestCase extends TestCase {
	
	/**
	 * Database connection shared by the test case
	 */
	protected Connection m_cn = null;
	

	/** Used across test cases */
	public static final Integer USER_ID_ONE = 1001;

	/** Used across test cases */
	public static final Integer USER_ID_TWO = USER_ID_ONE.intValue() + 1;

	/** Used across test cases */
	public static final Integer USER_ID_THREE = USER_ID_ONE.intValue() + 2;

	/** Allocations, availability templates that should begin on the same date */
	public static final boolean USERS_BEGIN_TOGETHER = true;
	
	/**  Allocations, availability templates that should not begin on the same date */
	public static final boolean USERS_DO_NOT_BEGIN_TOGETHER = false;
	
	/** Used across test cases */
	public static final Long HOURS_IN_SECONDS_64 = new Long(3600 * 64L);

	/** Used across test cases */
	public static final Long HOURS_IN_SECONDS_32 = new Long(3600 * 32L);

	/** Used across test cases */
	public static final Long HOURS_IN_SECONDS_24 = new Long(3600 * 24L);

	/** Used across test cases */
	public static final Long HOURS_IN_SECONDS_16 = new Long(3600 * 16L);

	/** Used across test cases */
	public static final Long HOURS_IN_SECONDS_12 = new Long(3600 * 12L);

	/** Used across test cases */
	public static final Long HOURS_IN_SECONDS_8 = new Long(3600 * 8L);

	/** Used across test cases */
	public static final Long HOURS_IN_SECONDS_4 = new Long(3600 * 4L);

	/** Used across test cases */
	public static final Long HOURS_IN_SECONDS_2 = new Long(3600 * 2L);

	/** Used across test cases */
	public static final Long HOURS_IN_SECONDS_1_POINT_5 = new Long(3600 + (3600 / 2L));
	
	/** Used across test cases */
	private static final Integer COMPONENT_ID = 1001;
	
	/** Used to indicate that a project plan is active */
	public static final Boolean PROJECT_PLAN_ACTIVE = Boolean.TRUE;
	
	/** Used to indicate that a project plan is inactive */
	public static final Boolean PROJECT_PLAN_INACTIVE = Boolean.FALSE;

	/** Constructs a test case with the given name */
	public APIBaseTestCase(String strName) {
		
		super(strName);
	}

	/**
	 * Returns the database key to use for your API test case.
	 * 
	 * @return database key
	 */
	abstract protected String getDatabaseKey();
	
	/**
	 * Fails unless ao1 is equal to ao2.
	 */
	protected void assertArraysWithSameValues(Object[] ao1, Object[] ao2) {
		// Arrays.equals compares element by element with equals, so two null arrays also count as
		// equal.
		if (!Arrays.equals(ao1, ao2)) {
			fail("ao1 and ao2 are not equal");
		}		
	}

	/**
	 * Returns the project plan start date used across test cases:
	 * tomorrow at midnight GMT.
	 * 
	 * @return Timestamp object containing project plan start date
	 */
	protected Timestamp getProjectPlanStartDate() {
		GregorianCalendar gc = null;
	
		// The calendar is in GMT, so midnight here is GMT midnight whatever the JVM default zone
		// is.
		gc = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		gc.add(Calendar.DATE, 1);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		
		// zero out nanos to ease comparisons
		Timestamp ts = new Timestamp(gc.getTimeInMillis());
		// The calendar's milliseconds were never reset. setNanos(0) clears the whole fractional
		// second so repeated calls give equal Timestamps.
		ts.setNanos(0);

		return(ts);
	}
	
	/**
	 * Returns the project plan start date increased by iNumberOfDaysToIncrease
	 * 
	 * @param iNumberOfDaysToIncrease offset to create this new date
	 * @return Timestamp object containing newly created date
	 */
	protected Timestamp addDaysToProjectPlanStartDate(int iNumberOfDaysToIncrease) {
		Timestamp tsStartDate = getProjectPlanStartDate();
		
		// This calendar uses the JVM default zone, unlike the GMT calendar that built the start
		// date.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(tsStartDate);
		gc.add(Calendar.DATE, iNumberOfDaysToIncrease);
		
		tsStartDate.setTime(gc.getTimeInMillis());
		
		return(tsStartDate);
	}
	
	protected Timestamp getTimestamp(int iYear, int iMonth, int iDay) {
	
		GregorianCalendar gc = new GregorianCalendar();
		// Calendar months are zero-based, so iMonth 0 is January. The time is midnight in the JVM
		// default zone.
		gc.set(iYear, iMonth, iDay, 0, 0, 0);
		
		// set nanos to 0 so can do later comparisons of Timestamps
		Timestamp ts = new Timestamp(gc.getTimeInMillis());
		ts.setNanos(0);
		
		return(ts);
	}
	
	/**
	 * Creates a project plan
	 * 
	 * @param strBaseName the name of the project plan to create
	 * @param tsStartDate start date of project plan
	 * @param fActive TRUE if project plan is active
	 * @return Id of newly created project plan
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	protected Integer createProjectPlan(String strBaseName, Timestamp tsStartDate, Boolean fActive)
										throws ApplicationException, SQLException {

		// use stock API request method to create project plan
		return(com.valdalor.webapp.ketura.api.ProjectPlan.addNew(getDatabaseInstance(), m_cn, Locale.UK, 1000, strBaseName + 
								  new GregorianCalendar().getTimeInMillis(), tsStartDate, fActive, true));
	}


	protected Integer createMilestone(Integer projectPlanId, String baseName, boolean isActive)
		throws ApplicationException, SQLException {
	
		// The due date is the current moment.
		Timestamp dueDate = new Timestamp(new Date().getTime());
		return Milestone.addNew(getDatabaseInstance(), m_cn, 1000, baseName + new GregorianCalendar().getTimeInMillis(),
										  dueDate, projectPlanId, isActive);
	}

	/**
	 * Creates a milestone
	 * 
	 * @param lProjectPlanId project plan id for milestone
	 * @param strBaseName base name for milestone name
	 * @param fIsActive TRUE if milestone is active
	 * @param dueDate due date for milestone
	 * @return milestone id of newly created milestone
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	protected Integer createMilestone(Integer lProjectPlanId, String strBaseName, boolean fIsActive, Timestamp dueDate)
		throws ApplicationException, SQLException {
	
		return Milestone.addNew(getDatabaseInstance(), m_cn, 1000, (strBaseName + new GregorianCalendar().getTimeInMillis()),
										  dueDate, lProjectPlanId, fIsActive);
	}

	/**
	 * Creates a simple issue with no planned hours and assigned to the default component.
	 * 
	 * @return Integer objected containing the issue ID of the newly created issue.
	 */
	protected Integer createIssue()
		throws ApplicationException, SQLException {
	
		String strTitle = "Summary";
		String strDescription = "Description";
		Integer iIssueType = Integer.valueOf(1);
		Integer iSeverity = Integer.valueOf(1);
		Integer iComponentId = COMPONENT_ID;
		Integer iOwnerId = null;
		String strCorrectiveAction = "";
		String iAffectedVersion = null;
		Integer iPlannedHours = null;
		
		return(com.valdalor.webapp.ketura.api.Issue.createIssue(getDatabaseInstance(), m_cn, 1000,
															   strTitle, strDescription, iIssueType, iSeverity,
															   iComponentId, iOwnerId, strCorrectiveAction,
															   iAffectedVersion, iPlannedHours).getNewIssueId());
	}
	
	protected Integer getDefaultComponentIdOfNewlyCreatedIssues() {
		return(COMPONENT_ID);
	}
	
	/**
	 * Creates a task.
	 * 
	 * @param iIssueDependencyId - Id of issue that this task depends on
	 * @param lSecondsEstimate number of seconds of work required to complete task
	 * @param iIssueId id of issue of which task will be associated
	 * @return Integer objected containing the task ID of the newly created task.
	 */
	protected Integer createTask(Integer iIssueDependencyId, Long lSecondsEstimate, Integer iIssueId)
		throws ApplicationException, SQLException {

		final Boolean fIsActive = Boolean.valueOf(true);
		
		String strTitle = "Summary";
		String strDescription = "Description";
		// Burned and remaining seconds both start equal to the estimate.
		Long lSecondsBurned = lSecondsEstimate;
		Long lSecondsRemaining = lSecondsEstimate;
		
		// A null estimate stays null. The cast to int truncates estimates above Integer.MAX_VALUE
		// seconds.
		Integer iSecondsEstimate = (lSecondsEstimate == null) ? null : Integer.valueOf((int)lSecondsEstimate.longValue());
		
		return(com.valdalor.webapp.ketura.api.Task.createTask(getDatabaseInstance(), m_cn, 1000, iIssueId, iIssueDependencyId, fIsActive,
							   strTitle, lSecondsBurned, lSecondsRemaining, iSecondsEstimate, strDescription));

	}
	
	protected void setAvailabilityAndAllocation(IDatabase idb, Connection cn, Integer iHoursAvailablePerDay, Integer iNumberOfDays,
												Timestamp ts, Integer iUserId, Integer iAllocationPercentage)
		throws ApplicationException, SQLException {
	
		Timestamp tsTemp = null;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(ts);
	
		// One availability and one allocation are set per day, starting at ts. Hours become
		// seconds, so 8 hours per day gives 28800.
		for (int i = 0; i < iNumberOfDays.intValue(); i++) {
			// set time available
			tsTemp = new Timestamp(gc.getTimeInMillis());		
			User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsTemp, iHoursAvailablePerDay.intValue()*(60*60), 0, 0);
			// set allocation (work left to be burned)
			tsTemp = new Timestamp(gc.getTimeInMillis());
			User.setAllocation(getDatabaseInstance(), m_cn, iUserId, tsTemp, iAllocationPercentage,
							   (iHoursAvailablePerDay.intValue() * (60 * 60)));
			// Moves to the next calendar day in the JVM default zone.
			gc.add(GregorianCalendar.DAY_OF_YEAR, 1);
		}
		
	}
	
	protected void setUp() throws Exception {
		
		super.setUp();

		// The connection comes from the Util factory, while getDatabaseInstance uses the Setup
		// factory. Both look up the same key.
		m_cn = Util.getDatabaseInstance(getDatabaseKey()).getConnection(this);

        assertTrue(m_cn != null);

		m_cn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
	}
	
	protected void tearDown() throws Exception {

		// Rolling back first discards everything the test wrote before the connection is closed.
		getDatabaseInstance().rollback(m_cn);
		
		super.tearDown();

		if (m_cn != null) {
			Util.getDatabaseInstance(getDatabaseKey()).close(m_cn);
		}
	}
	
	/**
	 * Final so every subclass resolves its database through the same factory and key.
	 */
	final protected IDatabase getDatabaseInstance() {
		return(Setup.getDatabaseFactory().getDatabaseInstance(getDatabaseKey()));
	}
}
