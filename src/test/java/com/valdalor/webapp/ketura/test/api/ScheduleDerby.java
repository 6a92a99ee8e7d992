/*
 * Runs the Schedule tests with getDatabaseKey overridden to return "Derby".
 */
package com.valdalor.webapp.ketura.test.api;

public class ScheduleDerby extends Schedule
{
  public ScheduleDerby( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "Derby";
  }
}
