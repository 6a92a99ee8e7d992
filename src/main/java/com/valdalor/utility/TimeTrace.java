package com.valdalor.utility;

/**
 * Measures and prints the time taken by a piece of work.
 */

public final class TimeTrace
{
    private TimeTrace()
    {
    }

    /**
     * Get the time at which a piece of work starts, to be passed to {@link #trace trace} when the
     * work ends.
     * @return The current time in milliseconds.
     */

    public static long getStartTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Print the time elapsed since a start time to the standard output.
     * @param lStartTime A time returned by {@link #getStartTime getStartTime}.
     * @param sWhat What was timed, printed before the elapsed time.
     */

    public static void trace( long lStartTime, String sWhat )
    {
        System.out.println( "TIME: " + sWhat + ": " + ( System.currentTimeMillis() - lStartTime ) + " ms" );
    }
}
