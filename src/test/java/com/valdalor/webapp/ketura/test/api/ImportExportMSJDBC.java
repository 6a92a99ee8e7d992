package com.valdalor.webapp.ketura.test.api;

/**
 * Runs the shared import/export test against SQL Server.
 */
public class ImportExportMSJDBC extends ImportExport
 {
 
   /**
    * Creates a test case with the given name.
    * 
    * @param testName test case name
    */
   public ImportExportMSJDBC(final String testName)
   {
     super(testName);    
   }
  
   @Override
   protected String getDatabaseKey()
   {
     // This key selects the SQL Server database configuration.
     return "SqlServer";
   }
 
 }
