package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.servlet.svg.Graph;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

/**
 * Abstract so that each subclass runs these same tests against the database named by its
 * getDatabaseKey.
 */
public abstract class ProjectPlan extends APIBaseTestCase
{
  private static final String PROJECT_PLAN_NAME = "A test";

  public ProjectPlan( String testName )
  {
    super( testName );
  }

  public void testCreationOfProjectPlan() throws ApplicationException, SQLException
  {
    Timestamp startDate = getProjectPlanStartDate();
    // The size checks below rely on every new plan coming back from createProjectPlan with three
    // milestones.
    Integer projectPlanId = createProjectPlan( PROJECT_PLAN_NAME, startDate, PROJECT_PLAN_ACTIVE );
    Integer user = 1000;

    // create a Project Plan with three milestones.
    Vector milestones = com.valdalor.webapp.ketura.api.ProjectPlan.getMilestones( getDatabaseInstance(), m_cn, projectPlanId );
    assertEquals( "There should be the correct number of milestone", 3, milestones.size( ) );
    // An active plan's current milestone must be the first entry that getMilestones returns, so
    // the order of that vector matters.
    assertEquals( "Current milestone id should equal that of the first milestone in the vector of milestones", com.valdalor.webapp.ketura.api.ProjectPlan.getCurrentMilestoneForProjectPlan( getDatabaseInstance(), m_cn, projectPlanId ), (Integer)milestones.get( 0 ) );

    // now, create a Project Plan with three milestones but which is not active
    Integer projectPlan = createProjectPlan( PROJECT_PLAN_NAME, startDate, PROJECT_PLAN_INACTIVE );
    Vector milestones2 = com.valdalor.webapp.ketura.api.ProjectPlan.getMilestones( getDatabaseInstance(), m_cn, projectPlan );
    assertEquals( "There should be the correct number of milestone", 3, milestones2.size( ) );

    // as the project plan is inactive, there should be no current milestone
    Integer currentMilestoneId = com.valdalor.webapp.ketura.api.ProjectPlan.getCurrentMilestoneForProjectPlan( getDatabaseInstance(), m_cn, projectPlan );
    // An inactive plan must report a null current milestone, not merely a different one.
    assertNull( "There should be no current milestone", currentMilestoneId );

    // now set the project plan to active
    InMemoryResultSet projectPlanInfo = com.valdalor.webapp.ketura.api.ProjectPlan.getProjectPlanInfo( getDatabaseInstance(), m_cn, projectPlan );
    // Arguments come in new/old pairs: the name and start date are unchanged, and the active flag
    // goes from inactive to active. The current milestone passed is null, yet the assertion below
    // expects the first milestone to become current.
    com.valdalor.webapp.ketura.api.ProjectPlan.updateProjectPlan(
      getDatabaseInstance(), m_cn, user, projectPlan,
      (String) projectPlanInfo.getObject( 0, "Name" ),
      (String) projectPlanInfo.getObject( 0, "Name" ),
      startDate,
      startDate,
      PROJECT_PLAN_ACTIVE,
      PROJECT_PLAN_INACTIVE,
      currentMilestoneId,
      null,
      null,
      null );

    // now set the current milestone and test
    assertEquals( "Current milestone id should equal that of the first milestone in the vector of milestones", com.valdalor.webapp.ketura.api.ProjectPlan.getCurrentMilestoneForProjectPlan( getDatabaseInstance(), m_cn, projectPlan ), (Integer)milestones2.get( 0 ) );
  }

  /**
   * Making the second milestone current also flags the first as current; the plan's current
   * milestone is still the second.
   */
  public void testCurrentMilestoneAfterTheFirstIsReturned() throws ApplicationException, SQLException
  {
    Integer projectPlanId = createProjectPlan( PROJECT_PLAN_NAME, getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE );
    Vector milestones = com.valdalor.webapp.ketura.api.ProjectPlan.getMilestones( getDatabaseInstance(), m_cn, projectPlanId );
    com.valdalor.webapp.ketura.api.ProjectPlan.updateCurrentMilestone( getDatabaseInstance(), m_cn, 1000, projectPlanId, (Integer) milestones.get( 1 ), (Integer) milestones.get( 0 ), false );
    assertEquals( "The second milestone should be current", (Integer) milestones.get( 1 ), com.valdalor.webapp.ketura.api.ProjectPlan.getCurrentMilestoneForProjectPlan( getDatabaseInstance(), m_cn, projectPlanId ) );
  }

  /**
   * Checks the name suffix rules. Duplicating a plan adds "(Alternative)", an alternative of an
   * alternative does not stack the suffix, and a plan that is no longer an alternative is
   * duplicated with "(Duplicate)".
   */
  public void testDuplicatingAlternativeAndNonAlternativeProjectPlansWithRegardsToName() throws ApplicationException, SQLException
  {
    Integer projectPlanNumber = createProjectPlan( "A Test", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE );
    Integer user = 1000;

    // The suffix checks below match English text, so they depend on this locale.
    Integer alternativeNumber = com.valdalor.webapp.ketura.api.ProjectPlan.duplicateProjectPlanWithCommit( getDatabaseInstance(), m_cn, Locale.UK, user, projectPlanNumber );

    // the alternative's name should end with (Alternative)...
    InMemoryResultSet alternative = com.valdalor.webapp.ketura.api.ProjectPlan.getProjectPlanInfo( getDatabaseInstance(), m_cn, alternativeNumber );
    String alternativeName = (String) alternative.getObject( 0, "Name" );
    assertTrue( alternativeName.endsWith( "(Alternative)" ) );

    // nows alternative's alternative
    Integer alternativeAlternativeNumber = com.valdalor.webapp.ketura.api.ProjectPlan.duplicateProjectPlanWithCommit( getDatabaseInstance(), m_cn, Locale.UK, user, alternativeNumber );

    // the alternative of an alternative's name should also just end with (Alternative), not (Alternative) (Alternative), for example...
    InMemoryResultSet alternativeAlternative = com.valdalor.webapp.ketura.api.ProjectPlan.getProjectPlanInfo( getDatabaseInstance(), m_cn, alternativeAlternativeNumber );
    String alternativeAlternativeName = (String) alternativeAlternative.getObject( 0, "Name" );
    // Read so that the update below can pass the current milestone through unchanged as both its
    // new and its old value.
    Integer currentMilestoneId = com.valdalor.webapp.ketura.api.ProjectPlan.getCurrentMilestoneForProjectPlan( getDatabaseInstance(), m_cn, alternativeAlternativeNumber );

    assertTrue( alternativeAlternativeName.endsWith( "(Alternative)" ) );

    // update the name of the duplicated project plan to remove the '(Alternative)' from its name...
    com.valdalor.webapp.ketura.api.ProjectPlan.updateProjectPlan(
      getDatabaseInstance(),
      m_cn,
      user,
      alternativeAlternativeNumber,
      (String) alternativeAlternative.getObject( 0, "Name" ),
      (String) alternativeAlternative.getObject( 0, "Name" ),
      (Timestamp) alternativeAlternative.getObject( 0, "StartDateTime" ),
      (Timestamp) alternativeAlternative.getObject( 0, "StartDateTime" ),
      (Boolean) alternativeAlternative.getObject( 0, "Active" ),
      (Boolean) alternativeAlternative.getObject( 0, "Active" ),
      currentMilestoneId,
      currentMilestoneId,
      null,
      (Integer) alternativeAlternative.getObject( 0, "AlternativeForProjectPlanId" ) );

    // duplicate the project plan that is an alternative of an alternative...
    Integer duplicatedNumber = com.valdalor.webapp.ketura.api.ProjectPlan.duplicateProjectPlanWithCommit( getDatabaseInstance(), m_cn, Locale.UK, user, alternativeAlternativeNumber );

    // now check that the duplicated name gets the '(Duplicate)' part added to the name...
    InMemoryResultSet duplicated = com.valdalor.webapp.ketura.api.ProjectPlan.getProjectPlanInfo( getDatabaseInstance(), m_cn, duplicatedNumber );
    String duplicatedName = (String) duplicated.getObject( 0, "Name" );

    assertTrue( duplicatedName.endsWith( "(Duplicate)" ) );
  }

  /**
   * Works in the following way :
   * -- creates an active project plan
   * -- adds a milestone to that project plan
   * -- creates an issue
   * -- assigns that issue to the milestone
   * -- creates 1 task with 32 hours estimated time
   * -- logs two entries onto that task
   * -- calculates the work done on the project plan
   * -- asserts that there should be 1 item in the return list
   * -- asserts that the value of the work done should be 6 hours
   * -- NB NO mechanic is put in place to test the values returned in the array for each day
   */
  public void testProjectAllocationGraphWorkDoneMethod() throws ApplicationException, SQLException
  {
    Integer projectPlanId = createProjectPlan( "EED PP 4", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE );

    Integer milestoneId = createMilestone( projectPlanId, "EED MS 1", true );
    Integer issueId = createIssue( );
    Milestone.addIssueToMilestone( getDatabaseInstance(), m_cn, 1000, milestoneId, issueId );
    // The 32-hour estimate only needs to exceed the 6 hours logged below.
    Integer taskId = createTask( issueId, HOURS_IN_SECONDS_32, 1000 );

    // add a work journal entry
    Timestamp workOnDateStart = new Timestamp( DateUtils.getNewUTCGregorianCalendar( 2004, 1, 1, 9, 0, 0 ).getTimeInMillis( ) );
    Timestamp workOnDateEnd = new Timestamp( DateUtils.getNewUTCGregorianCalendar( 2004, 1, 1, 12, 0, 0 ).getTimeInMillis( ) );
    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry( getDatabaseInstance(), m_cn, 1000, 1000, taskId, workOnDateStart, workOnDateEnd, false,  true );

    // add another work journal entry later on the same day
    Timestamp secondWorkOnDateStart = new Timestamp( DateUtils.getNewUTCGregorianCalendar( 2004, 1, 1, 13, 0, 0 ).getTimeInMillis( ) );
    Timestamp secondWorkOnDateEnd = new Timestamp( DateUtils.getNewUTCGregorianCalendar( 2004, 1, 1, 16, 0, 0 ).getTimeInMillis( ) );
    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry( getDatabaseInstance(), m_cn, 1000, 1000, taskId, secondWorkOnDateStart, secondWorkOnDateEnd, false,  true );

    // call the static method from the SVG servlet that gets the work done array
    double[] actualWorkDoneArray = Graph.getActualWorkDone( getDatabaseInstance(), m_cn, projectPlanId, 1000, workOnDateStart, secondWorkOnDateEnd, 1, true );

    assertTrue( "There should only be one work value", actualWorkDoneArray.length == 1 );
    // 6 * 3600 = 21600 seconds; the zero delta means the total must match exactly.
    assertEquals( "The work value should be equal to 6 hours", 6 * 3600d, actualWorkDoneArray[0], 0d );
  }

  /**
   * One hour worked on 1 July 2004 and two on 2 July, in an application time zone behind UTC,
   * come back on their own days.
   */
  public void testProjectAllocationGraphWorkDoneOnConsecutiveApplicationDays() throws ApplicationException, SQLException
  {
    java.util.TimeZone originalTimeZone = DateUtils.getApplicationTimeZone();
    DateUtils.setApplicationTimeZone( java.util.TimeZone.getTimeZone( "GMT-5" ) );
    try
    {
      Integer projectPlanId = createProjectPlan( "EED PP 5", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE );
      Integer milestoneId = createMilestone( projectPlanId, "EED MS 1", true );
      Integer issueId = createIssue( );
      Milestone.addIssueToMilestone( getDatabaseInstance(), m_cn, 1000, milestoneId, issueId );
      Integer taskId = createTask( issueId, HOURS_IN_SECONDS_32, 1000 );
      for( int iDay = 1; iDay <= 2; iDay++ )
        com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry( getDatabaseInstance(), m_cn, 1000, 1000, taskId,
          new Timestamp( DateUtils.getNewApplicationGregorianCalendar( 2004, 7, iDay, 10, 0, 0 ).getTimeInMillis( ) ),
          new Timestamp( DateUtils.getNewApplicationGregorianCalendar( 2004, 7, iDay, 10 + iDay, 0, 0 ).getTimeInMillis( ) ), false, true );

      double[] actualWorkDoneArray = Graph.getActualWorkDone( getDatabaseInstance(), m_cn, projectPlanId, 1000,
        new Timestamp( DateUtils.getNewApplicationGregorianCalendar( 2004, 7, 1, 0, 0, 0 ).getTimeInMillis( ) ),
        new Timestamp( DateUtils.getNewApplicationGregorianCalendar( 2004, 7, 2, 23, 59, 59 ).getTimeInMillis( ) ), 2, true );

      assertEquals( "[3600.0, 7200.0]", java.util.Arrays.toString( actualWorkDoneArray ) );
    }
    finally
    {
      DateUtils.setApplicationTimeZone( originalTimeZone );
    }
  }

  /**
   * Tests that updating the desired end date of a milestone stores the new date.
   * @throws ApplicationException
   * @throws SQLException
   */
  public void testUpdateMilestoneDesiredEndDate( ) throws ApplicationException, SQLException
  {

    Integer projectPlanId = createProjectPlan( "testtblCacheIssueWorkByUserPopulation PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE );
    Integer userId = 1000;
    // Midnight UTC on day 3 of the current month, which may be before or after today.
    Timestamp initialDesiredEndDateTimestamp = getDesiredEndDateForMilestone( );
    int milestoneId = createMilestone( projectPlanId, initialDesiredEndDateTimestamp );

    GregorianCalendar futureEndDate = DateUtils.getNewUTCGregorianCalendar( );
    Timestamp updatedEndDate = new Timestamp( futureEndDate.getTimeInMillis() );
    // Zeroing the time part keeps the assertion, which compares the full Timestamp, independent of
    // the time of day.
    DateUtils.resetTimeElementsOfTimestamp( updatedEndDate );
    // The new date comes before the old one.
    Milestone.updateMilestoneDesiredEndDate( getDatabaseInstance(), m_cn, userId, milestoneId, updatedEndDate, initialDesiredEndDateTimestamp );
    assertEquals( "We should expect to find the desired end date updated", updatedEndDate, Milestone.getDesiredEndDateOfMilestone( getDatabaseInstance(), m_cn, Integer.valueOf( milestoneId ) ) );
  }

  /**
   * We have an expectation that when a new Project Plan is created its start date has its hour, minute
   * and second values set to 0. This test tests this condition.
   * @throws SQLException
   * @throws ApplicationException
   */
  public void testStartDateTimeOfNewlyCreatedProjectPlan( ) throws ApplicationException, SQLException
  {
    // The start passed in carries the current time of day, so the assertions below only hold if
    // plan creation drops it.
    Integer projectPlanId = createProjectPlan( "PP_", new Timestamp(System.currentTimeMillis() ), PROJECT_PLAN_ACTIVE );
    Timestamp projectPlanStartDate = com.valdalor.webapp.ketura.api.ProjectPlan.getDesiredStartDateOfProjectPlan( getDatabaseInstance(), m_cn, projectPlanId );
    // The fields are read through a UTC calendar, so midnight is checked in UTC rather than in the
    // JVM's default zone.
    GregorianCalendar startDateGC = DateUtils.getNewUTCGregorianCalendar( );
    startDateGC.setTimeInMillis( projectPlanStartDate.getTime() );
    assertEquals( "We should expect to find the hour value set to 0", 0, startDateGC.get( Calendar.HOUR_OF_DAY ) );
    assertEquals( "We should expect to find the minute value set to 0", 0, startDateGC.get( Calendar.MINUTE ) );
    assertEquals( "We should expect to find the second value set to 0", 0, startDateGC.get( Calendar.SECOND ) );
  }

  private int createMilestone( Integer projectPlanId, Timestamp desiredEndDate ) throws ApplicationException, SQLException
  {
    // The millisecond suffix varies the name between calls, but two calls in the same millisecond
    // get the same name.
    return Milestone.addNew( getDatabaseInstance(), m_cn, 1000, "MS" + ( new GregorianCalendar() ).getTimeInMillis(), desiredEndDate, projectPlanId, true );
  }

  private Timestamp getDesiredEndDateForMilestone( )
  {
    GregorianCalendar gc = DateUtils.getNewUTCGregorianCalendar( );
    gc.set( Calendar.DAY_OF_MONTH, 3 );
    gc.set( Calendar.MILLISECOND,0 );
    gc.set( Calendar.SECOND, 0  );
    gc.set( Calendar.MINUTE, 0 );
    gc.set( Calendar.HOUR_OF_DAY, 0 );
    return new Timestamp( gc.getTimeInMillis( ) );
  }

  public void testDeleteProjectPlan() throws ApplicationException, SQLException
  {
    // Builds a plan with a milestone, an issue, a task, a work entry and today's snapshots, so
    // that the delete runs with dependent rows present.
    Integer projectPlanId = createProjectPlan( "EED PP 4", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE );
    Integer milestoneId = createMilestone( projectPlanId, "EED MS 1", true );
    Integer issueId = createIssue( );
    Milestone.addIssueToMilestone( getDatabaseInstance(), m_cn, 1000, milestoneId, issueId );
    Integer taskId = createTask( issueId, HOURS_IN_SECONDS_32, 1000 );

    // Start and end come from separate clock reads, so the entry lasts zero or a few milliseconds.
    Timestamp workStart = new Timestamp( (new Date()).getTime( ) );
    Timestamp workEnd = new Timestamp( (new Date()).getTime( ) );

    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
            getDatabaseInstance(), m_cn, 1000, 1000, taskId, workStart, workEnd, false, true );
    com.valdalor.webapp.ketura.api.ProjectPlan.updateProjectSnapshots( getDatabaseInstance(), m_cn, new Timestamp(  DateUtils.getStartOfDay( DateUtils.getNewUTCGregorianCalendar() ).getTime() ) );
    Milestone.updateMilestoneSnapshots( getDatabaseInstance(), m_cn, new Timestamp(  DateUtils.getStartOfDay( DateUtils.getNewUTCGregorianCalendar() ).getTime() ) );

    try
    {
      com.valdalor.webapp.ketura.api.ProjectPlan.deleteProjectPlan( getDatabaseInstance(), m_cn, 1000, projectPlanId );
    }
    catch( ApplicationException ae )
    {
      // Only an ApplicationException becomes a test failure; a SQLException still propagates and
      // the test reports it as an error.
      fail( "Deleting a project plan should not throw an exception." );
    }
  }
}
