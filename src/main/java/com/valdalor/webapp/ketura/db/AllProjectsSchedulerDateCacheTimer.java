package com.valdalor.webapp.ketura.db;

import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.ProjectPlan;

import java.sql.Timestamp;
import java.util.Timer;

import javax.servlet.ServletContext;

/**
 * This class uses a java.util.Timer instance as a non-blocking background
 * thread for scheduling times to recache schedules for all projects. Projects
 * are recached only if the scheduler caches were last updated more than an
 * hour ago.
 * 
 */
public class AllProjectsSchedulerDateCacheTimer {

    /**
     * Handle to the timer that is created.
     */
    private static Timer m_timer = null;

    /**
     * Handle to the timer task that is created.
     */
    private static AllProjectsSchedulerDateCacheTimerTask m_timerTask = null;

    /**
     * The last system time that the date cache task ran.
     */
    static long lSystemTimeWhenTaskWasLastRun = 0;

    /**
     * The number of milliseconds in one minute.
     */
    private static final int ONE_MINUTE_IN_MILLISECONDS = 60 * 1000;

    /**
     * The number of milliseconds in twenty minutes.
     */
    private static final int TWENTY_MINUTES_IN_MILLISECONDS = 20 * ONE_MINUTE_IN_MILLISECONDS;

    /**
     * Creates and starts the new thread.
     * 
     * @param sc
     *            The ServletContext this new thread will run in.
     * @exception IllegalStateException
     *                Thrown if this method is called when this thread has
     *                already been created.
     */
    static synchronized public void startThread(ServletContext sc) {
        if (m_timer != null)
            throw new IllegalStateException("The date cache thread has already been scheduled.");

        m_timerTask = new AllProjectsSchedulerDateCacheTimerTask(sc);

        m_timer = new Timer("Timer-" + AllProjectsSchedulerDateCacheTimer.class.getSimpleName());

        // The first run is one minute after start, then every 20 minutes.
        m_timer.scheduleAtFixedRate(m_timerTask, ONE_MINUTE_IN_MILLISECONDS, TWENTY_MINUTES_IN_MILLISECONDS);
    }

    /**
     * Stops the timer tasks, blocking until all currently executing tasks have
     * stopped.
     */
    static synchronized public void stopThread() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        if (m_timerTask != null) {
            m_timerTask.cancelAndWaitForExit();
            m_timerTask = null;
        }
    }

    static class AllProjectsSchedulerDateCacheTimerTask extends TimerTaskWithWaitForExit {
        private static final int ONE_HOUR_IN_MILLISECONDS = 60 * 60 * 1000;

        /**
         * Creates an instance of this task.
         * 
         * @param sc
         *            The servlet context in which the task will run.
         */
        public AllProjectsSchedulerDateCacheTimerTask(ServletContext sc) {
            super(sc);
        }

        /**
         * If 10 minutes or more have passed since the last run and the
         * schedule caches were last updated more than an hour ago, queues all
         * projects to be recached.
         */
        public void doWork() {

            long lCurrentTime = System.currentTimeMillis();

            // Skips catch-up runs that come within 10 minutes (600000 ms) of the last run that
            // passed this check.
            if (lCurrentTime - lSystemTimeWhenTaskWasLastRun < TWENTY_MINUTES_IN_MILLISECONDS / 2)
                return;

            // This is only a request; the JVM may ignore it.
            System.gc();

            Timestamp currentTime = DateUtils.getCurrentDateTimeAsTimestamp();
            Timestamp allProjectsLastSchedulerUpdateTime = ProjectPlan.getLastUpdateTimeForScheduleCaches();

            // A missing update time is treated as the epoch, so the check below always queues all
            // projects.
            if (allProjectsLastSchedulerUpdateTime == null) {
                allProjectsLastSchedulerUpdateTime = new Timestamp(0);
            }

            // The gap must be strictly more than 3600000 ms; caches updated exactly one hour ago
            // are not queued.
            if (currentTime.getTime() - allProjectsLastSchedulerUpdateTime.getTime() > ONE_HOUR_IN_MILLISECONDS) {
                // Queues a single ALL_PROJECTS entry rather than one entry for each project.
                SchedulerDateCacheUpdater.addProjectToRecacheQueue(SchedulerDateCacheUpdater.ALL_PROJECTS);
            }

            // Updated whether or not projects were queued.
            lSystemTimeWhenTaskWasLastRun = lCurrentTime;
        }
    }
}
