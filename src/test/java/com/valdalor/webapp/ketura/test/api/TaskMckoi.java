/*
 * Runs the abstract Task tests with getDatabaseKey overridden to return "Mckoi".
 */
package com.valdalor.webapp.ketura.test.api;

public class TaskMckoi extends Task
{
  public TaskMckoi( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "Mckoi";
  }
}
