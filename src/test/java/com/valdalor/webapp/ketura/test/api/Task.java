/*
 * Checks that counting the tasks in an array of task ids that are not assigned to a given user
 * counts every task when none of them involves that user. The plan, milestone and issue are built
 * first because the tasks are created under the issue.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.api.Milestone;

import java.sql.SQLException;

public abstract class Task extends APIBaseTestCase
{
  private static final Integer EXISTING_USER = 1000;
  private static final Integer FAKE_USER = 999;

  public Task( String testName )
  {
    super( testName );
  }


  /**
   * Tests counting how many tasks from an array of tasks have not yet been assigned to a user.
   * @throws ApplicationException
   * @throws SQLException
   */
  public void testCountTasksNotAssignedToUserFromGroupOfTasks( ) throws ApplicationException, SQLException
  {
    Integer projectPlanId = createProjectPlan( "testCountTasksNotAssignedToUserFromGroupOfTasks PP 1", getProjectPlanStartDate( ), PROJECT_PLAN_ACTIVE );
    Integer milestoneId = createMilestone( projectPlanId, "testCountTasksNotAssignedToUserFromGroupOfTasks MS 1", true );

    Integer issueId = createIssue();
    Milestone.addIssueToMilestone( getDatabaseInstance(), m_cn, EXISTING_USER, milestoneId, issueId );

    // Both tasks get four hours and EXISTING_USER, so neither involves FAKE_USER and the expected
    // count is the array length, 2.
    Integer[] taskIdArray = { createTask( issueId, HOURS_IN_SECONDS_4, EXISTING_USER ), createTask( issueId, HOURS_IN_SECONDS_4, EXISTING_USER ), };
    assertEquals( taskIdArray.length, com.valdalor.webapp.ketura.api.Task.countTasksNotAssignedToUserFromGroupOfTasks( getDatabaseInstance(), m_cn, taskIdArray, FAKE_USER ) );
  }
}
