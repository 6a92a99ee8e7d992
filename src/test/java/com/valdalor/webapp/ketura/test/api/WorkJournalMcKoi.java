package com.valdalor.webapp.ketura.test.api;

/**
 * Runs every inherited WorkJournal test against the Mckoi database.
 */
public class WorkJournalMcKoi extends WorkJournal {

    /**
     * Creates an instances of the test class.
     *
     * @param in_name The name of the test.
     */
    public WorkJournalMcKoi(String in_name) {
        super(in_name);
    }

    @Override
    protected String getDatabaseKey() {
        // The case matters: the key is "Mckoi", not the class name spelling.
        return "Mckoi";
    }
}
