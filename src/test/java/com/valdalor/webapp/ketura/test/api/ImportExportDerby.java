package com.valdalor.webapp.ketura.test.api;

/** This class contains test cases related to ImportExport.
 *
 */
public class ImportExportDerby extends ImportExport
{
  /**
   * Creates a test case with the given name.
   * 
   * @param testName test case name
   */
  public ImportExportDerby(final String testName)
  {
    super(testName);    
  }
 
  @Override
  protected String getDatabaseKey()
  {
    // This key selects the Derby database for the inherited test.
    return "Derby";
  }
}
