package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Abstract, so these tests run only through a concrete subclass. Plan, milestone, issue and task
 * helpers, m_cn, getDatabaseInstance and the HOURS_IN_SECONDS_ constants are inherited. Every
 * expected date is a whole-day offset from getProjectPlanStartDate, with day 0 being the start day
 * itself. Each test reads the issue, milestone and plan dates, then takes a fresh scheduler and
 * reads them again in another order, so the answers must not depend on which query a scheduler
 * answered first.
 */
public abstract class Schedule extends APIBaseTestCase

{    
    /** 
     * Test getting the expected end date for a project plan with a single milestone,
     * single issue, and single task. 
     * Case 1: Available hours (8 hours), allocated hours (2 hours), task duration (4 hours)
     *         
     * @throws SQLException 
     * @throws ApplicationException 
     */
    public void testExpectedEndDateProjectPlanWithFractionalDayTaskUsersBeginTogetherCase1() throws SQLException, ApplicationException 
    {
        // Plan start date.
        Timestamp projectPlanStartDate = getProjectPlanStartDate();
        
        // Create a new empty project plan.
        Integer projectPlanId = createProjectPlan("EED PP 10", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
        
        // Create a milestone.
        Integer milestoneId1 = createMilestone(projectPlanId, "EED MS 1", true);
        
        // Create an issue for the milestone.
        Integer issueId1 = createIssue();
        // The issue has to be attached to the milestone before the scheduler is built, or the
        // milestone and plan have no work to date. The same 1000 is passed here, to createTask, to
        // setAvailabilityAndAllocation and to the per-user queries; keep them all equal.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId1, issueId1);
        
        // Create a task of 4 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_4, 1000);
        
        // Project plan user information.
        Integer availableHoursPerDay = 8;
        // The asserted dates follow the 8 available hours, not the 2 allocated ones. A 4-hour task
        // fills half of day 0, so it ends on day 0. At 2 hours a day it would take two days and
        // end on day 1. Availability is set here after the task exists, while cases 3 to 5 set it
        // first; the same rule is expected either way.
        Integer allocatedHoursPerDay = 2;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay, allocatedHoursPerDay, projectPlanStartDate, 1000, projectPlanId);
        
        // Get the scheduler for the project plan.
        Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Get the scheduler.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(0), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Validate the expected end date of the project plan is equal to the milestone.
        assertEquals(addDaysToProjectPlanStartDate(0), schedule.getProjectPlanExpectedEndDate(false));
        
        // Get the scheduler again.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(0), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Validate the expected end date of the project plan.
        assertEquals(addDaysToProjectPlanStartDate(0), schedule.getProjectPlanExpectedEndDate(false));
        
        // User expected end date. (Should be same as issue)
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, 1000, false));
        
        // Validate the user expected start date for the issue.
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueId1, milestoneId1, 1000, false));
        
    }
    
    /** 
     * Test getting the expected end date for a project plan with a single milestone,
     * single issue, and single task. 
     * Case 2: Available hours (8 hours), allocated hours (2 hours), task duration (12 hours)
     *         
     * @throws SQLException 
     * @throws ApplicationException 
     */
    public void testExpectedEndDateProjectPlanWithFractionalDayTaskUsersBeginTogetherCase2() throws SQLException, ApplicationException 
    {
        // Plan start date.
        Timestamp projectPlanStartDate = getProjectPlanStartDate();
        
        // Create a new empty project plan.
        Integer projectPlanId = createProjectPlan("EED PP 10", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
        
        // Create a milestone.
        Integer milestoneId1 = createMilestone(projectPlanId, "EED MS 1", true);
        
        // Create an issue for the milestone.
        Integer issueId1 = createIssue();
        // Attach before the scheduler is fetched; the milestone and plan dates below come only
        // from issues linked to it.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId1, issueId1);
        
        // Create a task of 12 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_12, 1000);
        
        // Project plan user information.
        Integer availableHoursPerDay = 8;
        // Worked example: 12 hours at 8 hours a day is 8 hours on day 0 and 4 on day 1. The issue,
        // milestone and plan therefore end on day 1, while the user's start stays day 0. Dividing
        // by the 2 allocated hours would give six days instead.
        Integer allocatedHoursPerDay = 2;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay, allocatedHoursPerDay, projectPlanStartDate, 1000, projectPlanId);
        
        // Get the scheduler for the project plan.
        Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Get the scheduler.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Validate the expected end date of the project plan is equal to the milestone.
        assertEquals(addDaysToProjectPlanStartDate(1), schedule.getProjectPlanExpectedEndDate(false));
        
        // Get the scheduler again.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Validate the expected end date of the project plan.
        assertEquals(addDaysToProjectPlanStartDate(1), schedule.getProjectPlanExpectedEndDate(false));
        
        // User expected end date. (Should be same as issue)
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, 1000, false));
        
        // Validate the user expected start date for the issue.
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueId1, milestoneId1, 1000, false));
        
    }
    
    /** 
     * Test getting the expected end date for a project plan with two milestones,
     * two issues, each having a single task. 
     * Case 3: Available hours (8 hours), allocated hours (4 hours), task1 duration (12 hours),
     *                                                               task2 duration (8 hours)
     *         
     * @throws SQLException 
     * @throws ApplicationException 
     */
    public void testExpectedEndDateProjectPlanWithFractionalDayTaskUsersBeginTogetherCase3() throws SQLException, ApplicationException 
    {
        // Plan start date.
        Timestamp projectPlanStartDate = getProjectPlanStartDate();
        
        // Create a new empty project plan.
        Integer projectPlanId = createProjectPlan("EED PP 11", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
        
        // Project plan user information.
        Integer availableHoursPerDay = 8;
        // Worked example: issue 1 needs 12 hours, which is all of day 0 and 4 hours of day 1, so
        // it ends on day 1. Issue 2 needs 8 hours: the 4 left on day 1 and 4 on day 2. It starts
        // on day 1 and ends on day 2, and the plan ends with it. At 4 allocated hours a day, issue
        // 1 alone would already run to day 2.
        Integer allocatedHoursPerDay = 4;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay, allocatedHoursPerDay, projectPlanStartDate, 1000, projectPlanId);
        
        // Create the first milestone.
        Integer milestoneId1 = createMilestone(projectPlanId, "EED MS 1", true);
        
        // Create an issue for the milestone.
        Integer issueId1 = createIssue();
        // Milestone 1 is created before milestone 2. The asserted start of issue 2 on day 1 rests
        // on all of issue 1's work for user 1000 being placed first.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId1, issueId1);
        
        // Create a task of 12 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_12, 1000);
        
        // Create the second milestone.
        Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", true);
        
        // Create an issue for the milestone.
        Integer issueId2 = createIssue();
        // Issue 2 belongs to the same user as issue 1, so its 8 hours begin where issue 1's 12
        // stop, not on day 0.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId2, issueId2);
        
        // Create a task of 8 hours for the issue.
        createTask(issueId2, HOURS_IN_SECONDS_8, 1000);
        
        // Get the scheduler for the project plan.
        Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Get the scheduler.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueId2, milestoneId2, false));
        
        // Get the scheduler.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueId2, milestoneId2, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getMilestoneExpectedEndDate(milestoneId2, false));
        
        // Validate the expected end date of the project plan.
        assertEquals(addDaysToProjectPlanStartDate(2), schedule.getProjectPlanExpectedEndDate(false));
        
        // User expected end date. (Should be same as issue)
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, 1000, false));
        
        // User expected end date. (Should be same as issue)
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueId2, milestoneId2, 1000, false));
        
        // Validate the user expected start date for the issue.
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueId1, milestoneId1, 1000, false));
        
        // Validate the user expected start date for the issue.
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedStartDate(issueId2, milestoneId2, 1000, false));
    }
    
    /** 
     * Test getting the expected end date for a project plan with two milestones,
     * two issues. 
     * First issue has tasks of 4 and 8 hours.
     * Second issue has a task of 8 hours.
     * Case 4: Available hours (8 hours), allocated hours (3 hours), task1 duration (4 hours),
     *                                                               task2 duration (8 hours),
     *                                                               task3 duration (8 hours)
     *         
     * @throws SQLException 
     * @throws ApplicationException 
     */
    public void testExpectedEndDateProjectPlanWithFractionalDayTaskUsersBeginTogetherCase4() throws SQLException, ApplicationException 
    {
        // Plan start date.
        Timestamp projectPlanStartDate = getProjectPlanStartDate();
        
        // Create a new empty project plan.
        Integer projectPlanId = createProjectPlan("EED PP 12", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
        
        // Project plan user information.
        Integer availableHoursPerDay = 8;
        // Worked example: issue 1 has two tasks, 4 + 8 = 12 hours, so the tasks of one issue add
        // up and it ends on day 1, as in case 3. Issue 2 adds 8 hours for 20 in all: 4 hours on
        // day 1 and 4 on day 2. It starts on day 1 and ends on day 2. The 3 allocated hours are
        // not what the dates follow; 12 hours at 3 a day would take four days.
        Integer allocatedHoursPerDay = 3;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay, allocatedHoursPerDay, projectPlanStartDate, 1000, projectPlanId);
        
        // Create the first milestone.
        Integer milestoneId1 = createMilestone(projectPlanId, "EED MS 1", true);
        
        // Create an issue for the milestone.
        Integer issueId1 = createIssue();
        // Both 4- and 8-hour tasks go to user 1000 on this one issue; splitting them across users
        // would change the expected end of issue 1.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId1, issueId1);
        
        // Create a task of 4 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_4, 1000);
        
        // Create a task of 8 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_8, 1000);
        
        // Create the second milestone.
        Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", true);
        
        // Create an issue for the milestone.
        Integer issueId2 = createIssue();
        // Only user 1000 works on issue 2, so its start on day 1 depends on user 1000's 12 hours
        // on issue 1.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId2, issueId2);
        
        // Create a task of 8 hours for the issue.
        createTask(issueId2, HOURS_IN_SECONDS_8, 1000);
        
        // Get the scheduler for the project plan.
        Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Get the scheduler.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueId2, milestoneId2, false));
        
        // Get the scheduler.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getMilestoneExpectedEndDate(milestoneId2, false));
        
        // Validate the expected end date of the project plan.
        assertEquals(addDaysToProjectPlanStartDate(2), schedule.getProjectPlanExpectedEndDate(false));
        
        // Get the scheduler again.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueId2, milestoneId2, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getMilestoneExpectedEndDate(milestoneId2, false));
        
        // Validate the expected end date of the project plan.
        assertEquals(addDaysToProjectPlanStartDate(2), schedule.getProjectPlanExpectedEndDate(false));
        
        // User expected end date. (Should be same as issue)
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, 1000, false));
        
        // User expected end date. (Should be same as issue)
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueId2, milestoneId2, 1000, false));
        
        // Validate the user expected start date for the issue.
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueId1, milestoneId1, 1000, false));
        
        // Validate the user expected start date for the issue.
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedStartDate(issueId2, milestoneId2, 1000, false));
    }
    
    /** 
     * Test getting the expected end date for a project plan with two milestones,
     * two issues. 
     * First issue has tasks of 4 and 8 hours for the first user and 8 hours for the second user.
     * Second issue has a task of 8 hours.
     * Case 5: Available hours (8 hours), allocated hours (3 hours), task1 duration (4 hours),
     *                                                               task2 duration (8 hours),
     *                                                               task3 duration (8 hours)
     *         
     * @throws SQLException 
     * @throws ApplicationException 
     */
    public void testExpectedEndDateProjectPlanWithFractionalDayTaskUsersBeginTogetherCase5() throws SQLException, ApplicationException 
    {
        // Plan start date.
        Timestamp projectPlanStartDate = getProjectPlanStartDate();
        
        // Create a new empty project plan.
        Integer projectPlanId = createProjectPlan("EED PP 12", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
        
        // Project plan user information.
        Integer availableHoursPerDay1 = 8;
        // Two users are set up with the same 8 available and 3 allocated hours. User 1000 still
        // carries 4 + 8 = 12 hours on issue 1 and 8 on issue 2, exactly as in case 4. USER_ID_ONE
        // has only 8 hours on issue 1.
        Integer allocatedHoursPerDay1 = 3;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay1, allocatedHoursPerDay1, projectPlanStartDate, 1000, projectPlanId);
        
        // Project plan user information.
        Integer availableHoursPerDay2 = 8;
        // USER_ID_ONE gets its own availability row for the same plan and start date. Both users
        // are expected to start issue 1 on day 0, working side by side rather than one after the
        // other.
        Integer allocatedHoursPerDay2 = 3;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay2, allocatedHoursPerDay2, projectPlanStartDate, USER_ID_ONE, projectPlanId);
        
        // Create the first milestone.
        Integer milestoneId1 = createMilestone(projectPlanId, "EED MS 1", true);
        
        // Create an issue for the milestone.
        Integer issueId1 = createIssue();
        // Issue 1 still ends on day 1 because of user 1000's 12 hours. USER_ID_ONE's 8 hours run
        // at the same time and do not push the issue later. The per-user end asserted for
        // USER_ID_ONE is day 1, the same as the issue.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId1, issueId1);
        
        // Create a task of 4 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_4, 1000);
        
        // Create a task of 8 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_8, 1000);
        
        // Create a task of 8 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_8, USER_ID_ONE);
        
        // Create the second milestone.
        Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", true);
        
        // Create an issue for the milestone.
        Integer issueId2 = createIssue();
        // Issue 2 has no task for USER_ID_ONE, so its start on day 1 and end on day 2 are the same
        // as in case 4. Adding the second user does not move milestone 2 or the plan end.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId2, issueId2);
        
        // Create a task of 8 hours for the issue.
        createTask(issueId2, HOURS_IN_SECONDS_8, 1000);
        
        // Get the scheduler for the project plan.
        Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Get the scheduler.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueId2, milestoneId2, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getMilestoneExpectedEndDate(milestoneId2, false));
        
        // Get the scheduler.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Validate the expected end date of the project plan.
        assertEquals(addDaysToProjectPlanStartDate(2), schedule.getProjectPlanExpectedEndDate(false));
        
        // Get the scheduler again.
        schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(1), schedule.getMilestoneExpectedEndDate(milestoneId1, false));
        
        // Calculate expected end date for the issue.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueId2, milestoneId2, false));
        
        // Calculate expected end date for the milestone.
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(2), schedule.getMilestoneExpectedEndDate(milestoneId2, false));
        
        // Validate the expected end date of the project plan.
        assertEquals(addDaysToProjectPlanStartDate(2), schedule.getProjectPlanExpectedEndDate(false));
        
        // User expected end date. (Should be same as issue)
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, 1000, false));
        
        // User expected end date. (Should be same as issue)
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueId1, milestoneId1, USER_ID_ONE, false));
        
        // User expected end date. (Should be same as issue)
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueId2, milestoneId2, 1000, false));
        
        // Validate the user expected start date for the issue.
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueId1, milestoneId1, 1000, false));
        
        // Validate the user expected start date for the issue.
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueId1, milestoneId1, USER_ID_ONE, false));
        
        // Validate the user expected start date for the issue.
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedStartDate(issueId2, milestoneId2, 1000, false));
    }
}
