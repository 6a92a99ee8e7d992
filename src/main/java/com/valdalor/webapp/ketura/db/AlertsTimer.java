package com.valdalor.webapp.ketura.db;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.webapp.ketura.api.Alert;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.database.Export;
import com.valdalor.webapp.ketura.api.database.Utils;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;

import javax.servlet.ServletContext;

/**
 * AlertsTimer uses a java.util.Timer instance as a non-blocking background
 * thread.
 * 
 */
public class AlertsTimer {

    /**
     * Handle to the timer that is created.
     */
    private static Timer m_timer = null;

    /**
     * Handle to the timer task that is created.
     */
    private static TimerTaskWithWaitForExit m_timerTask = null;

    /**
     * The last system time that the alerts task ran.
     */
    static long m_lSystemTimeWhenTaskWasLastRun = 0;

    /**
     * The number of milliseconds in one minute.
     */
    private static final int ONE_MINUTE_IN_MILLISECONDS = 60 * 1000;

    /**
     * The number of milliseconds in fifteen minutes.
     */
    private static final int FIFTEEN_MINUTES_IN_MILLISECONDS = 15 * ONE_MINUTE_IN_MILLISECONDS;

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
        // There is only one timer per class. stopThread resets it, so startThread can be called
        // again afterwards.
        if (m_timer != null)
            throw new IllegalStateException("The alerts thread has already been scheduled.");

        m_timerTask = new AlertsTimerTask(sc);

        // This Timer constructor makes a non-daemon thread, so stopThread must be called when the
        // application shuts down.
        m_timer = new Timer("Timer-" + AlertsTimer.class.getSimpleName());

        // The task skips runs that come less than half a period after the
        // previous one.
        m_timer.scheduleAtFixedRate(m_timerTask, 2 * ONE_MINUTE_IN_MILLISECONDS, FIFTEEN_MINUTES_IN_MILLISECONDS);
    }

    /**
     * Stops the timer tasks, blocking until all currently executing tasks have
     * stopped.
     */
    static public void stopThread() {
        if (m_timer != null) {
            // The timer is cancelled first so no new runs start, then the task waits for any run
            // already under way.
            m_timer.cancel();
            m_timer = null;
        }
        if (m_timerTask != null) {
            m_timerTask.cancelAndWaitForExit();
            m_timerTask = null;
        }
    }

    static class AlertsTimerTask extends TimerTaskWithWaitForExit {
        /**
         * Creates an instance of this task.
         * 
         * @param sc
         *            The servlet context in which the task will run.
         */
        public AlertsTimerTask(ServletContext sc) {
            super(sc);
        }

        /**
         * If at least half the timer period has passed since the last run,
         * raises the time-triggered alert notifications for every involved
         * project.
         */
        public void doWork() {
            long lStartTime = System.currentTimeMillis();

            // Timer's fixed-rate scheduling fires delayed runs back to back to catch up. Runs that
            // come within 7.5 minutes (450000 ms) of the last completed run are skipped. The
            // initial value of 0 lets the first run through.
            if (lStartTime - m_lSystemTimeWhenTaskWasLastRun < FIFTEEN_MINUTES_IN_MILLISECONDS / 2)
                return;

            // This is the same lock the database export task holds, so alerts are not raised while
            // an export is in progress.
            synchronized (Export.EXPORT_DATABASE_EXCLUSION_LOCK) {
                ServletContext sc = getServletContext();

                IDatabase db = UnauthenticatedArticleServlet.getDatabase(sc);
                Connection cn = null;
                try {
                    cn = Utils.getConnection(db);
                } catch (SQLException e) {
                    sc.log("Couldn't get database connection", e);
                }

                if (cn == null) {
                    sc.log("Couldn't get database connection for alert timer task");
                    return;
                }

                try {
                    try {
                        // An exception for any project ends the loop, so the remaining projects
                        // wait for the next run.
                        for (Integer nProjectId : Alert.getProjectsInvolvedInTimeTriggeredNotifications(db, cn)) {
                            Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(db, cn, nProjectId);

                            // Discards uncommitted changes left by building the scheduler, so the
                            // commits below hold only alert notifications.
                            db.rollback(cn);

                            // Each kind of alert is raised in two passes, true then false, and
                            // each pass is committed on its own.
                            Alert.raiseAlertNotificationsTriggeredByIssueDesiredStartDatesNotMeetingScheduleDates(db,
                                    cn, scheduler, true);
                            db.commit(cn);

                            Alert.raiseAlertNotificationsTriggeredByIssueDesiredStartDatesNotMeetingScheduleDates(db,
                                    cn, scheduler, false);
                            db.commit(cn);

                            Alert.raiseAlertNotificationsTriggeredByMilestoneScheduleDateIsMoreThanNDaysAfterDesiredEndDate(
                                    db, cn, scheduler, true);
                            db.commit(cn);

                            Alert.raiseAlertNotificationsTriggeredByMilestoneScheduleDateIsMoreThanNDaysAfterDesiredEndDate(
                                    db, cn, scheduler, false);
                            db.commit(cn);

                        }
                    } catch (Exception e) {
                        sc.log("Alert background task failed", e);

                        // The failure is recorded as a single event on the same connection. If
                        // that also fails, it appears only in the servlet log.
                        try {
                            db.rollback(cn);
                            Event.log(db, cn, Constants.ADMIN_USER, EventType.EVENT_ALERT_BACKGROUND_THREAD_FAILED, null, null, null,
                                    null, null);
                            db.commit(cn);

                        } catch (SQLException e2) {
                            sc.log("Couldn't save alert notification to database", e2);
                        } catch (ApplicationException e2) {
                            sc.log("Couldn't save alert notification to database", e2);
                        }
                    }
                } finally {
                    try {
                        db.close(cn);
                    } catch (SQLException e) {
                        sc.log("Database close failed.", e);
                    }
                }
            }

            // This is set only once a connection was obtained. A run that returned early leaves it
            // unchanged, so the next tick retries. Failures caught above still count as a run.
            m_lSystemTimeWhenTaskWasLastRun = lStartTime;
        }
    }
}
