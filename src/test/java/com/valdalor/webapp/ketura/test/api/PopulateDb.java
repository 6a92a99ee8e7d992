package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.utility.TimeTrace;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.setup.PopulateDbSettings;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import junit.framework.Assert;

public class PopulateDb extends com.valdalor.webapp.ketura.setup.PopulateDb {

	private static Random m_random;
	
	private static long m_lSeed = 109876;
	
	/**
	 * This counter is not reset when a new database is populated, so a second run in the same JVM
	 * starts with the count the previous run left behind.
	 */
	private static int m_iCountOfWorkEntries = 0;

	private static Timestamp m_ts = null;

	private int m_iNumberOfComponents = 0;
	private int m_iNumberOfUsers = 0;
	private int m_iNumberOfProjectPlans = 0;
	private int m_iNumberOfMilestonesPerProjectPlan = 0;
	private int m_iNumberOfIssuesPerMilestone = 0;
	private int m_iNumberOfTasksPerIssue = 0;
	private int m_iNumberOfWorkEntriesPerTask = 0;

	public static void populateDatabase(String dbDriver, String dbUrl,
			String dbUser, String dbPassword, String dbSchema, String dbCatalog, String dbHost, String dbPort, String dbName,
			PopulateDbSettings settings, String adminLogonPassword) throws InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException, SQLException, ApplicationException {

		// The instance is discarded, so all effects come from the constructor chain.
		new PopulateDb(dbDriver, dbUrl, dbUser, dbPassword, dbSchema, dbCatalog, dbHost, dbPort, dbName, settings, adminLogonPassword);

	}

	protected PopulateDb(String dbDriver, String dbUrl, String dbUser,
			String dbPassword, String dbSchema, String dbCatalog, String dbHost, String dbPort, String dbName, PopulateDbSettings settings, String adminLogonPassword)
			throws InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException, SQLException, ApplicationException {

		super(dbDriver, dbUrl, dbUser, dbPassword, dbSchema, dbCatalog, dbHost, dbPort, dbName, settings, Locale.ENGLISH, adminLogonPassword, User.PASSWORD_IS_NOT_HASHED);

	}

	@Override
	public void doPopulation(
			IDatabase database, Connection cnSchema, String dbType, PopulateDbSettings settings, Locale localeId, Boolean isNewDemoDatabase)
			throws SQLException, ApplicationException, ClassNotFoundException {

		// The base population runs before the counts are read and the test data is added.
		super.doPopulation(database, cnSchema, dbType, settings, localeId, isNewDemoDatabase);

		// Store the number of components, users etc:
		m_iNumberOfComponents = settings.getNumberOfComponents();
		m_iNumberOfUsers = settings.getNumberOfUsers();
		m_iNumberOfProjectPlans = settings.getNumberOfProjectPlans();
		m_iNumberOfMilestonesPerProjectPlan = settings.getNumberOfMilestonesPerProjectPlan();
		m_iNumberOfIssuesPerMilestone = settings.getNumberOfIssuesPerMilestone();
		m_iNumberOfTasksPerIssue = settings.getNumberOfTasksPerIssue();
		m_iNumberOfWorkEntriesPerTask = settings.getNumberOfUsers();

		// Populate the database:
		createMediumSizedDatabase(database, cnSchema);

	}

	private void createMediumSizedDatabase(
			IDatabase database, Connection cnSchema)
			throws SQLException, ApplicationException {
		
		// The fixed seed gives the same sequence of random users, costs, components and durations
		// on every run. Adding, removing or reordering any m_random call shifts every value drawn
		// after it.
		m_random = new Random(m_lSeed);
		
		//Replace the default time zone with one that has the same raw offset 
		//and ID but no daylight saving time:
		TimeZone.setDefault(
			new SimpleTimeZone(
				(TimeZone.getDefault().getRawOffset()),                 //Raw offset
				(TimeZone.getDefault().getID()),  //Name 
				0, 0, 0, 0, 0, 0, 0, 0));

		//Get a new Calendar in the 'correct' TimeZone:
		GregorianCalendar gc = DateUtils.getNewUTCGregorianCalendar();

		// We want the WorkJournal and current start time/date to be last month:
		gc.add(Calendar.MONTH, -1);
		// m_ts is static and is advanced by each work entry, so it acts as one clock shared by all
		// users and tasks. Entries are laid out one after another in creation order.
		m_ts = new Timestamp(gc.getTime().getTime());
		
		//Create a Test component:
		Component.addNew(database, cnSchema, null, "Test",
				"Test component", null, true);
		
		// Create Users
		for (int iLoop = 1; iLoop <= m_iNumberOfUsers; iLoop++) {
			createUser(database, cnSchema, iLoop);
		}

		// Create Components
		for (int iLoop = 1; iLoop <= m_iNumberOfComponents; iLoop++) {
			// The names run from "Component 2" to "Component N+1".
			createComponent(database, cnSchema, iLoop+1);
		}

		// Create Project Plans
		for (int iLoop = 1; iLoop <= m_iNumberOfProjectPlans; iLoop++) {

			long lPPStartTime = TimeTrace.getStartTime();

			int iProjectPlanId = createProjectPlan(database, cnSchema, iLoop);

			// Create Milestones
			for (int iLoop1 = 1; iLoop1 <= m_iNumberOfMilestonesPerProjectPlan; iLoop1++) {

				long lMSStartTime = TimeTrace.getStartTime();

				int iMilestoneId = createMilestone(database, cnSchema, iLoop1,
						iProjectPlanId);

				// Create Issues that belong to this Milestone
				for (int iLoop2 = 1; iLoop2 <= m_iNumberOfIssuesPerMilestone; iLoop2++) {

					long lIssueStartTime = TimeTrace.getStartTime();

					int iIssueId = createIssue(database, cnSchema, iLoop2);

					// Assign the Issue to the Milestone
					Milestone.addIssueToMilestone(database, cnSchema, null,
							iMilestoneId, iIssueId);

					// Create Tasks with Work Entries for this Issue
					// Users are assigned to Tasks and each User has a Work
					// Entry attached to the Task
					int iTaskPosition;

					for (iTaskPosition = 1; iTaskPosition <= m_iNumberOfTasksPerIssue; iTaskPosition++) {
						createTask(database, cnSchema, iTaskPosition, iIssueId);
					}
					// After the loop, iTaskPosition is N + 1. The extra tasks therefore take
					// positions N + 2 and N + 3.
					iTaskPosition++;
					// Create a Task with no Planned Work
					createTaskWithNoPlannedWork(database, cnSchema, iTaskPosition, iIssueId);
					iTaskPosition++;
					// Create a Task not assigned to any User
					createTaskUnassigned(database, cnSchema, iTaskPosition, iIssueId);
					// Now commit
					database.commit(cnSchema);

					TimeTrace.trace(lIssueStartTime, "Issue: " + iLoop2
							+ " created.");
				}
				database.commit(cnSchema);

				TimeTrace.trace(lMSStartTime, "Milestone: " + iLoop1
						+ " created.");

			}
			database.commit(cnSchema);

			TimeTrace.trace(lPPStartTime, "Project Plan: " + iLoop
					+ " created.");

		}

		// Now commit
		database.commit(cnSchema);
	}

	// Create a user
	private static void createUser(
			IDatabase database, Connection cnSchema, int iLoop)
			throws SQLException, ApplicationException {
		
		String sUserName = "user" + String.valueOf(iLoop);

		Integer iNewUserId = User.createUser(database, cnSchema, null,
				sUserName, -1, -1, "", "John", "Smith-"
						+ String.valueOf(iLoop), null, null, null, null, null,
				null, null, null, null, null, null, "", User.PASSWORD_IS_NOT_HASHED);

		// The cost update below needs the new user's id.
		Assert.assertTrue(iNewUserId != null);
				
		//Set a random cost per hour for each user:
		User.updateCost(database, cnSchema, null, iNewUserId, m_random.nextInt(150)+50, 5000);
		
	}

	// Create a component
	private static void createComponent(
			IDatabase database, Connection cnSchema, int iLoop)
			throws SQLException, ApplicationException {
		
		Component.addNew(database, cnSchema, null, "Component "
				+ String.valueOf(iLoop), "This is component "
				+ String.valueOf(iLoop), null, true);
	}

	// Create a Project Plan
	private int createProjectPlan(
			IDatabase database, Connection cnSchema, int iLoop)
			throws SQLException, ApplicationException {
		
		// The start date is the current time rather than m_ts, so it differs between runs despite
		// the fixed seed.
		return com.valdalor.webapp.ketura.api.ProjectPlan.addNew(database, cnSchema, Locale.UK, null, "PP" + String.valueOf(iLoop), new Timestamp((new Date()).getTime()), Boolean.TRUE, true);
	}

	// Create a Milestone
	private int createMilestone(
			IDatabase database, Connection cnSchema, int iLoop, int iProjectPlanId) throws SQLException, ApplicationException {
		return Milestone.addNew(database, cnSchema, null,
				"MS" + String.valueOf(iLoop), new Timestamp((new Date())
						.getTime()), iProjectPlanId, true);
	}

	// Create an Issue
	private int createIssue(
			IDatabase database, Connection cnSchema, int iLoop) throws SQLException, ApplicationException {
		Integer iCreateUserId = 1000;
		String sSummary = "This is a summary" + String.valueOf(iLoop);
		String sDescription = "This is the description" + String.valueOf(iLoop);

		return com.valdalor.webapp.ketura.api.Issue.createIssue(database, cnSchema, iCreateUserId, sSummary,
				sDescription, 1, 1,
				1000 + m_random.nextInt(m_iNumberOfComponents - 1) + 1, null, "", null, null).getNewIssueId();
	}

	// Create a Task for a specific Issue and with a Work Entry
	private int createTask(
			IDatabase database, Connection cnSchema, int iLoop, Integer iIssueId) throws SQLException, ApplicationException {

		// Give the Task a random User ID
		Integer iUserId = getRandomUserId();

		Boolean bIsFixed = Boolean.FALSE;
		String sSummary = "This is a summary" + String.valueOf(iIssueId);
		String sDescription = "This is a description" + String.valueOf(iIssueId);
		// Random planned work per Task
		int iPlannedWorkInSeconds = m_random.nextInt(60000) + 1;

		int iTaskId = com.valdalor.webapp.ketura.api.Task.createTask(database, cnSchema, null, iUserId, iIssueId, bIsFixed, sSummary, (long) iPlannedWorkInSeconds, (long) iPlannedWorkInSeconds, iLoop, sDescription);

		// Now create Work Entries for this Task
		for (int iLoop1 = 1; iLoop1 < m_iNumberOfWorkEntriesPerTask; iLoop1++) {

			// 1 in a 100 chance of changing the Assigned User:
			if (m_random.nextInt(100) == 0) {
				Integer iNewUserId = getRandomUserId();
				// The previous user is passed along with the new one. The following entries on
				// this task are then booked to the new user.
				com.valdalor.webapp.ketura.api.Task.updateAssignedUser(database, cnSchema, null, iTaskId, iNewUserId, iUserId);
				iUserId = iNewUserId;
			}

			// Work entries are a random number of seconds:
			int iWorkInSeconds = m_random.nextInt(iPlannedWorkInSeconds) + 1;

			Integer iWorkEntyId = iLoop1;
			// Updating this means the next start date follows the last end date when
			// used in createWorkEntry:
			m_ts = createWorkEntry(database, cnSchema, iWorkEntyId, iTaskId, m_ts, iWorkInSeconds, iUserId);

		}

		return iTaskId;
	}

	private Integer getRandomUserId() {
		// The result ranges from 1000 to 1000 + users - 1. For example, 10 users gives 1000 to
		// 1009. nextInt throws if there are no users.
		return 1000 + m_random.nextInt(m_iNumberOfUsers);
	}

	// Create a Task not assigned to a User for a specific Issue
	private int createTaskUnassigned(
	        IDatabase database, Connection cnSchema, int iLoop, Integer iIssueId) throws SQLException, ApplicationException {

		// No User ID
		Integer iUserId = null;

		Boolean bIsFixed = Boolean.FALSE;
		String sSummary = "This is a summary" + String.valueOf(iIssueId);
		String sDescription = "This is a description" + String.valueOf(iIssueId);
		// Random planned work per Task
		int iPlannedWorkInSeconds = m_random.nextInt(60000);

		int iTaskId = com.valdalor.webapp.ketura.api.Task.createTask(database, cnSchema, null, iUserId, iIssueId, bIsFixed, sSummary, (long) iPlannedWorkInSeconds, (long) iPlannedWorkInSeconds, iLoop, sDescription);

		return iTaskId;
	}

	// Create a Task assigned to a random User for a specific Issue - planned work is
	// 0
	private int createTaskWithNoPlannedWork(
            IDatabase database, Connection cnSchema, int iLoop, Integer iIssueId) throws SQLException, ApplicationException {
		
		// Now assign a User ID
		Integer iUserId = getRandomUserId();

		Boolean bIsFixed = Boolean.FALSE;
		String sSummary = "This is a summary" + String.valueOf(iIssueId);
		String sDescription = "This is a description" + String.valueOf(iIssueId);
		// 0 minutes planned per Task
		int iPlannedWorkInSeconds = 0;

		int iTaskId = com.valdalor.webapp.ketura.api.Task.createTask(database, cnSchema, null, iUserId, iIssueId, bIsFixed, sSummary, (long) iPlannedWorkInSeconds, (long) iPlannedWorkInSeconds, iLoop, sDescription);

		return iTaskId;
	}

	// If we have been using a lot of work entries, set
	// the new starting time to the next day @ 1.00AM UTC otherwise
	// the new work entry starts at the given start time
	private Timestamp createWorkEntry(
			IDatabase database, Connection cnSchema, int itaskId, Integer iTaskId,
			Timestamp tStartTime, int iPlannedWorkInSeconds, Integer iUserId) throws SQLException, ApplicationException {

		GregorianCalendar gc = DateUtils.getNewUTCGregorianCalendar();
		gc.setTime(tStartTime);

		// After 80 Work Entries per User, move on to the next day:
		m_iCountOfWorkEntries++;
		// The day only advances once the count exceeds 80 times the user count. With 10 users that
		// is the 801st entry. The reset to 0 means it then happens every 801 entries.
		if (m_iCountOfWorkEntries > (80 * m_iNumberOfUsers)) {

			gc.add(Calendar.DAY_OF_YEAR, 1);
			// Only the hour is set, so minutes and seconds carry over from the previous start
			// time.
			gc.set(Calendar.HOUR_OF_DAY, 1);

			m_iCountOfWorkEntries = 0;

			tStartTime = new Timestamp(gc.getTime().getTime());
		}

		int iSeconds = iPlannedWorkInSeconds;
		gc.add(Calendar.SECOND, iSeconds);

		Timestamp tEndTime = new Timestamp(gc.getTime().getTime());

		com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(database, cnSchema, null, iUserId, iTaskId,
				tStartTime, tEndTime, false, true);

		// Only for tests, not for production: Update the end date of the most recently used time pool + time entry:
		updateUserPropertyWorkEntryLatestEndDate(database, cnSchema, iUserId, tEndTime);

		// Now get the next start time which is +0 to 599 seconds:
		gc.setTime(tEndTime);
		// The next start is 0 to 599 seconds after this end. Consecutive entries therefore never
		// overlap.
		gc.add(Calendar.SECOND, m_random.nextInt(600));

		return new Timestamp(gc.getTime().getTime());
	}

}
