package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.belrivex.util.JulianDay;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public abstract class Schedule extends APIBaseTestCase {
    public void testCanScheduleSlackOccurMethod() throws ApplicationException, SQLException {
        final Integer projectPlanId = this.createProjectPlan("testCanScheduleSlackOccurMethod", this.getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        final Integer userId = Integer.valueOf(1000);
        // Clears any milestones the plan holds so the checks below see only the milestones created
        // in this test.
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), this.m_cn, userId, projectPlanId);

        final Integer milestoneId = createMilestone(projectPlanId, "MS 1", true);
        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        assertFalse("A project with one milestone should never cause schedule slack to occur.", scheduler.canScheduleSlackOccur(milestoneId));
        // Passing this constant instead of a milestone id checks every milestone in the plan.
        assertFalse("A project with one milestone should never cause schedule slack to occur.", scheduler.canScheduleSlackOccur(Scheduler.SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT));

        final Integer secondMilestoneId = this.createMilestone(projectPlanId, "MS 2", false);
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        assertFalse("A second milestone of type start separately should never cause schedule slack to occur.", scheduler.canScheduleSlackOccur(secondMilestoneId));

    final InMemoryResultSet milestoneInfo = Milestone.getMilestoneInfo(this.getDatabaseInstance(), this.m_cn, secondMilestoneId);
        // Name and desired completion date are read back and passed unchanged in both positions.
        // Only the two trailing flags change, to true and false.
        Milestone.updateMilestone(this.getDatabaseInstance(), this.m_cn, userId, secondMilestoneId, (String) milestoneInfo.getObject(0, "Name"), (String) milestoneInfo.getObject(0, "Name"), (Timestamp) milestoneInfo.getObject(0, "DesiredCompletionDateTime"),
                (Timestamp) milestoneInfo.getObject(0, "DesiredCompletionDateTime"), true, false);
        // A fresh scheduler is fetched after every change so the assertions see the updated
        // milestones.
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        assertTrue("A second milestone of type start together could cause schedule slack to occur.", scheduler.canScheduleSlackOccur(secondMilestoneId));

        final  Integer thirdMilestoneId = this.createMilestone(projectPlanId, "MS 3", false);
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        // Slack is expected for milestone 3 because the milestone before it was switched to the
        // start-together setting above.
        assertTrue("As the second milestone is of type start-together schedule slack could occur.", scheduler.canScheduleSlackOccur(thirdMilestoneId));
        assertTrue("As the second milestone is of type start-together schedule slack could occur.", scheduler.canScheduleSlackOccur(Scheduler.SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT));
    }

    public void testResolutionOfI8655() throws ApplicationException, SQLException {
        final Integer projectPlanId = this.createProjectPlan("EED PP 1", this.getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        final Integer userId = Integer.valueOf(1000);

        final Timestamp startDate = this.getProjectPlanStartDate();
        final JulianDay startDateJd = new JulianDay(startDate.getTime());
        double baseDate = startDateJd.getMJD();
        final Long availabilityInSeconds1P5 = HOURS_IN_SECONDS_1_POINT_5;
        final Long availabilityInSeconds2 = HOURS_IN_SECONDS_2;

        // Only the millisecond value is read back, so the calendar's default time zone does not
        // affect the timestamps passed below.
        final GregorianCalendar startDateCalendar = new GregorianCalendar();
        startDateCalendar.setTime(startDate);

        final Integer availability = Integer.valueOf(25200);
        // The allocation is half the availability value, 12600 of 25200.
        final Integer allocation = Integer.valueOf(12600);

        User.setAvailability(getDatabaseInstance(), this.m_cn, userId, new Timestamp(startDateCalendar.getTimeInMillis()), availability, 0, 0);
        User.setAllocation(getDatabaseInstance(), this.m_cn, userId, new Timestamp(startDateCalendar.getTimeInMillis()), projectPlanId, allocation);

        final Integer milestone1 = this.createMilestone(projectPlanId, "MS 1", true);
        final Integer milestone2 = this.createMilestone(projectPlanId, "MS 2", false);

        final Integer issue1Id = this.createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1, issue1Id);
        this.createTask(issue1Id, availabilityInSeconds1P5, userId);

        final Integer issue2Id = this.createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone2, issue2Id);
        this.createTask(issue2Id, availabilityInSeconds2, userId);

        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        assertTrue("Should return true as there is enough allocation to schedule.", scheduler.isThereEnoughAllocationToSchedule(false));

        double duration1 = 0.0;
        try {
            duration1 = scheduler.duration(baseDate, availabilityInSeconds1P5.doubleValue(), userId);
        } catch (final ApplicationException e) {
            fail("Getting the duration should not cause an application exception.");
        }

        try {
            // Starts where the first duration ends, so the second task is measured after the
            // first. Only the absence of an exception is checked; the result is discarded.
            scheduler.duration(baseDate + duration1, availabilityInSeconds2.doubleValue(), userId);
        } catch (final ApplicationException e) {
            fail("Getting the duration should not cause an application exception.");
        }

        try {
            scheduler.endMilestone(scheduler.getProjectInfo().getMilestoneById(milestone2), false);
        } catch (final ApplicationException e) {
            fail("Getting the end of milestone 2 should not cause an application exception.");
        }

        // Compared with equals against the sentinel timestamp the scheduler returns when slack
        // prevents scheduling.
        final Timestamp milestone2EndDate = scheduler.getActualOrScheduledEndDateForMilestone(milestone2, false);
        assertFalse("Getting the end date for Milestone 2 should not cause a schedule slack error.", milestone2EndDate.equals(Scheduler.UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK));
    }

    public void testResolutionOfI8453() throws ApplicationException, SQLException {
        final Integer projectPlanId = this.createProjectPlan("testResolutionOfI8453", this.getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);

        final Integer milestoneId = this.createMilestone(projectPlanId, "MS 1", true);

        final Integer issueId = this.createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, USER_ID_ONE, milestoneId, issueId);
        final Long availabilityInSeconds2 = HOURS_IN_SECONDS_2;
        final Integer taskId = this.createTask(issueId, availabilityInSeconds2, USER_ID_ONE);

        final GregorianCalendar startingTime = DateUtils.getNewUTCGregorianCalendar();
        // The work entry spans the three hours before now, while the task estimate is two hours.
        // The expected dates therefore come from the journal entry, not the estimate.
        startingTime.add(Calendar.HOUR_OF_DAY, -3);
        final Timestamp startWorkingOnTaskDate = new Timestamp(startingTime.getTimeInMillis());

        final GregorianCalendar endingTime = DateUtils.getNewUTCGregorianCalendar();
        final Timestamp finishedWorkingOnTaskDate = new Timestamp(endingTime.getTimeInMillis());
        com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), this.m_cn, USER_ID_ONE, USER_ID_ONE, taskId, startWorkingOnTaskDate, finishedWorkingOnTaskDate, false, false);

        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        // Both expectations are taken from the same calendars used for the work entry. They stay
        // correct even when the three hours cross midnight UTC and the start and end fall on
        // different days.
        final Timestamp expectedEndDate = DateUtils.getStartOfDay(endingTime);
        final Timestamp expectedStartDate = DateUtils.getStartOfDay(startingTime);

        Timestamp actualStartDate = scheduler.getActualOrScheduledStartDateForMilestone(milestoneId, USER_ID_ONE, false);
        assertEquals("Users actual start date for the milestone should be correct", expectedStartDate, actualStartDate);

        Timestamp actualEndDate = scheduler.getActualOrScheduledEndDateForMilestone(milestoneId, USER_ID_ONE, false);
        assertEquals("Users actual end date for the milestone should be correct", expectedEndDate, actualEndDate);

    }

    public void testResolutionOfI8448() throws ApplicationException, SQLException {
        final Timestamp startOfPlan = this.getProjectPlanStartDate();
        final Integer projectPlanId = this.createProjectPlan("testResolutionOfI8448", startOfPlan, PROJECT_PLAN_ACTIVE);
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), this.m_cn, USER_ID_ONE, projectPlanId);

        final Integer milestone1Id = createMilestone(projectPlanId, "MS 1", true);
        final Integer milestone2Id = createMilestone(projectPlanId, "MS 2", false);
        final Integer issue1Id = this.createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, USER_ID_ONE, milestone1Id, issue1Id);

        final Integer issue2Id = this.createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, USER_ID_TWO, milestone2Id, issue2Id);

        this.createTask(issue1Id, HOURS_IN_SECONDS_32, USER_ID_ONE);
        this.createTask(issue2Id, HOURS_IN_SECONDS_32, USER_ID_TWO);
        this.createTask(issue2Id, HOURS_IN_SECONDS_32, USER_ID_THREE);

        final Integer startHour = Integer.valueOf(8);
        final Integer endHour = Integer.valueOf(11);
        // Only user two gets availability and allocation. User one, who owns the task of milestone
        // 1, has none.
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, startHour, endHour, startOfPlan, USER_ID_TWO, projectPlanId);

        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        final Timestamp issue1StartDate = scheduler.getActualOrScheduledStartDateForIssue(issue1Id, false);

        // The first issue is expected to return the not-enough-allocation sentinel instead of a
        // date.
        assertEquals("Case 1: We expect the scheduler to report that there is not enough allocation to schedule the first issue of the first milestone", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, issue1StartDate);

        // Milestone 2 is still expected to receive a real scheduled date even though milestone 1
        // cannot be scheduled.
        assertTrue("Case 2: We exepcted the scheduler to be able to produce an expected start date for the second milestone", Scheduler.isScheduledDate(scheduler.getActualOrScheduledStartDateForMilestone(milestone2Id, false)));

    }

    public void testGettingActiveStateOfIssueFromScheduler() throws ApplicationException, SQLException {
        final Timestamp startOfPlan = this.getProjectPlanStartDate();
        final Integer projectPlanId = this.createProjectPlan("testGettingActiveStateOfIssueFromScheduler", startOfPlan, PROJECT_PLAN_ACTIVE);
        final Integer userId = Integer.valueOf(1000);
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), this.m_cn, userId, projectPlanId);

        final GregorianCalendar startDate = DateUtils.getNewUTCGregorianCalendar(startOfPlan);
        startDate.add(Calendar.DATE, 1);

        // The milestone's date is the start of the day after the plan starts.
        final Integer milestone1Id = this.createMilestone(projectPlanId, "EED MS 1", true, DateUtils.getStartOfDay(startDate));

        final Integer issueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1Id, issueId);

        createTask(issueId, HOURS_IN_SECONDS_32, userId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        assertEquals("Issue should be in the (default) active state", true, scheduler.getProjectInfo().getMilestone(0).getIssue(0).isActive());

        final InMemoryResultSet issueInfo = com.valdalor.webapp.ketura.api.Issue.getIssueInfo(getDatabaseInstance(), this.m_cn, issueId);

        // Sets the state to 0 and passes the current state as the old one. The component id is
        // passed twice, so it stays the same.
        com.valdalor.webapp.ketura.api.Issue.updateStateForIssue(getDatabaseInstance(), this.m_cn, issueId, 0, (Integer) issueInfo.getObject(0, "State"), (Integer) issueInfo.getObject(0, "ComponentId"), (Integer) issueInfo.getObject(0, "ComponentId"), userId, false, true);

        // A new scheduler is needed; the one above is expected to keep reporting the issue as
        // active.
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        assertEquals("Issue should be in the inactive state", false, scheduler.getProjectInfo().getMilestone(0).getIssue(0).isActive());

    }

    public void testMovingCompleteIssueToAnotherMilestone() throws ApplicationException, SQLException {
        final Timestamp startOfPlan = this.getProjectPlanStartDate();
        final Integer projectPlanId = this.createProjectPlan("testMovingCompleteIssueToAnotherMilestone", startOfPlan, PROJECT_PLAN_ACTIVE);
        final Integer userId = Integer.valueOf(1000);

        final Integer startHour = Integer.valueOf(8);
        final Integer endHour = Integer.valueOf(11);
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, startHour, endHour, startOfPlan, userId, projectPlanId);

        final Integer secondStartHour = Integer.valueOf(8);
        final Integer secondEndHour = Integer.valueOf(11);
        // Both users get the same hour range on the plan's start date.
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, secondStartHour, secondEndHour, startOfPlan, USER_ID_ONE, projectPlanId);

        // Add issue with a task
        final Integer milestone1Id = this.createMilestone(projectPlanId, "EED MS 1", true);

        final Integer issueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1Id, issueId);

        // Assigned to user 1000, the same user that userId holds.
        final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, 1000);

        final Integer milestone2Id = this.createMilestone(projectPlanId, "EED MS 2", true);


        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        // The 32-hour task is expected to finish four days after the plan start.
        assertEquals("Project plan should have correct end date", this.addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        assertEquals("Issue should have correct expected end date.", this.addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestone1Id, false));
        assertEquals("Milestone should have correct expected end date.", this.addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestone1Id, false));
        assertEquals(this.addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));

        // Maps issue id to milestone id. The factory overload below computes the schedule as if
        // the issue were in milestone 2, without moving it in the database.
        final HashMap overrideMilestone = new HashMap(1);
        overrideMilestone.put(issueId, milestone2Id);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId, overrideMilestone);
        assertEquals("Project plan should have correctexpected end date", this.addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));
        // With its only issue moved out by the override, milestone 1 is expected to end on the
        // plan start day itself.
        assertEquals("Milestone should have correct expected end date.", this.addDaysToProjectPlanStartDate(0), scheduler.getMilestoneExpectedEndDate(milestone1Id, false));
        assertEquals("Milestone should have correct expected end date.", this.addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestone2Id, false));

        // Unlock the work journal and enter a work entry for the task
        WorkJournal.setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), this.m_cn);

        // The work entry starts at 9:00 on a fixed date and lasts 32 hours.
        GregorianCalendar startTime = DateUtils.getNewUTCGregorianCalendar(2004, 1, 1, 9, 0, 0);
        Timestamp startTimeForTask = new Timestamp(startTime.getTimeInMillis());

        GregorianCalendar endTime = DateUtils.getNewUTCGregorianCalendar(2004, 1, 1, 9, 0, 0);
        endTime.add(Calendar.HOUR_OF_DAY, 32);
        Timestamp endTimeForTask = new Timestamp(endTime.getTimeInMillis());

        com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), this.m_cn, userId, userId, taskId, startTimeForTask, endTimeForTask, false, false);

        // The override map reassigns the issue to milestone 2 for this scheduler only. Milestone 1
        // is then expected to report NOT_APPLICABLE_TO_SCHEDULE, while milestone 2 and the project
        // end at the start of the day the work entry ends. An entry from 9:00 lasting 32 hours
        // ends at 17:00 two calendar days after it starts.
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId, overrideMilestone);
        final Timestamp expectedEndTimeForAll = DateUtils.getStartOfDay(endTime);
        assertEquals("Project plan should have correct end date", expectedEndTimeForAll, scheduler.getActualOrScheduledEndDateForProject(false));
        assertEquals("Milestone should have correct actual end date.", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForMilestone(milestone1Id, false));
        assertEquals("Milestone should have correct actual end date.", expectedEndTimeForAll, scheduler.getActualOrScheduledEndDateForMilestone(milestone2Id, false));
    }

    public void testUnassignedWorkRemaining() throws ApplicationException, SQLException {
        final Integer userId = USER_ID_ONE;
        final Timestamp startOfPlan = this.getProjectPlanStartDate();
        final Integer projectPlanId = this.createProjectPlan("EED PP 1", startOfPlan, PROJECT_PLAN_ACTIVE);
        final Integer milestone1Id = this.createMilestone(projectPlanId, "EED MS 1", true);
        final Integer issue1Id = this.createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1Id, issue1Id);
        final Integer issue2Id = this.createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1Id, issue2Id);
        // A null user leaves this task unassigned. It is the only such task in the plan.
        final Integer issue1Task1Id = this.createTask(issue1Id, HOURS_IN_SECONDS_24, null);
        this.createTask(issue1Id, HOURS_IN_SECONDS_24, userId);
        this.createTask(issue2Id, HOURS_IN_SECONDS_24, userId);
        this.createTask(issue2Id, HOURS_IN_SECONDS_24, userId);

        final Integer state = Integer.valueOf(0);
        // Both this call and the task update below touch issue 1, the only issue holding an
        // unassigned task. The assertions expect no unassigned tasks to be reported afterwards at
        // project, milestone or issue level.
        com.valdalor.webapp.ketura.api.Issue.updateStateForIssue(getDatabaseInstance(), this.m_cn, issue1Id, state, -1, this.getDefaultComponentIdOfNewlyCreatedIssues(), this.getDefaultComponentIdOfNewlyCreatedIssues(), userId, false, true);

        com.valdalor.webapp.ketura.api.Task.updateTask(getDatabaseInstance(), this.m_cn, userId, issue1Task1Id, null, null, HOURS_IN_SECONDS_24, HOURS_IN_SECONDS_24, HOURS_IN_SECONDS_24, Long.valueOf(0L));

        final Integer startHour = Integer.valueOf(8);
        final Integer endHour = Integer.valueOf(30);
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, startHour, endHour, startOfPlan, userId, projectPlanId);

        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        assertEquals("Scheduler should state that the project has unassigned tasks", false, scheduler.doesProjectHaveUnassignedTasks());
        assertEquals("Scheduler should state that the milestone has unassigned tasks", false, scheduler.doesMilestoneHaveUnassignedTasks(milestone1Id));
        assertEquals("Scheduler should state that the first issue  has unassigned tasks", false, scheduler.doesIssueHaveUnassignedTasks(issue1Id));

    }

    public void testIssueStartDate() throws ApplicationException, SQLException {
        final Integer userId = USER_ID_ONE;
        final Integer otherUserId = USER_ID_TWO;
        final Timestamp startOfPlan = this.getProjectPlanStartDate();
        final Integer projectPlanId = this.createProjectPlan("EED PP 1", startOfPlan, PROJECT_PLAN_ACTIVE);
        final Integer milestone1Id = this.createMilestone(projectPlanId, "EED MS 1", true);
        final Integer issueId = this.createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1Id, issueId);
        final Integer startHour = Integer.valueOf(8);
        final Integer endHour = Integer.valueOf(30);
        // Only user one gets availability here. User two, who owns the 64-hour task, has none set.
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, startHour, endHour, startOfPlan, userId, projectPlanId);

        this.createTask(issueId, HOURS_IN_SECONDS_24, userId);
        this.createTask(issueId, HOURS_IN_SECONDS_64, otherUserId);
        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        final Timestamp startDateFromScheduler = scheduler.getActualOrScheduledStartDateForIssue(issueId, false);
        // With one task's owner available from the plan start, the issue is expected to start on
        // the plan start date itself.
        assertEquals("Issue start date should be that of the project", startOfPlan, startDateFromScheduler);

    }
}
