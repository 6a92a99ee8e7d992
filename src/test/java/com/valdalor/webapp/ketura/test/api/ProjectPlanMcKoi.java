/*
 * Runs the abstract ProjectPlan tests with getDatabaseKey overridden to return "Mckoi".
 */
package com.valdalor.webapp.ketura.test.api;

public class ProjectPlanMcKoi extends ProjectPlan
{
  public ProjectPlanMcKoi( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "Mckoi";
  }
}
