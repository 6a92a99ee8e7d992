package com.valdalor.webapp.ketura.test.api;

/**
 * Runs every inherited UsersInfo test against the embedded Derby database.
 */
public class UsersInfoDerby extends UsersInfo {

    /**
     * Creates an instances of the test class.
     *
     * @param in_name The name of the test.
     */
    public UsersInfoDerby(String in_name) {
        super(in_name);
    }

    @Override
    protected String getDatabaseKey() {
        // The key must match the one used for Derby in the database factory.
        return "Derby";
    }
}
