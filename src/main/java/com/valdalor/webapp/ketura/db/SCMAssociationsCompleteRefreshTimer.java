/*
 * Periodically asks SCMAssociationsUpdater for a full refresh of SCM associations from a Timer
 * thread. startThread reads the period and the first delay, both in milliseconds, from servlet
 * init parameters; a period of 0 disables the timer. stopThread cancels the timer and waits for a
 * running task to exit.
 */
package com.valdalor.webapp.ketura.db;

import java.util.Timer;

import javax.servlet.ServletContext;

public class SCMAssociationsCompleteRefreshTimer
{
    private static Timer m_timer = null;
    private static SCMAssociationsCompleteRefreshTimerTask m_timerTask = null;

    public static synchronized void startThread(ServletContext servletContext)
    {
        if(m_timer != null) throw new IllegalStateException("The date cache thread has already been scheduled.");

        // Long.parseLong throws NumberFormatException if the parameter is absent or not a number,
        // before any field is set.
        long interval = Long.parseLong(servletContext.getInitParameter("SCMCacheCompleteRefreshFrequency")); // In milliseconds
        // Disabling leaves both fields null, so stopThread does nothing and startThread may be
        // called again.
        if(interval == 0) return; // Check to see if the timer has been explicitly disabled, using the interval value in web.xml

        m_timerTask = new SCMAssociationsCompleteRefreshTimerTask(servletContext);
        // Non-daemon timer thread: it keeps the JVM alive until stopThread cancels it.
        m_timer = new Timer("Timer-" + SCMAssociationsCompleteRefreshTimer.class.getSimpleName());
        long initialDelay = Long.parseLong(servletContext.getInitParameter("SCMCacheInitialCompleteRefresh")); // In milliseconds
        m_timer.scheduleAtFixedRate(m_timerTask, initialDelay, interval);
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

    static class SCMAssociationsCompleteRefreshTimerTask extends TimerTaskWithWaitForExit
    {
        public SCMAssociationsCompleteRefreshTimerTask(ServletContext servletContext)
        {
            super(servletContext);
        }

        /**
         * Only posts a request; the refresh itself is carried out by SCMAssociationsUpdater.
         */
        void doWork()
        {
            SCMAssociationsUpdater.requestFullRefresh();
        }
    }
}
