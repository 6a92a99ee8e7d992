package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.belrivex.util.JulianDay;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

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
    public Schedule(final String name) {
        super(name);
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
         final Timestamp date = getTimestamp(5000, 0, 1);
         final double julianDay = (new JulianDay(date.getTime())).getMJD();
         final Integer allocation = Integer.valueOf(1000);

         setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, userId, availability, date, allocation, projectPlanId);


         final Scheduler actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
         final com.valdalor.webapp.ketura.api.scheduler.UsersInfo userInfo = actualScheduler.getProjectInfo().getUserInfo();

         // No task, milestone or issue exists in this plan, so the allocation queried for any day
         // must be zero, within 0.02.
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
         // Drops the time-of-day fraction, so the allocation is looked up for the whole start day.
         final double floorJulianDay = Math.floor(julianDay);
         final Integer allocation = Integer.valueOf(1000);
         setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, userId, availability, date, allocation, projectPlanId);


         //assign task to user to make sure there is a user allocation for the user
         final Integer milestoneId = createMilestone(projectPlanId,
                "EED MS 1", false); 
         final Integer issueId = createIssue();
         Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn,
                        allocation.intValue(), milestoneId, issueId);
         createTask(issueId, HOURS_IN_SECONDS_8, allocation);

         //regenerate scheduler after changes
         final Scheduler actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);
         final com.valdalor.webapp.ketura.api.scheduler.UsersInfo userInfo = actualScheduler.getProjectInfo().getUserInfo();

         // The tolerance of 0.02 absorbs rounding in the double returned by getAllocation.
         assertEquals("Should be " + HOURS_IN_SECONDS_4.intValue(), HOURS_IN_SECONDS_4.intValue(),
                                      userInfo.getAllocation(allocation.intValue(), floorJulianDay, userInfo.getProjectPlanId()), 0.02);
    } //testUserInfoAllocation

    /**
     * Tests moving an issue to another milestone and verifies that the schedule is regenerated correctly
     *
     * @throws ApplicationException An unexpected exception occurred
     */

    public void testMovingIssueToAnotherMilestone() throws ApplicationException, SQLException {
      final Timestamp date = getProjectPlanStartDate();
      final Integer projectPlanId =
                 createProjectPlan("EED PP 9",
                                   date,
                                   PROJECT_PLAN_ACTIVE);

      final Integer owner = Integer.valueOf(8);
      final Integer workRate = Integer.valueOf(11);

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

      // The expected days fit 8 working hours per day. Owner work is issue one 32h+16h (6 days),
      // issue two 8h+8h (2 days) and issue three 16h (2 days), so the plan ends on day 10.
      assertEquals("Project plan should have correct end date",
                          addDaysToProjectPlanStartDate(10),
                          firstScheduler.getProjectPlanExpectedEndDate(false));

      //Generate Scheduler #2
      Scheduler actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

      // Issue one ends on day 7 because user one's 8h+16h+32h on it take 7 days, later than the
      // owner's 6 days.
      assertEquals("Issue should have correct expected end date.",
                   addDaysToProjectPlanStartDate(7),
                   actualScheduler.getIssueExpectedEndDate(issueId, milestoneId, false));

      // Issue two starts after the owner's 6 days on issue one and adds 2 days, so it ends on day
      // 8.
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

      // The map's keys are issue ids and its values are target milestone ids. With issue one
      // counted under milestone two, milestone one holds only issue two's 2 days.
      actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId, map);

      assertEquals("Project plan should have correct end date",
                      addDaysToProjectPlanStartDate(10),
                      actualScheduler.getProjectPlanExpectedEndDate(false));

      // Issue two alone takes 2 days (8h+8h), so milestone one ends on day 2.
      assertEquals("Milestone should have correct expected end date.",
                   addDaysToProjectPlanStartDate(2),
                   actualScheduler.getMilestoneExpectedEndDate(milestoneId, false));
      assertEquals("Milestone should have correct expected end date.",
                   addDaysToProjectPlanStartDate(10),
                   actualScheduler.getMilestoneExpectedEndDate(milestoneId2, false));

      //scheduler with a null map
      try {
        // A null map must be rejected with IllegalArgumentException. Catching Exception and
        // checking its type makes any other exception fail with this message.
        actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId, null);
        fail("An illegal argument exception should have been thrown for a null map.");
      } catch(Exception e)
      {
          assertTrue("Unexpected exception was thrown. An illegal argument exception should have been thrown for a null map.", e instanceof IllegalArgumentException);
      }

      //scheduler with an empty milestone map
      map = new HashMap(10);
      try {
        // An empty map is rejected just like a null one; a map with at least one entry is
        // required.
        actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId, map);
        fail("An illegal argument exception should have been thrown for an empty map.");
      } catch(Exception e)
      {
          assertTrue("Unexpected exception was thrown. An illegal argument exception should have been thrown for an empty map.", e instanceof IllegalArgumentException);
      }
      // Commits everything created so far before the first issue is deleted.
      getDatabaseInstance().commit(m_cn);

      //delete first issue
      com.valdalor.webapp.ketura.api.Issue.deleteIssueWithCommit(getDatabaseInstance(), m_cn, 1000, issueId);

      // The map object is reused, so it is cleared before the next entry is put.
      map.clear();
      // The deleted issue is still mapped to milestone two. The assertions below expect the entry
      // to be ignored, not rejected: only the remaining issues count, and no exception is thrown.
      map.put(issueId, milestoneId2); //moving issueId to milestone2 - which must be ignored

      actualScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId, map);

      // With issue one deleted, the owner has 2 days on issue two and then 2 days on issue three,
      // so the plan ends on day 4.
      assertEquals("Project plan should have correct end date",
                      addDaysToProjectPlanStartDate(4),
                      actualScheduler.getProjectPlanExpectedEndDate(false));

      assertEquals("Issue should have correct expected end date.",
                   addDaysToProjectPlanStartDate(2),
                   actualScheduler.getIssueExpectedEndDate(issueId2, milestoneId, false));

      
      assertEquals("Issue should have correct expected end date.",
                   addDaysToProjectPlanStartDate(4),
                   actualScheduler.getIssueExpectedEndDate(issueId3, milestoneId2, false));

      try {
      // Dates are asked for an issue that no longer exists. This must throw
      // IllegalArgumentException, which the empty catch accepts.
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
      // Cleared again so only the move into the deleted milestone is requested.
      map.clear();
      map.put(issueId, milestoneId2); //moving issueId to the deleted milestone2
      try {
      // A deleted target milestone, unlike a deleted issue, must make scheduler construction fail
      // with ApplicationException.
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
      final Timestamp date = getProjectPlanStartDate();
      final Integer projectPlanId = createProjectPlan("Project Slack Test", date, PROJECT_PLAN_ACTIVE);
      final Integer milestoneId = createMilestone(projectPlanId, "M1", true); 
      final Integer issueId = createIssue();
      
      createTask(issueId, HOURS_IN_SECONDS_16, USER_ID_ONE); //potential slack
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, USER_ID_ONE, milestoneId, issueId);
      
      
      //consecutive dates in the next year
      final int nextYear = DateUtils.getNewApplicationGregorianCalendar().get(Calendar.YEAR) + 1;
      // Uses the year after the current one so the three consecutive days lie in the future
      // whenever the test runs.
      final Timestamp futureTimestamp1 = new Timestamp(DateUtils.getNewApplicationGregorianCalendar(nextYear, 8, 1, 0, 0, 0).getTimeInMillis());
      final Timestamp futureTimestamp2 = new Timestamp(DateUtils.getNewApplicationGregorianCalendar(nextYear, 8, 2, 0, 0, 0).getTimeInMillis());
      final Timestamp futureTimestamp3 = new Timestamp(DateUtils.getNewApplicationGregorianCalendar(nextYear, 8, 3, 0, 0, 0).getTimeInMillis());
 
      //user one is available on the first and third day only
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 1, futureTimestamp1, USER_ID_ONE, projectPlanId);
      
      // User one gets no availability on the second day. Only the first and third days are set, so
      // the 16h task cannot run on consecutive days.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 1, futureTimestamp3, USER_ID_ONE, projectPlanId);
      
      //second milestone whose work is assigned to user two
      final Integer milestoneId2 = createMilestone(projectPlanId, "M1", true);
      final Integer issueId2 = createIssue();
      
      createTask(issueId2, HOURS_IN_SECONDS_8, USER_ID_TWO); //potential slack
      Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, USER_ID_TWO, milestoneId2, issueId2);
      
      // User two is given only the second day, the day user one is missing.
      setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 1, futureTimestamp2, USER_ID_TWO, projectPlanId);
      
      
      Scheduler issueScheduler = SchedulerFactory.getScheduleForProjectPlan(getDatabaseInstance(), m_cn, projectPlanId);

      // The project, milestone two and its issue must all report
      // UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK instead of a date.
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
} //end class
