/*
 * Takes daily snapshots of project plans and milestones in the database on a background timer.
 * startThread schedules a DatabaseSnapshotsTimerTask on a daemon Timer for 00:05 tomorrow in
 * application calendar time, then every Constants.MILLISECONDS_PER_DAY; stopThread cancels the
 * timer and waits for a running pass to finish. Each pass skips itself if one ran less than 12
 * hours ago, holds the export database lock, commits both snapshot updates together, and on
 * failure rolls back and commits an admin event instead.
 */
package com.valdalor.webapp.ketura.db;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.database.Export;
import com.valdalor.webapp.ketura.api.database.Utils;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.Timer;

import javax.servlet.ServletContext;

public class DatabaseSnapshotsTimer
{
    private static Timer m_timer = null;
    private static TimerTaskWithWaitForExit m_timerTask = null;
    /**
     * Starts at 0, so the first pass always clears the 12-hour check; it is set only by passes
     * that got a connection, including ones whose update failed.
     */
    static long m_lSystemTimeWhenTaskWasLastRun = 0;

    static class DatabaseSnapshotsTimerTask extends TimerTaskWithWaitForExit
    {
        public DatabaseSnapshotsTimerTask(ServletContext servletContext)
        {
            super(servletContext);
        }

        public void doWork()
        {
            // scheduleAtFixedRate fires overdue executions back to back after a delay; this check
            // (12*60*60*1000 = 43,200,000 ms) lets only the first of them work.
            long now = System.currentTimeMillis();
            // Has it been 12 hours since the last time we ran?...
            if((now - m_lSystemTimeWhenTaskWasLastRun) < (12 * 60 * 60 * 1000)) return;

            // Holding this lock keeps the snapshot update and any other code synchronized on the
            // export lock from running at the same time.
            synchronized(Export.EXPORT_DATABASE_EXCLUSION_LOCK) // shares the export database lock.
            {
                final IDatabase database = UnauthenticatedArticleServlet.getDatabase(getServletContext());
                Connection conn = null;
                try
                {
                    conn = Utils.getConnection(database);
                }
                catch(SQLException ex)
                {
                    getServletContext().log("Couldn't get database connection", ex);
                }

                // Covers both a thrown SQLException and a null return; returning here leaves the
                // last-run time unchanged, so the next firing tries again.
                if(conn == null)
                {
                    getServletContext().log("Couldn't get database connection for database backup timer task");
                    return;
                }

                try
                {
                    // Both updates get the same start-of-day UTC timestamp, so the project and
                    // milestone snapshots are stamped with the same day.
                    final Timestamp t = DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendarWithClearedTime());
                    ProjectPlan.updateProjectSnapshots(database, conn, t);
                    Milestone.updateMilestoneSnapshots(database, conn, t);
                    database.commit(conn);
                }
                catch(Exception ex)
                {
                    // Log an event to the database about a problem updating the snapshots.
                    try
                    {
                        // Rolls back the snapshot work first, so the commit below saves only the
                        // failure event.
                        conn.rollback();
                        Event.log(
                            database, conn,
                            Integer.valueOf(Constants.ADMIN_USER),
                            EventType.EVENT_DATABASE_UPDATE_OF_SNAPSHOTS_FAILED,
                            null, null, null, null, null);
                        database.commit(conn);
                    }
                    catch(SQLException sqlEx)
                    {
                        getServletContext().log("Couldn't log event to database", sqlEx);
                    }
                    catch(ApplicationException aex)
                    {
                        getServletContext().log("Couldn't log event to database", aex);
                    }
                }
                finally
                {
                    try
                    {
                        // Runs on success and failure alike, while the lock is still held.
                        database.close(conn);
                    }
                    catch(SQLException ex)
                    {
                        getServletContext().log("Database close failed.", ex);
                    }
                }
            }

            // Reached after a failed update too, so a failed pass still counts as a run for the
            // 12-hour check.
            m_lSystemTimeWhenTaskWasLastRun = now;
        }
    }

    /**
     * Example: called at 14:30 on day D, the first run is at 00:05 on day D+1, then once per
     * MILLISECONDS_PER_DAY; the daemon timer does not keep the JVM alive.
     */
    public static synchronized void startThread(ServletContext servletContext)
    {
        assert(m_timer == null);
        assert(m_timerTask == null);

        m_timer = new Timer("Timer-" + DatabaseSnapshotsTimer.class.getSimpleName(), /*isDaemon*/true);
        GregorianCalendar startingTime = DateUtils.getNewApplicationGregorianCalendar();
        startingTime.add(GregorianCalendar.DATE, 1);
        startingTime.set(GregorianCalendar.HOUR_OF_DAY, 0);
        startingTime.set(GregorianCalendar.MINUTE, 5);
        startingTime.set(GregorianCalendar.SECOND, 0);
        startingTime.set(GregorianCalendar.MILLISECOND, 0);
        Timestamp startingTimeStampInServerTimeZone = new Timestamp(startingTime.getTimeInMillis());
        m_timerTask = new DatabaseSnapshotsTimerTask(servletContext);
        m_timer.scheduleAtFixedRate(m_timerTask, startingTimeStampInServerTimeZone, Constants.MILLISECONDS_PER_DAY);
    }

    /**
     * Cancels the timer first so no new executions start, then blocks until any pass already
     * running has exited.
     */
    public static void stopThread()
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
}
