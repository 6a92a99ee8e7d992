/*
 * Runs the RequestParameterParsing tests with getDatabaseKey overridden to return "Derby".
 */
package com.valdalor.webapp.ketura.test.api;

public class RequestParameterParsingDerby extends RequestParameterParsing
{
  public RequestParameterParsingDerby( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "Derby";
  }
}
