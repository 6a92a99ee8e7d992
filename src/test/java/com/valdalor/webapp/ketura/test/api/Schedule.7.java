package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Schedule tests
 */
public abstract class Schedule extends APIBaseTestCase
{
  /**
   * Three milestones with tasks spread over three users, checking issue, milestone and plan end
   * dates and per-user start and end dates. Dates are whole days after the plan start date, so day
   * 0 is the start itself.
   */
  public void testExpectedEndDateProjectComplexCase() throws SQLException, ApplicationException
  {
    // create project
    Timestamp projectStartDate =  getProjectPlanStartDate();
    Integer projectPlanIID = createProjectPlan("EED PP 15", projectStartDate, PROJECT_PLAN_ACTIVE);
    // set allocation and availability for all users
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, Integer.valueOf(8), Integer.valueOf(15), projectStartDate, 1000, projectPlanIID );
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, Integer.valueOf(8), Integer.valueOf(15), projectStartDate, USER_ID_ONE, projectPlanIID );
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, Integer.valueOf(8), Integer.valueOf(15), projectStartDate, USER_ID_TWO, projectPlanIID );
    // create milestones
    Integer milestoneOneIId = createMilestone(projectPlanIID, "EED MS 1", false);
    // create issues per milestone
    Integer issueOneIId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneOneIId, issueOneIId);
    // create tasks
    createTask(issueOneIId, HOURS_IN_SECONDS_16, 1000);
    createTask(issueOneIId, HOURS_IN_SECONDS_8, 1000);
    createTask(issueOneIId, HOURS_IN_SECONDS_8, USER_ID_ONE);
    createTask(issueOneIId, HOURS_IN_SECONDS_16, USER_ID_ONE);
    createTask(issueOneIId, HOURS_IN_SECONDS_8, USER_ID_ONE);
    createTask(issueOneIId, HOURS_IN_SECONDS_8, USER_ID_TWO);

    // create issue
    Integer issueTwoIId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneOneIId, issueTwoIId);
    // create tasks
    createTask(issueTwoIId, HOURS_IN_SECONDS_8, USER_ID_TWO);

    // create milestone
    Integer milestoneTwoIId = createMilestone(projectPlanIID, "EED MS 2", false);
    // create issues per milestone
    Integer issueThreeIId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneTwoIId, issueThreeIId);
    // create tasks
    createTask(issueThreeIId, HOURS_IN_SECONDS_24, 1000);
    createTask(issueThreeIId, HOURS_IN_SECONDS_16, USER_ID_ONE );
    createTask(issueThreeIId, HOURS_IN_SECONDS_24, USER_ID_TWO );

    // create issue
    Integer issueFourIId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneTwoIId, issueFourIId);
    // create tasks
    createTask(issueFourIId, HOURS_IN_SECONDS_8, USER_ID_ONE);

    // create milestone
    Integer milestoneThreeIId = createMilestone(projectPlanIID, "EED MS 3", true);
    // create issues per milestone
    Integer issueFiveIId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneThreeIId, issueFiveIId );
    // create tasks
    createTask(issueFiveIId, HOURS_IN_SECONDS_16, 1000);
    createTask(issueFiveIId, HOURS_IN_SECONDS_8, USER_ID_ONE );
    createTask(issueFiveIId, HOURS_IN_SECONDS_8, USER_ID_TWO);

    // Each block below builds a new scheduler, so every query runs against freshly computed state.
    Scheduler schedule;
    // without respecting availability
    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId,  false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueTwoIId, milestoneOneIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(6), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneTwoIId,  false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedEndDate(issueFourIId, milestoneTwoIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(9), schedule.getIssueExpectedEndDate(issueFiveIId, milestoneThreeIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    // A milestone's end date is the latest end date of its issues: issue one's day 4 beats issue
    // two's day 2.
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getMilestoneExpectedEndDate(milestoneOneIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getMilestoneExpectedEndDate(milestoneTwoIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(9), schedule.getMilestoneExpectedEndDate(milestoneThreeIId,  false));
    // The plan ends when its last milestone ends: day 9, from user 1000's 16 hours in issue five
    // starting on day 7.
    assertEquals(addDaysToProjectPlanStartDate(9), schedule.getProjectPlanExpectedEndDate( false));
    
    // From here one scheduler instance answers every query. The values must match the fresh
    // instances above, so the results must not depend on the order or number of earlier queries on
    // the same instance.
    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueTwoIId, milestoneOneIId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(6), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneTwoIId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedEndDate(issueFourIId, milestoneTwoIId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(9), schedule.getIssueExpectedEndDate(issueFiveIId, milestoneThreeIId, false));

    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getMilestoneExpectedEndDate(milestoneOneIId, false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getMilestoneExpectedEndDate(milestoneTwoIId, false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(9), schedule.getMilestoneExpectedEndDate(milestoneThreeIId, false));
    assertEquals(addDaysToProjectPlanStartDate(9), schedule.getProjectPlanExpectedEndDate( false));

    // Per-user end dates for issue one are each user's own hours at 8 per day. User 1000 has 16 +
    // 8 = 24 hours, giving day 3. User one has 8 + 16 + 8 = 32, giving day 4. User two has 8,
    // giving day 1. The issue's own end date is the latest of these: day 4.
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(3), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(4), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId, USER_ID_TWO, false));
    // Issue two starts on day 1 for user two, straight after that user's 8 hours in issue one. It
    // does not wait for issue one to end on day 4.
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueTwoIId, milestoneOneIId, USER_ID_TWO, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneTwoIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneTwoIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(5), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneTwoIId, USER_ID_TWO, false));
    // Within milestone two, user one's issue four work follows issue three. It starts on day 6 and
    // ends on day 7 after 8 hours, which sets the milestone end.
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedEndDate(issueFourIId, milestoneTwoIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(9), schedule.getIssueExpectedEndDate(issueFiveIId, milestoneThreeIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(8), schedule.getIssueExpectedEndDate(issueFiveIId, milestoneThreeIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(8), schedule.getIssueExpectedEndDate(issueFiveIId, milestoneThreeIId, USER_ID_TWO, false));

    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueOneIId, milestoneOneIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueOneIId, milestoneOneIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueOneIId, milestoneOneIId, USER_ID_TWO, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedStartDate(issueTwoIId, milestoneOneIId, USER_ID_TWO, false));
    // In a milestone created with false, each user starts as soon as their own earlier work is
    // done, not when the previous milestone ends. User 1000 starts on day 3, user one on day 4
    // (shown in the next assertion) and user two on day 2, all before milestone one's day 4 end.
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(3), schedule.getIssueExpectedStartDate(issueThreeIId, milestoneTwoIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(4), schedule.getIssueExpectedStartDate(issueThreeIId, milestoneTwoIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedStartDate(issueThreeIId, milestoneTwoIId, USER_ID_TWO, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(6), schedule.getIssueExpectedStartDate(issueFourIId, milestoneTwoIId, USER_ID_ONE, false));
    // Every user starts issue five on day 7, when milestone two ends, even user two, whose
    // milestone two work ended on day 5. The only difference in how milestone three was created is
    // the true flag, so these three assertions pin down what that flag changes.
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedStartDate(issueFiveIId, milestoneThreeIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedStartDate(issueFiveIId, milestoneThreeIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedStartDate(issueFiveIId, milestoneThreeIId, USER_ID_TWO, false));
  }

  /**
   * Four milestones where some users have no work in earlier milestones. Users with nothing
   * earlier start at day 0, or at the previous milestone's end for the milestone created with
   * true.
   */
  public void testExpectedEndDateProjectUsersNotHavingWorkOnPreviousMilestone() throws SQLException, ApplicationException
  {
    // create project

    Timestamp projectStartDate =  getProjectPlanStartDate();
    Integer projectPlanIID = createProjectPlan("EED PP 15", projectStartDate, PROJECT_PLAN_ACTIVE);
    // set allocation and availability for all users
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn,  Integer.valueOf(8), Integer.valueOf(15), projectStartDate, 1000, projectPlanIID );
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn,  Integer.valueOf(8), Integer.valueOf(15), projectStartDate, USER_ID_ONE, projectPlanIID );
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn,  Integer.valueOf(8), Integer.valueOf(15), projectStartDate, USER_ID_TWO, projectPlanIID );
    // User three needs availability and allocation set here even though that user's first task is
    // in milestone three.
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn,  Integer.valueOf(8), Integer.valueOf(15), projectStartDate, USER_ID_THREE, projectPlanIID );
    // create milestones

    Integer milestoneOneIId = createMilestone(projectPlanIID, "EED MS 1", false);
    // create issues per milestone
    Integer issueOneIId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneOneIId,  issueOneIId);
    // create tasks
    createTask(issueOneIId, HOURS_IN_SECONDS_8, 1000);
    createTask(issueOneIId, HOURS_IN_SECONDS_16, 1000);
    createTask(issueOneIId, HOURS_IN_SECONDS_8, USER_ID_ONE);


    // create milestone
    Integer milestoneTwoIId = createMilestone(projectPlanIID, "EED MS 2", false);
    // create issues per milestone
    Integer issueTwoIId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneTwoIId,  issueTwoIId);
    // create tasks
    createTask(issueTwoIId, HOURS_IN_SECONDS_8, 1000);
    createTask(issueTwoIId, HOURS_IN_SECONDS_16, USER_ID_ONE );
    createTask(issueTwoIId, HOURS_IN_SECONDS_16, USER_ID_TWO);

    // create milestone
    Integer milestoneThreeIId = createMilestone(projectPlanIID, "EED MS 3", true);
    // create issues per milestone
    Integer issueThreeIId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneThreeIId,  issueThreeIId);
    // create tasks
    createTask(issueThreeIId, HOURS_IN_SECONDS_24, 1000);
    createTask(issueThreeIId, HOURS_IN_SECONDS_16, USER_ID_TWO);
    createTask(issueThreeIId, HOURS_IN_SECONDS_8, USER_ID_THREE);



    // create milestone
    Integer milestoneFourIId = createMilestone(projectPlanIID, "EED MS 4", false);
    // create issues per milestone
    Integer issueFourIId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneFourIId,  issueFourIId);
    // create tasks
    createTask(issueFourIId, HOURS_IN_SECONDS_16, 1000);
    createTask(issueFourIId, HOURS_IN_SECONDS_8, USER_ID_ONE);
    createTask(issueFourIId, HOURS_IN_SECONDS_16, USER_ID_TWO );
    createTask(issueFourIId, HOURS_IN_SECONDS_16 , USER_ID_THREE);
    createTask(issueFourIId, HOURS_IN_SECONDS_24 , USER_ID_THREE);

    Scheduler schedule;

    // without respecting availability
    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(3), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    // User two has no work in milestone one, so it starts at day 0 and ends on day 2. User 1000
    // carries 24 hours from milestone one, so it starts on day 3 and ends on day 4.
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getIssueExpectedEndDate(issueTwoIId, milestoneTwoIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    // Milestone three, created with true, starts on day 4 when milestone two ends. User three has
    // no earlier work, yet still starts there and ends on day 5 (8 hours). User 1000 needs 24
    // hours and ends on day 7.
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneThreeIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    // Day 10 comes from user three. That user's milestone three work, 8 hours from day 4, ends on
    // day 5. Then 16 + 24 = 40 hours in issue four take 5 more days. Starting everyone at
    // milestone three's day 7 end would give 12 instead. User 1000 ends on day 9 (7 + 2) and users
    // one and two on day 8.
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10), schedule.getIssueExpectedEndDate(issueFourIId, milestoneFourIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(3), schedule.getMilestoneExpectedEndDate(milestoneOneIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getMilestoneExpectedEndDate(milestoneTwoIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getMilestoneExpectedEndDate(milestoneThreeIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(10), schedule.getMilestoneExpectedEndDate(milestoneFourIId,  false));

    // The plan end equals milestone four's day 10, the latest of all milestone ends.
    assertEquals(addDaysToProjectPlanStartDate(10), schedule.getProjectPlanExpectedEndDate( false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(3), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getIssueExpectedEndDate(issueTwoIId, milestoneTwoIId,  false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneThreeIId,  false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10), schedule.getIssueExpectedEndDate(issueFourIId, milestoneFourIId,  false));

    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(3), schedule.getMilestoneExpectedEndDate(milestoneOneIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getMilestoneExpectedEndDate(milestoneTwoIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getMilestoneExpectedEndDate(milestoneThreeIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(10), schedule.getMilestoneExpectedEndDate(milestoneFourIId,  false));

    assertEquals(addDaysToProjectPlanStartDate(10), schedule.getProjectPlanExpectedEndDate( false));

  }
  /**
   * Builds user info for a plan with no availability or allocation set, for a user not set up on
   * it.
   */
  public void  testUserInfoEmptyProjectPlanAttemptingToGetAllocationForNonExistentUser() throws ApplicationException, SQLException
  {
    final int nonExistentUserIId = 1000;
    Integer projectPlanIID = createProjectPlan("EED PP 20", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
    ArrayList userList = new ArrayList(1);
    userList.add(Integer.valueOf(nonExistentUserIId));
    com.valdalor.webapp.ketura.api.scheduler.UsersInfo usersInfo = new com.valdalor.webapp.ketura.api.scheduler.UsersInfo(getDatabaseInstance(), m_cn, projectPlanIID, userList, null);
    // Allocation is a double, so it is compared against 0 with a tolerance of 0.02 rather than
    // exactly.
    assertEquals("Should return 0 allocation for non existent user", 0.0d, usersInfo.getAllocation(1, 50.0,  usersInfo.getProjectPlanId()), 0.02d);


  }
}
