/*
 * Periodically asks SCMAssociationsUpdater to check for SCM association updates from a Timer
 * thread. startThread reads the period in milliseconds from the SCMCacheUpdateInterval init
 * parameter, where 0 disables the timer, and first fires one minute after starting. stopThread
 * cancels the timer and waits for a running task to exit.
 */
package com.valdalor.webapp.ketura.db;

import java.util.Timer;

import javax.servlet.ServletContext;

public class SCMAssociationsUpdateCheckTimer
{
    private static Timer m_timer = null;
    private static SCMAssociationsUpdateCheckTimerTask m_timerTask = null;
    private static final int ONE_MINUTE_IN_MILLISECONDS = 60000;

    public static synchronized void startThread(ServletContext servletContext)
    {
        if(m_timer != null) throw new IllegalStateException("The date cache thread has already been scheduled.");

        // Long.parseLong throws NumberFormatException if the parameter is absent or not numeric,
        // leaving the timer unstarted.
        long interval = Long.parseLong(servletContext.getInitParameter("SCMCacheUpdateInterval")); // In milliseconds
        // Disabling leaves both fields null, so stopThread does nothing and startThread may be
        // called again.
        if(interval == 0) return; // Check to see if the timer has been explicitly disabled, using the interval value in web.xml

        m_timerTask = new SCMAssociationsUpdateCheckTimerTask(servletContext);
        m_timer = new Timer("Timer-" + SCMAssociationsUpdateCheckTimer.class.getSimpleName());
        // Example: with an interval of 300000, checks run at 1, 6, 11 minutes after start, and so
        // on, on a non-daemon thread.
        m_timer.scheduleAtFixedRate(m_timerTask, ONE_MINUTE_IN_MILLISECONDS, interval);
    }

    public static synchronized void stopThread()
    {
        if(m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
        }
        if(m_timerTask != null)
        {
            m_timerTask.cancelAndWaitForExit();
            m_timerTask = null;
        }
    }

    static class SCMAssociationsUpdateCheckTimerTask extends TimerTaskWithWaitForExit
    {
        public SCMAssociationsUpdateCheckTimerTask(ServletContext servletContext)
        {
            super(servletContext);
        }

        /**
         * Only posts a request; the check itself is carried out by SCMAssociationsUpdater.
         */
        void doWork()
        {
            SCMAssociationsUpdater.requestUpdateCheck();
        }
    }
}
