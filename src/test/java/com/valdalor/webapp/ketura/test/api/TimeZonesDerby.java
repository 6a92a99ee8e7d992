/*
 * Runs the abstract TimeZones tests with getDatabaseKey overridden to return "Derby".
 */
package com.valdalor.webapp.ketura.test.api;

public class TimeZonesDerby extends TimeZones
{
  public TimeZonesDerby( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "Derby";
  }
}
