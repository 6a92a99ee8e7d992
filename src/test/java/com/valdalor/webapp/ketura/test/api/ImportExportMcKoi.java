package com.valdalor.webapp.ketura.test.api;

/**
 * Runs the shared import/export test against Mckoi.
 */
public class ImportExportMcKoi extends ImportExport
 {
 
   /**
    * Creates a test case with the given name.
    * 
    * @param testName test case name
    */
   public ImportExportMcKoi(final String testName)
   {
     super(testName);    
   }
  
   @Override
   protected String getDatabaseKey()
   {
     // This key selects the Mckoi database.
     return "Mckoi";
   }
 
 }
