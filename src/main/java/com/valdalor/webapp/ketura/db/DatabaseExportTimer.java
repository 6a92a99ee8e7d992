/*
 * Schedules a daily database export on a java.util.Timer at the time of day held in the
 * "DatabaseBackupTime" global property, and can stop or reschedule it. Each run of the task passes
 * a 12-hour guard and takes the export exclusion lock. It then suspends service, exports the
 * database to XML in the backup directory, resumes service, and deletes backup zips older than the
 * configured number of days, using the creation time stored in each zip's MetaData.txt. After an
 * export the task restarts the timer if the hour it woke at differs from the configured hour,
 * unless stopThread has flagged it to stop. The static timer and task fields are shared by
 * startThread, stopThread and the running task, and the class monitor guards them.
 */
package com.valdalor.webapp.ketura.db;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.http.response.ErrorServer;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.database.Export;
import com.valdalor.webapp.ketura.api.database.Utils;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

/**
 * DatabaseExportTimer uses a java.util.Timer instance as a non-blocking
 * background thread.
 * 
 * 
 */
public class DatabaseExportTimer {

    /**
     * Handle to the timer that is created.
     */
    private static Timer m_timer = null;

    /**
     * Handle to the timer task that is created.
     */
    private static DatabaseExportTimerTask m_timerTask = null;

    /**
     * The last system time that the database export task ran.
     */
    static long m_lSystemTimeWhenTaskWasLastRun = 0;

    /**
     * Keeps the stop and start in changeDatabaseExportTime together.
     */
    private static final Object m_changeLock = new Object();

    /**
     * Creates and starts the new thread.
     * 
     * @param sc
     *            The ServletContext this new thread will run in.
     */
    static synchronized public void startThread(ServletContext sc) {

        // This check runs before any timer is created, so a null context leaves the static fields
        // untouched.
        if (sc == null)
            throw new NullPointerException("sc cannot be null.");

        // The timer thread is not a daemon, so it keeps running until cancelled. The timer is
        // assigned even if scheduling fails below, and stopThread can still cancel it.
        m_timer = new Timer("Timer-" + DatabaseExportTimer.class.getSimpleName(), false);

        IDatabase db = UnauthenticatedArticleServlet.getDatabase(sc);

        Connection cn = null;
        try {
            // The connection is used only to read the backup-time property, and the finally block
            // closes it.
            cn = Utils.getConnection(db);
            if (cn == null) {
                // Returning here still runs the finally block, which skips the close because cn is
                // null; no task is scheduled on the new timer.
                sc.log("Could not get database connection to start the database export thread. Database export thread not scheduled.");
                return;
            }

            m_timerTask = new DatabaseExportTimerTask(sc);

            // Surrounding whitespace is trimmed before parsing, so a value such as " 02:30 " is
            // read the same as "02:30".
            String sTimeToBackUpDatabase = GlobalProperty.getGlobalPropertyCached(db, cn, "DatabaseBackupTime").trim();

            // The parser receives a one-element array, and only element 0 of its result is used
            // below.
            GregorianCalendar[] timesToBackupDatabase = ValueVerifier.parseParameterValuesAsTimesHelper(
                    new String[] { sTimeToBackUpDatabase }, "DatabaseBackupTime", true, true, DateUtils
                            .getNewApplicationGregorianCalendar());

            // The first run is at the next occurrence of the configured time, then once per
            // Constants.MILLISECONDS_PER_DAY. With a backup time of 02:30 and a current time of
            // 14:00, the first run is tomorrow at 02:30. Extra fixed-rate catch-up runs are
            // skipped by the 12-hour guard in doWork.
            m_timer.scheduleAtFixedRate(m_timerTask, getNextDatabaseBackupStartTime(db, cn, timesToBackupDatabase[0]),
                    Constants.MILLISECONDS_PER_DAY);

        } catch (SQLException e) {
            // Scheduling failures are only logged; the caller gets no exception, and the export
            // stays unscheduled until startThread is called again.
            sc.log("Problem encountered scheduling database export task", e);
        } catch (ApplicationException e) {
            sc.log("Problem encountered scheduling database export task", e);
        } finally {
            if (cn != null) {
                try {
                    db.close(cn);
                } catch (SQLException e) {
                    sc.log("Could not close database connection", e);
                }
            }
        }
    }

    /**
     * Stops the timer tasks, blocking until all currently executing tasks have
     * stopped.
     */
    static public void stopThread() {

        DatabaseExportTimerTask task;
        // The stop flag is set first, so a task that is between its export and its restart check
        // will not start a new timer.
        synchronized (DatabaseExportTimer.class) {
            if (m_timerTask != null)
                m_timerTask.setThreadShouldStop();

            if (m_timer != null) {
                m_timer.cancel();
                m_timer = null;
            }

            task = m_timerTask;
            m_timerTask = null;
        }

        // The wait happens after the class lock is released, because the running task takes that
        // same lock before its restart check and could not finish while stopThread held it.
        if (task != null) {
            task.cancelAndWaitForExit();
        }
    }

    /**
     * Ensures the export directory exists, creating it if necessary, and
     * returns its path.
     */
    static public String ensureExportDirectoryExists(IDatabase db, Connection cn) throws SQLException,
            ApplicationException {

        // mkdirs also creates any missing parent directories of the configured location.
        String sExportDirectory = GlobalProperty.getGlobalPropertyCached(db, cn, "DatabaseBackupLocation");

        if (!(new File(sExportDirectory)).exists()) {
            (new File(sExportDirectory)).mkdirs();
        }

        return sExportDirectory;
    }

    /**
     * Stops the timer thread and starts it again. To be called when the time
     * that export should be performed is changed.
     * 
     * @param sc
     *            The ServletContext the thread runs in.
     */
    static public void changeDatabaseExportTime(ServletContext sc) throws NumberFormatException,
            SQLException, ApplicationException {

        // startThread replaces m_timer without checking for an existing one, so stopping first
        // keeps a single timer. This lock stops two callers from interleaving their stop and start
        // steps.
        synchronized (m_changeLock) {
            stopThread();
            startThread(sc);
        }
    }

    public static Date getNextDatabaseBackupStartTime(IDatabase db, Connection cn, GregorianCalendar gcBackUpTimePref)
            throws NumberFormatException, SQLException, ApplicationException {
        if (db == null || cn == null)
            throw new NullPointerException("db and/or cn cannot be null.");

        // The clone keeps today's date and the current seconds-free fields, so only the hour and
        // minute are taken from the preference.
        Calendar gcNow = DateUtils.getNewApplicationGregorianCalendar(); // now.
        Calendar gcTimeToStartBackupAtToday = (Calendar) gcNow.clone();
        // This changes the time zone of the caller's calendar, so its hour and minute fields are
        // read in the application zone.
        gcBackUpTimePref.setTimeZone(DateUtils.getApplicationTimeZone());

        gcTimeToStartBackupAtToday.set(Calendar.HOUR_OF_DAY, gcBackUpTimePref.get(Calendar.HOUR_OF_DAY));
        gcTimeToStartBackupAtToday.set(Calendar.MINUTE, gcBackUpTimePref.get(Calendar.MINUTE));
        // Milliseconds are not reset and keep the value from now. For example, with a current time
        // of 14:05:30.250 and a preference of 02:30, this step gives 02:30:00.250 today.
        gcTimeToStartBackupAtToday.set(Calendar.SECOND, 0);

        // Continuing the example, 02:30 today is before 14:05, so the start moves to 02:30
        // tomorrow. A preference of 18:00 would stay today.
        if (gcTimeToStartBackupAtToday.before(gcNow)) {
            // Need to backup tomorrow at this time.
            gcTimeToStartBackupAtToday.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The assertion is checked only when the JVM runs with assertions enabled.
        assert gcTimeToStartBackupAtToday.after(gcNow);
        return gcTimeToStartBackupAtToday.getTime();
    }

    /**
     * Used from inside the database export timer task to notice any system time
     * changes.
     */
    synchronized static void restartThreadIfSystemTimeChanges(IDatabase db, Connection cn, ServletContext sc,
            Calendar gc, String sDatabaseBackupTime) throws NumberFormatException, SQLException, ApplicationException {

        GregorianCalendar[] timesToBackupDatabase = ValueVerifier.parseParameterValuesAsTimesHelper(
                new String[] { sDatabaseBackupTime }, "DatabaseBackupTime", true, true, DateUtils
                        .getNewApplicationGregorianCalendar());

        // The parsed time is read in the application time zone, so its hour can be compared with
        // gc, which is in the same zone.
        timesToBackupDatabase[0].setTimeZone(DateUtils.getApplicationTimeZone());

        // Only the hour is compared. For example, with a backup time of 02:30, a task that woke at
        // 05:00 because the system clock moved gives 5 against 2, and the timer is rescheduled.
        if (gc.get(Calendar.HOUR_OF_DAY) != timesToBackupDatabase[0].get(Calendar.HOUR_OF_DAY)) {
            // Stop thread but not set 'm_fShouldThreadBeStopped' to 'true'.
            m_timer.cancel();
            m_timer = null;
            // The timer and task are cancelled directly, without setting the stop flag, so the
            // shouldThreadStop check keeps its value. When Timer.cancel is called from the task's
            // own thread, it lets the current run finish.
            m_timerTask.cancel();
            m_timerTask = null;
            // Start thread at new database backup time.
            startThread(sc);
        }
    }

    /**
     * This method holds the class monitor, like startThread, so the nested startThread call
     * re-enters the lock it already holds.
     */
    public static void deleteOutOfDateBackups(ServletContext sc, String sBackupLocation, String sDaysOfDatabaseBackupsToKeep)
            throws ApplicationException, SQLException, IOException {

        // Files created strictly before this cutoff are deleted.
        Calendar oldestDateThatFileShouldBeForPurgeOutOfDateBackups = getExpiredDateForDatabaseBackups(sDaysOfDatabaseBackupsToKeep);

        String[] allFiles = (new java.io.File(sBackupLocation)).list();

        for (int nBackupToCheck = 0; nBackupToCheck < allFiles.length; ++nBackupToCheck) {

            // Only names with one of the two backup prefixes that end in "zip" are checked; all
            // other files are left alone.
            if (!(allFiles[nBackupToCheck].startsWith("KeturaBackup_NormalDb_") || allFiles[nBackupToCheck]
                    .startsWith("KeturaBackup_ExampleDb_"))
                    || !allFiles[nBackupToCheck].endsWith("zip"))
                continue;

            try {
                // The file name is joined to the directory to open the zip and read its stored
                // creation time.
                Calendar dateOfFile = getBackupCreationDate(sBackupLocation + java.io.File.separator
                        + allFiles[nBackupToCheck]);

                if (dateOfFile.before(oldestDateThatFileShouldBeForPurgeOutOfDateBackups)) {
                    (new java.io.File(sBackupLocation, allFiles[nBackupToCheck])).delete();
                }
            } catch (Exception e) {
                // A failure on one file is logged, and the loop goes on with the remaining files.
                sc.log("An error occured whilst attempting to check whether of not this backup file ("
                        + allFiles[nBackupToCheck] + ") is out of date.", e);
            }
        }
    }

    /**
     * Returns the date of the database export. This is used by the task to work
     * out whether or not the backup is out of date.
     * 
     * @param sExportZipFilename
     *            the filename of the export - not null
     * @return Calendar representing date of database export in UTC
     */
    public static Calendar getBackupCreationDate(String sExportZipFilename) throws IOException, ApplicationException {

        // The UTC calendar is reused as the return value once it is set to the stored creation
        // time.
        Calendar gcNow = DateUtils.getNewUTCGregorianCalendar();

        if (sExportZipFilename == null || sExportZipFilename.length() == 0)
            throw new IllegalArgumentException("sExportZipFilename must not be null or an empty string");

        java.util.zip.ZipFile fZIPFile = null;

        try {
            fZIPFile = new java.util.zip.ZipFile(sExportZipFilename);

            // The creation time is read from a properties entry named MetaData.txt inside the zip.
            java.util.zip.ZipEntry ze = fZIPFile.getEntry("MetaData.txt");

            java.io.InputStream is = null;

            try {

                is = fZIPFile.getInputStream(ze);

                Properties props = new Properties();
                props.load(is);

                String sCreationTime = (String) props.get("Creation Time (milliseconds)");
                long lCreationTime;

                // A missing property and a non-numeric property both become ApplicationExceptions,
                // and deleteOutOfDateBackups logs each per file.
                if (sCreationTime == null)
                    throw new ApplicationException(-10000, "Creation time property should exist.");

                try {
                    lCreationTime = Long.parseLong(sCreationTime);
                } catch (NumberFormatException nfe) {
                    throw new ApplicationException(-10000, "Creation time should be a long value.");
                }

                gcNow.setTimeInMillis(lCreationTime);
                return gcNow;

            } finally {
                if (is != null) {
                    is.close();
                }
            }

        } catch (IOException ioe) {
            // Only IOExceptions are wrapped here; ApplicationExceptions thrown above pass through
            // unchanged.
            throw new ApplicationException("An error occured whilst attempting to open the export file.", ioe);
        } finally {

            if (fZIPFile != null) {
                try {
                    fZIPFile.close();
                } catch (IOException ioe) {

                    // An exception thrown from this finally block replaces any exception or return
                    // value from the try block.
                    throw new ApplicationException("An error occured whilst attempting to close the export file.", ioe);
                }
            }
        }
    }

    public static Calendar getExpiredDateForDatabaseBackups(String sDaysOfDatabaseBackupsToKeep)
            throws ApplicationException, SQLException {

        // For example, with "7" days to keep, the cutoff is now minus 7 × MILLISECONDS_PER_DAY in
        // UTC. A non-numeric value makes parseLong throw NumberFormatException.
        GregorianCalendar gcNow = DateUtils.getNewUTCGregorianCalendar();

        // Subtract the number of days of backups to keep from now.
        long l = gcNow.getTimeInMillis() - Long.parseLong(sDaysOfDatabaseBackupsToKeep) * Constants.MILLISECONDS_PER_DAY;

        gcNow.setTime(new Date(l));

        return gcNow;
    }

    static class DatabaseExportTimerTask extends TimerTaskWithWaitForExit {

        public DatabaseExportTimerTask(ServletContext sc) {
            super(sc);
        }

        /**
         * If 12 hours or more have passed since the last time this task ran
         * and backups are enabled, export the database and delete out of date
         * database backups.
         */
        public void doWork() {

            // Only export the database once in every 12 hours, as a change to
            // the system time could kick us on to the timer task thread again.

            long lStartTime = System.currentTimeMillis();
            // m_lSystemTimeWhenTaskWasLastRun starts at 0, so the first run always passes this
            // guard.
            if (lStartTime - m_lSystemTimeWhenTaskWasLastRun < 12 * 60 * 60 * 1000)
                return;

            // This is the same lock that the alerts task holds, so alert processing and export
            // never run at the same time.
            synchronized (Export.EXPORT_DATABASE_EXCLUSION_LOCK)

            {

                ServletContext sc = getServletContext();

                IDatabase db = UnauthenticatedArticleServlet.getDatabase(sc);
                Connection cn = null;
                try {
                    cn = Utils.getConnection(db);
                } catch (SQLException e) {
                    sc.log("Couldn't get database connection", e);
                }

                // Returning without updating the last-run time lets the next wake-up try again.
                if (cn == null) {
                    return;
                }

                try {
                    try {
                        // Do an in-transaction export of the database to a backup
                        // directory.

                        String sBackupLocation = ensureExportDirectoryExists(db, cn);

                        Map globalProperties = GlobalProperty.getGlobalPropertiesCached(db, cn);

                        // Backups run only when the property is exactly "true"; any other value
                        // skips the export, the cleanup and the restart check.
                        if (((String) globalProperties.get("DatabaseShouldBackup")).equals("true")) {
                            // Store the current time for the system time
                            // change check below.
                            GregorianCalendar gc = DateUtils.getNewApplicationGregorianCalendar();

                            // The suspended-service message is set before suspension, and the
                            // innermost finally clears it, so it is in place for the whole
                            // suspension.
                            ErrorServer.setServiceSuspendedMessage("com.valdalor.webapp.ketura.constants.L10nResourceBundle",
                                    "1303", null);

                            UnauthenticatedArticleServlet
                                    .suspendServiceAndWaitForAllRequests_IPromiseThatIHaveCheckedWithDjnThatItIsOkToCallThisMethod(getServletContext());

                            // Nested finally blocks make service resume even if the export throws,
                            // and clear the message even if resuming throws.
                            try {
                                Export.exportToXMLWithInitialRollbackAndFinalCommit(db, cn, Constants.ADMIN_USER,
                                        getServletContext(), sBackupLocation);
                            } finally {
                                try {
                                    UnauthenticatedArticleServlet
                                            .resumeService_IPromiseThatIHaveCheckedWithDjnThatItIsOkToCallThisMethod(getServletContext());
                                } finally {
                                    ErrorServer.setServiceSuspendedMessage(null, null, null);
                                }
                            }

                            // The property values are read from the map fetched before the export.
                            deleteOutOfDateBackups(getServletContext(),
                                    (String) globalProperties.get("DatabaseBackupLocation"),
                                    (String) globalProperties.get("DaysOfDatabaseBackupsToKeep"));

                            synchronized (DatabaseExportTimer.class) {
                                // The check holds the class lock, the same lock stopThread uses to
                                // set the flag, so a stop cannot slip in between the check and the
                                // restart.
                                if (!shouldThreadStop()) {
                                    // Checks for system time changes each time the
                                    // timer task wakes up.
                                    restartThreadIfSystemTimeChanges(db, cn, getServletContext(), gc,
                                            (String) globalProperties.get("DatabaseBackupTime"));
                                }
                            }
                        }
                    } catch (SQLException e) {
                        // Each checked failure is logged and recorded as an event. The last-run
                        // time is still updated below, so the export is not retried for 12 hours.
                        logEventDatabaseExportFailed(db, cn, e);

                    } catch (ApplicationException e) {
                        logEventDatabaseExportFailed(db, cn, e);

                    } catch (IOException ioe) {
                        logEventDatabaseExportFailed(db, cn, ioe);

                    }
                } finally {
                    try {

                        // The connection is closed whether the export succeeded, was skipped or
                        // failed.
                        db.close(cn);
                    } catch (SQLException e) {
                        sc.log("Database close failed.", e);
                    }
                }
            }

            // This line is reached only after a connection was obtained. It records the start
            // time, not the end time.
            m_lSystemTimeWhenTaskWasLastRun = lStartTime;

        }

        private void logEventDatabaseExportFailed(IDatabase db, Connection cn, Exception e) {
            ServletContext sc = getServletContext();

            sc.log("Database export failed.", e);
            try {
                // The failure event is written on the same connection and committed right away, so
                // it is stored even though the export did not complete.
                Event.log(db, cn, Constants.ADMIN_USER, EventType.EVENT_DATABASE_BACKUP_FAILED, null, null, null, null, null);
                db.commit(cn);
            } catch (SQLException e2) {
                sc.log("Couldn't log event to database", e2);
            } catch (ApplicationException e2) {
                sc.log("Couldn't log event to database", e2);
            }
        }

        /**
         * Set when the thread is being stopped, so that the task does not
         * restart the timer after an export.
         */
        private boolean m_fShouldThreadBeStopped = false;

        /**
         * Both accessors synchronize on the task instance, so the flag set by stopThread is
         * visible to the timer thread.
         */
        synchronized boolean shouldThreadStop() {
            return m_fShouldThreadBeStopped;
        }

        synchronized void setThreadShouldStop() {
            m_fShouldThreadBeStopped = true;
        }

    }
}
