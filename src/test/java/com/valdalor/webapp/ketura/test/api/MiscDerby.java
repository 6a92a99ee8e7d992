package com.valdalor.webapp.ketura.test.api;

/**
 * This class extends Misc and tells the parent what its database type is.
 */
public class MiscDerby extends Misc {

  /**
   * This is the constructor for the test.
   *
   * @param name the name to give this test.
   */
  public MiscDerby(String name) {
    super(name);
  }

  /**
   * Selects the configuration registered under "Derby".
   */
  @Override
  protected String getDatabaseKey() {
    return "Derby";
  }

}
