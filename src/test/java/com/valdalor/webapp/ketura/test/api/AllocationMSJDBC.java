package com.valdalor.webapp.ketura.test.api;

/**
 * Integration testing for the AllocationFacade. This assumes the database has been prepoulated with certain known data 
 * which will allow for a robust set of tests.
 */
public class AllocationMSJDBC extends Allocation {

    /**
     * Creates the test case with the given name.
     * 
     * @param oName the test name.
     */	
    public AllocationMSJDBC(String oName) {
        super(oName);
    }

    /**
     * Method to allow subclasses to define which database to use.
     */
    @Override
    protected String getDatabaseKey() {
        // This key makes the inherited Allocation tests run against the SQL Server database setup.
        return "SqlServer";
    }

}
