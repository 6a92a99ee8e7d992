/*
 * Runs the Schedule tests with getDatabaseKey overridden to return "SqlServer".
 */
package com.valdalor.webapp.ketura.test.api;

public class ScheduleMSJDBC extends Schedule
{
  public ScheduleMSJDBC( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "SqlServer";
  }

}
