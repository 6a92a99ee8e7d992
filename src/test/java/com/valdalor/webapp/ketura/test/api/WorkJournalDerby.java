package com.valdalor.webapp.ketura.test.api;

/**
 * Runs every inherited WorkJournal test against the embedded Derby database.
 */
public class WorkJournalDerby extends WorkJournal {

    /**
     * Creates an instances of the test class.
     *
     * @param in_name The name of the test.
     */
    public WorkJournalDerby(String in_name) {
        super(in_name);
    }

    @Override
    protected String getDatabaseKey() {
        // The key must match the one used for Derby in the database factory.
        return "Derby";
    }
}
