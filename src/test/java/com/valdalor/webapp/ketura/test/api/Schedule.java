/*
 * Exercises the scheduler against a database. Each test writes a project plan, milestones, issues,
 * tasks, availability, allocation and work entries through the API and the inherited helpers, then
 * gets a Scheduler from SchedulerFactory and asserts the dates, durations and flags it reports.
 * Tests that change data after building a Scheduler request a new one before asserting on the
 * change. Dates are compared with addDaysToProjectPlanStartDate offsets or with Scheduler's
 * sentinel Timestamps, which the actual-or-scheduled getters return for empty or unschedulable
 * work. The Expected* getters are expected to throw ApplicationException when no user has work,
 * and duration to throw when there is no allocation.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.belrivex.util.JulianDay;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Tests the Schedule Implementation.
 *
 * <p> The following components must be tested to address the user related
 * functionality supported by the implementation:
 *
 * <ul>
 *  <li> user allocations to project plans
 *  <li> user availabilities
 * </ul>
 * </p>
 */
public abstract class Schedule extends APIBaseTestCase {
    /**
     * Hands the test name unchanged to APIBaseTestCase. The class keeps no fields of its own, so
     * every test builds its plan, users and work from scratch through the inherited helpers and
     * the connection m_cn.
     */
    public Schedule(final String name) {
        super(name);
    }

    /**
     * Grows one plan step by step and asks canScheduleSlackOccur after each step: a single
     * milestone, then a second milestone created with false as its last argument, then that
     * milestone after updateMilestone, then a third. A new Scheduler is built after every change,
     * so each answer reflects the rows just written. The query takes either a milestone id or
     * Scheduler.SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT, which the assertions use for a plan-wide
     * answer.
     */
    public void testCanScheduleSlackOccurMethod() throws ApplicationException, SQLException {
        final Integer projectPlanId = this.createProjectPlan("testCanScheduleSlackOccurMethod", this.getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        final Integer userId = Integer.valueOf(1000);
        // Removes whatever milestones the new plan already holds, acting as user 1000. The
        // milestone counts the assertion messages speak of (one, a second, a third) are then
        // exactly the ones this test creates.
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), this.m_cn, userId, projectPlanId);

        final Integer milestoneId = createMilestone(projectPlanId, "MS 1", true);
        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        // With a single milestone, created with true, both the per-milestone query and the
        // plan-wide query must answer false.
        assertFalse("A project with one milestone should never cause schedule slack to occur.", scheduler.canScheduleSlackOccur(milestoneId));
        assertFalse("A project with one milestone should never cause schedule slack to occur.", scheduler.canScheduleSlackOccur(Scheduler.SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT));

        final Integer secondMilestoneId = this.createMilestone(projectPlanId, "MS 2", false);
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        // The message calls a milestone created with false "start separately". Such a second
        // milestone, asked about on its own id, must still answer false.
        assertFalse("A second milestone of type start separately should never cause schedule slack to occur.", scheduler.canScheduleSlackOccur(secondMilestoneId));

    // Reads the stored row of the second milestone, so the update can pass its current Name and
    // DesiredCompletionDateTime back in both of their slots. Only row 0 is read, since the id
    // selects a single milestone. With the text and dates unchanged, the trailing true, false pair
    // is the change the next assertion relies on.
    final InMemoryResultSet milestoneInfo = Milestone.getMilestoneInfo(this.getDatabaseInstance(), this.m_cn, secondMilestoneId);
        Milestone.updateMilestone(this.getDatabaseInstance(), this.m_cn, userId, secondMilestoneId, (String) milestoneInfo.getObject(0, "Name"), (String) milestoneInfo.getObject(0, "Name"), (Timestamp) milestoneInfo.getObject(0, "DesiredCompletionDateTime"),
                (Timestamp) milestoneInfo.getObject(0, "DesiredCompletionDateTime"), true, false);
        // Rebuilt so the updated milestone row is loaded; the previous Scheduler was built before
        // the update.
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        // Once updated, the same second milestone must answer true, the start-together case named
        // in the message.
        assertTrue("A second milestone of type start together could cause schedule slack to occur.", scheduler.canScheduleSlackOccur(secondMilestoneId));

        final  Integer thirdMilestoneId = this.createMilestone(projectPlanId, "MS 3", false);
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        // The third milestone is created with false, as the second was at first, yet it must
        // answer true. Per the message, an earlier start-together milestone makes slack possible
        // for the milestones after it, and the plan-wide query below agrees.
        assertTrue("As the second milestone is of type start-together schedule slack could occur.", scheduler.canScheduleSlackOccur(thirdMilestoneId));
        assertTrue("As the second milestone is of type start-together schedule slack could occur.", scheduler.canScheduleSlackOccur(Scheduler.SHOULD_CHECK_ALL_MILESTONES_IN_PROJECT));
    }

    /**
     * Gives user 1000 one availability row and one allocation row at the plan start. It puts one
     * task for that user under each of two milestones, the first created with true and the second
     * with false. It then checks that the second milestone's end comes back as a value other than
     * the slack sentinel. The duration and endMilestone calls in between are guarded only against
     * ApplicationException; apart from duration1, their results are not asserted.
     */
    public void testEndDateOfSecondMilestoneIsNotScheduleSlack() throws ApplicationException, SQLException {
        final Integer projectPlanId = this.createProjectPlan("EED PP 1", this.getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        final Integer userId = Integer.valueOf(1000);

        final Timestamp startDate = this.getProjectPlanStartDate();
        // Converts the plan start to the day value that Scheduler.duration takes as its first
        // argument. This is the same getMJD conversion that most of the duration cases further
        // down use.
        final JulianDay startDateJd = new JulianDay(startDate.getTime());
        double baseDate = startDateJd.getMJD();
        final Long availabilityInSeconds1P5 = HOURS_IN_SECONDS_1_POINT_5;
        final Long availabilityInSeconds2 = HOURS_IN_SECONDS_2;

        // A default-zone calendar set to startDate. Its getTimeInMillis gives back the same
        // instant, so both rows below are stamped at the plan start.
        final GregorianCalendar startDateCalendar = new GregorianCalendar();
        startDateCalendar.setTime(startDate);

        // The allocation, 12600, is exactly half the availability, 25200, so the allocation row
        // asks for less than the availability row offers on the same date.
        final Integer availability = Integer.valueOf(25200);
        final Integer allocation = Integer.valueOf(12600);

        // Both rows are for user 1000 and dated at the plan start. The allocation row names this
        // plan; the availability call takes no plan id, and its two trailing zeros are passed as
        // literals.
        User.setAvailability(getDatabaseInstance(), this.m_cn, userId, new Timestamp(startDateCalendar.getTimeInMillis()), availability, 0, 0);
        User.setAllocation(getDatabaseInstance(), this.m_cn, userId, new Timestamp(startDateCalendar.getTimeInMillis()), projectPlanId, allocation);

        // The first milestone is created with true and the second with false. The second is the
        // one whose end is checked against the slack sentinel at the end.
        final Integer milestone1 = this.createMilestone(projectPlanId, "MS 1", true);
        final Integer milestone2 = this.createMilestone(projectPlanId, "MS 2", false);

        final Integer issue1Id = this.createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1, issue1Id);
        // Each milestone gets one issue holding one task for user 1000: HOURS_IN_SECONDS_1_POINT_5
        // under milestone1 and HOURS_IN_SECONDS_2 under milestone2. The same two constants are
        // reused below as the work amounts given to duration.
        this.createTask(issue1Id, availabilityInSeconds1P5, userId);

        final Integer issue2Id = this.createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone2, issue2Id);
        this.createTask(issue2Id, availabilityInSeconds2, userId);

        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        // Guard for the rest of the test. With false, the scheduler must find enough allocation,
        // so the later date checks run against a schedulable plan rather than one that would
        // answer NOT_ENOUGH_ALLOCATION_TO_SCHEDULE.
        assertTrue("Should return true as there is enough allocation to schedule.", scheduler.isThereEnoughAllocationToSchedule(false));

        double duration1 = 0.0;
        try {
            // The span milestone1's task needs from the plan start. It stays at 0.0 only if the
            // call throws, and in that case fail ends the test anyway.
            duration1 = scheduler.duration(baseDate, availabilityInSeconds1P5.doubleValue(), userId);
        } catch (final ApplicationException e) {
            fail("Getting the duration should not cause an application exception.");
        }

        try {
            // Starts the second task's span where the first one ends, at baseDate + duration1, the
            // way milestone2's work follows milestone1's. The result is discarded; only the
            // absence of an ApplicationException is checked.
            scheduler.duration(baseDate + duration1, availabilityInSeconds2.doubleValue(), userId);
        } catch (final ApplicationException e) {
            fail("Getting the duration should not cause an application exception.");
        }

        try {
            // Runs endMilestone on milestone2's model object, looked up by id in getProjectInfo,
            // before its end date is read below. It passes false, the same flag the read uses.
            scheduler.endMilestone(scheduler.getProjectInfo().getMilestoneById(milestone2), false);
        } catch (final ApplicationException e) {
            fail("Getting the end of milestone 2 should not cause an application exception.");
        }

        // Compared with equals against the sentinel Timestamp, so any ordinary date passes and
        // only the slack sentinel fails.
        final Timestamp milestone2EndDate = scheduler.getActualOrScheduledEndDateForMilestone(milestone2, false);
        assertFalse("Getting the end date for Milestone 2 should not cause a schedule slack error.", milestone2EndDate.equals(Scheduler.UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK));
    }

    /**
     * Records one finished work entry for USER_ID_ONE on the milestone's only task, running from
     * three hours ago until now. It expects the per-user actual start and end of the milestone to
     * be the start of day of those two instants. This test writes no availability or allocation,
     * so the expected dates are tied to the work entry alone.
     */
    public void testUsersActualMilestoneDatesComeFromWorkEntry() throws ApplicationException, SQLException {
        final Integer projectPlanId = this.createProjectPlan("testUsersActualMilestoneDatesComeFromWorkEntry", this.getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);

        final Integer milestoneId = this.createMilestone(projectPlanId, "MS 1", true);

        final Integer issueId = this.createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, USER_ID_ONE, milestoneId, issueId);
        final Long availabilityInSeconds2 = HOURS_IN_SECONDS_2;
        final Integer taskId = this.createTask(issueId, availabilityInSeconds2, USER_ID_ONE);

        // UTC calendars keep both instants independent of the JVM's zone. The start is set three
        // hours before the moment its calendar is created.
        final GregorianCalendar startingTime = DateUtils.getNewUTCGregorianCalendar();
        startingTime.add(Calendar.HOUR_OF_DAY, -3);
        final Timestamp startWorkingOnTaskDate = new Timestamp(startingTime.getTimeInMillis());

        final GregorianCalendar endingTime = DateUtils.getNewUTCGregorianCalendar();
        final Timestamp finishedWorkingOnTaskDate = new Timestamp(endingTime.getTimeInMillis());
        // USER_ID_ONE is both the acting user and the user the entry belongs to; the two trailing
        // false flags are passed as literals.
        com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), this.m_cn, USER_ID_ONE, USER_ID_ONE, taskId, startWorkingOnTaskDate, finishedWorkingOnTaskDate, false, false);

        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        // The expectations come from the same two calendars that fed the entry. When a run shortly
        // after midnight makes the three hours cross a day boundary, start and end are simply
        // expected on different days.
        final Timestamp expectedEndDate = DateUtils.getStartOfDay(endingTime);
        final Timestamp expectedStartDate = DateUtils.getStartOfDay(startingTime);

        // The per-user overload for USER_ID_ONE, with false, the flag that in
        // testGetActualOrExpectedStartEndDateForXXX yields the computed start rather than the
        // desired one.
        Timestamp actualStartDate = scheduler.getActualOrScheduledStartDateForMilestone(milestoneId, USER_ID_ONE, false);
        assertEquals("Users actual start date for the milestone should be correct", expectedStartDate, actualStartDate);

        Timestamp actualEndDate = scheduler.getActualOrScheduledEndDateForMilestone(milestoneId, USER_ID_ONE, false);
        assertEquals("Users actual end date for the milestone should be correct", expectedEndDate, actualEndDate);

    }

    /**
     * Gives USER_ID_TWO availability and allocation but leaves USER_ID_ONE, who owns the only task
     * of the first milestone, without any. The first milestone's issue must then report
     * NOT_ENOUGH_ALLOCATION_TO_SCHEDULE. The second milestone, created with false, must still get
     * an ordinary start date, even though USER_ID_THREE, who also has a task there, has no
     * allocation either.
     */
    public void testSecondMilestoneScheduledWhenFirstLacksAllocation() throws ApplicationException, SQLException {
        final Timestamp startOfPlan = this.getProjectPlanStartDate();
        final Integer projectPlanId = this.createProjectPlan("testSecondMilestoneScheduledWhenFirstLacksAllocation", startOfPlan, PROJECT_PLAN_ACTIVE);
        // Clears any milestones the plan already holds, so only MS 1 and MS 2 take part.
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), this.m_cn, USER_ID_ONE, projectPlanId);

        final Integer milestone1Id = createMilestone(projectPlanId, "MS 1", true);
        final Integer milestone2Id = createMilestone(projectPlanId, "MS 2", false);
        final Integer issue1Id = this.createIssue();
        // The two addIssueToMilestone calls act as different users, USER_ID_ONE here and
        // USER_ID_TWO next. The task owners are set separately by createTask below.
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, USER_ID_ONE, milestone1Id, issue1Id);

        final Integer issue2Id = this.createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, USER_ID_TWO, milestone2Id, issue2Id);

        // All three tasks carry HOURS_IN_SECONDS_32. Issue1's task belongs to USER_ID_ONE;
        // issue2's two tasks belong to USER_ID_TWO and USER_ID_THREE.
        this.createTask(issue1Id, HOURS_IN_SECONDS_32, USER_ID_ONE);
        this.createTask(issue2Id, HOURS_IN_SECONDS_32, USER_ID_TWO);
        this.createTask(issue2Id, HOURS_IN_SECONDS_32, USER_ID_THREE);

        // startHour and endHour fill the two numeric slots that other calls in this class fill
        // with availability and allocation. Only USER_ID_TWO receives them, from the plan start.
        final Integer startHour = Integer.valueOf(8);
        final Integer endHour = Integer.valueOf(11);
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, startHour, endHour, startOfPlan, USER_ID_TWO, projectPlanId);

        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        // Asks for the issue start with false. The result is a Timestamp, so the lack of
        // allocation arrives as a sentinel value, not as an exception.
        final Timestamp issue1StartDate = scheduler.getActualOrScheduledStartDateForIssue(issue1Id, false);

        // The sentinel is compared with assertEquals, so the issue start must be that exact
        // Timestamp and not merely some unusual date.
        assertEquals("Case 1: We expect the scheduler to report that there is not enough allocation to schedule the first issue of the first milestone", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, issue1StartDate);

        // isScheduledDate accepts any ordinary date, so this pins no particular day. It requires
        // only that milestone2's start is a real date while milestone1's issue has none.
        assertTrue("Case 2: We exepcted the scheduler to be able to produce an expected start date for the second milestone", Scheduler.isScheduledDate(scheduler.getActualOrScheduledStartDateForMilestone(milestone2Id, false)));

    }

    /**
     * Checks that the issue's active flag, as loaded into the scheduler's project model, follows
     * the stored issue state. A new issue is active, and after updateStateForIssue sets state 0, a
     * newly built Scheduler reports it inactive.
     */
    public void testGettingActiveStateOfIssueFromScheduler() throws ApplicationException, SQLException {
        final Timestamp startOfPlan = this.getProjectPlanStartDate();
        final Integer projectPlanId = this.createProjectPlan("testGettingActiveStateOfIssueFromScheduler", startOfPlan, PROJECT_PLAN_ACTIVE);
        final Integer userId = Integer.valueOf(1000);
        // Clears existing milestones, so getMilestone(0) below can only be EED MS 1.
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), this.m_cn, userId, projectPlanId);

        // The milestone's desired date is the start of the day after the plan start, taken from a
        // UTC calendar.
        final GregorianCalendar startDate = DateUtils.getNewUTCGregorianCalendar(startOfPlan);
        startDate.add(Calendar.DATE, 1);

        final Integer milestone1Id = this.createMilestone(projectPlanId, "EED MS 1", true, DateUtils.getStartOfDay(startDate));

        final Integer issueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1Id, issueId);

        createTask(issueId, HOURS_IN_SECONDS_32, userId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        // getMilestone(0).getIssue(0) addresses by position. It reaches the issue under test
        // because the plan was emptied first and now holds one milestone with one issue.
        assertEquals("Issue should be in the (default) active state", true, scheduler.getProjectInfo().getMilestone(0).getIssue(0).isActive());

        // Reads the stored State and ComponentId so the update can pass them back, with
        // ComponentId in both of its slots. Apart from the new state 0, the call repeats the
        // issue's stored values.
        final InMemoryResultSet issueInfo = com.valdalor.webapp.ketura.api.Issue.getIssueInfo(getDatabaseInstance(), this.m_cn, issueId);

        com.valdalor.webapp.ketura.api.Issue.updateStateForIssue(getDatabaseInstance(), this.m_cn, issueId, 0, (Integer) issueInfo.getObject(0, "State"), (Integer) issueInfo.getObject(0, "ComponentId"), (Integer) issueInfo.getObject(0, "ComponentId"), userId, false, true);

        // The earlier Scheduler was built before the state change, so a new one is needed to see
        // it.
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);

        assertEquals("Issue should be in the inactive state", false, scheduler.getProjectInfo().getMilestone(0).getIssue(0).isActive());

    }

    /**
     * Follows one issue, holding a single task for user 1000, as the SchedulerFactory override map
     * places it in a second milestone. This is checked first with no work recorded and then after
     * a work entry spanning the task. The move exists only in the map handed to the factory; no
     * API call moves the issue, so Schedulers built without the map keep it in milestone1.
     */
    public void testMovingCompleteIssueToAnotherMilestone() throws ApplicationException, SQLException {
        final Timestamp startOfPlan = this.getProjectPlanStartDate();
        final Integer projectPlanId = this.createProjectPlan("testMovingCompleteIssueToAnotherMilestone", startOfPlan, PROJECT_PLAN_ACTIVE);
        final Integer userId = Integer.valueOf(1000);

        // Users 1000 and USER_ID_ONE get the same pair, 8 and 11, in the slots other calls fill
        // with availability and allocation, both from the plan start. Only 1000 has a task.
        final Integer startHour = Integer.valueOf(8);
        final Integer endHour = Integer.valueOf(11);
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, startHour, endHour, startOfPlan, userId, projectPlanId);

        final Integer secondStartHour = Integer.valueOf(8);
        final Integer secondEndHour = Integer.valueOf(11);
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, secondStartHour, secondEndHour, startOfPlan, USER_ID_ONE, projectPlanId);

        // Add issue with a task
        final Integer milestone1Id = this.createMilestone(projectPlanId, "EED MS 1", true);

        final Integer issueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1Id, issueId);

        // The task owner is passed as the int literal 1000, the same user as userId.
        final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, 1000);

        // The second milestone, created with true, starts with no issues. It receives the issue
        // only through the override map.
        final Integer milestone2Id = this.createMilestone(projectPlanId, "EED MS 2", true);


        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        // With the task in milestone1, the plan is expected to end four days after its start.
        assertEquals("Project plan should have correct end date", this.addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));

        // A second Scheduler, with nothing changed in between, must give the same +4 for the
        // issue, its milestone and the plan.
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        assertEquals("Issue should have correct expected end date.", this.addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestone1Id, false));
        assertEquals("Milestone should have correct expected end date.", this.addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestone1Id, false));
        assertEquals(this.addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));

        // A raw HashMap from issue id to the milestone id the factory should treat that issue as
        // belonging to.
        final HashMap overrideMilestone = new HashMap(1);
        overrideMilestone.put(issueId, milestone2Id);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId, overrideMilestone);
        // Under the override, the plan end stays at +4 and moves with the issue: milestone2 now
        // ends at +4. Milestone1, left without issues, reports +0, the plan start day. The
        // actual-or-scheduled getter answers NOT_APPLICABLE_TO_SCHEDULE for the same empty
        // milestone further down.
        assertEquals("Project plan should have correctexpected end date", this.addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));
        assertEquals("Milestone should have correct expected end date.", this.addDaysToProjectPlanStartDate(0), scheduler.getMilestoneExpectedEndDate(milestone1Id, false));
        assertEquals("Milestone should have correct expected end date.", this.addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestone2Id, false));

        // Unlock the work journal and enter a work entry for the task
        WorkJournal.setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), this.m_cn);

        // The work entry starts at 9:00 on a fixed date and lasts 32 hours.
        GregorianCalendar startTime = DateUtils.getNewUTCGregorianCalendar(2004, 1, 1, 9, 0, 0);
        // The entry starts at 09:00 on a fixed date, built with a UTC calendar.
        Timestamp startTimeForTask = new Timestamp(startTime.getTimeInMillis());

        // Built from its own calendar rather than from startTime's. 09:00 plus 32 hours is 17:00
        // on the following day, so the entry spans two calendar days in UTC.
        GregorianCalendar endTime = DateUtils.getNewUTCGregorianCalendar(2004, 1, 1, 9, 0, 0);
        endTime.add(Calendar.HOUR_OF_DAY, 32);
        Timestamp endTimeForTask = new Timestamp(endTime.getTimeInMillis());

        // Written through the fully qualified api WorkJournal. The unqualified WorkJournal used
        // above to move the lock date is a different class, since no import brings in the api one.
        // The lock date is moved before this entry is written.
        com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), this.m_cn, userId, userId, taskId, startTimeForTask, endTimeForTask, false, false);

        // Rebuilt with the same override after the work entry. The project and milestone2 must end
        // at the start of day of the entry's end. Milestone1, holding no issue under the override,
        // reports NOT_APPLICABLE_TO_SCHEDULE.
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId, overrideMilestone);
        final Timestamp expectedEndTimeForAll = DateUtils.getStartOfDay(endTime);
        assertEquals("Project plan should have correct end date", expectedEndTimeForAll, scheduler.getActualOrScheduledEndDateForProject(false));
        assertEquals("Milestone should have correct actual end date.", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForMilestone(milestone1Id, false));
        assertEquals("Milestone should have correct actual end date.", expectedEndTimeForAll, scheduler.getActualOrScheduledEndDateForMilestone(milestone2Id, false));
    }

    /**
     * Builds two issues under one milestone with four tasks, the first of them owned by no user.
     * It then puts issue1 in state 0 and rewrites the ownerless task's work figures, and expects
     * all three unassigned-work queries to return false.
     */
    public void testUnassignedWorkRemaining() throws ApplicationException, SQLException {
        final Integer userId = USER_ID_ONE;
        final Timestamp startOfPlan = this.getProjectPlanStartDate();
        final Integer projectPlanId = this.createProjectPlan("EED PP 1", startOfPlan, PROJECT_PLAN_ACTIVE);
        final Integer milestone1Id = this.createMilestone(projectPlanId, "EED MS 1", true);
        final Integer issue1Id = this.createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1Id, issue1Id);
        final Integer issue2Id = this.createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, userId, milestone1Id, issue2Id);
        // Created with a null user, so this task has no owner; its id is kept for the updateTask
        // call below. The other three tasks belong to userId.
        final Integer issue1Task1Id = this.createTask(issue1Id, HOURS_IN_SECONDS_24, null);
        this.createTask(issue1Id, HOURS_IN_SECONDS_24, userId);
        this.createTask(issue2Id, HOURS_IN_SECONDS_24, userId);
        this.createTask(issue2Id, HOURS_IN_SECONDS_24, userId);

        final Integer state = Integer.valueOf(0);
        // Sets issue1 to state 0, passing -1 as the prior state and the default component id of
        // new issues in both component slots. In testGettingActiveStateOfIssueFromScheduler, state
        // 0 makes the scheduler report an issue inactive.
        com.valdalor.webapp.ketura.api.Issue.updateStateForIssue(getDatabaseInstance(), this.m_cn, issue1Id, state, -1, this.getDefaultComponentIdOfNewlyCreatedIssues(), this.getDefaultComponentIdOfNewlyCreatedIssues(), userId, false, true);

        // Rewrites the ownerless task's figures while keeping both user slots null: three
        // HOURS_IN_SECONDS_24 values, then 0L last. testHavingUnAssignedWork puts 0L right after
        // the user slots instead.
        com.valdalor.webapp.ketura.api.Task.updateTask(getDatabaseInstance(), this.m_cn, userId, issue1Task1Id, null, null, HOURS_IN_SECONDS_24, HOURS_IN_SECONDS_24, HOURS_IN_SECONDS_24, Long.valueOf(0L));

        // 8 and 30 fill the availability and allocation slots, for userId only, from the plan
        // start.
        final Integer startHour = Integer.valueOf(8);
        final Integer endHour = Integer.valueOf(30);
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, startHour, endHour, startOfPlan, userId, projectPlanId);

        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        // With issue1 in state 0 and its ownerless task rewritten, all three queries are expected
        // to return false, including the one on issue1, which holds the only task without a user.
        assertEquals("Scheduler should state that the project has unassigned tasks", false, scheduler.doesProjectHaveUnassignedTasks());
        assertEquals("Scheduler should state that the milestone has unassigned tasks", false, scheduler.doesMilestoneHaveUnassignedTasks(milestone1Id));
        assertEquals("Scheduler should state that the first issue  has unassigned tasks", false, scheduler.doesIssueHaveUnassignedTasks(issue1Id));

    }

    /**
     * Puts tasks for two users on one issue but gives only userId availability and allocation. It
     * expects the issue start to equal the plan start exactly, not
     * NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, even though otherUserId, who holds the larger task, has
     * no allocation. Compare testSecondMilestoneScheduledWhenFirstLacksAllocation, where an issue
     * whose only task belongs to an unallocated user gets the sentinel.
     */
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
        // Only userId gets the pair 8 and 30. otherUserId's HOURS_IN_SECONDS_64 task, created
        // below, has no allocation behind it.
        this.setAvailabilityAndAllocation(getDatabaseInstance(), this.m_cn, startHour, endHour, startOfPlan, userId, projectPlanId);

        this.createTask(issueId, HOURS_IN_SECONDS_24, userId);
        this.createTask(issueId, HOURS_IN_SECONDS_64, otherUserId);
        final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn, projectPlanId);
        final Timestamp startDateFromScheduler = scheduler.getActualOrScheduledStartDateForIssue(issueId, false);
        // Exact equality with the Timestamp passed to createProjectPlan, so the issue start is
        // expected to be the plan's start itself despite the unallocated second owner.
        assertEquals("Issue start date should be that of the project", startOfPlan, startDateFromScheduler);

    }

    /**
     * Checks the five desired-date getters against values this test stores: the plan start as
     * created, the milestone desired end one day later, the issue's must-start and must-end one
     * and two days after the plan start, and a project desired end equal to its single
     * milestone's. Each getter is expected to return exactly the stored Timestamp.
     */
    public void testGetDesiredDates() throws ApplicationException, SQLException {
        Timestamp projectStartDate = getProjectPlanStartDate();
        Integer projectPlan = createProjectPlan("EED PP 1", projectStartDate, PROJECT_PLAN_ACTIVE);

        Integer userId = 1000;
        GregorianCalendar projectStartDateGC = DateUtils.getNewUTCGregorianCalendar(projectStartDate);
        // The milestone's desired end is the start of the day after the plan start, from a UTC
        // calendar.
        projectStartDateGC.add(GregorianCalendar.DATE, 1);
        Timestamp milestoneDesiredEndDate = DateUtils.getStartOfDay(projectStartDateGC);
        Integer milestone = createMilestone(projectPlan, "EED MS 1", true, milestoneDesiredEndDate);
        Integer issue = createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestone, issue);

        // Resets the calendar to the plan start, since it was already moved one day forward above.
        // Without the reset, the issue dates would land a day later, at +2 and +3 instead of +1
        // and +2.
        projectStartDateGC.setTimeInMillis(projectStartDate.getTime());
        projectStartDateGC.add(GregorianCalendar.DATE, 1);
        // Must-start is the start of day +1 and must-end the start of day +2, both counted from
        // the plan start; the second add continues from the first.
        Timestamp issueDesiredStartDate = DateUtils.getStartOfDay(projectStartDateGC);
        projectStartDateGC.add(GregorianCalendar.DATE, 1);
        Timestamp issueDesiredEnd = DateUtils.getStartOfDay(projectStartDateGC);

        // userId is the acting user; the two nulls follow the must-start and must-end dates in
        // their own slots.
        com.valdalor.webapp.ketura.api.Issue.updateIssueMustStartAndMustEndDates(getDatabaseInstance(), m_cn, issue, userId, issueDesiredStartDate, null, issueDesiredEnd, null);

        // A task for userId gives the issue work. The desired-date getters below are still
        // expected to return exactly the stored dates.
        createTask(issue, HOURS_IN_SECONDS_32, userId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);

        // The project's desired start is the Timestamp given to createProjectPlan, compared to the
        // millisecond.
        assertEquals("Should have correct start date for project", projectStartDate, scheduler.getDesiredStartDateForProject());
        assertEquals("Should have correct start date for issue", issueDesiredStartDate, scheduler.getDesiredStartDateForIssue(issue, milestone));
        assertEquals("Should have correct end date for issue", issueDesiredEnd, scheduler.getDesiredEndDateForIssue(issue, milestone));
        assertEquals("Should have correct end date for milestone", milestoneDesiredEndDate, scheduler.getDesiredEndDateForMilestone(milestone));
        // With a single milestone, the project's desired end equals that milestone's desired end.
        assertEquals("Should have correct end date for project", milestoneDesiredEndDate, scheduler.getDesiredEndDateForProject());
    }

    /**
     * Walks the actual-or-scheduled getters through each stage of building a plan. They return
     * NOT_APPLICABLE_TO_SCHEDULE while there is nothing to schedule, and
     * NOT_ENOUGH_ALLOCATION_TO_SCHEDULE once work exists without allocation. Once allocation is
     * added they return the allocation window, and once work is recorded they return work-entry
     * start times. For the project start, true returns the plan's desired start instead of the
     * computed one.
     */
    public void testGetActualOrExpectedStartEndDateForXXX() throws ApplicationException, SQLException {

        Timestamp projectStartDate = getProjectPlanStartDate();
        Integer projectPlan = createProjectPlan("EED PP 1", projectStartDate, PROJECT_PLAN_ACTIVE);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);

        // A plan with no milestones: both project getters return NOT_APPLICABLE_TO_SCHEDULE rather
        // than throwing, unlike getProjectPlanExpectedEndDate in
        // testExpectedEndDateProjectPlanWithNoMilestones.
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForProject(false));
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForProject(false));

        Integer userId = 1000;
        Integer milestone = createMilestone(projectPlan, "EED MS 1", true);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);

        // A milestone with no issues reports NOT_APPLICABLE_TO_SCHEDULE through the overloads
        // without a user.
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForMilestone(milestone, false));
        // The per-user overload rejects a user who has no work in the milestone with
        // IllegalArgumentException instead of returning a sentinel. The call throws before
        // assertEquals can compare anything; fail runs only if no exception comes, and the empty
        // catch accepts that one exception type alone.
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

        // An issue with no tasks is still not applicable, for start and end alike.
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForIssue(issue, false));
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_APPLICABLE_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForIssue(issue, false));


        // From here the issue holds one HOURS_IN_SECONDS_32 task for user 1000, who has no
        // allocation yet.
        Integer task1 = createTask(issue, HOURS_IN_SECONDS_32, userId);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);

        // Work without allocation: every start and end getter, with or without the user, returns
        // NOT_ENOUGH_ALLOCATION_TO_SCHEDULE for project, milestone and issue.
        assertEquals("The start date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForProject(false));
        assertEquals("The start date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForProject(userId, false));

        assertEquals("The end date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForProject(false));
        assertEquals("The end date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForProject(userId, false));

        assertEquals("The start date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForMilestone(milestone, false));
        assertEquals("The start date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForMilestone(milestone, userId, false));

        assertEquals("The end date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForMilestone(milestone, false));
        assertEquals("The end date should be 'NEVER' as there's not enough allocation to schedule the work.", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForMilestone(milestone, userId, false));

        assertEquals("A date of type n/a should be returned", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledStartDateForIssue(issue, false));
        assertEquals("A date of type n/a should be returned", Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE, scheduler.getActualOrScheduledEndDateForIssue(issue, false));


        // An explicit GMT calendar, so the one-year and four-day steps are taken in GMT whatever
        // the JVM's default zone.
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));

        gc.setTime(projectStartDate);
        gc.add(GregorianCalendar.YEAR, 1);
        Timestamp allocationStartDate = new Timestamp(gc.getTimeInMillis());
        // Timestamp is mutable, so the end starts as a clone. setTime on the clone below then
        // moves only the end, leaving allocationStartDate where it is.
        Timestamp allocationEndDate = (Timestamp)allocationStartDate.clone();
        // Counts from the clone's value, so allocationEndDate becomes allocationStartDate plus 4
        // days.
        gc.setTime(allocationEndDate);
        gc.add(GregorianCalendar.DATE, 4);
        allocationEndDate.setTime(gc.getTimeInMillis());

        // 8 and 6 for user 1000, starting a year after the plan start. For the same 8 and 6 and
        // one 32-hour task, testExpectedEndDateProjectPlanWithMilestoneWithOneIssueWithOneTask
        // expects the end four days after the start, the same span as allocationEndDate here.
        Integer availabilityInHours = 8;
        Integer allocatedInHours = 6;
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availabilityInHours, allocatedInHours, allocationStartDate, userId, projectPlan);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);
        // Scheduling begins on the first allocated day, so the computed start is the allocation
        // start, a year after the plan start, not the plan start itself.
        assertEquals("The start date should be the first day of allocation for this project.", allocationStartDate, scheduler.getActualOrScheduledStartDateForProject(false));
        assertEquals("The start date should be the first day of allocation for this project.", allocationStartDate, scheduler.getActualOrScheduledStartDateForProject(userId, false));
        // With true, the project start is the desired start instead: the Timestamp given to
        // createProjectPlan.
        assertEquals("The Planned Start Date should be date entered by the user in the UI as the project's Desired Start", projectStartDate, scheduler.getActualOrScheduledStartDateForProject(true));
        assertEquals("The Planned Start Date should be date entered by the user in the UI as the project's Desired Start", projectStartDate, scheduler.getActualOrScheduledStartDateForProject(userId, true));

        // The end of the project, milestone and issue is the allocation start plus four days.
        assertEquals("Should have the correct end date.", allocationEndDate, scheduler.getActualOrScheduledEndDateForProject(false));
        assertEquals("Should have the correct end date.", allocationEndDate, scheduler.getActualOrScheduledEndDateForProject(userId, false));

        assertEquals("The start date should be the first day of allocation for this project", allocationStartDate, scheduler.getActualOrScheduledStartDateForMilestone(milestone, false));
        assertEquals("The start date should be the first day of allocation for this project", allocationStartDate, scheduler.getActualOrScheduledStartDateForMilestone(milestone, userId, false));

        assertEquals("Should have the correct end date", allocationEndDate, scheduler.getActualOrScheduledEndDateForMilestone(milestone, false));
        assertEquals("Should have the correct end date", allocationEndDate, scheduler.getActualOrScheduledEndDateForMilestone(milestone, userId, false));

        assertEquals("A date of type n/a should be returned", allocationStartDate, scheduler.getActualOrScheduledStartDateForIssue(issue, false));
        assertEquals("A date of type n/a should be returned", allocationEndDate, scheduler.getActualOrScheduledEndDateForIssue(issue, false));


        // Resets gc to the plan start before stepping back one year. The work entry has a null end
        // and the trailing flags false, true.
        gc.setTime(projectStartDate);
        gc.add(GregorianCalendar.YEAR, -1);
        Timestamp workStartDate = new Timestamp(gc.getTimeInMillis());
        com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), m_cn, userId, userId, task1, workStartDate, null,false, true);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);
        // The work entry makes the actual start the entry's start, a year before the plan start,
        // in place of the allocation-based start a year after it. Project, milestone and issue
        // agree.
        assertEquals("The start date should be the earilest work entry for the project.", workStartDate, scheduler.getActualOrScheduledStartDateForProject(false));
        assertEquals("The start date should be the earilest work entry for the project.", workStartDate, scheduler.getActualOrScheduledStartDateForProject(userId, false));

        assertEquals("The start date should be the first day of allocation for this project", workStartDate, scheduler.getActualOrScheduledStartDateForMilestone(milestone, false));
        assertEquals("The start date should be the first day of allocation for this project", workStartDate, scheduler.getActualOrScheduledStartDateForMilestone(milestone, userId, false));


        assertEquals("A date of type n/a should be returned", workStartDate, scheduler.getActualOrScheduledStartDateForIssue(issue, false));


        // A second user, USER_ID_ONE, gets a HOURS_IN_SECONDS_16 task on the same issue; no
        // allocation is written for this user.
        Integer userId2 = USER_ID_ONE;
        Integer task2 = createTask(issue, HOURS_IN_SECONDS_16, userId2);

        // Three years before the plan start, earlier than user 1000's entry, and again open-ended
        // with a null end.
        gc.setTime(projectStartDate);
        gc.add(GregorianCalendar.YEAR, -3);
        Timestamp workStartDate2 = new Timestamp(gc.getTimeInMillis());
        com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), m_cn, userId2, userId2, task2, workStartDate2, null,false, true);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlan);
        // Only the per-user overloads for USER_ID_ONE are asserted here. Each must return this
        // user's entry start, three years before the plan start.
        assertEquals("The start date should be the earilest work entry for the project.", workStartDate2, scheduler.getActualOrScheduledStartDateForProject(userId2, false));

        assertEquals("The start date should be the first day of allocation for this project", workStartDate2, scheduler.getActualOrScheduledStartDateForMilestone(milestone, userId2, false));
    }

    /**
     * Checks the three unassigned-work queries across three stages: an issue with no tasks, then
     * one task owned by userId, then that task after updateTask passes null in its first user
     * slot. The first two stages report false and the last reports true.
     */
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

        // A HOURS_IN_SECONDS_4 task owned by userId.
        Integer task1 = createTask(issue, HOURS_IN_SECONDS_4, userId);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project);

        // With the owned task, only the project and milestone queries are checked; both stay
        // false.
        assertEquals("The project should not have unassigned work.", false, scheduler.doesProjectHaveUnassignedTasks());
        assertEquals("The milestone should not have unassigned work.", false, scheduler.doesMilestoneHaveUnassignedTasks(milestone));

        // Acting as user 1000, this passes null in the first user slot and userId in the second,
        // then 0L and three HOURS_IN_SECONDS_4 values. After it, the project, milestone and issue
        // all report unassigned work.
        com.valdalor.webapp.ketura.api.Task.updateTask(getDatabaseInstance(), m_cn, Integer.valueOf(1000), task1, null, userId, 0L, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project);

        assertEquals("The project should have unassigned work.", true, scheduler.doesProjectHaveUnassignedTasks());
        assertEquals("The milestone should have unassigned work.", true, scheduler.doesMilestoneHaveUnassignedTasks(milestone));
        assertEquals("The issue should have unassigned work.", true, scheduler.doesIssueHaveUnassignedTasks(issue));
    }

    /**
     * Checks hasAssignedWork(false) on the plan's only milestone across the same three stages as
     * testHavingUnAssignedWork. No tasks gives false and one owned task gives true. The same
     * updateTask call, with null in the first user slot, gives false again, the opposite of the
     * unassigned queries there.
     */
    public void testHavingAssignedWork() throws SQLException, ApplicationException {
        Integer project = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        Integer userId = 1000;
        // Emptied first, so getMilestone(0) below is the milestone this test creates.
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), m_cn, userId, project);

        Integer milestone = createMilestone(project, "EED MS 1", true);
        Integer issue = createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestone, issue);

        // The Scheduler is built inline each time and only its project model is used, so each
        // assertion sees the data as it stands at that point.
        assertEquals("The milestone should not have assigned work.", false,
                SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project).getProjectInfo().getMilestone(0).hasAssignedWork(false));

        Integer task1 = createTask(issue, HOURS_IN_SECONDS_4, userId);

        assertEquals("The milestone should have assigned work.", true,
                SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project).getProjectInfo().getMilestone(0).hasAssignedWork(false));

        // The same update as in testHavingUnAssignedWork: null in the first user slot, userId in
        // the second, then 0L and three HOURS_IN_SECONDS_4 values.
        com.valdalor.webapp.ketura.api.Task.updateTask(getDatabaseInstance(), m_cn, Integer.valueOf(1000), task1, null, userId, 0L, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4);

        assertEquals("The milestone should not have assigned work.", false,
                SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project).getProjectInfo().getMilestone(0).hasAssignedWork(false));
    }

    /**
     * Compares getUsersInvolvedInMilestone(false) and getUsersInvolvedInMilestone(true) on the
     * plan's only milestone, before and after an updateTask that keeps userId in both user slots.
     * Before the update, both lists hold exactly userId. After it, the false list still does while
     * the true list is empty, so the two flags are expected to read different task figures.
     */
    public void testGettingUsersWithWorkOnAMilestoneAndProject() throws SQLException, ApplicationException {
        Integer project = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        Integer userId = 1000;
        com.valdalor.webapp.ketura.api.ProjectPlan.deleteAllMilestones(getDatabaseInstance(), m_cn, userId, project);
        Integer milestone = createMilestone(project, "EED MS 1", true);
        Integer issue = createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestone, issue);

        Integer task1 = createTask(issue, HOURS_IN_SECONDS_4, userId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project);
        // Each assertion calls getUsersInvolvedInMilestone afresh. size() pins the count at one,
        // and get(0) pins the member at userId, compared as Objects.
        assertEquals("If we ask the scheduler how many users have (expected) work on the milestone is should be 1.", 1, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(false).size());
        assertEquals("If we ask the scheduler which users have (expected) work on the milestone is should be iUserId", userId, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(false).get(0));
        assertEquals("If we ask the scheduler how many users have (planned) work on the milestone is should be 1.", 1, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(true).size());
        assertEquals("If we ask the scheduler which users have (planned) work on the milestone is should be iUserId", userId, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(true).get(0));

        // Acting as user 1000, keeps userId in both user slots and puts 0L in the first amount
        // slot, followed by three HOURS_IN_SECONDS_4 values.
        com.valdalor.webapp.ketura.api.Task.updateTask(getDatabaseInstance(), m_cn, Integer.valueOf(1000), task1, userId, userId, 0L, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4, HOURS_IN_SECONDS_4);

        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, project);
        assertEquals("If we ask the scheduler how many users have (expected) work on the milestone is should be 1.", 1, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(false).size());
        assertEquals("If we ask the scheduler which users have (expected) work on the milestone is should be iUserId", userId, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(false).get(0));
        // Only the count is checked for true; an empty list has no member to compare.
        assertEquals("If we ask the scheduler how many users have (planned) work on the milestone is should be 0.", 0, scheduler.getProjectInfo().getMilestone(0).getUsersInvolvedInMilestone(true).size());
    }

  // ========================================================================
  // Public Methods (Requirements)

  public void testWorkCase1() throws SQLException, ApplicationException {
    // Given a Milestone with Issues and Tasks
      // 1 User
      // 1 Issues
      // 1 Task
      // Planned: 32hrs
      final Integer projectPlanId = createProjectPlan("EED PP 4", getProjectPlanStartDate(),
          PROJECT_PLAN_ACTIVE);
      // A single milestone created with true holds one issue with one task, so the milestone's
      // work for user1Id is the whole of that task.
      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1",
          true);
      final Integer issueId = createIssue();
      final Integer user1Id = new Integer(1000);
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      // The task carries HOURS_IN_SECONDS_32 for user1Id. Milestone.work, asked for user1Id, must
      // return the same figure as an int.
      createTask(issueId, HOURS_IN_SECONDS_32, user1Id);
      // When the milestone work is calculated
      // Then work is calculated correct
      assertEquals("Should be 32 hours as seconds", HOURS_IN_SECONDS_32.intValue(),
          Milestone.work(getDatabaseInstance(), m_cn, milestoneId, user1Id));
  }

  /**
   * Asks Scheduler.duration how long four hours of work take for user 1000 from the plan start,
   * with availability 8 and allocation 3 written at that start. Two Schedulers are built in turn,
   * and both must give 0.5 within 0.02, so two independent builds agree.
   */
  public void testDurationCase1() throws SQLException, ApplicationException {
    // Given a Milestone with Issues and Tasks
      // 1 Project plan
      // 1 Milestone
      // 1 Issue
      // 1 Task assigned to 1000
      // 1000@project plan start date
      //   Availability: 8hrs     (480mins)
      //   Allocation:   3/7days
      // Planned: 4hrs (14,400 seconds)
      final Integer projectPlanId = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
      final Integer user1Id = new Integer(1000);
      final Timestamp parseStartDate = getProjectPlanStartDate();
      // duration's start comes from getMJD of the plan start, and its work amount is
      // HOURS_IN_SECONDS_4 as a double.
      final double startDate = new JulianDay(parseStartDate.getTime()).getMJD();
      final double duration = HOURS_IN_SECONDS_4.doubleValue();
      // 8 and 3 for user 1000 from the plan start. The expected 0.5 matches four hours of work out
      // of eight available, and the 0.02 tolerance accepts 0.48 to 0.52.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 3, parseStartDate,
          user1Id.intValue(), projectPlanId.intValue());

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1",
          true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      // The task is created, but duration below is given its work amount directly rather than
      // reading it from the task.
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      assertEquals("Should be 0 days work", 0.5,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 0.02);
      // A second, separately built Scheduler must return the same 0.5.
      assertEquals("Should be 0 days work", 0.5,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 0.02);
  }

  // Left out of the run (DONOT prefix, as elsewhere in these tests): its availability and allocation
  // lie in January 2020, and UsersInfo reads allocations only from today or the current year on, so
  // the test can pass only when run in 2020.
  public void DONOTtestDurationCase2() throws SQLException, ApplicationException {
    // Given a Milestone with Issues and Tasks
      // 1 Project plan
      // 1 Milestone
      // 1 Issue
      // 1 Task assigned to 1000
      // 1000@2020-01-05
      //   Availability: 8hrs     (480mins)
      //   Allocation:   1/7days
      // Planned: 4hrs (14,400 seconds)
      final Integer projectPlanId = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
      final Integer user1Id = new Integer(1000);
      // 2020-01-05 is a Sunday
      final Timestamp parseStartDate = new Timestamp(new GregorianCalendar(2020, Calendar.JANUARY, 5).getTimeInMillis());
      // new GregorianCalendar(2020, Calendar.JANUARY, 5) is midnight in the JVM's default zone, so
      // the day value from getMJD follows the machine's zone.
      final double startDate = new JulianDay(parseStartDate.getTime()).getMJD();
      // 8 and 1 for user 1000 from that date.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 1, parseStartDate,
          user1Id.intValue(), projectPlanId.intValue());

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      final double duration = 8.0*60*60;
      assertEquals("Should be 0 days work", 1.0,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
      // Repeated on a second Scheduler, with the same expected 1.0 and tolerance 1.3.
      assertEquals("Should be 0 days work", 1.0,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
  }

  // Left out of the run (DONOT prefix, as elsewhere in these tests): its availability and allocation
  // lie in January 2020, and UsersInfo reads allocations only from today or the current year on, so
  // the test can pass only when run in 2020.
  public void DONOTtestDurationCase3() throws SQLException, ApplicationException {
    // Given a Milestone with Issues and Tasks
      // 1 Project plan
      // 1 Milestone
      // 1 Issue
      // 1 Task assigned to 1000
      // 1000@2020-01-05
      //   Availability: 8hrs     (480mins)
      //   Allocation:   2/7days
      // Planned: 4hrs (14,400 seconds)
      final Integer projectPlanId = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
      final Integer user1Id = new Integer(1000);
      // 2020-01-05 is a Sunday
      final Timestamp parseStartDate = new Timestamp(new GregorianCalendar(2020, Calendar.JANUARY, 5).getTimeInMillis());
      final double startDate = new JulianDay(parseStartDate.getTime()).getMJD();
      // 8 and 2 from the same 5 January 2020 date as the previous case.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 2, parseStartDate,
          user1Id.intValue(), projectPlanId.intValue());

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      final double duration = 29000.0;
      assertEquals("Should be 2 days work", 2.0,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
      // The same call on a second Scheduler.
      assertEquals("Should be 2 days work", 2.0,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
  }

  // Left out of the run (DONOT prefix, as elsewhere in these tests): its availability and allocation
  // lie in January 2020, and UsersInfo reads allocations only from today or the current year on, so
  // the test can pass only when run in 2020.
  public void DONOTtestDurationCase4() throws SQLException, ApplicationException {
    // Given a Milestone with Issues and Tasks
      // 1 Project plan
      // 1 Milestone
      // 1 Issue
      // 1 Task assigned to 1000
      // 1000@2020-01-05
      //   Availability: 8hrs     (480mins)
      //   Allocation:   3/7days
      // Planned: 4hrs (14,400 seconds)
      final Integer projectPlanId = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
      final Integer user1Id = new Integer(1000);
      // 2020-01-05 is a Sunday
      final Timestamp parseStartDate = new Timestamp(new GregorianCalendar(2020, Calendar.JANUARY, 5).getTimeInMillis());
      final double startDate = new JulianDay(parseStartDate.getTime()).getMJD();
      // 8 and 3 from the same date as the two previous cases.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 3, parseStartDate,
          user1Id.intValue(), projectPlanId.intValue());

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      final double duration = 42000.0;
      assertEquals("Should be 1.5 days work", 1.5,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
      // The same call on a second Scheduler.
      assertEquals("Should be 1.5 days work", 1.5,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
  }

  /**
   * Expects Scheduler.duration to throw ApplicationException when user 1000 has no availability or
   * allocation at all, even for 1000 seconds of work. The call is made on two separately built
   * Schedulers, so the failure is not tied to one instance.
   */
  public void testDurationCase5() throws SQLException, ApplicationException {
    // Given a Milestone with Issues and Tasks
      // 1 Project plan
      // 1 Milestone
      // 1 Issue
      // 1 Task assigned to 1000
      // 1000@2010-01-05@12:00:00
      //   No availability or allocation set
      final Integer projectPlanId = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
      final Integer user1Id = new Integer(1000);
      // Noon on 5 January 2010 in the JVM's default zone.
      final Timestamp parseStartDate = new Timestamp(new GregorianCalendar(2010, Calendar.JANUARY, 5, 12, 0, 0).getTimeInMillis());
      // Taken from getJDN, whereas the other duration cases pass getMJD. This test writes no
      // allocation for any day either way.
      final double jdn = new JulianDay(parseStartDate.getTime()).getJDN();
      // 1000 seconds is well under an hour; the throw is expected however small the work.
      final double seconds = 1000.0;

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId);
      try {
        scheduler.duration(jdn, seconds, user1Id);
        fail("Should throw an exception due to not enough allocation to complete work.");
      } catch (final ApplicationException e) {
        // exception occurs because allocation isn't enough to get the work done
      }

      // A second, separately built Scheduler must throw in the same way.
      scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId);
      try {
        scheduler.duration(jdn, seconds, user1Id);
        fail("Should throw an exception due to not enough allocation to complete work.");
      } catch (final ApplicationException e) {
        // exception occurs because allocation isn't enough to get the work done
      }
  }

  /**
   * An empty plan, with neither milestones nor users: getProjectPlanExpectedEndDate must throw
   * ApplicationException for both false and true. testGetActualOrExpectedStartEndDateForXXX shows
   * the actual-or-scheduled getters returning NOT_APPLICABLE_TO_SCHEDULE for the same state
   * instead.
   */
  public void testExpectedEndDateProjectPlanWithNoMilestones() throws SQLException, ApplicationException {
    // Given a ProjectPlan with no Tasks
        // 1 Project plan
        //   No milestones
        //   No assignments.
    final Integer projectPlanId = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
    // When a project plan expected end date is called
    final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    // Then an exception is thrown.
    try {
      // Each flag is tried separately. The catch accepts only ApplicationException, so any other
      // exception, or none, fails the test.
      scheduler.getProjectPlanExpectedEndDate(false);
      fail("Should throw application error as it's not applicable to return a start date for a project plan that does not have any users involved in the project.");
    } catch (final ApplicationException e) {
      // exception is thrown as there is nothing to work on.
    }
    try {
      scheduler.getProjectPlanExpectedEndDate(true);
      fail("Should throw application error as it's not applicable to return a start date for a project plan that does not have any users involved in the project.");
    } catch (final ApplicationException e) {
      // exception is thrown as there is nothing to work on.
    }
  }

  /**
   * One milestone and no issues: only the false flag is checked, and it must throw.
   */
  public void testExpectedEndDateProjectPlanWithMilestoneWithNoIssues() throws SQLException, ApplicationException {
    // Given a Milestone with no Tasks
      // 1 Project plan
      // 1 Milestone
      // not assigned.
    final Integer projectPlanId = createProjectPlan("EED PP 2", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
    createMilestone(projectPlanId, "EED MS 1", true);
    // When a project plan expected end date is called
    final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

    // Then an exception is thrown.
    try {
      scheduler.getProjectPlanExpectedEndDate(false);
      fail("Should throw application error as it's not applicable to return a start date for a project plan that does not have any users involved in the project.");
    } catch (final ApplicationException e) {
      // exception is thrown as there is nothing to work on.
    }
  }

  /**
   * One milestone holding one issue with no tasks: the plan, milestone and issue Expected* getters
   * must each throw ApplicationException, since no user has work.
   */
  public void testExpectedEndDateProjectPlanWithMilestoneWithOneIssue() throws SQLException, ApplicationException {
    // Given a Milestone with Issues and no Tasks
      // 1 Project plan
      // 1 Milestone
      // 1 Issue
      // No Tasks
      // Not assigned
    final Integer projectPlanId = createProjectPlan("EED PP 3", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
    final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
    final Integer issueId = createIssue();
    // User 1000 acts on the add but gets no task, so no user is involved in the plan.
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId);
    // When the expected end dates are called
    final Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

    // Then an exception is thrown.
    try {
      scheduler.getProjectPlanExpectedEndDate(false);
      fail("Should throw application error as it's not applicable to return a start date for a project plan that does not have any users involved in the project.");
    } catch (final ApplicationException e) {
      // exception is thrown as there is nothing to work on.
    }

    try {
      scheduler.getMilestoneExpectedEndDate(milestoneId, false);
      fail("Should throw application error as it's not applicable to return a start date for a project plan that does not have any users involved in the milestone.");
    } catch (final ApplicationException e) {
      // exception is thrown as there is nothing to work on.
    }

    try {
      scheduler.getIssueExpectedEndDate(issueId, milestoneId, false);
      fail("Should throw application error as it's not applicable to return a start date for a project plan that does not have any users involved in the milestone.");
    } catch (final ApplicationException e) {
      // exception is thrown as there is nothing to work on.
    }
  }

  /**
   * One 32-hour task for user 1000, with 8 and 6 from the plan start. Every plan, milestone and
   * issue end, for both flags and per user, is expected four days after the start, and the
   * per-user issue start on the start day. A raw SQL update to WorkPlanned then moves only the
   * true end, to +2, and a 48-minute work entry moves it to +1.
   */
  public void testExpectedEndDateProjectPlanWithMilestoneWithOneIssueWithOneTask() throws SQLException, ApplicationException {
    // Given a Milestone with Issues <b>and</b> Tasks
      // 1 Project plan
      // 1 Milestone
      // 1 Issue
      // 1 Task
      // Planned .. 32hrs
    final Timestamp parseStartDate = getProjectPlanStartDate();
    final Integer projectPlanId = createProjectPlan("EED PP 4", parseStartDate, PROJECT_PLAN_ACTIVE);
    final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
    final Integer issueId = createIssue();
    final Integer userId = new Integer(1000);
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId.intValue(), milestoneId, issueId);
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, userId);
    final Integer availabilityHoursPerDay = new Integer(8);
    final Integer allocationDays = new Integer(6);
    // Written after the task exists, 8 and 6 for user 1000 from the plan start.
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availabilityHoursPerDay.intValue(), allocationDays.intValue(), parseStartDate, userId.intValue(), projectPlanId.intValue());

    // When a project plan expected end date is called
    Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

    // project plan start date plus 4 days
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));
    // Both flags are asked on the same instance with their results discarded. The assertions after
    // them check that repeated calls with alternating flags leave the instance's answers at +4.
    scheduler.getProjectPlanExpectedEndDate(false);
    scheduler.getProjectPlanExpectedEndDate(true);
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(true));

    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestoneId, false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestoneId, true));

    // Rebuilt before the issue queries and again below, although no data changes between these
    // builds.
    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, true));

    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestoneId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
    // The per-user variants for user 1000, the only owner, match the issue's end, and the start
    // falls on the plan start day.
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, userId, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), scheduler.getIssueExpectedStartDate(issueId, milestoneId, userId, false));

    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(true));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestoneId, true));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, true));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, userId, true));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), scheduler.getIssueExpectedStartDate(issueId, milestoneId, userId, true));

    // Writes WorkPlanned directly in tblTasks for this task, bypassing Task.updateTask; the task
    // id is bound as the single ? parameter.
    Utils.executeUpdateProcedureAndReturnRowCount(getDatabaseInstance(), m_cn,
        "UPDATE tblTasks SET WorkPlanned=57600 WHERE TaskId=? ",
        new Object [] {taskId}, true);
    // The raw UPDATE touches only the tblTasks row, so the issue and task work caches are
    // refreshed for this task before a new Scheduler reads them.
    Utils.refreshIssueAndTaskWorkCaches(getDatabaseInstance(), m_cn, taskId);

    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    // After the update, the false end stays at +4 while the true end moves to +2, so only the true
    // flag follows WorkPlanned.
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(2), scheduler.getProjectPlanExpectedEndDate(true));

    // now add 1 work entry
    Timestamp startTime = new Timestamp(new Date().getTime());
    // 2,880,000 milliseconds after now, so the entry lasts 48 minutes. It is stamped at the run
    // time, not relative to the plan start.
    Timestamp endTime = new Timestamp(startTime.getTime() + 2880000);
    // User 1000 both acts and owns the entry; the trailing flags are false, true.
    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), m_cn, 1000, 1000, taskId, startTime, endTime, false, true);

    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    // Only the true end is asserted after the entry; it moves from +2 to +1.
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(1), scheduler.getProjectPlanExpectedEndDate(true));
  }

  /**
   * User 1000 owns both tasks, HOURS_IN_SECONDS_32 and HOURS_IN_SECONDS_16, with 8 and 7 from the
   * plan start. Every end is expected at +6, whether asked of the plan, milestone, issue or user,
   * and the user's issue start at +0. The same two tasks for user 1000 also end at +6 in the
   * two-user tests below.
   */
  public void testExpectedEndDateProjectPlanWithMilestoneWithOneIssueWithTwoTasksAssignedToSameUser() throws SQLException, ApplicationException {
    // Given a Milestone with Issues and Tasks
      // 1 Project plan
      // 1 Milestone
      // 1 Issue
      // 2 Tasks
      // Task,Planned .. 32hrs @ EED PP 5
      // Task,Planned .. 16hrs @ EED PP 5
    final Timestamp parseStartDate = getProjectPlanStartDate();
    final Integer projectPlanId = createProjectPlan("EED PP 5", parseStartDate, PROJECT_PLAN_ACTIVE);
    final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
    final Integer issueId = createIssue();
    final Integer userId = new Integer(1000);
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId.intValue(), milestoneId, issueId);
    final Integer availabilityHoursPerDay = new Integer(8);
    final Integer allocationDays = new Integer(7);
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availabilityHoursPerDay.intValue(), allocationDays.intValue(), parseStartDate, userId.intValue(), projectPlanId.intValue());
    createTask(issueId, HOURS_IN_SECONDS_32, userId);
    createTask(issueId, HOURS_IN_SECONDS_16, userId);
    // When a milestone expected end date is called
    Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

    // Project and milestone ends must both be +6; with one milestone, the plan ends with it.
    assertEquals(addDaysToProjectPlanStartDate(6), scheduler.getProjectPlanExpectedEndDate(false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(6), scheduler.getMilestoneExpectedEndDate(milestoneId, false));

    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(6), scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));

    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals(addDaysToProjectPlanStartDate(6), scheduler.getProjectPlanExpectedEndDate(false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(6), scheduler.getMilestoneExpectedEndDate(milestoneId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(6), scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
    assertEquals("Issue should have correct expected end date for the user.", addDaysToProjectPlanStartDate(6), scheduler.getIssueExpectedEndDate(issueId, milestoneId, userId, false));
    assertEquals("Issue should have correct expected start date for the user.", addDaysToProjectPlanStartDate(0), scheduler.getIssueExpectedStartDate(issueId, milestoneId, userId, false));
  }

    /**
     * Adds USER_ID_ONE, with one HOURS_IN_SECONDS_8 task, beside user 1000's 32 and 16 on the same
     * issue, both users at 8 and 7. User 1000 is expected to finish at +6 and USER_ID_ONE at +1,
     * both starting at +0. The issue, milestone and plan end at +6, the later of the two users.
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
        // Both users get the pair 8 and 7 from the plan start.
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
     * User 1000 keeps the 32 and 16 tasks, while USER_ID_ONE gets four tasks of 8, 16, 8 and 32,
     * both users at 8 and 9. Per user, 1000 ends at +6 and USER_ID_ONE at +8, and the issue,
     * milestone and plan take the later date, +8. User 1000's +6 is the same as with allocation 7
     * in the previous tests.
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
        // 8 and 9 for both users from the plan start.
        Integer availability = 8;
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

    /**
     * Four issues in one milestone, with three users at 8 and 11 written before the milestone
     * exists. The first issue repeats the previous test's tasks and ends at +8. The second gives
     * user 1000 32 more hours, starts at +6 where that user's share of the first issue ends, and
     * ends at +10. The third, USER_ID_TWO's only work, runs +0 to +4. The fourth has no tasks and
     * ends at +0; the milestone and plan end at +10.
     */
    public void testExpectedEndDateProjectPlanWithMilestoneWithFourIssuesWithEightTasksAssignedToThreeUsers()
            throws SQLException, ApplicationException {
        Timestamp projectPlanStartDate = this.getProjectPlanStartDate();
        Integer projectPlanId = createProjectPlan("EED PP 8", projectPlanStartDate,
                PROJECT_PLAN_ACTIVE);
        // 8 and 11 for each of the three users from the plan start.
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
        Integer secondIssueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId,
                secondIssueId);
        createTask(secondIssueId, HOURS_IN_SECONDS_32, 1000);
        Integer thirdIssueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId,
                thirdIssueId);
        createTask(thirdIssueId, HOURS_IN_SECONDS_32, USER_ID_TWO);
        // The fourth issue gets no task. Its end is expected at +0, the plan start day, rather
        // than an exception.
        Integer fourthIssueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), this.m_cn, 1000, milestoneId,
                fourthIssueId);

        Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(),
                this.m_cn, projectPlanId);
        //issue end dates
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8),
                scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
        // The second issue ends at +10, four days after user 1000 takes it up at +6.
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
        // USER_ID_ONE's share of the first issue ends at +8, two days after user 1000's +6; the
        // issue's own +8 is the later of the two.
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
     * Two milestones, both created with true, with users 1000 and USER_ID_ONE at 8 and 11. In
     * milestone1, user 1000's 48 hours on the first issue end at +6 and USER_ID_ONE's 56 at +7.
     * User 1000's 16 hours on the second issue then run +6 to +8, so milestone1 ends at +8.
     * Milestone2's only task, 16 hours for user 1000, must start at +8 and end at +10, which is
     * also the plan end.
     */
    public void testExpectedEndDateProjectPlanWithTwoMilestonesUserBeginTogether()
            throws SQLException, ApplicationException {
        Timestamp projectPlanStartDate = this.getProjectPlanStartDate();
        Integer projectPlanId = createProjectPlan("EED PP 9", projectPlanStartDate,
                PROJECT_PLAN_ACTIVE);
        // 8 and 11 for both users from the plan start.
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
        createTask(secondIssueId, HOURS_IN_SECONDS_8, 1000);
        createTask(secondIssueId, HOURS_IN_SECONDS_8, 1000);
        // Created with true, like the first milestone; its issue is expected to start exactly at
        // milestone1's end, +8.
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
        // Milestone2's issue ends at +10, two days after it starts at +8.
        assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getIssueExpectedEndDate(thirdIssueId, secondMilestoneId, false));
        assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(10),
                scheduler.getMilestoneExpectedEndDate(secondMilestoneId, false));
        scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), this.m_cn,
                projectPlanId);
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
        // A 4-hour task for user 1000, whose pair is 8 and 2. Every date asserted in this case
        // stays on the plan start day, +0.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId1, issueId1);
        
        // Create a task of 4 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_4, 1000);
        
        // Project plan user information.
        Integer availableHoursPerDay = 8;
        // Here 8 and 2 are written after the task exists; from Case 3 on, the pair is written
        // before the milestones.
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
        // Same as Case 1 but with a 12-hour task: the issue, milestone and plan move to +1, while
        // the user's issue start stays at +0.
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId1, issueId1);
        
        // Create a task of 12 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_12, 1000);
        
        // Project plan user information.
        Integer availableHoursPerDay = 8;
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
        // 8 and 4 for user 1000, written before the milestones. The 12-hour task in milestone1
        // ends at +1. The 8-hour task in milestone2 starts at +1, the day milestone1 ends, and
        // ends at +2, which is the plan end.
        Integer allocatedHoursPerDay = 4;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay, allocatedHoursPerDay, projectPlanStartDate, 1000, projectPlanId);
        
        // Create the first milestone.
        Integer milestoneId1 = createMilestone(projectPlanId, "EED MS 1", true);
        
        // Create an issue for the milestone.
        Integer issueId1 = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId1, issueId1);
        
        // Create a task of 12 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_12, 1000);
        
        // Create the second milestone.
        Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", true);
        
        // Create an issue for the milestone.
        Integer issueId2 = createIssue();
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
        // 8 and 3. Milestone1's issue holds 4 and 8 hours for user 1000 and ends at +1.
        // Milestone2's 8 hours start at +1 and end at +2, the same dates as Case 3 with allocation
        // 4.
        Integer allocatedHoursPerDay = 3;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay, allocatedHoursPerDay, projectPlanStartDate, 1000, projectPlanId);
        
        // Create the first milestone.
        Integer milestoneId1 = createMilestone(projectPlanId, "EED MS 1", true);
        
        // Create an issue for the milestone.
        Integer issueId1 = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId1, issueId1);
        
        // Create a task of 4 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_4, 1000);
        
        // Create a task of 8 hours for the issue.
        createTask(issueId1, HOURS_IN_SECONDS_8, 1000);
        
        // Create the second milestone.
        Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", true);
        
        // Create an issue for the milestone.
        Integer issueId2 = createIssue();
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
        Integer allocatedHoursPerDay1 = 3;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay1, allocatedHoursPerDay1, projectPlanStartDate, 1000, projectPlanId);
        
        // Project plan user information.
        Integer availableHoursPerDay2 = 8;
        // A second user, USER_ID_ONE, at the same 8 and 3, with one 8-hour task on the first
        // issue. Both users start that issue at +0 and end it at +1, and every other date matches
        // Case 4.
        Integer allocatedHoursPerDay2 = 3;
        
        // Add user availability and allocation to the project plan.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availableHoursPerDay2, allocatedHoursPerDay2, projectPlanStartDate, USER_ID_ONE, projectPlanId);
        
        // Create the first milestone.
        Integer milestoneId1 = createMilestone(projectPlanId, "EED MS 1", true);
        
        // Create an issue for the milestone.
        Integer issueId1 = createIssue();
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
		// Users 1000 and USER_ID_ONE at 8 and 4. Milestone1's first issue holds 12 hours for 1000
		// and 14 for USER_ID_ONE and ends at +1 for both. The second issue, 4 hours for 1000, runs
		// +1 to +2. Milestone2, created with true, has one 4-hour task for 1000 that starts and
		// ends at +2, the day milestone1 ends.
		Integer projectPlanId = createProjectPlan("EED PP 13", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
		Integer availability = 8;
		Integer allocation = 4;
		setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availability, allocation, projectPlanStartDate, 1000, projectPlanId);
		// The two variables are reassigned with the same 8 and 4, this time for USER_ID_ONE.
		availability = 8;
		allocation = 4;
		setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availability, allocation, projectPlanStartDate, USER_ID_ONE, projectPlanId);

		Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);

		Integer issueId1 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId1);
		createTask(issueId1, HOURS_IN_SECONDS_8, 1000);
		createTask(issueId1, HOURS_IN_SECONDS_4, 1000);
		createTask(issueId1, HOURS_IN_SECONDS_2, USER_ID_ONE);
		createTask(issueId1, HOURS_IN_SECONDS_4, USER_ID_ONE);
		createTask(issueId1, HOURS_IN_SECONDS_8, USER_ID_ONE);

		Integer issueId2 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId2);
		createTask(issueId2, HOURS_IN_SECONDS_2, 1000);
		createTask(issueId2, HOURS_IN_SECONDS_2, 1000);

		Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", true);
		Integer issueId3 = createIssue();
		Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId2, issueId3);
		createTask(issueId3, HOURS_IN_SECONDS_4, 1000);

		// Only issue2 and the milestone end are asserted on the first build; issue1's dates are
		// checked per user at the end.
		Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(2), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(2), 
				schedule.getMilestoneExpectedEndDate(milestoneId, false));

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
		assertEquals(addDaysToProjectPlanStartDate(2), schedule.getProjectPlanExpectedEndDate(false));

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

	/**
	 * The same tasks as testExpectedEndDateProjectPlanWithTwoMilestonesUserBeginTogether, but both
	 * milestones are created with false and the allocations differ: 10 for 1000 and 15 for
	 * USER_ID_ONE. Every asserted date matches that test. Milestone1 ends at +8, and milestone2's
	 * 16 hours for 1000 run +8 to +10, starting when user 1000's own work in milestone1 ends.
	 */
	public void testExpectedEndDateProjectPlanWithTwoMilestonesUserBeginTogetherCase1() throws SQLException, ApplicationException {
		// - Create a single project plan.
		// - Create two milestones within that project plan.
		// - Add issues to these milestones and create tasks against each issue.
		// - Give one user an availability of 8 and an allocation of 10, and the
		//   other an availability of 8 and an allocation of 15, from the
		//   project plan start date.
		// - Test expected end date.

		Timestamp projectPlanStartDate = getProjectPlanStartDate();
		Integer projectPlanId = createProjectPlan("EED PP 14", projectPlanStartDate, PROJECT_PLAN_ACTIVE);
		Integer availability = 8;
		Integer allocation = 10;
		setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availability, allocation, projectPlanStartDate, 1000, projectPlanId);
		// The variables are reused: 8 and 15 for USER_ID_ONE, while user 1000 kept 8 and 10.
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

		Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getMilestoneExpectedEndDate(milestoneId, false));

		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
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

	/**
	 * Both users at 8 and 15, both milestones created with false, and milestone2 gains a 32-hour
	 * task for USER_ID_ONE. USER_ID_ONE ends milestone1's first issue at +7 and starts
	 * milestone2's issue at +7, a day before milestone1's end of +8, then ends it at +11. User
	 * 1000 starts there at +8, when its own milestone1 work ends. Milestone2 and the plan end at
	 * +11.
	 */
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
		// The extra 32-hour task for USER_ID_ONE is the only difference from Case1's tasks;
		// milestone2 and the plan end at +11 here instead of +10.
		createTask(issueId3, HOURS_IN_SECONDS_32, USER_ID_ONE);

		Scheduler schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7), 
				schedule.getIssueExpectedEndDate(issueId1, milestoneId, false));
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getIssueExpectedEndDate(issueId2, milestoneId, false));

		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(11), 
				schedule.getIssueExpectedEndDate(issueId3, milestoneId2, false));

		schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(8), 
				schedule.getMilestoneExpectedEndDate(milestoneId, false));
		assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(11), 
				schedule.getMilestoneExpectedEndDate(milestoneId2, false));
		assertEquals(addDaysToProjectPlanStartDate(11), schedule.getProjectPlanExpectedEndDate(false));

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
		// USER_ID_ONE starts milestone2's issue at +7, the day its own milestone1 work ends, not
		// at milestone1's end of +8.
		assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(7), 
				schedule.getIssueExpectedStartDate(issueId3, milestoneId2, USER_ID_ONE, false));
	}

  /**
   * Three users at 8 and 15; milestones 1 and 2 are created with false and milestone 3 with true.
   * Users move through milestones 1 and 2 on their own timelines: user 1000 starts issue three at
   * +3, USER_ID_TWO at +2 and USER_ID_ONE at +4, and milestone 2 ends at +7. In milestone 3 all
   * three users start together at +7, though USER_ID_TWO's last work ended at +5, and the plan
   * ends at +9.
   */
  public void testExpectedEndDateProjectComplexCase() throws SQLException, ApplicationException
  {
    // create project
    Timestamp projectStartDate =  getProjectPlanStartDate();
    Integer projectPlanIID = createProjectPlan("EED PP 15", projectStartDate, PROJECT_PLAN_ACTIVE);
    // set allocation and availability for all users
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, Integer.valueOf(8), Integer.valueOf(15), projectStartDate, 1000, projectPlanIID );
    // All three users get 8 and 15 from the plan start.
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
    // USER_ID_TWO's 8 hours on issue one run +0 to +1; the same user's 8 hours on issue two then
    // run +1 to +2.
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
    // Issue three: 1000's 24 hours run +3 to +6, USER_ID_ONE's 16 run +4 to +6, and USER_ID_TWO's
    // 24 run +2 to +5. Each user picks up where their milestone-1 work ended.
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
    // Milestone three, created with true; its tasks for all three users are expected to start at
    // +7, milestone two's end.
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneThreeIId, issueFiveIId );
    // create tasks
    createTask(issueFiveIId, HOURS_IN_SECONDS_16, 1000);
    createTask(issueFiveIId, HOURS_IN_SECONDS_8, USER_ID_ONE );
    createTask(issueFiveIId, HOURS_IN_SECONDS_8, USER_ID_TWO);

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
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getMilestoneExpectedEndDate(milestoneOneIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getMilestoneExpectedEndDate(milestoneTwoIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(9), schedule.getMilestoneExpectedEndDate(milestoneThreeIId,  false));
    assertEquals(addDaysToProjectPlanStartDate(9), schedule.getProjectPlanExpectedEndDate( false));
    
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

    // Per user, issue one ends at +3 for 1000, +4 for USER_ID_ONE and +1 for USER_ID_TWO; the
    // issue's own +4 is the latest of them.
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(3), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(4), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId, USER_ID_TWO, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedEndDate(issueTwoIId, milestoneOneIId, USER_ID_TWO, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneTwoIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(6), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneTwoIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(5), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneTwoIId, USER_ID_TWO, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedEndDate(issueFourIId, milestoneTwoIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(9), schedule.getIssueExpectedEndDate(issueFiveIId, milestoneThreeIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(8), schedule.getIssueExpectedEndDate(issueFiveIId, milestoneThreeIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(8), schedule.getIssueExpectedEndDate(issueFiveIId, milestoneThreeIId, USER_ID_TWO, false));

    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueOneIId, milestoneOneIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueOneIId, milestoneOneIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), schedule.getIssueExpectedStartDate(issueOneIId, milestoneOneIId, USER_ID_TWO, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(1), schedule.getIssueExpectedStartDate(issueTwoIId, milestoneOneIId, USER_ID_TWO, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(3), schedule.getIssueExpectedStartDate(issueThreeIId, milestoneTwoIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(4), schedule.getIssueExpectedStartDate(issueThreeIId, milestoneTwoIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(2), schedule.getIssueExpectedStartDate(issueThreeIId, milestoneTwoIId, USER_ID_TWO, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(6), schedule.getIssueExpectedStartDate(issueFourIId, milestoneTwoIId, USER_ID_ONE, false));
    // All three users start issue five at +7. User 1000 ends at +9 with 16 hours, and the other
    // two end at +8 with 8 hours each.
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedStartDate(issueFiveIId, milestoneThreeIId, Integer.valueOf(1000), false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedStartDate(issueFiveIId, milestoneThreeIId, USER_ID_ONE, false));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedStartDate(issueFiveIId, milestoneThreeIId, USER_ID_TWO, false));
  }

  /**
   * Four users at 8 and 15 over four milestones, the third created with true and the others with
   * false. USER_ID_THREE has no work before milestone three, and USER_ID_ONE has none in it. The
   * milestone ends are asserted at +3, +4, +7 and +10, and each issue ends with its milestone,
   * since each milestone holds one issue.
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
    // USER_ID_THREE gets the same allocation as the others, although its first task is in
    // milestone three.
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
    // Milestone three ends at +7, three days after milestone two's +4. That is the span user
    // 1000's 24 hours take elsewhere, for example +3 to +6 in
    // testExpectedEndDateProjectComplexCase.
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
    // USER_ID_THREE carries 40 hours in milestone four, 16 plus 24, the largest share there; the
    // milestone and plan end at +10.
    createTask(issueFourIId, HOURS_IN_SECONDS_24 , USER_ID_THREE);

    Scheduler schedule;

    // without respecting availability
    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(3), schedule.getIssueExpectedEndDate(issueOneIId, milestoneOneIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getIssueExpectedEndDate(issueTwoIId, milestoneTwoIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getIssueExpectedEndDate(issueThreeIId, milestoneThreeIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(10), schedule.getIssueExpectedEndDate(issueFourIId, milestoneFourIId,  false));

    schedule = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanIID);
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(3), schedule.getMilestoneExpectedEndDate(milestoneOneIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), schedule.getMilestoneExpectedEndDate(milestoneTwoIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(7), schedule.getMilestoneExpectedEndDate(milestoneThreeIId,  false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(10), schedule.getMilestoneExpectedEndDate(milestoneFourIId,  false));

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
   * Builds UsersInfo directly, without SchedulerFactory, for an empty plan and a list holding only
   * 1000. It expects getAllocation to return 0 within 0.02.
   */
  public void  testUserInfoEmptyProjectPlanAttemptingToGetAllocationForNonExistentUser() throws ApplicationException, SQLException
  {
    final int nonExistentUserIId = 1000;
    Integer projectPlanIID = createProjectPlan("EED PP 20", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
    ArrayList userList = new ArrayList(1);
    userList.add(Integer.valueOf(nonExistentUserIId));
    // Passes null as the last constructor argument. The plan id handed in is read back through
    // getProjectPlanId for the query below.
    com.valdalor.webapp.ketura.api.scheduler.UsersInfo usersInfo = new com.valdalor.webapp.ketura.api.scheduler.UsersInfo(getDatabaseInstance(), m_cn, projectPlanIID, userList, null);
    // Asks for user 1, not the 1000 in the list, at day value 50.0; any result within 0.02 of zero
    // passes.
    assertEquals("Should return 0 allocation for non existent user", 0.0d, usersInfo.getAllocation(1, 50.0,  usersInfo.getProjectPlanId()), 0.02d);


  }

    /**
     * Case: User is allocated to a project plan but has no tasks,
     * milestones or issues assigned to a project plan.
     * Expected Result: User allocation is zero.
     */
    public void testUserInfoWithUserAllocationToProjectPlanButNoWorkOnProjectPlan()
                                    throws ApplicationException, SQLException {
         final Integer projectPlanId =
                 createProjectPlan("EED PP 20",
                                   getProjectPlanStartDate(),
                                   PROJECT_PLAN_ACTIVE);
         final Integer userId = Integer.valueOf(8);
         final Integer availability = Integer.valueOf(1);
         // getTimestamp(5000, 0, 1) feeds both the row's date and the day value the query uses, so
         // the two refer to the same instant.
         final Timestamp date = getTimestamp(5000, 0, 1);
         final double julianDay = (new JulianDay(date.getTime())).getMJD();
         final Integer allocation = Integer.valueOf(1000);

         // The arguments keep the positional order of the other calls. userId (8) and availability
         // (1) land in the two numeric slots that elsewhere carry availability and allocation, and
         // allocation (1000) lands in the user slot; the same 1000 is later the first argument of
         // getAllocation.
         setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, userId, availability, date, allocation, projectPlanId);


         final Scheduler actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
         // The UsersInfo here comes from the Scheduler's project model, unlike the previous test,
         // which constructs one.
         final com.valdalor.webapp.ketura.api.scheduler.UsersInfo userInfo = actualScheduler.getProjectInfo().getUserInfo();

         // With no milestone, issue or task in the plan, the allocation for 1000 on that day must
         // come back as zero within 0.02.
         assertEquals("Should throw exception as user does not have any work on project plan.", 0.00,
                                      userInfo.getAllocation(allocation.intValue(), julianDay, userInfo.getProjectPlanId()), 0.02);
   } //end testUserInfoWithUserAllocationToProjectPlanButNoWorkOnProjectPlan

    /**
     * Case: User is allocated to a project plan and is assigned a task. The
     * milestone and issue are assigned to the task.
     * Expected Result: User allocation is 4 hours.
     */
    public void testUserInfoAllocation()
                                    throws ApplicationException, SQLException {
         final Integer projectPlanId =
                 createProjectPlan("EED PP 20",
                                   getProjectPlanStartDate(),
                                   PROJECT_PLAN_ACTIVE);
         final Integer userId = Integer.valueOf(4);
         final Integer availability = Integer.valueOf(10);
         final Timestamp date = getProjectPlanStartDate();
         final double julianDay = (new JulianDay(date.getTime())).getMJD();
         // Math.floor drops the fractional part of the day value, so the query asks about the
         // whole day that contains the plan start.
         final double floorJulianDay = Math.floor(julianDay);
         final Integer allocation = Integer.valueOf(1000);
         // As in the previous test, 4 and 10 fill the numeric slots and 1000, held in allocation,
         // fills the user slot.
         setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, userId, availability, date, allocation, projectPlanId);


         //assign task to user to make sure there is a user allocation for the user
         final Integer milestoneId = createMilestone(projectPlanId,
                "EED MS 1", false); 
         final Integer issueId = createIssue();
         // 1000 acts on the add and then owns a HOURS_IN_SECONDS_8 task, so the user has work in
         // the plan.
         Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn,
                        allocation.intValue(), milestoneId, issueId);
         createTask(issueId, HOURS_IN_SECONDS_8, allocation);

         //regenerate scheduler after changes
         final Scheduler actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
         final com.valdalor.webapp.ketura.api.scheduler.UsersInfo userInfo = actualScheduler.getProjectInfo().getUserInfo();

         // For user 1000 on that day, getAllocation must equal HOURS_IN_SECONDS_4 within 0.02,
         // compared as a double.
         assertEquals("Should be " + HOURS_IN_SECONDS_4.intValue(), HOURS_IN_SECONDS_4.intValue(),
                                      userInfo.getAllocation(allocation.intValue(), floorJulianDay, userInfo.getProjectPlanId()), 0.02);
    } //testUserInfoAllocation

    /**
     * Tests moving an issue to another milestone and verifies that the schedule is regenerated correctly
     *
     * @throws ApplicationException An unexpected exception occurred
     */

    public void testMovingIssueToAnotherMilestone() throws ApplicationException, SQLException {
      // Builds the same plan as testExpectedEndDateProjectPlanWithTwoMilestonesUserBeginTogether
      // and checks its dates. It then rebuilds Schedulers with override maps: a map placing issue
      // one in milestone two, null and empty maps, the same placement after issue one is deleted,
      // and finally a map targeting a deleted milestone. firstScheduler is kept across the later
      // builds and must still report its original plan end.
      final Timestamp date = getProjectPlanStartDate();
      final Integer projectPlanId =
                 createProjectPlan("EED PP 9",
                                   date,
                                   PROJECT_PLAN_ACTIVE);

      final Integer owner = Integer.valueOf(8);
      final Integer workRate = Integer.valueOf(11);

      // 1000 and USER_ID_ONE each get 8 and 11, held here in owner and workRate and in user1id and
      // user1WorkRate, which fill the availability and allocation slots.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, owner, workRate, date, Integer.valueOf(1000), projectPlanId);

      final Integer user1id = Integer.valueOf(8);
      final Integer user1WorkRate = Integer.valueOf(11);

      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, user1id, user1WorkRate, date, USER_ID_ONE, projectPlanId);

 /*
     create milestone
        create issue 1 and assign to milestone;
                assign tasks for owner (4+2) and user 1 (1+2+4=7)
        create issue 2 and assign to milestone;
                assign tasks for owner (1+1) and user 1 (+0=0)
   create milestone 2
        create issue 3 and assign to milestone;
                assign tasks for owner (2) and user 1 (+0=0)
 */
        final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
        final Integer issueId = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn,
                        1000, milestoneId, issueId);
        createTask(issueId, HOURS_IN_SECONDS_32, Integer.valueOf(1000)); //owner
        createTask(issueId, HOURS_IN_SECONDS_16, Integer.valueOf(1000));
        createTask(issueId, HOURS_IN_SECONDS_8, USER_ID_ONE); //user
        createTask(issueId, HOURS_IN_SECONDS_16, USER_ID_ONE); //user
        createTask(issueId, HOURS_IN_SECONDS_32, USER_ID_ONE); //user
        
        final Integer issueId2 = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn,
                1000, milestoneId, issueId2);
        createTask(issueId2, HOURS_IN_SECONDS_8, Integer.valueOf(1000));
        createTask(issueId2, HOURS_IN_SECONDS_8, Integer.valueOf(1000));

        final Integer milestoneId2 = createMilestone(projectPlanId, "EED MS 2", true);
        final Integer issueId3 = createIssue();

        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn,
                1000, milestoneId2, issueId3);
        createTask(issueId3, HOURS_IN_SECONDS_16, Integer.valueOf(1000));


      //Generate Scheduler #1
      final Scheduler firstScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

      // The +10 matches the two-milestone test with the same tasks: milestone two's 16 hours for
      // 1000 run from +8 to +10.
      assertEquals("Project plan should have correct end date",
                          addDaysToProjectPlanStartDate(10),
                          firstScheduler.getProjectPlanExpectedEndDate(false));

      //Generate Scheduler #2
      Scheduler actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

      assertEquals("Issue should have correct expected end date.",
                   addDaysToProjectPlanStartDate(7),
                   actualScheduler.getIssueExpectedEndDate(issueId, milestoneId, false));

      assertEquals("Issue should have correct expected end date.",
                  addDaysToProjectPlanStartDate(8),
                  actualScheduler.getIssueExpectedEndDate(issueId2, milestoneId, false));

      assertEquals("Milestone should have correct expected end date.",
                   addDaysToProjectPlanStartDate(8),
                   actualScheduler.getMilestoneExpectedEndDate(milestoneId, false));

      //Generate Scheduler #3
      actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

      assertEquals("Issue should have correct expected end date.",
                  addDaysToProjectPlanStartDate(10),
                  actualScheduler.getIssueExpectedEndDate(issueId3, milestoneId2, false));


      assertEquals("Milestone should have correct expected end date.",
                   addDaysToProjectPlanStartDate(10),
                   actualScheduler.getMilestoneExpectedEndDate(milestoneId2, false));


//first scheduler still reports the same project plan end date
      assertEquals(addDaysToProjectPlanStartDate(10) ,
              firstScheduler.getProjectPlanExpectedEndDate(false));

//scheduler with an issue whose milestone has been changed
      HashMap map = new HashMap(1);
      map.put(issueId, milestoneId2);

      actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId, map);

      // With issue one counted in milestone two, the plan end stays at +10. Milestone one, left
      // with issue two's 16 hours for 1000, ends at +2, and milestone two ends at +10.
      assertEquals("Project plan should have correct end date",
                      addDaysToProjectPlanStartDate(10),
                      actualScheduler.getProjectPlanExpectedEndDate(false));

      assertEquals("Milestone should have correct expected end date.",
                   addDaysToProjectPlanStartDate(2),
                   actualScheduler.getMilestoneExpectedEndDate(milestoneId, false));
      assertEquals("Milestone should have correct expected end date.",
                   addDaysToProjectPlanStartDate(10),
                   actualScheduler.getMilestoneExpectedEndDate(milestoneId2, false));

      //scheduler with a null map
      try {
        // A null map is rejected with IllegalArgumentException. The catch takes any Exception and
        // checks its type, so a different exception fails with the message; fail itself throws an
        // Error, which this catch does not take.
        actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId, null);
        fail("An illegal argument exception should have been thrown for a null map.");
      } catch(Exception e)
      {
          assertTrue("Unexpected exception was thrown. An illegal argument exception should have been thrown for a null map.", e instanceof IllegalArgumentException);
      }

      //scheduler with an empty milestone map
      map = new HashMap(10);
      try {
        // An empty map is rejected in the same way. The map variable is kept, then cleared and
        // refilled below.
        actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId, map);
        fail("An illegal argument exception should have been thrown for an empty map.");
      } catch(Exception e)
      {
          assertTrue("Unexpected exception was thrown. An illegal argument exception should have been thrown for an empty map.", e instanceof IllegalArgumentException);
      }
      // Commits the setup on m_cn before the issue is removed through deleteIssueWithCommit.
      getDatabaseInstance().commit(m_cn);

      //delete first issue
      com.valdalor.webapp.ketura.api.Issue.deleteIssueWithCommit(getDatabaseInstance(), m_cn, 1000, issueId);

      map.clear();
      map.put(issueId, milestoneId2); //moving issueId to milestone2 - which must be ignored

      // Rebuilt with the refilled map after issue one's deletion. From here the Scheduler sees
      // only issue two in milestone one and issue three in milestone two.
      actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId, map);

      // Without issue one, issue two's 16 hours for 1000 end at +2, and issue three's 16 hours for
      // the same user run from +2 to +4, which becomes the plan end.
      assertEquals("Project plan should have correct end date",
                      addDaysToProjectPlanStartDate(4),
                      actualScheduler.getProjectPlanExpectedEndDate(false));

      assertEquals("Issue should have correct expected end date.",
                   addDaysToProjectPlanStartDate(2),
                   actualScheduler.getIssueExpectedEndDate(issueId2, milestoneId, false));

      
      assertEquals("Issue should have correct expected end date.",
                   addDaysToProjectPlanStartDate(4),
                   actualScheduler.getIssueExpectedEndDate(issueId3, milestoneId2, false));

      // Asking for the deleted issue throws IllegalArgumentException, even though its id is still
      // a key of the map this Scheduler was built with.
      try {
      actualScheduler.getIssueExpectedEndDate(issueId, milestoneId2, false);
      fail("Should throw an illegal argument exception as the issue no longer exists in the database.");
      } catch(IllegalArgumentException iae)
      {}

      assertEquals("Milestone should have correct expected end date.",
                   addDaysToProjectPlanStartDate(2),
                   actualScheduler.getMilestoneExpectedEndDate(milestoneId, false));

      assertEquals("Milestone should have correct expected end date.",
                   addDaysToProjectPlanStartDate(4),
                   actualScheduler.getMilestoneExpectedEndDate(milestoneId2, false));

      //now delete milestone and see an exception is thrown
      Milestone.deleteMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId2);
      // Milestone two has just been deleted. A map entry targeting a deleted milestone makes the
      // factory throw ApplicationException, whereas a map key naming a deleted issue was accepted
      // above.
      map.clear();
      map.put(issueId, milestoneId2); //moving issueId to the deleted milestone2
      try {
      actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId, map);
      fail("Should throw an exception as the milestone has been deleted from the database.");
      } catch(ApplicationException ae)
      {}
  } //end testMovingIssueToAnotherMilestone

    /**
     * Tests that slack for a project plan is reported back correctly.  The accuracy of the 
     * scheduler is tested by calling these logically related APIs.
     * 
     * <p> Actual or Scheduled calculation dates for projects, milestones and issues.
     * 
     * <p> Project Plan Expected End Date
     * <p> Milestone Expected End Date
     * <p> Issue Expected End Date 
     * 
     *
     * @throws ApplicationException An unexpected exception occurred
     */

    public void testGetActualOrExpectedStartEndDateForXXXWithRegardsToSlack() throws ApplicationException, SQLException 
    {
      // Builds two milestones, both created with true. The first holds USER_ID_ONE's 16-hour task,
      // with allocation rows on the first and third of three consecutive days next year. The
      // second holds USER_ID_TWO's 8-hour task, with a row on the middle day only. The project
      // end, milestone two's end and issue two's end must all be
      // UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK.
      final Timestamp date = getProjectPlanStartDate();
      final Integer projectPlanId = createProjectPlan("Project Slack Test", date, PROJECT_PLAN_ACTIVE);
      final Integer milestoneId = createMilestone(projectPlanId, "M1", true); 
      final Integer issueId = createIssue();
      
      // Here the task is created before the issue is added to the milestone, the reverse of the
      // order the other tests use.
      createTask(issueId, HOURS_IN_SECONDS_16, USER_ID_ONE); //potential slack
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, USER_ID_ONE, milestoneId, issueId);
      
      
      //consecutive dates in the next year
      final int nextYear = DateUtils.getNewApplicationGregorianCalendar().get(Calendar.YEAR) + 1;
      // Built with the application calendar. The three dates share the year and month arguments
      // and differ only in the day, 1 to 3, so they are consecutive and all lie in the year after
      // the run.
      final Timestamp futureTimestamp1 = new Timestamp(DateUtils.getNewApplicationGregorianCalendar(nextYear, 8, 1, 0, 0, 0).getTimeInMillis());
      final Timestamp futureTimestamp2 = new Timestamp(DateUtils.getNewApplicationGregorianCalendar(nextYear, 8, 2, 0, 0, 0).getTimeInMillis());
      final Timestamp futureTimestamp3 = new Timestamp(DateUtils.getNewApplicationGregorianCalendar(nextYear, 8, 3, 0, 0, 0).getTimeInMillis());
 
      //user one is available on the first and third day only
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 1, futureTimestamp1, USER_ID_ONE, projectPlanId);
      
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 1, futureTimestamp3, USER_ID_ONE, projectPlanId);
      
      //second milestone whose work is assigned to user two
      final Integer milestoneId2 = createMilestone(projectPlanId, "M1", true);
      final Integer issueId2 = createIssue();
      
      createTask(issueId2, HOURS_IN_SECONDS_8, USER_ID_TWO); //potential slack
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, USER_ID_TWO, milestoneId2, issueId2);
      
      // USER_ID_TWO gets 8 and 1 on the middle day only, the day USER_ID_ONE has nothing.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 1, futureTimestamp2, USER_ID_TWO, projectPlanId);
      
      
      Scheduler issueScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

      // The project end reports the slack sentinel rather than a date, and so do milestone two and
      // its issue below.
      assertEquals("The expected end date of the project should indicate project slack issue.",
                   Scheduler.UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK,
                   issueScheduler.getActualOrScheduledEndDateForProject(false));
      assertEquals("The expected end date of  milestone m2  should indicate project slack issue.",
                   Scheduler.UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK,
                   issueScheduler.getActualOrScheduledEndDateForMilestone(milestoneId2, false));
      assertEquals("The expected end date of  milestone m2  should indicate project slack issue.",
                   Scheduler.UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK,
                   issueScheduler.getActualOrScheduledEndDateForIssue(issueId2,false));
      
    } //end testGetActualOrExpectedStartEndDateForXXXWithRegardsToSlack
}
