/*
 * Runs the abstract ProjectPlan tests with getDatabaseKey overridden to return "Derby".
 */
package com.valdalor.webapp.ketura.test.api;

public class ProjectPlanDerby extends ProjectPlan
{
  public ProjectPlanDerby( String testName )
  {
    super( testName );
  }

  @Override
  protected String getDatabaseKey( )
  {
    return "Derby";
  }
}
