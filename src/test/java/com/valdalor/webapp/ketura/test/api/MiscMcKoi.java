package com.valdalor.webapp.ketura.test.api;

/**
 * This class extends Misc and tells the parent what its database type is.
 */
public class MiscMcKoi extends Misc {

  /**
   * This is the constructor for the test.
   *
   * @param name the name to give this test.
   */
  public MiscMcKoi(String name) {
    super(name);
  }

  /**
   * The key is spelled "Mckoi", unlike the class name.
   */
  @Override
  protected String getDatabaseKey() {
    // Must match a configured database key exactly, as written.
    return "Mckoi";
  }

}
