/*
 * Runs the abstract ProjectPlan tests with getDatabaseKey overridden to return "SqlServer".
 */
package com.valdalor.webapp.ketura.test.api;

public class ProjectPlanMSJDBC extends ProjectPlan
{
  public ProjectPlanMSJDBC( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "SqlServer";
  }
}
