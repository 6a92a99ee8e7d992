package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Abstract scheduler tests that concrete subclasses run. Each test builds its own project plan and
 * fetches a new scheduler after every data change, so each group of asserts sees the rows written
 * just before it.
 */
public abstract class Schedule extends APIBaseTestCase {

    public void testGetDesiredDates() throws ApplicationException, SQLException {
        Timestamp projectStartDate = getProjectPlanStartDate();
        Integer projectPlan = createProjectPlan("EED PP 1", projectStartDate, PROJECT_PLAN_ACTIVE);

        Integer userId = 1000;
        GregorianCalendar projectStartDateGC = DateUtils.getNewUTCGregorianCalendar(projectStartDate);
        projectStartDateGC.add(GregorianCalendar.DATE, 1);
        Timestamp milestoneDesiredEndDate = DateUtils.getStartOfDay(projectStartDateGC);
        Integer milestone = createMilestone(projectPlan, "EED MS 1", true, milestoneDesiredEndDate);
        Integer issue = createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestone, issue);

        // Reset to the project start first, because line 23 already moved the calendar forward a
        // day. Without the reset, the issue dates would land one day later than intended.
        projectStartDateGC.setTimeInMillis(projectStartDate.getTime());
        projectStartDateGC.add(GregorianCalendar.DATE, 1);
        // The issue's desired start is the start of day D+1 and its end is D+2, where D is the
        // project start. The milestone's desired end is also D+1, so the issue ends a day after
        // the milestone.
        Timestamp issueDesiredStartDate = DateUtils.getStartOfDay(projectStartDateGC);
        projectStartDateGC.add(GregorianCalendar.DATE, 1);
        Timestamp issueDesiredEnd = DateUtils.getStartOfDay(projectStartDateGC);

        com.valdalor.webapp.ketura.api.Issue.updateIssueMustStartAndMustEndDates(getDatabaseInstance(), m_cn, issue, userId, issueDesiredStartDate, null, issueDesiredEnd, null);

        createTask(issue, HOURS_IN_SECONDS_32, userId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);

        assertEquals("Should have correct start date for project", projectStartDate, scheduler.getDesiredStartDateForProject());
        assertEquals("Should have correct start date for issue", issueDesiredStartDate, scheduler.getDesiredStartDateForIssue(issue, milestone));
        assertEquals("Should have correct end date for issue", issueDesiredEnd, scheduler.getDesiredEndDateForIssue(issue, milestone));
        assertEquals("Should have correct end date for milestone", milestoneDesiredEndDate, scheduler.getDesiredEndDateForMilestone(milestone));
        // The project's desired end is expected to match the milestone's desired end (D+1), not
        // the later issue end (D+2).
        assertEquals("Should have correct end date for project", milestoneDesiredEndDate, scheduler.getDesiredEndDateForProject());
    }

    public void testGetActualOrExpectedStartEndDateForXXX() throws ApplicationException, SQLException {

        Timestamp projectStartDate = getProjectPlanStartDate();
        Integer projectPlan = createProjectPlan("EED PP 1", projectStartDate, PROJECT_PLAN_ACTIVE);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);

        // A plan with no milestones gives NOT_APPLICABLE_TO_SCHEDULE for both project dates.
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForProject(false));
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForProject(false));

        Integer userId = 1000;
        Integer milestone = createMilestone(projectPlan, "EED MS 1", true);

        // Fetched again so the scheduler reflects the new milestone.
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);

        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForMilestone(milestone, false));
        // The per-user overload throws IllegalArgumentException for a user with no work in the
        // milestone. The empty catch is the passing path, and the inner assertEquals never
        // completes.
        try {
            assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForMilestone(milestone, userId, false));
            fail("Should thrown an IllegalArgumentException as the user does not exist in the milestone.");
        } catch (IllegalArgumentException iae) {        }

        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForMilestone(milestone, false));
        try {
            assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForMilestone(milestone, userId, false));
            fail("Should thrown an IllegalArgumentException as the user does not exist in the milestone.");
        } catch (IllegalArgumentException iae) {        }


        Integer issue = createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestone, issue);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);

        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForIssue(issue, false));
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForIssue(issue, false));


        // A 32-hour task with no availability or allocation set yet gives
        // NOT_ENOUGH_ALLOCATION_TO_SCHEDULE at project, milestone and issue level, with and
        // without a user.
        Integer task1 = createTask(issue, HOURS_IN_SECONDS_32, userId);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);

        assertEquals("The start date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForProject(false));
        assertEquals("The start date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForProject(userId, false));

        assertEquals("The end date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForProject(false));
        assertEquals("The end date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForProject(userId, false));

        assertEquals("The start date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForMilestone(milestone, false));
        assertEquals("The start date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForMilestone(milestone, userId, false));

        assertEquals("The end date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForMilestone(milestone, false));
        assertEquals("The end date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForMilestone(milestone, userId, false));

        // The message text says n/a, but the expected value is NOT_ENOUGH_ALLOCATION_TO_SCHEDULE.
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForIssue(issue, false));
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForIssue(issue, false));


        // Calendar arithmetic is done in GMT, so adding days moves by whole 24-hour steps
        // regardless of the default time zone.
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));

        // Allocation starts one year after the project start, and the expected end is four days
        // after that. For example, a project start S gives a start of S+1y and an end of S+1y+4d.
        gc.setTime(projectStartDate);
        gc.add(GregorianCalendar.YEAR, 1);
        Timestamp allocationStartDate = new Timestamp(gc.getTimeInMillis());
        // Cloned so the setTime on line 115 changes only the end date and leaves
        // allocationStartDate as it was.
        Timestamp allocationEndDate = (Timestamp)allocationStartDate.clone();
        gc.setTime(allocationEndDate);
        gc.add(GregorianCalendar.DATE, 4);
        allocationEndDate.setTime(gc.getTimeInMillis());

        Integer availabilityInHours = 8;
        Integer allocatedInHours = 6;
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availabilityInHours, allocatedInHours, allocationStartDate, userId, projectPlan);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);
        assertEquals("The start date should be the first day of allocation for this project.", allocationStartDate, scheduler.getActualOrScheduledStartDateForProject(false));
        assertEquals("The start date should be the first day of allocation for this project.", allocationStartDate, scheduler.getActualOrScheduledStartDateForProject(userId, false));
        // With true, the start is the project's desired start, not the first allocated day.
        assertEquals("The Planned Start Date should be date entered by the user in the UI as the project's Desired Start", projectStartDate, scheduler.getActualOrScheduledStartDateForProject(true));
        assertEquals("The Planned Start Date should be date entered by the user in the UI as the project's Desired Start", projectStartDate, scheduler.getActualOrScheduledStartDateForProject(userId, true));

        assertEquals("Should have the correct end date.", allocationEndDate, scheduler.getActualOrScheduledEndDateForProject(false));
        assertEquals("Should have the correct end date.", allocationEndDate, scheduler.getActualOrScheduledEndDateForProject(userId, false));

        assertEquals("The start date should be the first day of allocation for this project", allocationStartDate, scheduler.getActualOrScheduledStartDateForMilestone(milestone, false));
        assertEquals("The start date should be the first day of allocation for this project", allocationStartDate, scheduler.getActualOrScheduledStartDateForMilestone(milestone, userId, false));

        assertEquals("Should have the correct end date", allocationEndDate, scheduler.getActualOrScheduledEndDateForMilestone(milestone, false));
        assertEquals("Should have the correct end date", allocationEndDate, scheduler.getActualOrScheduledEndDateForMilestone(milestone, userId, false));

        // The message text says n/a, but these expect the allocation dates.
        assertEquals("A date of type n/a should be returned", allocationStartDate, scheduler.getActualOrScheduledStartDateForIssue(issue, false));
        assertEquals("A date of type n/a should be returned", allocationEndDate, scheduler.getActualOrScheduledEndDateForIssue(issue, false));


        // A work entry dated one year before the project start, and so before the allocation
        // start. It is expected to replace the scheduled start at project, milestone and issue
        // level. End dates are not checked again after this.
        gc.setTime(projectStartDate);
        gc.add(GregorianCalendar.YEAR, -1);
        Timestamp workStartDate = new Timestamp(gc.getTimeInMillis());
        com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), m_cn, userId, userId, task1, workStartDate, null,false, true);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);
        assertEquals("The start date should be the earilest work entry for the project.", workStartDate, scheduler.getActualOrScheduledStartDateForProject(false));
        assertEquals("The start date should be the earilest work entry for the project.", workStartDate, scheduler.getActualOrScheduledStartDateForProject(userId, false));

        assertEquals("The start date should be the first day of allocation for this project", workStartDate, scheduler.getActualOrScheduledStartDateForMilestone(milestone, false));
        assertEquals("The start date should be the first day of allocation for this project", workStartDate, scheduler.getActualOrScheduledStartDateForMilestone(milestone, userId, false));


        assertEquals("A date of type n/a should be returned", workStartDate, scheduler.getActualOrScheduledStartDateForIssue(issue, false));


        // A second user logs work three years before the project start. This is earlier than
        // userId's entry, and the per-user queries for userId2 are expected to return it.
        Integer userId2 = USER_ID_ONE;
        Integer task2 = createTask(issue, HOURS_IN_SECONDS_16, userId2);

        gc.setTime(projectStartDate);
        gc.add(GregorianCalendar.YEAR, -3);
        Timestamp workStartDate2 = new Timestamp(gc.getTimeInMillis());
        com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), m_cn, userId2, userId2, task2, workStartDate2, null,false, true);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);
        assertEquals("The start date should be the earilest work entry for the project.", workStartDate2, scheduler.getActualOrScheduledStartDateForProject(userId2, false));

        assertEquals("The start date should be the first day of allocation for this project", workStartDate2, scheduler.getActualOrScheduledStartDateForMilestone(milestone, userId2, false));
    }

    public void testHavingUnAssignedWork() throws SQLException, ApplicationException {
        Integer project = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        Integer userId = 1000;
        Integer milestone = createMilestone(project, "EED MS 1", true);
        Integer issue = createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestone, issue);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project);

        assertEquals("The project should not have unassigned work.", false, scheduler.doesProjectHaveUnassignedTasks());
        assertEquals("The milestone should not have unassigned work.", false, scheduler.doesMilestoneHaveUnassignedTasks(milestone));
        assertEquals("The issue should not have unassigned work.", false, scheduler.doesIssueHaveUnassignedTasks(issue));

        // The task is assigned to userId, so nothing counts as unassigned yet. The issue-level
        // check is not repeated here.
        Integer task1 = createTask(issue, HOURS_IN_SECONDS_4, userId);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project);

        assertEquals("The project should not have unassigned work.", false, scheduler.doesProjectHaveUnassignedTasks());
        assertEquals("The milestone should not have unassigned work.", false, scheduler.doesMilestoneHaveUnassignedTasks(milestone));

        // The null argument, where line 241 passes userId, is what makes the task count as
        // unassigned in the asserts below. Integer.valueOf(1000) has the same value as userId.
        com.valdalor.webapp.ketura.api.Task.updateTask(getDatabaseInstance(), m_cn, Integer.valueOf(1000), task1, null, userId, 0L, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project);

        assertEquals("The project should have unassigned work.", true, scheduler.doesProjectHaveUnassignedTasks());
        assertEquals("The milestone should have unassigned work.", true, scheduler.doesMilestoneHaveUnassignedTasks(milestone));
        assertEquals("The issue should have unassigned work.", true, scheduler.doesIssueHaveUnassignedTasks(issue));
    }

    public void testHavingAssignedWork() throws SQLException, ApplicationException {
        Integer project = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        Integer userId = 1000;
        // getMilestone(0) below assumes the plan's only milestone is the one created next, so any
        // existing milestones are removed first.
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), m_cn, userId, project);

        Integer milestone = createMilestone(project, "EED MS 1", true);
        Integer issue = createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestone, issue);

        // Each check builds a new scheduler inline, so it sees the task rows written just before
        // it.
        assertEquals("The milestone should not have assigned work.", false,
                SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project).getProjectInfo().getMilestone(0).hasAssignedWork(false));

        Integer task1 = createTask(issue, HOURS_IN_SECONDS_4, userId);

        assertEquals("The milestone should have assigned work.", true,
                SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project).getProjectInfo().getMilestone(0).hasAssignedWork(false));

        // Same update as line 191. With null in that position, the milestone no longer counts as
        // having assigned work.
        com.valdalor.webapp.ketura.api.Task.updateTask(getDatabaseInstance(), m_cn, Integer.valueOf(1000), task1, null, userId, 0L, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4);

        assertEquals("The milestone should not have assigned work.", false,
                SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project).getProjectInfo().getMilestone(0).hasAssignedWork(false));
    }

    public void testGettingUsersWithWorkOnAMilestoneAndProject() throws SQLException, ApplicationException {
        Integer project = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        Integer userId = 1000;
        // Cleared so that getMilestone(0) is the milestone created on the next line.
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), m_cn, userId, project);
        Integer milestone = createMilestone(project, "EED MS 1", true);
        Integer issue = createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestone, issue);

        Integer task1 = createTask(issue, HOURS_IN_SECONDS_4, userId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project);
        // Before the update, userId appears once in both the expected (false) and planned (true)
        // user lists.
        assertEquals("If we ask the scheduler how many users have (expected) work on the milestone is should be 1.", 1, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(false).size());
        assertEquals("If we ask the scheduler which users have (expected) work on the milestone is should be iUserId", userId, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(false).get(0));
        assertEquals("If we ask the scheduler how many users have (planned) work on the milestone is should be 1.", 1, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(true).size());
        assertEquals("If we ask the scheduler which users have (planned) work on the milestone is should be iUserId", userId, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(true).get(0));

        // Unlike line 191, userId is passed where null was. With 0L in the next-but-one position,
        // userId stays in the expected list but the planned list becomes empty.
        com.valdalor.webapp.ketura.api.Task.updateTask(getDatabaseInstance(), m_cn, Integer.valueOf(1000), task1, userId, userId, 0L, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project);
        assertEquals("If we ask the scheduler how many users have (expected) work on the milestone is should be 1.", 1, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(false).size());
        assertEquals("If we ask the scheduler which users have (expected) work on the milestone is should be iUserId", userId, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(false).get(0));
        assertEquals("If we ask the scheduler how many users have (planned) work on the milestone is should be 0.", 0, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(true).size());
    }
}
