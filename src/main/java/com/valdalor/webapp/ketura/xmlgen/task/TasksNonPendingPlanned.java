package com.valdalor.webapp.ketura.xmlgen.task;

/**
 * Class for generating a TasksPlanned data that is generic with respect to backlog or current milestones.
 * 
 * You control the range of milestones to be included using the developer configurable fitler properties.
 */
public class TasksNonPendingPlanned extends TasksPending
{
  /**
   * This is the base name for a group of developer configurable properties that are used to specify a persistent fitler
   * for the set of records to be formatted.
   */
  private static final String FILTER_PREFIX = "ktFilterNonPendingPlanned";

  /**
   * Return the filter prefix for this record generator.
   * 
   * @return A string representing the string prefix for a property that can be used set up a filter on the data
   *          returned for this type of record.
   */
  @Override
  protected String getFilterPrefix()
  {
    // The prefix is shared with TasksNonPendingPlannedTotals, so the list and its totals use one
    // set of filter properties.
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
    // Null turns the in-progress filter off, so tasks qualify whether or not they are in progress.
    return null;
  }

  /**
   * Set whether to only include Tasks for Issues scheduled onto the current milestones.
   * 
   * Return false to provide a generic planned tasks record generator that allows generic control over the backlog or
   * current millstones depending on the filter prefix removing milestones from or adding milestones to the filter
   * values as they are changed in the application.
   * 
   * @return True if we should only generate Tasks for Issues scheduled onto the current milestones.
   */
  @Override
  protected boolean onlyTasksInCurrentMilestones()
  {
    // False leaves the milestone range to the ktFilterNonPendingPlanned properties rather than
    // confining it to the current milestones.
    return false;
  }
}
