package com.valdalor.webapp.ketura.test.api;

/**
 * Runs the Misc tests against the database registered under "SqlServer".
 */
public class MiscMSJDBC extends Misc {

  /**
   * Constructor for the case being tested.
   *
   * @param name the name of the test case.
   */
  public MiscMSJDBC(String name) {
    super(name);
  }

  @Override
  protected String getDatabaseKey() {
    return "SqlServer";
  }

}
