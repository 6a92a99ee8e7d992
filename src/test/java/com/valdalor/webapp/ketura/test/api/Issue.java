/*
 * Abstract database test that drives the issue, search-dictionary and issue-cache API, then checks
 * the stored rows. It uses the connection m_cn and database instance inherited from
 * APIBaseTestCase, and subclasses choose the database by overriding getDatabaseKey. Each test
 * first builds its own fixtures: components and issues through the API, or tasks, milestones and
 * project plans through inherited helpers. It then reads rows back with the SQL constants below
 * and compares them to expected values. The tests share no state other than that connection.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.BatchUpdateProcedure;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Search;
import com.valdalor.webapp.ketura.setup.PopulateDb;
import com.valdalor.webapp.ketura.test.constants.IssueStateTypes;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Abstract so that only the per-database subclasses run, and each test method runs once for every
 * subclass.
 */
public abstract class Issue extends APIBaseTestCase {

  /**
   * Returns every user cache row for one issue, so the same query serves both the existence check
   * and the row count check.
   */
  private final static String SQL_GET_USER_ISSUE_CACHE_VALUES = "SELECT * FROM tblCacheIssueWorkByUser WHERE IssueId = ?";

  private final static String SQL_GET_ISSUE_WORK_PLANNED_VALUE = "SELECT WorkPlanned FROM tblCacheIssueValues WHERE IssueId = ?";

  private final static String SQL_GET_ISSUE_HAS_UNASSIGNED_TASKS_VALUE = "SELECT IssueHasUnassignedTasks FROM tblCacheIssueValues WHERE IssueId = ?";

  /**
   * Sorted newest first, so row 0 is the most recent event and row 1 the one before it.
   */
  private final static String SQL_GET_EVENTS = "SELECT * FROM tblEvents ORDER BY EventId DESC";

  /**
   * Filters on both object id and object type, so words stored for some other kind of object with
   * the same id are not counted.
   */
  private final static String SQL_GET_SEARCH_DICTIONARY_WORDS_FOR_OBJECT_ID_AND_TYPE = "SELECT * FROM tblSearchDictionary WHERE ObjectId = ? AND ObjectType = ?";

  /**
   * The count is aliased so Utils.getRecordItem can read it by the column name CountWords.
   */
  private final static String SQL_COUNT_SEARCH_DICTIONARY_WORDS = "SELECT COUNT(*) AS CountWords FROM tblSearchDictionary";

  /**
   * Passed as the severity argument to createIssue and updateIssue in testChangingTopicAndState.
   */
  private final static Integer ISSUE_SEVERITY_TYPE_MINOR = 2;

  /**
   * Passed as the issue type, both old and new, so updateIssue never changes the type.
   */
  private final static Integer ISSUE_TYPE_REQUIREMENT = 7;

  public void testSearchDictionary() throws SQLException, ApplicationException  {
    // The input mixes straight and curly quotes, brackets, punctuation and CR, LF and tab
    // separators. The expected words are upper case and lose their surrounding punctuation but
    // keep inner apostrophes, hyphens, '%', '|' and '_'. The email splits into TESTER@SAMPLE and
    // EXAMPLE. "an" has no entry, and the repeated "apple" is expected once.
    assertSearchDictionary(3, "2006-12-15-8211-24 tester@sample.example " +
        "\u201ctest10\u201d \"test9\"  days4\u2019  'don't'  'don't1 days' 100%" +
        " test7|test8 this_that an dog apple apple (SFTP) stop! \"grass\" #1234" +
        " (cat) list: thing1 turns; Fred boat=sail really? [input] ^test1" +
        " {test2} test3\rtest4\ntest5\ttest6 ", new String[] {
        "2006-12-15-8211-24",
            "TESTER@SAMPLE",
            "EXAMPLE",
            "TEST10",
            "TEST9",
            "DAYS4\u2019",
            "DON'T",
            "DON'T1",
            "DAYS'",
            "100%",
            "TEST7|TEST8",

            "THIS_THAT",
            "DOG",
            "APPLE",
            "SFTP",
            "STOP",
            "GRASS",
            "1234",
            "CAT",
            "LIST",
            "THING1",
            "TURNS",
            "FRED",
            "BOAT",
            "SAIL",
            "REALLY",
            "INPUT",
            "TEST1",
            "TEST2",
            "TEST3",
            "TEST4",
            "TEST5",
            "TEST6",
    });
  }

  /**
   * Indexes text for a fresh issue and asserts that the dictionary rows for that issue are exactly
   * the expected words. The row count must equal the number of distinct expected words, and every
   * expected word must appear in some row. With 33 expected words, 33 rows covering all of them
   * pass, while 33 rows with one word repeated leave a word unremoved and fail.
   */
  private void assertSearchDictionary(Integer scopeId, String text, String[] expectedWords) throws SQLException, ApplicationException {

    // Each word queued by createSearchDictionaryWords becomes one execution of this insert, so
    // nothing reaches the table until executeBatch runs.
    BatchUpdateProcedure batchProcedure = this.getDatabaseInstance().createBatchProcedure(this.m_cn,
        "INSERT INTO tblSearchDictionary (ObjectId,ObjectType,Word,WordLocation) VALUES (?,?,?,?)", -1);
    // The timestamp keeps component names distinct between runs against the same database.
    Integer testComponentId1 = Component.addNew(this.getDatabaseInstance(), this.m_cn, null, "Component " + System.currentTimeMillis(), "This is component " + System.currentTimeMillis(), null, true);
    Integer testIssueId1 = com.valdalor.webapp.ketura.api.Issue.createIssue(this.getDatabaseInstance(), this.m_cn, 1000, "a", "", 1, 1, testComponentId1, null, "",null,null).getNewIssueId();
    Integer objectType = Search.SEARCH_OBJECT_TYPE_ISSUE;
    Integer wordLocation = Search.SEARCH_WORD_LOCATION_SUMMARY;

    // Only queues inserts into the batch, which is why the batch is executed before the query
    // below.
    com.valdalor.webapp.ketura.api.Search.createSearchDictionaryWords(this.getDatabaseInstance(), this.m_cn, testIssueId1, scopeId, text, objectType, wordLocation, batchProcedure);

    this.getDatabaseInstance().executeBatch(this.m_cn, batchProcedure);
    // Closed only after executeBatch, because closing first would discard the queued words.
    batchProcedure.close();

    // A LinkedHashSet collapses any duplicate expected words, so the count check compares against
    // distinct words.
    Set wordSet = new LinkedHashSet(expectedWords.length);
    wordSet.addAll(Arrays.asList(expectedWords));
    QueryProcedure queryProcedure = new QueryProcedure(SQL_GET_SEARCH_DICTIONARY_WORDS_FOR_OBJECT_ID_AND_TYPE, 0);
    try {
      this.getDatabaseInstance().execute(this.m_cn, queryProcedure, new Object[] { testIssueId1, objectType });
      InMemoryResultSet result = queryProcedure.getInMemoryResultSet(this.getDatabaseInstance());
      // This catches extra or duplicated rows, which removing words from the set alone would not
      // detect.
      assertEquals("Should have correct number of words", wordSet.size(), result.getCountRows());
      for (int i = 0; i < result.getCountRows(); i++) {
        Object word = result.getObject(i, "Word");
        // Removal relies on equals, so a stored word must match the expected string exactly,
        // including upper case.
        wordSet.remove(word);
      }
    } finally {
      // Runs even when the count assertion fails, so the query is always released.
      queryProcedure.close();
    }
    assertTrue("All search words should be accounted for", wordSet.size() == 0);
  }


  /**
   * A rebuild replaces the whole dictionary, so a second rebuild leaves as many words as the first.
   */
  public void testRebuildingSearchDictionaryTwiceKeepsItsSize() throws SQLException, ApplicationException {
    // The same threshold is used for both rebuilds, so any difference in the count comes from the
    // rebuild itself and not from a changed setting.
    Integer minimumWordLength = com.valdalor.webapp.ketura.api.Search.getMinimumAllowedWordLength(getDatabaseInstance(), m_cn);
    com.valdalor.webapp.ketura.api.Search.rebuildSearchDictionaryWithCommit(getDatabaseInstance(), m_cn, minimumWordLength);
    // Kept as the raw object the driver returns; assertEquals compares it by equals with the
    // second count.
    Object countAfterFirstRebuild = Utils.getRecordItem(getDatabaseInstance(), m_cn, SQL_COUNT_SEARCH_DICTIONARY_WORDS, null, "CountWords");
    com.valdalor.webapp.ketura.api.Search.rebuildSearchDictionaryWithCommit(getDatabaseInstance(), m_cn, minimumWordLength);
    assertEquals("A second rebuild should leave the same number of words", countAfterFirstRebuild, Utils.getRecordItem(getDatabaseInstance(), m_cn, SQL_COUNT_SEARCH_DICTIONARY_WORDS, null, "CountWords"));
  }

  public void testChangingTopicAndState() throws ApplicationException, SQLException {
    Integer componentId1 = Component.addNew(this.getDatabaseInstance(), m_cn, 1000, "testChangingTopicAndState", "testChangingTopicAndState", Constants.PRE_INSTALLED_TOPIC_ID, true);
    // Maps each from-state to a Vector of allowed to-states for the new component.
    HashMap transitions1 = Component.getMapOfIssueStateTransitionForComponent(this.getDatabaseInstance(), this.m_cn, componentId1);
    HashMap transitions2 = new HashMap(transitions1.size());
    for (Iterator iterator = transitions1.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      Integer fromState = (Integer) entry.getKey();
      // The Vector is cloned so that transitions1 stays unchanged and can be passed as the
      // previous transitions below.
      Vector toState = (Vector) ((Vector) entry.getValue()).clone();
      // Removes In Progress as a target, so the component no longer accepts that state.
      toState.remove(IssueStateTypes.IN_PROGRESS);
      transitions2.put(fromState, toState);
    }
    // The new map comes first and the unchanged original second.
    Component.setStateTransitions(this.getDatabaseInstance(), this.m_cn, 1000, componentId1, transitions2, transitions1);
    // Step 1: check default values
    Integer id = com.valdalor.webapp.ketura.api.Issue.createIssue(this.getDatabaseInstance(), this.m_cn, 1000, "Summary", "Description", ISSUE_TYPE_REQUIREMENT, ISSUE_SEVERITY_TYPE_MINOR, Constants.PRE_INSTALLED_TOPIC_ID, null, "",null,null).getNewIssueId();
    // Moves the issue into componentId1 while requesting In Progress, which that component no
    // longer allows. The assertion expects the state to become Open.
    com.valdalor.webapp.ketura.api.Issue.updateIssue(this.getDatabaseInstance(), this.m_cn, 1000, id, "Summary", "Summary", "Description", "Description", ISSUE_TYPE_REQUIREMENT, ISSUE_TYPE_REQUIREMENT, IssueStateTypes.IN_PROGRESS, IssueStateTypes.OPEN, ISSUE_SEVERITY_TYPE_MINOR, ISSUE_SEVERITY_TYPE_MINOR, componentId1, Constants.PRE_INSTALLED_TOPIC_ID, "", "", "", "", "", "", "", "");
    assertTrue("The issue's state should be set to the default 'Open' state", ((Integer) com.valdalor.webapp.ketura.api.Issue.getIssueInfo(this.getDatabaseInstance(), this.m_cn, id).getObject(0, "State")).intValue() == IssueStateTypes.OPEN.intValue());
    // Step 2: check non default values
    com.valdalor.webapp.ketura.api.Issue.updateIssue(this.getDatabaseInstance(), this.m_cn, 1000, id, "Summary", "Summary", "Description", "Description", ISSUE_TYPE_REQUIREMENT, ISSUE_TYPE_REQUIREMENT, IssueStateTypes.DEFERRED, IssueStateTypes.OPEN, ISSUE_SEVERITY_TYPE_MINOR, ISSUE_SEVERITY_TYPE_MINOR, Constants.PRE_INSTALLED_TOPIC_ID, componentId1, "", "", "", "", "", "", "", "");
    assertTrue(((Integer) com.valdalor.webapp.ketura.api.Issue.getIssueInfo(this.getDatabaseInstance(), this.m_cn, id).getObject(0, "State")).intValue() == IssueStateTypes.DEFERRED.intValue());
    // Step 3: change component
    com.valdalor.webapp.ketura.api.Issue.updateStateForIssue(this.getDatabaseInstance(), this.m_cn, id, IssueStateTypes.IN_PROGRESS, IssueStateTypes.DEFERRED, Constants.PRE_INSTALLED_TOPIC_ID, Constants.PRE_INSTALLED_TOPIC_ID, 1000, false, true);
    com.valdalor.webapp.ketura.api.Issue.updateIssueComponent(this.getDatabaseInstance(), this.m_cn, id, componentId1, 1000);
    assertTrue("The issue's state should be set to the default 'Open' state", ((Integer) com.valdalor.webapp.ketura.api.Issue.getIssueInfo(this.getDatabaseInstance(), this.m_cn, id).getObject(0, "State")).intValue() == IssueStateTypes.OPEN.intValue());
    // Step 4: change topic
    com.valdalor.webapp.ketura.api.Issue.updateStateForIssue(this.getDatabaseInstance(), this.m_cn, id, IssueStateTypes.DEFERRED, IssueStateTypes.OPEN, componentId1, componentId1, 1000, false, true);
    com.valdalor.webapp.ketura.api.Issue.updateIssueComponent(this.getDatabaseInstance(), this.m_cn, id, Constants.PRE_INSTALLED_TOPIC_ID, 1000);
    assertTrue(((Integer) com.valdalor.webapp.ketura.api.Issue.getIssueInfo(this.getDatabaseInstance(), this.m_cn, id).getObject(0, "State")).intValue() == IssueStateTypes.DEFERRED.intValue());
  }

  /**
   * Links issue 1 and its task to state -1 of the component, then creates a second issue. The
   * second issue's creation must log its issue-created event first and a task-created event after
   * it. Because events are read newest first, the task event is row 0 and the issue event for
   * issueId2 is row 1.
   */
  public void testNewIssueEventOrdering() throws ApplicationException, SQLException  {

    int componentId = Component.addNew(this.getDatabaseInstance(),this.m_cn,1000,"Test" + System.currentTimeMillis(),"Test",null,true);
    // Changed to 0 before the second issue is created, so the two issues differ in type.
    int issueType = -1;
    int issueId1 = com.valdalor.webapp.ketura.api.Issue.createIssue(this.getDatabaseInstance(),this.m_cn,1000,"Summary","Description",issueType,1,componentId,null,"","TestTaskSetCatetory",null).getNewIssueId();
    com.valdalor.webapp.ketura.api.Task.createTask(this.getDatabaseInstance(),this.m_cn,1000,1000,issueId1,Boolean.FALSE,"Summary",10L,10L,1,"Description");
    Component.associateTaskSetWithIssueState(this.getDatabaseInstance(),this.m_cn,1000,componentId,issueId1, -1);
    issueType = 0;
    int issueId2 = com.valdalor.webapp.ketura.api.Issue.createIssue(this.getDatabaseInstance(),this.m_cn,1000,"Summary","Description",issueType,1,componentId,null,"","TestTaskSetCatetory",null).getNewIssueId();
    InMemoryResultSet events = Utils.getInMemoryResultSet(this.getDatabaseInstance(),this.m_cn,null, SQL_GET_EVENTS);
    assertEquals("The latest event should be of the correct event type",EventType.EVENT_TASK_CREATED.getEventTypeId(),((Integer) events.getObject(0,"EventTypeId")).intValue());
    assertEquals("The next event should be of the correct event type",EventType.EVENT_ISSUE_CREATED.getEventTypeId(),((Integer) events.getObject(1,"EventTypeId")).intValue());
    assertEquals("The next event should reference the newly created issue id",issueId2,((Integer) events.getObject(1,"ObjectId")).intValue());

  }

  /**
   * The user cache gets rows for an issue only once the issue has a task. The issue is placed in a
   * milestone of an active plan before the checks.
   */
  public void testTblCacheIssueWorkByUserPopulation() throws ApplicationException, SQLException {
    Integer projectPlanId = createProjectPlan("testTblCacheIssueWorkByUserPopulation PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
    Integer userId = 1000;
    Integer milestoneId1 = createMilestone(projectPlanId, "testTblCacheIssueWorkByUserPopulation MS 1", true);
    Integer issueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestoneId1, issueId);
    assertFalse("We should not expect to find any rows in the cache table as it doesn't have any tasks.", doesIssueHaveEntriesInTblCacheIssueWorkByUser(issueId));
    // Now add the task
    createTask(issueId, HOURS_IN_SECONDS_4, userId);
    // Now we should see entries in the cache table.
    assertTrue("We should expect to find a row in the cache table as it has a task.", doesIssueHaveEntriesInTblCacheIssueWorkByUser(issueId));
  }

  /**
   * A task with a null user is unassigned. The flag stays false for an unassigned task with 0
   * seconds remaining and becomes true once one with 3600 seconds, one hour, is added.
   */
  public void testTblCacheIssueValuesPopulation() throws ApplicationException, SQLException {
    Integer projectPlanId = createProjectPlan("testTblCacheIssueWorkByUserPopulation PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
    Integer userId = 1000;
    Integer milestoneId1 = createMilestone(projectPlanId, "testTblCacheIssueWorkByUserPopulation MS 1", true);
    Integer issueId = createIssue();
    Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, userId, milestoneId1, issueId);
    // Now add task with work remaining of zero.
    createTask(issueId, 0L, null);
    assertFalse("We should find that the issue does not have unassigned tasks with work remaining", doesIssueHaveUnassignedWithWorkRemainingTasks(issueId));
    // Now add the task with work remaining of 1 hour.
    createTask(issueId, 3600L, null);
    assertTrue("We should find that the issue does not have unassigned tasks with work remaining", doesIssueHaveUnassignedWithWorkRemainingTasks(issueId));
  }

  /**
   * Rebuilding all the caches gives an issue with a task its task sums, as refreshing the issue
   * does.
   */
  public void testCreateCacheValuesForIssueWithTask() throws ApplicationException, SQLException {
    // A full cache rebuild must store the single task's 4 hours of work as the issue's planned
    // work.
    Integer issueId = createIssue();
    createTask(issueId, HOURS_IN_SECONDS_4, 1000);
    PopulateDb.createCacheValues(getDatabaseInstance(), m_cn);
    assertEquals("The rebuilt cache should hold the issue's work planned", HOURS_IN_SECONDS_4,
        Utils.getRecordItem(getDatabaseInstance(), m_cn, SQL_GET_ISSUE_WORK_PLANNED_VALUE, new Object[] { issueId }, "WorkPlanned"));
  }

  /**
   * Rebuilding all the caches twice leaves one user-issue cache row for an issue with one task.
   */
  public void testCreateCacheValuesTwiceKeepsUserIssueRows() throws ApplicationException, SQLException {
    // The second rebuild must replace rows rather than append them, so one task still gives
    // exactly one user cache row.
    Integer issueId = createIssue();
    createTask(issueId, HOURS_IN_SECONDS_4, 1000);
    PopulateDb.createCacheValues(getDatabaseInstance(), m_cn);
    PopulateDb.createCacheValues(getDatabaseInstance(), m_cn);
    assertEquals("The rebuilt cache should hold one row for the issue", 1,
        Utils.getInMemoryResultSet(getDatabaseInstance(), m_cn, SQL_GET_USER_ISSUE_CACHE_VALUES, new Object[] { issueId }, false).getCountRows());
  }

  /**
   * Reads the issue's cached flag and unboxes it to the primitive result.
   */
  private boolean doesIssueHaveUnassignedWithWorkRemainingTasks(Integer issueId) throws ApplicationException, SQLException {
    return (Boolean) Utils.getRecordItem(getDatabaseInstance(), m_cn, SQL_GET_ISSUE_HAS_UNASSIGNED_TASKS_VALUE, new Object[] { issueId }, "IssueHasUnassignedTasks");
  }

  private boolean doesIssueHaveEntriesInTblCacheIssueWorkByUser(Integer issueId) throws ApplicationException, SQLException {
    InMemoryResultSet resultSet = Utils.getInMemoryResultSet(getDatabaseInstance(), m_cn, SQL_GET_USER_ISSUE_CACHE_VALUES, new Object[] { issueId }, false);
    // Any row at all for the issue counts as the issue having entries.
    int closedCount = resultSet.getCountRows();
    if (closedCount > 0) {
      return true;
    }
    return false;
  }

  /**
   * Constructor for the case being tested.
   *
   * @param name the name of the test case.
   */
  public Issue(String name) {
    // The name selects which test method JUnit runs.
    super(name);
  }
}
