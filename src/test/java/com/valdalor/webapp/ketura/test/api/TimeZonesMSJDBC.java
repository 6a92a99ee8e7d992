package com.valdalor.webapp.ketura.test.api;

/**
 * Runs every inherited time zone test against the SqlServer database.
 */
public class TimeZonesMSJDBC extends TimeZones {

    /**
     * Creates an instances of the test class.
     *
     * @param in_name The name of the test.
     */
    public TimeZonesMSJDBC(String in_name) {
        super(in_name);
    }

    @Override
    protected String getDatabaseKey() {
        // The key must match the one the database factory registers for SQL Server.
        return "SqlServer";
    }
}
