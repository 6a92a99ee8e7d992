package com.valdalor.webapp.ketura.test.api;

/**
 * Runs every inherited UsersInfo test against the Mckoi database.
 */
public class UsersInfoMcKoi extends UsersInfo {

    /**
     * Creates an instances of the test class.
     *
     * @param in_name The name of the test.
     */
    public UsersInfoMcKoi(String in_name) {
        super(in_name);
    }

    @Override
    protected String getDatabaseKey() {
        // The case matters: the key is "Mckoi", not the class name spelling.
        return "Mckoi";
    }
}
