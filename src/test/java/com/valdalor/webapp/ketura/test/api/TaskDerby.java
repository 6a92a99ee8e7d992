/*
 * Runs the abstract Task tests with getDatabaseKey overridden to return "Derby".
 */
package com.valdalor.webapp.ketura.test.api;

public class TaskDerby extends Task
{
  public TaskDerby( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "Derby";
  }
}
