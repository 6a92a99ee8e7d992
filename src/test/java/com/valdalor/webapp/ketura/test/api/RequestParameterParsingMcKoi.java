/*
 * Runs the RequestParameterParsing tests with getDatabaseKey overridden to return "Mckoi".
 */
package com.valdalor.webapp.ketura.test.api;

public class RequestParameterParsingMcKoi extends RequestParameterParsing
{
  public RequestParameterParsingMcKoi( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "Mckoi";
  }
}
