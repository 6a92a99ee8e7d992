/*
 * Inherits from RequestParameterParsingMcKoi and overrides its getDatabaseKey to return
 * "SqlServer" instead of "Mckoi".
 */
package com.valdalor.webapp.ketura.test.api;

public class RequestParameterParsingMSJDBC extends RequestParameterParsingMcKoi
{
  public RequestParameterParsingMSJDBC( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "SqlServer";
  }
}
