package com.valdalor.webapp.ketura.test.api;

/**
 * Runs the Issue tests against the database registered under "SqlServer".
 */
public class IssueMSJDBC extends Issue {

  /**
   * Constructor for the case being tested.
   *
   * @param name the name of the test case.
   */
  public IssueMSJDBC(String name) {
    super(name);
  }

  @Override
  protected String getDatabaseKey() {
    // Must match a configured database key exactly.
    return "SqlServer";
  }

}
