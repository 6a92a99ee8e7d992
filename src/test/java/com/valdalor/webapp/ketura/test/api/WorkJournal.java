/*
 * Exercises the work-journal API: creating, updating and deleting work entries, and the effects
 * these have on tasks and on the per-issue, per-user rows of tblCacheIssueWorkByUser. Each test
 * first calls setWorkJournalLockDateForAdminUserToYear2000 so that entries dated in 2004 can be
 * changed. It then builds a project plan, a milestone, an issue and tasks through inherited
 * helpers and drives the API with fixed UTC timestamps. The private check methods read the stored
 * results back and assert on them field by field. All calls share the inherited connection m_cn
 * and getDatabaseInstance(), and user 1000 acts as both the acting user and the owner of the
 * entries.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.belrivex.util.JulianDay;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Abstract, so only a subclass is run. m_cn is not declared here, so it comes from the superclass
 * and is shared by every test and helper below.
 */
public abstract class WorkJournal extends APIBaseTestCase
{
  /**
   * The two placeholders are bound in order, IssueId first and UserId second, which is the order
   * of the Object array that checkIssueDatesCacheEntryIsAsExpected passes.
   */
  private static final String SQL_GET_ISSUE_CACHE_ENTRY_FOR_ACTUAL_START_AND_END_TIMES
    = "SELECT"
    + "     IssueId,"
    + "     ActualStartDateTime,"
    + "     ActualEndDateTime,"
    + "     UserId"
    + " FROM "
    + "     tblCacheIssueWorkByUser"
    + " WHERE "
    + "     IssueId = ? AND"
    + "     UserId = ?";
  
  /**
   * 60 * 60 * 1000 = 3,600,000 ms. The L suffix makes the product a long before it is multiplied
   * by hour counts.
   */
  private static final long MILLISECONDS_IN_AN_HOUR = 60 * 60 * 1000L;
  
  /**
   * Typed as Timestamp rather than written as a bare null, so call sites say "no end time" and the
   * argument still has a Timestamp type.
   */
  public static final Timestamp NO_TIMESTAMP = null;

  /**
   * The base instant that every other timestamp constant is derived from. Static initializers run
   * in textual order, so this field must stay above the constants that add offsets to it.
   */
  private static final Timestamp TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC
    = new Timestamp(DateUtils.getNewUTCGregorianCalendar(2004, 9, 23, 10, 00, 00).getTimeInMillis());

  /*
   * Deleting a work journal entry
   * must not throw an exception.
   */
  public void testDeletingAWorkJournalEntry()
    throws ApplicationException, SQLException
  {
    // This must run before any entry is created, because the entries below are dated 2004 and the
    // lock date decides whether they can be written.
    setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), m_cn);

    // This issue is not added to any milestone, so deletion is tested without any project-plan
    // setup.
    final Integer issueId = createIssue();
    Integer userId = 1000;
    // The task has a zero estimate and is assigned to USER_ID_ONE, while the entry below is logged
    // by user 1000.
    final Integer taskId = createTask(issueId, 0L, USER_ID_ONE);
    // The eighth argument is the Timed flag, as the checks in testCreationOfWorkEntries show, so
    // this is an untimed entry running from 10 AM to 5 PM.
    int workEntryId = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      userId,
      userId,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      false,
      true);

    // Any exception from the delete is caught and turned into a test failure, so only setup errors
    // escape through the throws clause.
    try
    {
      com.valdalor.webapp.ketura.api.WorkJournal.deleteWorkEntry(
        getDatabaseInstance(),
        m_cn,
        userId,
        workEntryId);
    }
    catch (Exception e)
    {
      fail("No exceptions should be thrown.");
    }
  }

  /**
   * Thirteen milliseconds past 10 AM. Entries created or ended with this value are expected back
   * as exactly 10 AM, so the checks rely on the API dropping the sub-second part.
   */
  public static final Timestamp TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS
    = new Timestamp(TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC.getTime() + 13);


  /**
   * 10 AM plus 7 × 3,600,000 ms gives 17:00 UTC on the same day.
   */
  private static final Timestamp TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC
    = new Timestamp(TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC.getTime() + (7 * MILLISECONDS_IN_AN_HOUR));

  /**
   * A negative offset of 3 hours gives 07:00 UTC, the earliest instant used by these tests.
   */
  private static final Timestamp TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC
    = new Timestamp(TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC.getTime() + (-3 * MILLISECONDS_IN_AN_HOUR));

  /**
   * Nine hours after the 10 AM base, so it is later than every other constant here and serves as
   * the latest end time.
   */
  private static final Timestamp TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC
    = new Timestamp(TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC.getTime() + (9 * MILLISECONDS_IN_AN_HOUR));

  /**
   * Creates a new instance of WorkJournal.
   *
   * @param name the name of the test.
   */
  public WorkJournal(String name)
  {
    // The name is passed to the superclass, which uses it to identify the test.
    super(name);
  }

  /**
   * Test the reducing the work duration of a work journal entry does not
   * increase the work remaining of tasks that are complete.
   *
   * @throws SQLException
   * @throws ApplicationException
   */
  public void DONOTtestReducingDurationOfWorkEntryShouldNotAddWorkRemainingToCompletedTasks()
    throws SQLException, ApplicationException
  {
    setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), m_cn);


    // The milestone is created on a new active plan, and the issue is attached to it below so that
    // its tasks belong to a plan.
    final Integer milestoneId
      = createMilestone(
        createProjectPlan(
          "testReducingDurationOfWorkEntryShouldNotAddWorkRemainingToCompletedTasks",
          getProjectPlanStartDate(),
          PROJECT_PLAN_ACTIVE),
        "MS1",
        true);

    final Integer issueId = createIssue();
    final Integer userId = 1000;

    Milestone.addIssueToMilestone(
      getDatabaseInstance(),
      m_cn,
      userId,
      milestoneId,
      issueId);

    // Two tasks with the same estimate are created. taskId2 is used only at the end, as the target
    // when the entry is moved.
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, userId);
    final Integer taskId2 = createTask(issueId, HOURS_IN_SECONDS_32, userId);
    // This creates a 7-hour untimed entry on taskId, which the updates below shrink and grow
    // again.
    int workEntryId = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      userId,
      userId,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      false,
      true);

    // The update arguments are new task, old task, new start, old start, new end, old end, then
    // Timed. Here the end moves from 5 PM to 10 AM + 13 ms, so the duration falls to zero seconds.
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      userId,
      userId,
      workEntryId,
      taskId,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      true);

    InMemoryResultSet taskResult = com.valdalor.webapp.ketura.api.Task.getTaskDetails(getDatabaseInstance(), m_cn, taskId);
    // 115200 seconds is 32 hours, the task's whole estimate, so none of the shortened entry counts
    // against it and the task stays open.
    assertEquals(
      "Work remaining should not be zero",
      new Long(115200L),
      (Long) taskResult.getObject(0, "WorkRemaining"));
    assertFalse(
      "Task should not be marked as complete",
      com.valdalor.webapp.ketura.api.Task.isTaskComplete(getDatabaseInstance(), m_cn, taskId));

    // Marking the task complete before growing the entry is what makes the following assertions
    // test completed tasks.
    com.valdalor.webapp.ketura.api.Task.markTaskAsComplete(getDatabaseInstance(), m_cn, userId, taskId);
    // The entry goes back from 10 AM + 13 ms to 5 PM. The new and old end values are swapped
    // compared with the previous update.
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      userId,
      userId,
      workEntryId,
      taskId,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      true);
    taskResult = com.valdalor.webapp.ketura.api.Task.getTaskDetails(getDatabaseInstance(), m_cn, taskId);
    assertEquals(
      "Work remaining should be zero",
      new Long(0),
      (Long) taskResult.getObject(0, "WorkRemaining"));
    assertTrue(
      "Task should be marked as complete",
      com.valdalor.webapp.ketura.api.Task.isTaskComplete(getDatabaseInstance(), m_cn, taskId));

    // Shrinking the entry again on the completed task must not bring work remaining back up from
    // zero.
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      userId,
      userId,
      workEntryId,
      taskId,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      true);
    taskResult = com.valdalor.webapp.ketura.api.Task.getTaskDetails(getDatabaseInstance(), m_cn, taskId);
    assertEquals(
      "Work remaining should be zero",
      new Long(0),
      (Long) taskResult.getObject(0, "WorkRemaining"));
    assertTrue(
      "Task should be marked as complete",
      com.valdalor.webapp.ketura.api.Task.isTaskComplete(getDatabaseInstance(), m_cn, taskId));

    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      userId,
      userId,
      workEntryId,
      taskId,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      true);

    // taskId2 is completed before the entry moves to it, so both the source task and the target
    // task are complete when the move happens.
    com.valdalor.webapp.ketura.api.Task.markTaskAsComplete(getDatabaseInstance(), m_cn, userId, taskId2);

    // This moves the entry from taskId to taskId2 and shrinks it at the same time. The checks
    // after it expect neither task to regain work remaining or to lose its complete state.
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      userId,
      userId,
      workEntryId,
      taskId2,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      true);

    taskResult = com.valdalor.webapp.ketura.api.Task.getTaskDetails(getDatabaseInstance(), m_cn, taskId);
    assertEquals(
      "Work remaining should be zero",
      new Long(0),
      (Long) taskResult.getObject(0, "WorkRemaining"));
    assertTrue(
      "Task should be marked as complete",
      com.valdalor.webapp.ketura.api.Task.isTaskComplete(getDatabaseInstance(), m_cn, taskId));

    taskResult = com.valdalor.webapp.ketura.api.Task.getTaskDetails(getDatabaseInstance(), m_cn, taskId2);
    assertEquals(
      "Work remaining should be zero",
      new Long(0),
      (Long) taskResult.getObject(0, "WorkRemaining"));
    assertTrue(
      "Task should be marked as complete",
      com.valdalor.webapp.ketura.api.Task.isTaskComplete(getDatabaseInstance(), m_cn, taskId2));
  }

  /**
   * Verifies that moving an open timed entry to another task leaves both tasks flagged as in
   * progress.
   */
  public void testChangingOfInProgressStateOfTimedWorkJournalEntries()
    throws ApplicationException, SQLException
  {
    setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), m_cn);

    Integer milestoneId =
      createMilestone(
        createProjectPlan(
          "EED PP 4",
          getProjectPlanStartDate(),
          PROJECT_PLAN_ACTIVE),
        "EED MS 1",
        true);
    Integer issueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId);
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, 1000);
    final Integer taskId2 = createTask(issueId, HOURS_IN_SECONDS_32, 1000);
    // The entry is timed (true) and has no end, which is what makes taskId in progress.
    int workEntryId
      = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      NO_TIMESTAMP,
      true,
      true);
    InMemoryResultSet issueRows = com.valdalor.webapp.ketura.api.Task.getTaskDetails(getDatabaseInstance(), m_cn, taskId);
    assertEquals("Should be in progress", Boolean.TRUE, issueRows.getObject(0, "InProgress"));

    // The entry moves to taskId2 and becomes untimed (false), with both end values null, so it
    // stays open-ended.
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      workEntryId,
      taskId2,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      null,
      null,
      false);
    // The assertions expect the target task to become in progress and the original task to keep
    // its flag.
    issueRows = com.valdalor.webapp.ketura.api.Task.getTaskDetails(getDatabaseInstance(), m_cn, taskId2);
    assertEquals("Should be in progress", Boolean.TRUE, issueRows.getObject(0, "InProgress"));

    issueRows = com.valdalor.webapp.ketura.api.Task.getTaskDetails(getDatabaseInstance(), m_cn, taskId);
    assertEquals("Should be in progress", Boolean.TRUE, issueRows.getObject(0, "InProgress"));
  }

  /**
   * Asserts every stored column of a work entry against exact expected values, including the
   * derived MJD and Duration. Use it when the exact end time is known.
   */
  private void checkWorkEnrtyIsAsExpected(
    int workEntryId,
    int userId,
    Integer taskId,
    Timestamp startDateTime,
    Timestamp endDateTime,
    boolean timed)
    throws ApplicationException, SQLException
  {
    // startDateTime is dereferenced for the MJD and Duration calculations, so a null start is
    // rejected up front.
    if (startDateTime == null) throw new IllegalArgumentException("startdate must not be null");
    InMemoryResultSet result
      = com.valdalor.webapp.ketura.api.WorkJournal.getWorkEntry(getDatabaseInstance(), m_cn, workEntryId);
    // This only requires a non-empty result and then reads row 0. The other overload requires
    // exactly one row.
    assertTrue("Expected work entry does not exist.", result.getCountRows() != 0);
    assertEquals(
      "Work entry's WorkEntryId field is not as expected",
      Integer.valueOf(workEntryId),
      result.getObject(0, "WorkEntryId"));
    assertEquals(
      "Work entry's UserId field is not as expected",
      Integer.valueOf(userId),
      result.getObject(0, "UserId"));
    assertEquals(
      "Work entry's TaskId is not as expected",
      taskId,
      result.getObject(0, "TaskId"));
    assertEquals(
      "Work entry's StartDateTime field is not as expected",
      startDateTime,
      result.getObject(0, "StartDateTime"));

    // The expected StartDateTimeMJD is recomputed from the same millisecond value and compared as
    // a Double with exact equality, so any difference in rounding fails the check.
    JulianDay startDateTimeJulianDay = new JulianDay(startDateTime.getTime());
    Double mjd = startDateTimeJulianDay.getMJD();
    assertEquals(
      "Work entry's StartDateTimeMJD field is not as expected",
      mjd,
      result.getObject(0, "StartDateTimeMJD"));

    assertEquals(
      "Work entry's EndDateTime field is not as expected",
      endDateTime,
      result.getObject(0, "EndDateTime"));
    // Duration is in whole seconds from integer division. For example, 10 AM to 5 PM is 25,200,000
    // ms / 1000 = 25200, and 10 AM to 10 AM is 0.
    if (endDateTime != null)
    {
      assertEquals(
        "Work entry's Duration field is not as expected",
        Long.valueOf((endDateTime.getTime() - startDateTime.getTime()) / 1000),
        result.getObject(0, "Duration"));
    }
    else
    {
      // An open entry must have no Duration, not a zero one.
      assertNull(
        "Work entry's EndDateTime field is expected to be null if end date is null",
        result.getObject(0, "Duration"));
    }
    assertEquals(
      "Work entry's Timed field is not as expected",
      Boolean.valueOf(timed),
      result.getObject(0, "Timed"));
  }

  /**
   * A looser variant for when the end time is not known exactly. hasEnd only asserts whether
   * EndDateTime and Duration are null or non-null.
   */
  private void checkWorkEnrtyIsAsExpected(
    int workEntryId,
    int userId,
    Integer taskId,
    Timestamp startDateTime,
    boolean timed,
    boolean hasEnd)
    throws ApplicationException, SQLException
  {
    if (startDateTime == null) throw new IllegalArgumentException("startdate must not be null");
    InMemoryResultSet result
      = com.valdalor.webapp.ketura.api.WorkJournal.getWorkEntry(getDatabaseInstance(), m_cn, workEntryId);
    // The query must return exactly one row, which is stricter than the first overload.
    assertEquals("Expected one work entry to be returned by query.", 1, result.getCountRows());
    assertEquals(
      "Work entry's WorkEntryId field is not as expected",
      Integer.valueOf(workEntryId),
      result.getObject(0, "WorkEntryId"));
    assertEquals(
      "Work entry's UserId field is not as expected",
      Integer.valueOf(userId),
      result.getObject(0, "UserId"));
    assertEquals(
      "Work entry's TaskId is not as expected",
      taskId,
      result.getObject(0, "TaskId"));

    JulianDay startDateTimeJulianDay = new JulianDay(startDateTime.getTime());
    Double mjd = startDateTimeJulianDay.getMJD();
    assertEquals(
      "Work entry's StartDateTimeMJD field is not as expected",
      mjd,
      result.getObject(0, "StartDateTimeMJD"));

    assertEquals(
      "Work entry's StartDateTime field is not as expected",
      startDateTime,
      result.getObject(0, "StartDateTime"));
    // When hasEnd is true, only the presence of an end and a duration is checked, because these
    // are set by the API rather than chosen by the test.
    if (hasEnd)
    {
      assertNotNull(
        "Work entry's EndDateTime  is expected to be not null",
        result.getObject(0, "EndDateTime"));
      assertNotNull(
        "Work entry's EndDateTime field is expected to be not null if end date is not null",
        result.getObject(0, "Duration"));
    }
    else
    {
      assertNull(
        "Work entry's EndDateTime  is expected to be null",
        result.getObject(0, "EndDateTime"));
      assertNull(
        "Work entry's EndDateTime field is expected to be null if end date is null",
        result.getObject(0, "Duration"));
    }
    assertEquals(
      "Work entry's Timed field is not as expected",
      Boolean.valueOf(timed),
      result.getObject(0, "Timed"));
  }

  /**
   * Asserts the cached first start and last end of one user's work on one issue. Expected nulls
   * mean the cache row must still exist but hold no times.
   */
  private void checkIssueDatesCacheEntryIsAsExpected(
    int issueId,
    Timestamp actualStart,
    Timestamp actualEnd,
    int userId)
    throws ApplicationException, SQLException
  {
    InMemoryResultSet result
      = Utils.getInMemoryResultSet(
      getDatabaseInstance(),
      m_cn,
      new Object[]{Integer.valueOf(issueId), Integer.valueOf(userId)},
      SQL_GET_ISSUE_CACHE_ENTRY_FOR_ACTUAL_START_AND_END_TIMES);
    // A missing cache row fails here, and so does a duplicate one. Deleting all entries must
    // therefore leave the row in place with null times.
    assertEquals("Expected one work entry to be returned by query.", 1, result.getCountRows());
    assertEquals(
      "Cache entry's IssueId field is not as expected",
      Integer.valueOf(issueId),
      result.getObject(0, "IssueId"));
    assertEquals(
      "Cache entry's StartDateTime field is not as expected",
      actualStart,
      result.getObject(0, "ActualStartDateTime"));
    assertEquals(
      "Cache entry's EndDateTime field is not as expected",
      actualEnd,
      result.getObject(0, "ActualEndDateTime"));
    assertEquals(
      "Cache entry's UserId field is not as expected",
      Integer.valueOf(userId),
      result.getObject(0, "UserId"));
  }

  /**
   * Test creation of work journal entries.
   *
   * @throws ApplicationException application exception.
   * @throws SQLException         sql exception.
   */
  public void testCreationOfWorkEntries()
    throws ApplicationException, SQLException
  {
    setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), m_cn);
    Integer milestoneId =
      createMilestone(
        createProjectPlan(
          "EED PP 4",
          getProjectPlanStartDate(),
          PROJECT_PLAN_ACTIVE),
        "EED MS 1",
        true);
    Integer issueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId);
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, 1000);
    // The entry is created 13 ms past 10 AM, but the check that follows expects exactly 10 AM as
    // the stored start.
    int workEntryId
      = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      NO_TIMESTAMP,
      true,
      true);
    checkWorkEnrtyIsAsExpected(
      workEntryId,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      NO_TIMESTAMP,
      true);

    // A second open timed entry is created on the same task while the first is still open.
    int workEntryId2
      = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      NO_TIMESTAMP,
      true,
      true);
    // The first entry is now expected to be untimed and to have an end, so creating the second
    // timed entry closes the first one.
    checkWorkEnrtyIsAsExpected(
      workEntryId,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      false,
      true);
    // The new entry is expected to be the open timed one.
    checkWorkEnrtyIsAsExpected(
      workEntryId2,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      true,
      false);
  }

  /**
   * Test updating of work journal entries.
   *
   * @throws ApplicationException application exception.
   * @throws SQLException         sql exception.
   */
  public void testUpdatingOfWorkEntries()
    throws ApplicationException, SQLException
  {
    setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), m_cn);
    Integer milestoneId =
      createMilestone(
        createProjectPlan(
          "EED PP 4",
          getProjectPlanStartDate(),
          PROJECT_PLAN_ACTIVE),
        "EED MS 1",
        true);
    Integer issueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId);
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, 1000);
    // The entry starts open and timed, and the update below closes it and clears the Timed flag.
    int workEntryId
      = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      NO_TIMESTAMP,
      true,
      true);
    checkWorkEnrtyIsAsExpected(
      workEntryId,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      NO_TIMESTAMP,
      true);

    // The new end is 10 AM + 13 ms, the old end is null, and the final false turns Timed off.
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      workEntryId,
      taskId,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC_AND_13_MILLSECONDS,
      NO_TIMESTAMP,
      false);
    // The end is expected as exactly 10 AM, so the Duration check works out to (10 AM − 10 AM) /
    // 1000 = 0 seconds.
    checkWorkEnrtyIsAsExpected(
      workEntryId,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      false);
  }

  /**
   * Test that the creation of a work journal entry updates the issue cache properly.
   *
   * @throws ApplicationException application exception
   * @throws SQLException         sql exception
   */
  public void testIssueDatesCacheStateWhenCreatingAWorkJournalEntry()
    throws ApplicationException, SQLException
  {
    setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), m_cn);
    Integer milestoneId =
      createMilestone(
        createProjectPlan(
          "EED PP 4",
          getProjectPlanStartDate(),
          PROJECT_PLAN_ACTIVE),
        "EED MS 1",
        true);
    Integer issueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId);
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, 1000);
    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      false,
      true);
    // With one entry, the cache holds that entry's own start and end.
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      1000);

    // An earlier entry from 7 AM to 10 AM pulls the cached start back to 7 AM. The end stays at 5
    // PM because it is the later one.
    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      false,
      true);
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      1000);

    // An entry ending nine hours after 10 AM extends the cached end. The cached start stays at the
    // earlier 7 AM, so the cache keeps the minimum start and the maximum end.
    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      false,
      true);
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      1000);
  }

  /**
   * Test that the modifying of a work journal entry updates the issue cache properly.
   *
   * @throws ApplicationException application exception
   * @throws SQLException         sql exception
   */
  public void testIssueDatesCacheStateWhenModifyingAWorkJournalEntry()
    throws ApplicationException, SQLException
  {
    setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), m_cn);
    Integer milestoneId =
      createMilestone(
        createProjectPlan(
          "EED PP 4",
          getProjectPlanStartDate(),
          PROJECT_PLAN_ACTIVE),
        "EED MS 1",
        true);
    Integer issueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId);
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, 1000);
    // The entry stored in earlyWorkEntryId runs from 5 PM to the latest end, and the second entry
    // runs from 10 AM to 5 PM.
    int earlyWorkEntryId
      = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      false,
      true);
    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      false,
      true);
    // The cache covers both entries: the earliest start is 10 AM and the latest end comes from the
    // first entry.
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      1000);

    // The first entry is reshaped to run from 7 AM to 10 AM, in the order new start, old start,
    // new end, old end.
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      earlyWorkEntryId,
      taskId,
      taskId,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      true);
    // The latest end now comes from the other entry (5 PM), so the cache must drop the old later
    // end rather than only ever grow.
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      1000);

    // The entry's end is cleared (new end null, old end 10 AM), which makes it open-ended.
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      earlyWorkEntryId,
      taskId,
      taskId,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      NO_TIMESTAMP,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      true);
    // The open entry still sets the start at 7 AM but does not move the cached end, which stays at
    // the other entry's 5 PM.
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      1000);
  }

  /**
   * Test that the deleting of a work journal entry updates the issue cache properly.
   *
   * @throws ApplicationException application exception
   * @throws SQLException         sql exception
   */
  public void testIssueDatesCacheStateWhenDeletingAWorkJournalEntry()
    throws ApplicationException, SQLException
  {
    setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), m_cn);
    Integer milestoneId =
      createMilestone(
        createProjectPlan(
          "EED PP 4",
          getProjectPlanStartDate(),
          PROJECT_PLAN_ACTIVE),
        "EED MS 1",
        true);
    Integer issueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId);
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, 1000);
    // An open untimed entry is created and then closed at 5 PM by the update below, so the cache
    // has an end to clear later.
    final int workEntryId
      = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      NO_TIMESTAMP,
      false,
      true);
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      workEntryId,
      taskId,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      NO_TIMESTAMP,
      true);
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      1000);

    // Deleting the only entry is expected to leave the cache row in place with both times null.
    com.valdalor.webapp.ketura.api.WorkJournal.deleteWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      workEntryId);
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      null,
      null,
      1000);

    // A 10 AM entry ending at the latest end is created first. The 7 AM to 5 PM entry created
    // after it sets the cached start.
    com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      false,
      true);

    final int lateWorkEntryId
      = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      false,
      true);
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_7_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      1000);

    // This deletes the entry that starts at 7 AM, so the start must fall back to 10 AM while the
    // end from the other entry stays.
    com.valdalor.webapp.ketura.api.WorkJournal.deleteWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      lateWorkEntryId);
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_10_AM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      1000);
  }

  /**
   * Set the work journal lock date for the administrator user
   * so that creation, update and deletion of work journal entries
   * is possible.
   *
   * @param db database
   * @param cn database connection
   * @throws SQLException         sql exception
   * @throws ApplicationException application exception
   */
  public static void setWorkJournalLockDateForAdminUserToYear2000(IDatabase db, Connection cn)
    throws SQLException, ApplicationException
  {
    // The current lock date is read first because it is passed to the update along with the new
    // date.
    final Timestamp userCurrentWorkJournalLockThreshold
      = User.getWorkJournalLockDate(db, cn, 1000);
    // The date is built through the same UTC calendar helper as the test timestamps and lies in
    // 2000, before every 2004 timestamp used here.
    Timestamp workJournalLockDate =
      new Timestamp(
        DateUtils.getNewUTCGregorianCalendar(
          2000, 1, 0, 0, 0, 0).getTimeInMillis());
    // User 1000 is both the acting user and the user whose lock date is changed, and it matches
    // the user that every test logs work as.
    User.updateWorkJournalLockDate(
      db,
      cn,
      1000,
      1000,
      workJournalLockDate,
      userCurrentWorkJournalLockThreshold);
  }

  /**
   * Test that changing the task ID of a work entry to the task of another issue updates the issue cache properly.
   *
   * @throws ApplicationException application exception
   * @throws SQLException         sql exception
   */
  public void testIssueDatesCacheStateByChangingTaskIdOfAWorkEntryToTheTaskOfAnotherIssue()
    throws ApplicationException, SQLException
  {
    // setup
    setWorkJournalLockDateForAdminUserToYear2000(getDatabaseInstance(), m_cn);
    final Integer milestoneId =
      createMilestone(
        createProjectPlan(
          "EED PP 4",
          getProjectPlanStartDate(),
          PROJECT_PLAN_ACTIVE),
        "EED MS 1",
        true);
    // Both issues go into the same milestone, so the only difference between them is which task
    // the entry points at.
    final Integer issueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, issueId);
    final Integer taskId = createTask(issueId, HOURS_IN_SECONDS_32, 1000);

    final Integer otherIssueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, 1000, milestoneId, otherIssueId);
    final Integer otherTaskId = createTask(otherIssueId, HOURS_IN_SECONDS_32, 1000);

    // add work journal entry
    final int workEntryId
      = com.valdalor.webapp.ketura.api.WorkJournal.createWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      taskId,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      false,
      true);
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      1000);
    // The other issue has no work yet, but a cache row for it is expected to exist already,
    // holding null times.
    checkIssueDatesCacheEntryIsAsExpected(
      otherIssueId,
      NO_TIMESTAMP,
      NO_TIMESTAMP,
      1000);

    // change the task ID of the work entry
    com.valdalor.webapp.ketura.api.WorkJournal.updateWorkEntry(
      getDatabaseInstance(),
      m_cn,
      1000,
      1000,
      workEntryId,
      otherTaskId,
      taskId,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      true);

    // check the issue cache again
    checkIssueDatesCacheEntryIsAsExpected(
      issueId,
      NO_TIMESTAMP,
      NO_TIMESTAMP,
      1000);
    // After the move, the times have moved from the first issue's row to the other issue's row,
    // while the first issue's row remains with nulls.
    checkIssueDatesCacheEntryIsAsExpected(
      otherIssueId,
      TIMESTAMP_5_PM_23_SEPTEMBER_2004_UTC,
      TIMESTAMP_9_PM_23_SEPTEMBER_2004_UTC,
      1000);
  }
}
