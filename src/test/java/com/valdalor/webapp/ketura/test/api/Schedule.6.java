package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Expected-date scenarios for the scheduler. Each test builds its own project plan, gives user
 * 1000 and USER_ID_ONE availability and allocation from the plan start, and checks the dates as
 * day offsets from that start. Every Scheduler is obtained after all tasks exist, so it sees the
 * finished plan.
 */
public abstract class Schedule extends APIBaseTestCase {

	//----------------------------------------------------------------------
	// Test cases below.
	//----------------------------------------------------------------------

	public void testExpectedEndDateProjectPlanWithFractionalDayTaskUsersBeginTogetherCase6() throws SQLException, ApplicationException {
		// - Create a single project plan.
		// - Create two milestones within that project plan.
		// - Add issues to these milestones and create tasks against each issue.
		// - Give both users an availability of 8 and an allocation of 4 from
		//   the project plan start date.
		// - Test expected end date.

		Timestamp projectPlanStartDate = getProjectPlanStartDate();
		// Case 6 uses the name "EED PP 13" while the other two share "EED PP 14". The tests look
		// the plan up by id only.
		Integer projectPlanId = createProjectPlan("EED PP 13", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
		Integer availability = 8;
		Integer allocation = 4;
		// In this call 1000 takes the place of USER_ID_ONE below, so it is the second user's id.
		// Both users get the same values here.
		setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availability, allocation, projectPlanStartDate, 1000, projectPlanId);
		availability = 8;
		allocation = 4;
		setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availability, allocation, projectPlanStartDate, USER_ID_ONE, projectPlanId);

		// Case 6 passes true here; the two-milestone cases below pass false.
		Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);

		Integer issueId1 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId1);
		// User 1000 has 8 + 4 = 12 task hours on issueId1, and USER_ID_ONE has 2 + 4 + 8 = 14.
		// Both are expected to end on day 1.
		createTask(issueId1, HOURS_IN_SECONDS_8, 1000);
		createTask(issueId1, HOURS_IN_SECONDS_4, 1000);
		createTask(issueId1, HOURS_IN_SECONDS_2, USER_ID_ONE);
		createTask(issueId1, HOURS_IN_SECONDS_4, USER_ID_ONE);
		createTask(issueId1, HOURS_IN_SECONDS_8, USER_ID_ONE);

		Integer issueId2 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId2);
		// User 1000 has 4 more hours here. The asserts expect this issue to start on day 1, when
		// issueId1 ends, and to end on day 2.
		createTask(issueId2, HOURS_IN_SECONDS_2, 1000);
		createTask(issueId2, HOURS_IN_SECONDS_2, 1000);

		Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", true);
		Integer issueId3 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId2, issueId3);
		// This 4-hour task is expected to start and end on day 2, after milestoneId's work for
		// user 1000.
		createTask(issueId3, HOURS_IN_SECONDS_4, 1000);

		Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(2), 
				schedule.getMilestoneExpectedEndDate(milestoneId, false));

		// The scheduler is rebuilt before each group of asserts. The same dates must then hold
		// whether a value is asked for first or after other queries on the same instance.
		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, false));

		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(2), 
				schedule.getMilestoneExpectedEndDate(milestoneId, false));
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(2), 
				schedule.getMilestoneExpectedEndDate(milestoneId2, false));
		// The plan's end date is the latest end of its milestones; here all of them end on day 2.
		assertEquals(addDaysToProjectPlanStartDate(2), schedule.getProjectPlanExpectedEndDate(false));

		// From here on, the asserts pass a user id, so each user's share of an issue is dated
		// separately.
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1), 
				schedule.getIssueExpectedEndDate(issueId1, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1), 
				schedule.getIssueExpectedEndDate(issueId1, milestoneId, USER_ID_ONE, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(2), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(2), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, 1000, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), 
				schedule.getIssueExpectedStartDate(issueId1, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), 
				schedule.getIssueExpectedStartDate(issueId1, milestoneId, USER_ID_ONE, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(1), 
				schedule.getIssueExpectedStartDate(issueId2, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(2), 
				schedule.getIssueExpectedStartDate(issueId3, milestoneId2, 1000, false));
	}

	public void testExpectedEndDateProjectPlanWithTwoMilestonesUserBeginTogetherCase1() throws SQLException, ApplicationException {
		// - Create a single project plan.
		// - Create two milestones within that project plan.
		// - Add issues to these milestones and create tasks against each issue.
		// - Give one user an availability of 8 and an allocation of 10, and the
		//   other an availability of 8 and an allocation of 15, from the
		//   project plan start date.
		// - Test expected end date.

		Timestamp projectPlanStartDate = getProjectPlanStartDate();
		// This is the same work as Case 2, except that issueId3 has no task for USER_ID_ONE and
		// user 1000's allocation is 10, not 15. The dates asserted for user 1000 are the same in
		// both cases.
		Integer projectPlanId = createProjectPlan("EED PP 14", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
		Integer availability = 8;
		Integer allocation = 10;
		setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availability, allocation, projectPlanStartDate, 1000, projectPlanId);
		availability = 8;
		allocation = 15;
		setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availability, allocation, projectPlanStartDate, USER_ID_ONE, projectPlanId);

		Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", false);

		Integer issueId1 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId1);
		// User 1000: 32 + 16 = 48 hours on issueId1, asserted to end on day 6. That is 48 / 8, the
		// availability. USER_ID_ONE: 8 + 16 + 32 = 56 hours, asserted to end on day 7.
		createTask(issueId1, HOURS_IN_SECONDS_32, 1000);
		createTask(issueId1, HOURS_IN_SECONDS_16, 1000);
		createTask(issueId1, HOURS_IN_SECONDS_8, USER_ID_ONE);
		createTask(issueId1, HOURS_IN_SECONDS_16, USER_ID_ONE);
		createTask(issueId1, HOURS_IN_SECONDS_32, USER_ID_ONE);

		Integer issueId2 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId2);
		// These are 16 hours for user 1000, starting on day 6 and ending on day 8. The milestone
		// therefore ends on day 8, the later of issueId1's day 7 and this day 8.
		createTask(issueId2, HOURS_IN_SECONDS_8, 1000);
		createTask(issueId2, HOURS_IN_SECONDS_8, 1000);

		Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", false);
		Integer issueId3 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId2, issueId3);
		// These are 16 hours for user 1000, starting on day 8 and ending on day 10. That also
		// makes day 10 the plan's end.
		createTask(issueId3, HOURS_IN_SECONDS_16, 1000);

		Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getMilestoneExpectedEndDate(milestoneId, false));

		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		// This checks milestoneId2's issue against a fresh scheduler before any query on
		// milestoneId is made on it.
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, false));

		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getMilestoneExpectedEndDate(milestoneId, false));
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(10), 
				schedule.getMilestoneExpectedEndDate(milestoneId2, false));
		assertEquals(addDaysToProjectPlanStartDate(10), schedule.getProjectPlanExpectedEndDate(false));

		// USER_ID_ONE finishes issueId1 a day later than user 1000 (day 7 vs day 6). The
		// issue-level date checked on line 133 still follows user 1000's chain through issueId2.
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6), 
				schedule.getIssueExpectedEndDate(issueId1, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(7), 
				schedule.getIssueExpectedEndDate(issueId1, milestoneId, USER_ID_ONE, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(10), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, 1000, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), 
				schedule.getIssueExpectedStartDate(issueId1, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), 
				schedule.getIssueExpectedStartDate(issueId1, milestoneId, USER_ID_ONE, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(6), 
				schedule.getIssueExpectedStartDate(issueId2, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedStartDate(issueId3, milestoneId2, 1000, false));
	}

	public void testExpectedEndDateProjectPlanWithTwoMilestonesUserBeginTogetherCase2() throws SQLException, ApplicationException {
		// - Create a single project plan.
		// - Create two milestones within that project plan.
		// - Add issues to these milestones and create tasks against each issue.
		// - Give both users an availability of 8 and an allocation of 15 from
		//   the project plan start date.
		// - Test expected end date.

		Timestamp projectPlanStartDate = getProjectPlanStartDate();
		Integer projectPlanId = createProjectPlan("EED PP 14", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
		Integer availability = 8;
		Integer allocation = 15;
		setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availability, allocation, projectPlanStartDate, 1000, projectPlanId);
		availability = 8;
		allocation = 15;
		setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availability, allocation, projectPlanStartDate, USER_ID_ONE, projectPlanId);

		Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", false);

		Integer issueId1 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId1);
		createTask(issueId1, HOURS_IN_SECONDS_32, 1000);
		createTask(issueId1, HOURS_IN_SECONDS_16, 1000);
		createTask(issueId1, HOURS_IN_SECONDS_8, USER_ID_ONE);
		createTask(issueId1, HOURS_IN_SECONDS_16, USER_ID_ONE);
		createTask(issueId1, HOURS_IN_SECONDS_32, USER_ID_ONE);

		Integer issueId2 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId2);
		createTask(issueId2, HOURS_IN_SECONDS_8, 1000);
		createTask(issueId2, HOURS_IN_SECONDS_8, 1000);

		Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", false);
		Integer issueId3 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId2, issueId3);
		createTask(issueId3, HOURS_IN_SECONDS_16, 1000);
		// USER_ID_ONE's 32 hours are asserted to start on day 7, when that user's 56 hours on
		// issueId1 end. They end on day 11, which is 7 + 32 / 8.
		createTask(issueId3, HOURS_IN_SECONDS_32, USER_ID_ONE);

		Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		// Without a user, an issue ends when its last user does. For issueId1 that is day 7
		// (USER_ID_ONE), not day 6 (user 1000).
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7), 
				schedule.getIssueExpectedEndDate(issueId1, milestoneId, false));
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, false));

		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		// issueId3 ends on day 11 because of USER_ID_ONE, although user 1000's part ends on day 10
		// (line 245).
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(11), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, false));

		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		// Milestone dates are asked for on a fresh scheduler here, before any issue query has been
		// made on it.
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getMilestoneExpectedEndDate(milestoneId, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(11), 
				schedule.getMilestoneExpectedEndDate(milestoneId2, false));
		// The plan ends when its last milestone ends: day 11, set by USER_ID_ONE's task on
		// issueId3.
		assertEquals(addDaysToProjectPlanStartDate(11), schedule.getProjectPlanExpectedEndDate(false));

		// This repeats all the earlier asserts on one instance, so that the results don't depend
		// on the order of the queries.
		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7), 
				schedule.getIssueExpectedEndDate(issueId1, milestoneId, false));
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, false));
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(11), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getMilestoneExpectedEndDate(milestoneId, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(11), 
				schedule.getMilestoneExpectedEndDate(milestoneId2, false));
		assertEquals(addDaysToProjectPlanStartDate(11), schedule.getProjectPlanExpectedEndDate(false));

		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6), 
				schedule.getIssueExpectedEndDate(issueId1, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(7), 
				schedule.getIssueExpectedEndDate(issueId1, milestoneId, USER_ID_ONE, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(10), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, 1000, false));
		assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(11), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, USER_ID_ONE, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), 
				schedule.getIssueExpectedStartDate(issueId1, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), 
				schedule.getIssueExpectedStartDate(issueId1, milestoneId, USER_ID_ONE, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(6), 
				schedule.getIssueExpectedStartDate(issueId2, milestoneId, 1000, false));
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedStartDate(issueId3, milestoneId2, 1000, false));
		// USER_ID_ONE starts issueId3 on day 7, a day before user 1000 does (day 8). Each user's
		// start follows only that user's own earlier work.
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(7), 
				schedule.getIssueExpectedStartDate(issueId3, milestoneId2, USER_ID_ONE, false));
	}

}
