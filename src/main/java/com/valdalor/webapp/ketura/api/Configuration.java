/*
 * Holds process-wide flags in static fields, read and written only through synchronized static
 * methods. While reduced logging is on, each query draws from one shared Random seeded with 32323,
 * so the sequence of answers repeats from run to run.
 */
package com.valdalor.webapp.ketura.api;

import java.util.Random;

public class Configuration {

    private static boolean m_fStrictDataChecking = true;
    private static boolean m_fDevelopmentDatabasePopulationMode = false;
    private static boolean m_fReducedLogging = false;
    private static Random m_random = new Random(32323L);

    private Configuration() {
    }

    public static synchronized boolean isStrictDataCheckingEnabled() {
        return m_fStrictDataChecking;
    }

    public static synchronized boolean isDevelopmentDatabasePopulationMode() {
        return m_fDevelopmentDatabasePopulationMode;
    }

    public static synchronized boolean isLoggingReducedForBigTestDbCreation() {
        // When the flag is on, a draw of 11..99 returns true, so about 89 in 100 calls answer
        // true. When it is off, the answer is false and no draw is made.
        return m_fReducedLogging ? ((m_random.nextInt(100) > 10) ? true : false) : false;
    }

    public static synchronized void setStrictDataChecking(boolean b) {
        m_fStrictDataChecking = b;
    }

    public static synchronized void setDevelopmentDatabasePopulationMode(boolean b) {
        m_fDevelopmentDatabasePopulationMode = b;
    }

    public static synchronized void setReducedLogging(boolean b) {
        m_fReducedLogging = b;
    }
}
