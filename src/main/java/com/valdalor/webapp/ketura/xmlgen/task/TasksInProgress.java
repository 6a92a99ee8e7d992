package com.valdalor.webapp.ketura.xmlgen.task;

/**
 * Class for generating the TasksInProgress data.
 * 
 * This class based on the TasksPending class, other than the value thatit sets for <b>tblTasksInProgress.InProgress</b>
 * is true and that the name returned by getFilterPrefix() is "ktFilterInProgress".
 */
public class TasksInProgress extends TasksPending
{
  /**
   * This is the base name for a group of developer configurable properties that are used to specify a persistent fitler
   * for the set of records to be formatted.
   */
  private static final String FILTER_PREFIX = "ktFilterInProgress";

  /**
   * Set TaskInProgress to yes.
   */
  private static final Integer TASK_IN_PROGRESS_VALUE = Integer.valueOf(1);

  /**
   * Return the filter prefix for this record generator.
   * 
   * @return A string representing the string prefix for a property that can be used set up a filter on the data
   *          returned for this type of record.
   */
  @Override
  protected String getFilterPrefix()
  {
    // This is the same prefix as TasksInProgressTotals, so the list and its totals read the same
    // stored filter properties.
    return FILTER_PREFIX;
  }

  /**
   * Return the value to use on the filter for tasks in progress. If returns null then the task in progress
   * filter will be ignored.
   * 
   * @return The value to use on the filter or null to ignore the filter.
   */
  @Override
  protected Integer getTaskInProgressValue()
  {
    // This is fixed at 1 and never null, so the in-progress filter always applies.
    return TASK_IN_PROGRESS_VALUE;
  }
}
