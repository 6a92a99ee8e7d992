/*
 * Runs the abstract Task tests with getDatabaseKey overridden to return "SqlServer".
 */
package com.valdalor.webapp.ketura.test.api;

public class TaskMSJDBC extends Task
{
  public TaskMSJDBC( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey()
  {
    return "SqlServer";
  }
}
