/*
 * Runs the Schedule tests with getDatabaseKey overridden to return "Mckoi".
 */
package com.valdalor.webapp.ketura.test.api;

public class ScheduleMcKoi extends Schedule
{
  public ScheduleMcKoi( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "Mckoi";
  }
}
