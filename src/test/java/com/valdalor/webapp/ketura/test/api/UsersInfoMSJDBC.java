package com.valdalor.webapp.ketura.test.api;

/**
 * Runs every inherited UsersInfo test against the SqlServer database.
 */
public class UsersInfoMSJDBC extends UsersInfo {

    /**
     * Creates an instances of the test class.
     *
     * @param in_name The name of the test.
     */
    public UsersInfoMSJDBC(String in_name) {
        super(in_name);
    }

    @Override
    protected String getDatabaseKey() {
        // The key must match the one the database factory registers for SQL Server.
        return "SqlServer";
    }
}
