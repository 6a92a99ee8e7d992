package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Abstract, so these JUnit-style test methods run only through a concrete subclass. The worked
 * numbers below read each task constant by the hours in its name and the availability of 8 as
 * hours a day, which is what the asserted dates fit. On that reading a user's tasks run back to
 * back, so 48 hours end at day 6.
 */
public abstract class Schedule extends APIBaseTestCase {

    /**
     * An issue ends when the last of its users finishes. User 1000 has 32 + 16 = 48 hours and ends
     * at day 6. USER_ID_ONE has 8 hours and ends at day 1. So the issue, the milestone and the
     * plan all end at day 6.
     */
    public void testExpectedEndDateProjectPlanWithMilestoneWithOneIssueWithThreeTasksAssignedToTwoUsers()
            throws SQLException, ApplicationException {
        Timestamp projectPlanStartDate = this.getProjectPlanStartDate();
        Integer projectPlanId = createProjectPlan("EED PP 6", projectPlanStartDate,
                PROJECT_PLAN_ACTIVE);
        Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
        Integer issueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId, issueId);
        createTask(issueId, HOURS_IN_SECONDS_32, 1000);
        createTask(issueId, HOURS_IN_SECONDS_16, 1000);
        createTask(issueId, HOURS_IN_SECONDS_8, USER_ID_ONE);
        Integer availability = 8;
        Integer allocation = 7; // for user 1000
        setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, availability, allocation,
                projectPlanStartDate, 1000, projectPlanId);
        Integer availabilityForUser = 8;
        Integer allocationForUser = 7; // for USER_ID_ONE
        setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, availabilityForUser,
                allocationForUser, projectPlanStartDate, USER_ID_ONE, projectPlanId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(),
                this.m_cn, projectPlanId);
        // 6 days for project plan
        assertEquals(addDaysToProjectPlanStartDate(6), scheduler
                .getProjectPlanExpectedEndDate(
                false));
        // milestone end date
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(6),
                scheduler.getMilestoneExpectedEndDate(milestoneId, false));
        // Rebuilding the scheduler runs the next queries on a fresh instance. The block after this
        // repeats every query on one shared instance, so the dates must not depend on which
        // queries were asked before.
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
        // issue end date
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(6),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
        // 6 days for project plan
        assertEquals(addDaysToProjectPlanStartDate(6), scheduler
                .getProjectPlanExpectedEndDate(
                false));
        // milestone end date
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(6),
                scheduler.getMilestoneExpectedEndDate(milestoneId, false));
        // issue end date
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(6),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
        // issue end date for 1000
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId,
                1000, false));
        // issue start date for 1000
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedStartDate(issueId, milestoneId,
                1000, false));
        // issue end date for USER_ID_ONE
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId,
                USER_ID_ONE, false));
        // issue start date for USER_ID_ONE
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedStartDate(issueId, milestoneId,
                USER_ID_ONE, false));
    }

    /**
     * Same shape as the previous test, but USER_ID_ONE now has 8 + 16 + 8 + 32 = 64 hours and ends
     * at day 8. That user now decides the issue date, while user 1000 still ends at day 6.
     */
    public void testExpectedEndDateProjectPlanWithMilestoneWithOneIssueWithSixTasksAssignedToTwoUsers()
            throws SQLException, ApplicationException {
        Timestamp projectPlanStartDate = this.getProjectPlanStartDate();
        Integer projectPlanId = createProjectPlan("EED PP 7", projectPlanStartDate,
                PROJECT_PLAN_ACTIVE);
        Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
        Integer issueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId, issueId);
        createTask(issueId, HOURS_IN_SECONDS_32, 1000);
        createTask(issueId, HOURS_IN_SECONDS_16, 1000);
        createTask(issueId, HOURS_IN_SECONDS_8, USER_ID_ONE);
        createTask(issueId, HOURS_IN_SECONDS_16, USER_ID_ONE);
        createTask(issueId, HOURS_IN_SECONDS_8, USER_ID_ONE);
        createTask(issueId, HOURS_IN_SECONDS_32, USER_ID_ONE);
        Integer availability = 8;
        // Allocation differs between tests (7, 9, 11), yet user 1000's 48 hours end at day 6 in
        // each. So the asserted dates follow availability, not allocation.
        Integer allocation = 9;//for user 1000
        setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, availability, allocation,
                projectPlanStartDate, 1000, projectPlanId);
        Integer availabilityForUser = 8;
        Integer allocationForUser = 9;//for USER_ID_ONE
        setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, availabilityForUser,
                allocationForUser, projectPlanStartDate, USER_ID_ONE, projectPlanId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(),
                this.m_cn, projectPlanId);
        // 8 days for project plan
        assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getProjectPlanExpectedEndDate(false));
        // milestone end date
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getMilestoneExpectedEndDate(milestoneId, false));
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
        // issue end date
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
        //  8 days for project plan
        assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getProjectPlanExpectedEndDate(false));
        //milestone end date
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getMilestoneExpectedEndDate(milestoneId, false));
        //issue end date
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
        //issue end date for 1000
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId,
                1000, false));
        //issue start date for 1000
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedStartDate(issueId, milestoneId,
                1000, false));
        //issue end date for USER_ID_ONE
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId,
                USER_ID_ONE, false));
        //issue start date for USER_ID_ONE
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedStartDate(issueId, milestoneId,
                USER_ID_ONE, false));
    }

    public void testExpectedEndDateProjectPlanWithMilestoneWithFourIssuesWithEightTasksAssignedToThreeUsers()
            throws SQLException, ApplicationException {
        Timestamp projectPlanStartDate = this.getProjectPlanStartDate();
        Integer projectPlanId = createProjectPlan("EED PP 8", projectPlanStartDate,
                PROJECT_PLAN_ACTIVE);
        // Availability is set here before any milestone, issue or task exists. The first issue's
        // per-user dates still match the previous test, so setup order must not change the
        // schedule.
        Integer availability = 8;
        Integer allocation = 11;//for user 1000
        setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, availability, allocation,
                projectPlanStartDate, 1000, projectPlanId);
        Integer availabilityForUser = 8;
        Integer allocationForUser = 11;//for USER_ID_ONE
        setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, availabilityForUser,
                allocationForUser, projectPlanStartDate, USER_ID_ONE, projectPlanId);
        Integer availabilityForUserTwo = 8;
        Integer allocationForUserTwo = 11;//for USER_ID_TWO
        setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, availabilityForUserTwo,
                allocationForUserTwo, projectPlanStartDate, USER_ID_TWO, projectPlanId);

        Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
        Integer issueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId, issueId);
        createTask(issueId, HOURS_IN_SECONDS_32, 1000);
        createTask(issueId, HOURS_IN_SECONDS_16, 1000);
        createTask(issueId, HOURS_IN_SECONDS_8, USER_ID_ONE);
        createTask(issueId, HOURS_IN_SECONDS_16, USER_ID_ONE);
        createTask(issueId, HOURS_IN_SECONDS_8, USER_ID_ONE);
        createTask(issueId, HOURS_IN_SECONDS_32, USER_ID_ONE);
        // The second issue's 32 hours for user 1000 wait until that user's first-issue work ends
        // at day 6. It runs from day 6 to day 10 and sets the milestone and plan end.
        Integer secondIssueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId,
                secondIssueId);
        createTask(secondIssueId, HOURS_IN_SECONDS_32, 1000);
        // USER_ID_TWO has no earlier work, so this issue starts at day 0 and ends at day 4, in
        // parallel with the other users.
        Integer thirdIssueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId,
                thirdIssueId);
        createTask(thirdIssueId, HOURS_IN_SECONDS_32, USER_ID_TWO);
        // An issue with no tasks ends at the plan start date (day 0) and does not move the
        // milestone end.
        Integer fourthIssueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId,
                fourthIssueId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(),
                this.m_cn, projectPlanId);
        //issue end dates
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getIssueExpectedEndDate(secondIssueId, milestoneId, false));
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4),
                scheduler.getIssueExpectedEndDate(thirdIssueId, milestoneId, false));
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedEndDate(fourthIssueId, milestoneId, false));
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
        // milestone end date
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getMilestoneExpectedEndDate(milestoneId, false));
        // project plan end date
        assertEquals(addDaysToProjectPlanStartDate(10), scheduler
                .getProjectPlanExpectedEndDate(
                false));

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
        // issue end dates
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getIssueExpectedEndDate(secondIssueId, milestoneId, false));
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4),
                scheduler.getIssueExpectedEndDate(thirdIssueId, milestoneId, false));
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedEndDate(fourthIssueId, milestoneId, false));
        // milestone end date
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getMilestoneExpectedEndDate(milestoneId, false));
        //user end dates for issue
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId,
                1000, false));
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId,
                USER_ID_ONE, false));
        //user end dates for secondIssue
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(10),
                scheduler.getIssueExpectedEndDate(secondIssueId, milestoneId,
                1000, false));
        //user end dates for thirdIssue
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(4),
                scheduler.getIssueExpectedEndDate(thirdIssueId, milestoneId,
                USER_ID_TWO, false));
        //user start dates for issue
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedStartDate(issueId, milestoneId,
                1000, false));
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedStartDate(issueId, milestoneId,
                USER_ID_ONE, false));
        //user start dates for secondIssue
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(6),
                scheduler.getIssueExpectedStartDate(secondIssueId, milestoneId,
                1000, false));
        //user start dates for thirdIssue
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedStartDate(thirdIssueId, milestoneId,
                USER_ID_TWO, false));
    }

    /**
     * Both users start the first issue at day 0. USER_ID_ONE's 8 + 16 + 32 = 56 hours end at day
     * 7, later than user 1000's 48 hours at day 6, so the first issue ends at day 7.
     */
    public void testExpectedEndDateProjectPlanWithTwoMilestonesUserBeginTogether()
            throws SQLException, ApplicationException {
        Timestamp projectPlanStartDate = this.getProjectPlanStartDate();
        Integer projectPlanId = createProjectPlan("EED PP 9", projectPlanStartDate,
                PROJECT_PLAN_ACTIVE);
        Integer availability = 8;
        Integer allocation = 11;//for user 1000
        setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, availability, allocation,
                projectPlanStartDate, 1000, projectPlanId);
        Integer availabilityForUser = 8;
        Integer allocationForUser = 11;//for USER_ID_ONE
        setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, availabilityForUser,
                allocationForUser, projectPlanStartDate, USER_ID_ONE, projectPlanId);
        Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
        Integer issueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId, issueId);
        createTask(issueId, HOURS_IN_SECONDS_32, 1000);
        createTask(issueId, HOURS_IN_SECONDS_16, 1000);
        createTask(issueId, HOURS_IN_SECONDS_8, USER_ID_ONE);
        createTask(issueId, HOURS_IN_SECONDS_16, USER_ID_ONE);
        createTask(issueId, HOURS_IN_SECONDS_32, USER_ID_ONE);
        Integer secondIssueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId,
                secondIssueId);
        // These two 8-hour tasks queue after user 1000's first-issue work and run from day 6 to
        // day 8. That makes the first milestone end at day 8, although its first issue ends at day
        // 7.
        createTask(secondIssueId, HOURS_IN_SECONDS_8, 1000);
        createTask(secondIssueId, HOURS_IN_SECONDS_8, 1000);
        // Issues for the same user queue one after another in milestone creation order. User 1000
        // finishes the first issue at day 6 and the second issue's two 8-hour tasks at day 8, so
        // this milestone's 16 hours run from day 8 to day 10, as the start date asserted below
        // shows.
        Integer secondMilestoneId = createMilestone(projectPlanId, "EED MS 2", true);
        Integer thirdIssueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, secondMilestoneId,
                thirdIssueId);
        createTask(thirdIssueId, HOURS_IN_SECONDS_16, 1000);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(),
                this.m_cn, projectPlanId);
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(secondIssueId, milestoneId, false));
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getMilestoneExpectedEndDate(milestoneId, false));
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getIssueExpectedEndDate(thirdIssueId, secondMilestoneId, false));
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getMilestoneExpectedEndDate(secondMilestoneId, false));
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
        // The plan ends with its later milestone, at day 10.
        assertEquals(addDaysToProjectPlanStartDate(10), scheduler
                .getProjectPlanExpectedEndDate(
                false));

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
        //issue end dates
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(secondIssueId, milestoneId, false));
        //milestone end dates
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getMilestoneExpectedEndDate(milestoneId, false));
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getIssueExpectedEndDate(thirdIssueId, secondMilestoneId, false));
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getMilestoneExpectedEndDate(secondMilestoneId, false));
        //project plan
        assertEquals(addDaysToProjectPlanStartDate(10), scheduler
                .getProjectPlanExpectedEndDate(
                false));
        //user end dates for issue
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId,
                1000, false));
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(7),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId,
                USER_ID_ONE, false));
        //user end dates for secondIssue
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(secondIssueId, milestoneId,
                1000, false));
        //user end dates for thirdIssue
        assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(10),
                scheduler.getIssueExpectedEndDate(thirdIssueId, secondMilestoneId,
                1000, false));
        //user start dates for issue
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedStartDate(issueId, milestoneId,
                1000, false));
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0),
                scheduler.getIssueExpectedStartDate(issueId, milestoneId,
                USER_ID_ONE, false));
        //user start dates for secondIssue
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(6),
                scheduler.getIssueExpectedStartDate(secondIssueId, milestoneId,
                1000, false));
        //user start dates for thirdIssue
        assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedStartDate(thirdIssueId, secondMilestoneId,
                1000, false));
    }

}
