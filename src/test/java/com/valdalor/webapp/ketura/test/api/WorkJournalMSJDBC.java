package com.valdalor.webapp.ketura.test.api;

/**
 * Runs every inherited WorkJournal test against the SqlServer database.
 */
public class WorkJournalMSJDBC extends WorkJournal {

    /**
     * Creates an instances of the test class.
     *
     * @param in_name The name of the test.
     */
    public WorkJournalMSJDBC(String in_name) {
        super(in_name);
    }

    @Override
    protected String getDatabaseKey() {
        // The key must match the one the database factory registers for SQL Server.
        return "SqlServer";
    }
}
