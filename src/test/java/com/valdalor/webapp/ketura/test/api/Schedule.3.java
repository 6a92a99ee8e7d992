package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.belrivex.util.JulianDay;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Abstract, so these tests run only through a concrete subclass. Every test builds its own project
 * plan, milestone, issue and tasks for user 1000, so no test depends on data left by another.
 */
public abstract class Schedule extends APIBaseTestCase {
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
      // Created before the issue is linked, because addIssueToMilestone needs the milestone id.
      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1",
          true);
      final Integer issueId = createIssue();
      final Integer user1Id = new Integer(1000);
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      // The single task's planned seconds are all the milestone's work, so work() must return
      // exactly 32 h in seconds.
      createTask(issueId, HOURS_IN_SECONDS_32, user1Id);
      // When the milestone work is calculated
      // Then work is calculated correct
      assertEquals("Should be 32 hours as seconds", HOURS_IN_SECONDS_32.intValue(),
          Milestone.work(getDatabaseInstance(), m_cn, milestoneId, user1Id));
  }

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
      // duration() takes the start as a Modified Julian Date and the work as seconds, and returns
      // days.
      final double startDate = new JulianDay(parseStartDate.getTime()).getMJD();
      // Worked: 4 h = 14,400 s against 8 h of availability per day is half a day, hence the
      // expected 0.5 with a 0.02 tolerance.
      final double duration = HOURS_IN_SECONDS_4.doubleValue();
      // Availability of 8 hours per day and 3 allocation days for user 1000, starting at the plan
      // start date.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 3, parseStartDate,
          user1Id.intValue(), projectPlanId.intValue());

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1",
          true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      assertEquals("Should be 0 days work", 0.5,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 0.02);
      // Repeats the call on a newly obtained scheduler, so the result must not depend on an
      // earlier call against the same data.
      assertEquals("Should be 0 days work", 0.5,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 0.02);
  }

  public void testDurationCase2() throws SQLException, ApplicationException {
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
      final double startDate = new JulianDay(parseStartDate.getTime()).getMJD();
      // Allocation here is 1 day per week, counted from the Sunday start set above.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 1, parseStartDate,
          user1Id.intValue(), projectPlanId.intValue());

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      final double duration = 8.0*60*60;
      // Worked: 8.0*60*60 = 28,800 s is exactly one 8-hour availability day. The 1.3 tolerance
      // accepts anything from 0 to 2.3 days.
      assertEquals("Should be 0 days work", 1.0,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
      assertEquals("Should be 0 days work", 1.0,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
  }

  public void testDurationCase3() throws SQLException, ApplicationException {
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
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 2, parseStartDate,
          user1Id.intValue(), projectPlanId.intValue());

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      final double duration = 29000.0;
      // Worked: 29,000 s is 200 s more than one 8-hour day (28,800 s), so the work runs into a
      // second day. The expected value is 2.0, with a 1.3 tolerance.
      assertEquals("Should be 2 days work", 2.0,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
      assertEquals("Should be 2 days work", 2.0,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
  }

  public void testDurationCase4() throws SQLException, ApplicationException {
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
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 3, parseStartDate,
          user1Id.intValue(), projectPlanId.intValue());

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      final double duration = 42000.0;
      // Worked: 42,000 s is about 11.7 h, or about 1.46 days of 8 hours. With 3 allocated days it
      // is expected near 1.5.
      assertEquals("Should be 1.5 days work", 1.5,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
      assertEquals("Should be 1.5 days work", 1.5,
          SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId).duration(startDate, duration, user1Id), 1.3);
  }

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
      final Timestamp parseStartDate = new Timestamp(new GregorianCalendar(2010, Calendar.JANUARY, 5, 12, 0, 0).getTimeInMillis());
      // This test passes the Julian Day Number, while the other duration tests pass the MJD.
      final double jdn = new JulianDay(parseStartDate.getTime()).getJDN();
      final double seconds = 1000.0;

      final Integer milestoneId = createMilestone(projectPlanId, "EED MS 1", true);
      final Integer issueId = createIssue();
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, user1Id.intValue(),
          milestoneId, issueId);
      createTask(issueId, HOURS_IN_SECONDS_4, user1Id);
      // When a duration is called
      Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn,
          projectPlanId);
      // No availability or allocation is set for user 1000, so duration() must throw
      // ApplicationException rather than return a value.
      try {
        scheduler.duration(jdn, seconds, user1Id);
        fail("Should throw an exception due to not enough allocation to complete work.");
      } catch (final ApplicationException e) {
        // exception occurs because allocation isn't enough to get the work done
      }

      // A second scheduler must fail the same way, so the failure does not come from state left by
      // the first call.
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
   * A plan with no milestones has no users or work. Expected end dates must throw for both flag
   * values.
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

  public void testExpectedEndDateProjectPlanWithMilestoneWithNoIssues() throws SQLException, ApplicationException {
    // Given a Milestone with no Tasks
      // 1 Project plan
      // 1 Milestone
      // not assigned.
    final Integer projectPlanId = createProjectPlan("EED PP 2", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
    // A milestone with no issues still gives the scheduler nothing to schedule, so the plan end
    // date must throw.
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
    // The issue is linked but has no task, so there is no planned work. Plan, milestone and issue
    // end dates must all throw.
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
    // Only one task, so its 32 h planned work (115,200 s) is all the work in the plan.
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, userId);
    final Integer availabilityHoursPerDay = new Integer(8);
    final Integer allocationDays = new Integer(6);
    // Worked: 32 h at 8 h per day needs 4 days, and 6 allocated days are enough, so every end date
    // expected below is the plan start plus 4.
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availabilityHoursPerDay.intValue(), allocationDays.intValue(), parseStartDate, userId.intValue(), projectPlanId.intValue());

    // When a project plan expected end date is called
    Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

    // project plan start date plus 4 days
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));
    // These calls are not asserted. They repeat the query on the same scheduler before the
    // assertion below, which must still hold.
    scheduler.getProjectPlanExpectedEndDate(false);
    scheduler.getProjectPlanExpectedEndDate(true);
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(true));

    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestoneId, false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestoneId, true));

    // A fresh scheduler, so the issue-level results are not shaped by the plan and milestone calls
    // above.
    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, true));

    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestoneId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, userId, false));
    // The single task starts on the plan start date, so the user's expected start is the plan
    // start plus 0 days.
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), scheduler.getIssueExpectedStartDate(issueId, milestoneId, userId, false));

    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(true));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getMilestoneExpectedEndDate(milestoneId, true));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, true));
    assertEquals("Issue should have correct expected end date for user.", addDaysToProjectPlanStartDate(4), scheduler.getIssueExpectedEndDate(issueId, milestoneId, userId, true));
    assertEquals("Issue should have correct expected start date for user.", addDaysToProjectPlanStartDate(0), scheduler.getIssueExpectedStartDate(issueId, milestoneId, userId, true));

    // Worked: 57,600 s is 16 h, two 8-hour days. This halves the planned work of 32 h.
    Utils.executeUpdateProcedureAndReturnRowCount(getDatabaseInstance(), m_cn,
        "UPDATE tblTasks SET WorkPlanned=57600 WHERE TaskId=? ",
        new Object [] {taskId}, true);
    // The UPDATE goes straight to tblTasks. The issue and task work caches are refreshed next, so
    // the scheduler below reads the new WorkPlanned.
    Utils.refreshIssueAndTaskWorkCaches(getDatabaseInstance(), m_cn, taskId);

    // A new scheduler is needed to see the changed work. Only the true-flag end date is expected
    // to move (to start plus 2). The false-flag end date stays at start plus 4.
    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(4), scheduler.getProjectPlanExpectedEndDate(false));
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(2), scheduler.getProjectPlanExpectedEndDate(true));

    // now add 1 work entry
    Timestamp startTime = new Timestamp(new Date().getTime());
    // Worked: 2,880,000 ms is a 48-minute entry, timed from the current clock rather than the plan
    // start.
    Timestamp endTime = new Timestamp(startTime.getTime() + 2880000);
    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(getDatabaseInstance(), m_cn, 1000, 1000, taskId, startTime, endTime, false, true);

    // After the work entry, the true-flag end date is expected at the plan start plus 1 day.
    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals("Project plan should have correct expected end date.", addDaysToProjectPlanStartDate(1), scheduler.getProjectPlanExpectedEndDate(true));
  }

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
    // Allocation is all 7 days of the week, so no day is skipped.
    final Integer allocationDays = new Integer(7);
    setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, availabilityHoursPerDay.intValue(), allocationDays.intValue(), parseStartDate, userId.intValue(), projectPlanId.intValue());
    createTask(issueId, HOURS_IN_SECONDS_32, userId);
    // Worked: 32 h + 16 h = 48 h of work for the same user at 8 h per day is 6 days. The tasks run
    // one after the other, giving an end of plan start plus 6 at every level.
    createTask(issueId, HOURS_IN_SECONDS_16, userId);
    // When a milestone expected end date is called
    Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

    assertEquals(addDaysToProjectPlanStartDate(6), scheduler.getProjectPlanExpectedEndDate(false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(6), scheduler.getMilestoneExpectedEndDate(milestoneId, false));

    // A fresh scheduler for the issue-level check, as in the single-task test.
    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(6), scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));

    scheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
    assertEquals(addDaysToProjectPlanStartDate(6), scheduler.getProjectPlanExpectedEndDate(false));
    assertEquals("Milestone should have correct expected end date.", addDaysToProjectPlanStartDate(6), scheduler.getMilestoneExpectedEndDate(milestoneId, false));
    assertEquals("Issue should have correct expected end date.", addDaysToProjectPlanStartDate(6), scheduler.getIssueExpectedEndDate(issueId, milestoneId, false));
    assertEquals("Issue should have correct expected end date for the user.", addDaysToProjectPlanStartDate(6), scheduler.getIssueExpectedEndDate(issueId, milestoneId, userId, false));
    // The user's first task begins at the plan start, so the expected start is the plan start plus
    // 0 days.
    assertEquals("Issue should have correct expected start date for the user.", addDaysToProjectPlanStartDate(0), scheduler.getIssueExpectedStartDate(issueId, milestoneId, userId, false));
  }
}
