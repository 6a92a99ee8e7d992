package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.constants.EventType;
import com.belrivex.util.JulianDay;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for rows of tblWorkEntries. Every method works on the caller's Connection, so
 * several calls can share one transaction.
 */
public class WorkJournal {

	private final static String COLUMN_NAME_FOR_TASK_ID = "TaskId";

	private final static String TOKEN_FOR_LIST_OF_WORK_JOURNAL_IDS = "%LIST_OF_WORK_JOURNAL_IDS%";
	/**
	 * The token is replaced with a comma-separated list of ids before the query runs. Rows without
	 * a task are excluded, so the result never holds a null task id.
	 */
	private final static String SQL_GET_TASK_IDS_OF_WORK_JOURNAL_ENTRIES = "SELECT "
		+ "    TaskId "
		+ "	FROM "
		+ "    tblWorkEntries "
		+ "	WHERE " 
		+ "		WorkEntryId IN (" + TOKEN_FOR_LIST_OF_WORK_JOURNAL_IDS + ") "
		+ "		AND tblWorkEntries.TaskId IS NOT NULL";
	
	/**
	 * There are 86,400,000 milliseconds in one whole day.
	 */
	private final static int NUMBER_OF_MILLISECONDS_IN_24_HOURS = 86400000;
	
	/**
	 * No instances; all members are static.
	 */
	private WorkJournal() {
	}

	private final static String 
		SQL_DELETE_WORK_ENTRY      = "DELETE FROM tblWorkEntries WHERE WorkEntryId = ?",
		SQL_DOES_WORK_ENTRY_EXIST  = "SELECT WorkEntryId FROM tblWorkEntries WHERE WorkEntryId = ?",
		SQL_GET_LATEST_WORK_ENTRY_DATETIMES_OF_A_USER = "SELECT MAX (tblWorkEntries.StartDateTime) AS StartDateTime, MAX (tblWorkEntries.EndDateTime) AS EndDateTime FROM tblWorkEntries WHERE UserId = ? ",
		SQL_GET_TIMED_WORK_ENTRIES_FOR_ISSUE = "SELECT WorkEntryId, UserId,TaskId,StartDateTime,EndDateTime, Duration,Timed FROM tblWorkEntries WHERE Timed = 1 AND TaskId IN ( SELECT tblTasks.TaskId FROM tblTasks WHERE IssueId = ?)",
		SQL_GET_TIMED_WORK_ENTRY_FOR_TASK = "SELECT WorkEntryId, UserId,TaskId,StartDateTime,EndDateTime, Duration,Timed FROM tblWorkEntries WHERE TaskId = ? AND Timed = 1",
		SQL_GET_TIMED_WORK_ENTRY_FOR_USER = "SELECT WorkEntryId, UserId, TaskId, StartDateTime, EndDateTime, Duration, Timed FROM tblWorkEntries WHERE UserId = ? AND Timed = 1",
		SQL_GET_WORK_ENTRY         = "SELECT * FROM tblWorkEntries WHERE WorkEntryId = ?",
		SQL_GET_WORK_ENTRY_DETAILS = "SELECT * FROM tblWorkEntries WHERE WorkEntryId = ?",
		SQL_INSERT_WORK_ENTRY      = "INSERT INTO tblWorkEntries (UserId, TaskId, StartDateTime, StartDateTimeMJD, EndDateTime, Duration, Timed) VALUES (?, ?, ?, ?, ?, ?, ?)",
		SQL_UPDATE_WORK_ENTRY_EXCLUDING_TIMED_FIELD = "UPDATE tblWorkEntries SET TaskId = ?, StartDateTime = ?, StartDateTimeMJD = ?, EndDateTime = ?, Duration = ? WHERE WorkEntryId = ?",
		SQL_UPDATE_WORK_ENTRY_SETTING_TIMED_TO_FALSE = "UPDATE tblWorkEntries SET TaskId = ?, StartDateTime = ?, StartDateTimeMJD = ?, EndDateTime = ?, Duration = ?, Timed = 0 WHERE WorkEntryId = ?";

	/**
	 * Named values for the boolean arguments of createWorkEntry and updateWorkEntry. Note that
	 * MUST_NOT_BE_LARGE is true, which means the 24-hour length check is enforced.
	 */
	public final static boolean
		WORK_ENTRY_NOT_TIMED = false,
		WORK_ENTRY_TIMED = true,
		WORK_JOURNAL_ENTRY_CAN_BE_LARGE = false,
		WORK_JOURNAL_ENTRY_MUST_NOT_BE_LARGE = true;
	
	/**
	 * @param iLoggedInUserId The id of the user who is creating this entry.
	 */
	public static int createWorkEntry(
			IDatabase db, 
			Connection cn, 
			Integer iLoggedInUserId, 
			Integer iUserId, 
			Integer iTaskId, 
			Timestamp timestampStart, 
			Timestamp timestampEnd, 
			boolean bIsTimed, 
			boolean bCheckEntryIsNotTooLarge)
	throws 
		ApplicationException, 
		SQLException {

		// Remove milliseconds
		timestampStart = removeMillisecondsIfNotNull(timestampStart);
		// Both ends are truncated before validation, so the range and length checks and the stored
		// duration all see whole seconds.
		timestampEnd = removeMillisecondsIfNotNull(timestampEnd);

		// A timed entry must come with a null end. Its duration is therefore null, and no work
		// remaining is charged until the timer stops.
		createWorkEntryHelperCheckParameterValues(db, cn, iUserId, iTaskId, timestampStart, timestampEnd, bIsTimed, bCheckEntryIsNotTooLarge);

		if (bIsTimed) {
			// This must run before the insert. It ends the user's running timer at the new start
			// time, which keeps at most one timed entry per user. If it ran after the insert, the
			// query would also find the new entry and stop it at once.
			stopWorkTimerForUserIfTimed(db, cn, iLoggedInUserId, iUserId, timestampStart);
		}
		
		// If strict checking is off and start is after end, this throws before any row is written.
		final Long duration = getDurationInSecondsBetweenTwoTimestamps(timestampStart, timestampEnd);
		if (iTaskId != null && duration != null) {
			// Work remaining is charged before the row is inserted. deleteWorkEntry reverses this
			// by passing the negated duration.
			Task.updateTaskWorkRemainingForIncompleteTasksOnly(db, cn, iTaskId, duration);
		}
		
		// The returned value is the identity generated for the new row.
		final int iNewWorkEntryId = createWorkEntryHelperExecuteInsertWorkEntryQuery(db, cn, iUserId, iTaskId, timestampStart, timestampEnd, duration, bIsTimed);

		if (iTaskId != null) {
			// Caches are refreshed after the insert so that they include the new entry.
			Utils.refreshIssueAndTaskWorkCaches(db, cn, iTaskId);
		}
		
		// Log the event.
		if (Configuration.isLoggingReducedForBigTestDbCreation() == false) {
			// Unlike delete and update, creation logging can be switched off by configuration.
			Event.log(db, cn, 
				iLoggedInUserId, 
				EventType.EVENT_WORK_ENTRY_CREATED, 
				iTaskId, 
				iTaskId == null ? null : Task.getObjectName(db, cn, iTaskId), 
				null, 
				Admin.getStringRepresentationOfATimestampSuitableForAuditTrailDescriptionInApplicationTimeZone(db, cn, timestampStart), 
				null
			);
		}

		return iNewWorkEntryId;

	}
		
	/**
	 * Null and timed-entry checks always apply. Existence, assignment, task-set and ordering
	 * checks run only when strict checking is enabled. The length check runs whenever it is
	 * requested and an end is present.
	 */
	private static void createWorkEntryHelperCheckParameterValues(IDatabase db,
			Connection cn, Integer iUserId, Integer iTaskId, Timestamp timestampStart, Timestamp timestampEnd, boolean bIsTimed, boolean bCheckEntryIsNotTooLarge) 
	throws ApplicationException, SQLException {

		if (db == null) {
			throw new NullPointerException("db must not be null.");
		}
		if (cn == null) {
			throw new NullPointerException("cn must not be null.");
		}
		if (timestampStart == null) {
			throw new NullPointerException("timestampStart must not be null.");
		}
		// A timed entry is a running timer and gets its end only when it is stopped.
		if (bIsTimed && timestampEnd != null) {
			throw new IllegalArgumentException("timestampEnd must be null when creating a timed work entry");
		}

		if (Configuration.isStrictDataCheckingEnabled()) {
			if (User.userExists(db, cn, iUserId) == false) {
				throw new ApplicationException(-11000);
			}
	
			// Verify that iTask if not null, actually exists.
			if (iTaskId != null && Task.taskExists(db, cn, iTaskId) == false) {
				throw new ApplicationException(-11007);
			}
	
			// Verify that the task is assigned to a user.
			if (iTaskId != null && Task.taskIsAssigned(db, cn, iTaskId) == false) {
				throw new ApplicationException(-12004);
			}
	
			// Verify that the task (if not null) does not belong to an issue of the task set type.
			if (iTaskId != null && Task.doesTaskBelongToIssueOfTypeTaskSet(db, cn, iTaskId)) {
				throw new ApplicationException(-12039);
			}
	
			// Check that the entry starts before it ends.
			if (timestampEnd != null) {
				// Equal start and end are allowed and give a zero duration.
				if (timestampStart.compareTo(timestampEnd) > 0) {
					throw new IllegalArgumentException("timestampStart must be before timestampEnd");
				}
			}

		} // End strict data checking
		
		// Check the length of the entry.
		if (bCheckEntryIsNotTooLarge && timestampEnd != null) {
			// Exactly 24 hours (86,400,000 ms) passes. 24 hours and 1 second (86,401,000 ms)
			// throws -12059.
			final long LENGTH_OF_WORK_JOURNAL_ENTRY_IN_MILLISECONDS = timestampEnd.getTime() - timestampStart.getTime();
			if (LENGTH_OF_WORK_JOURNAL_ENTRY_IN_MILLISECONDS > NUMBER_OF_MILLISECONDS_IN_24_HOURS) {
				throw new ApplicationException(-12059);
			} // Fine, don't do anything. Return.
		}
		
	}
	
	private static int createWorkEntryHelperExecuteInsertWorkEntryQuery(IDatabase db,
		Connection cn,
		Integer iUserId,
		Integer iTaskId,
		Timestamp timestampStart,
		Timestamp timestampEnd,
		Long duration,
		boolean bIsTimed) throws SQLException, ApplicationException {
		// StartDateTimeMJD holds the modified Julian day of the start instant. It is recomputed on
		// every update so it stays in step with StartDateTime.
		Double dStartMJD = new JulianDay(timestampStart.getTime()).getMJD();
		final int iWorkEntryId = Utils.executeUpdateProcedureAndReturnIdentity(db, cn, WorkJournal.SQL_INSERT_WORK_ENTRY, new Object[] { iUserId, iTaskId, timestampStart, dStartMJD, timestampEnd, duration, bIsTimed });
		return iWorkEntryId;
	}
	
	public static void deleteWorkEntry(IDatabase db, Connection cn, Integer iLoggedInUserId, Integer iWorkEntryId) throws ApplicationException, SQLException {
		
		if (db == null) {
			throw new NullPointerException("db must not be null.");
		} else if (cn == null) {
			throw new NullPointerException("cn must not be null.");
		}
				
		// The row is read first because its user, end, task and duration are needed, and the row
		// is gone after the delete.
		InMemoryResultSet rowsetWorkEntryDetails = getWorkEntry(db, cn, iWorkEntryId);
		if (rowsetWorkEntryDetails.getCountRows() == 0) {
			// Deleting a missing entry is a no-op, so repeating a delete is harmless.
			return; // Don't throw an exception if the work entry does not exist.
		}
		
		final Timestamp workJournalLockDate = User.getWorkJournalLockDate(db, cn, (Integer) rowsetWorkEntryDetails.getObject(0, "UserId"));
		// An entry that ended before the user's lock date cannot be deleted. An entry with a null
		// end, such as a running timer, is not blocked by this check.
		if (rowsetWorkEntryDetails.getObject(0, "EndDateTime") != null && ((Timestamp) rowsetWorkEntryDetails.getObject(0, "EndDateTime")).before(workJournalLockDate)) {
			throw new ApplicationException(-12072);
		}

		final Integer iTaskId = (Integer) rowsetWorkEntryDetails.getObject(0, "TaskId");
		final Long duration = (Long) rowsetWorkEntryDetails.getObject(0, "Duration");
		
		// Update the work remaining for the task, but only if this is specified and the task is still in a pending or in progress state.
		if (iTaskId != null && duration != null && duration > 0) {
			// Hands back the logged seconds. For example, a 5400 s entry adds -5400 to the task's
			// work remaining.
			Task.updateTaskWorkRemainingForIncompleteTasksOnly(db, cn, iTaskId, -duration);
		}
		
		// The delete runs after the work-remaining change and before the cache refresh, so the
		// caches no longer count this entry.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_WORK_ENTRY, new Object[] { iWorkEntryId }, true);
		
		if (iTaskId != null) {
			Utils.refreshIssueAndTaskWorkCaches(db, cn, iTaskId);
		}
		
		// Deletion is always logged and does not depend on the reduced-logging setting.
		Event.log(
				db, cn, 
				iLoggedInUserId, EventType.EVENT_WORK_ENTRY_DELETED, 
				iTaskId, 
				iTaskId == null ? null : Task.getObjectName(db, cn, iTaskId), 
				null, 
				null, 
				null
		);

	}

	/**
	 * Gets the duration between the start and end time in seconds.
	 * @param timestampStart Can be null.
	 * @param timestampEnd Can be null.
	 * @return Duration in seconds. If any parameter is null then null is returned.
	 */
	private static Long getDurationInSecondsBetweenTwoTimestamps(Timestamp timestampStart, Timestamp timestampEnd) throws ApplicationException {

		// Returns null when either end is missing, for example for a running timer.
		Long iDurationInSeconds = null; // Initialize as null. Only if all parameters are valid should we execute the code to work it out.

		if (timestampStart != null && timestampEnd != null) {

			if (timestampStart.compareTo(timestampEnd) > 0) {
				throw new IllegalArgumentException("timestampStart must not be later than timestampEnd.");
			} else {
				// Whole seconds. 09:00:00 to 10:30:00 is 5,400,000 ms, which gives 5400. Any
				// leftover milliseconds are dropped by the integer division.
				iDurationInSeconds = new Long((timestampEnd.getTime() - timestampStart.getTime()) / 1000);
			}

		}
		
		return iDurationInSeconds;
		
	}
	
	/**
	 * @return Returns the start of the first day of the week for the latest week in the work journal for the given user. The week of 9am today is used if the user has no work journal entries.
	 */
	public static Timestamp getFromDateTimeForLatestEntriesPeriod(
			IDatabase db, 
			Connection cn, 
			Integer iUserId) throws SQLException, ApplicationException {
		// Only the latest start time is used here, not the latest end.
		GregorianCalendar gc = DateUtils.getNewUTCGregorianCalendar(getLatestStartDateTimeInWorkJournalOfUserOrApplicationNineAMToday(db, cn, iUserId));
		gc.setFirstDayOfWeek(Calendar.SUNDAY);
		// Reading a field makes the calendar compute its fields from the loaded time. The
		// following set of DAY_OF_WEEK then moves within that same week. Removing the read can
		// change the result.
		@SuppressWarnings("unused")
		int iCurrentDayOfWeek = gc.get(Calendar.DAY_OF_WEEK);
		// With Sunday as the first day, this moves back to the Sunday of that week. For example,
		// Wednesday 10:00 becomes Sunday, and getStartOfDay then gives the start of that Sunday.
		gc.set(Calendar.DAY_OF_WEEK, gc.getFirstDayOfWeek());
		return DateUtils.getStartOfDay(gc);
	}

	/**
	 * Gets the latest date in the work journal of a user based on the start datetime of work entries and the end date time of work entries.
	 * If there are no work journal entries the latest date returns 9am of the current date.
	 */
	public static Timestamp getLatestDateTimeFromWorkJournalOfUserOrNineAMToday(
		IDatabase db,
		Connection cn,
		Integer iUserId) throws ApplicationException, SQLException {
		
		Timestamp returnTimestamp = null;
		InMemoryResultSet rowsetStartAndEndDateTime = Utils.getInMemoryResultSet(db, cn, WorkJournal.SQL_GET_LATEST_WORK_ENTRY_DATETIMES_OF_A_USER, new Object[] { iUserId }, false);
		
		// MAX returns one row even when the user has no entries, with both columns null. So a null
		// pair is treated the same as no rows.
		if (rowsetStartAndEndDateTime.getCountRows() == 0 || (rowsetStartAndEndDateTime.getObject(0, "StartDateTime") == null && rowsetStartAndEndDateTime.getObject(0, "EndDateTime") == null)) {
			returnTimestamp = DateUtils.getApplicationNineAMToday();
		} else {
		
			Timestamp tsStartDateTime = (Timestamp)rowsetStartAndEndDateTime.getObject(0, "StartDateTime");
			Timestamp tsEndDateTime = (Timestamp)rowsetStartAndEndDateTime.getObject(0, "EndDateTime");
			
			if (tsStartDateTime == null) {
				returnTimestamp = tsEndDateTime;
			} else if (tsEndDateTime == null) {
				returnTimestamp = tsStartDateTime;
			} else {
				// Picks the later of the latest start and the latest end. When they are equal, the
				// end is returned.
				returnTimestamp = tsStartDateTime.after(tsEndDateTime) == true ? tsStartDateTime : tsEndDateTime;
			}
			
		}
		
		return returnTimestamp;
	}

	/**
	 * Gets the latest date in the work journal of a user based on the start date of work entries.
	 * If there are no work journal entries the latest date returns 9am of the current date.
	 */
	private static Timestamp getLatestStartDateTimeInWorkJournalOfUserOrApplicationNineAMToday(
			IDatabase db, 
			Connection cn, 
			Integer iUserId) throws SQLException, ApplicationException {
		
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		
		// Of the two MAX columns returned by the query, only StartDateTime is read.
		final Timestamp tsLatestDate = (Timestamp) Utils.getRecordItem(db, cn, SQL_GET_LATEST_WORK_ENTRY_DATETIMES_OF_A_USER, new Object[] { iUserId }, "StartDateTime");
		return tsLatestDate != null ? tsLatestDate : DateUtils.getApplicationNineAMToday();
		
	}

	/**
	 * @return Returns the end of the last day of the week for the latest week in the work journal for the given user. The week of 9am today is used if the user has no work journal entries.
	 */
	public static Timestamp getToDateTimeForLatestEntriesPeriod(
			IDatabase db, 
			Connection cn, 
			Integer iUserId) throws SQLException, ApplicationException {
		GregorianCalendar gc = DateUtils.getNewUTCGregorianCalendar(getLatestStartDateTimeInWorkJournalOfUserOrApplicationNineAMToday(db, cn, iUserId));
		// Sunday-first weeks here must match getFromDateTimeForLatestEntriesPeriod, so the two
		// methods bound the same week.
		gc.setFirstDayOfWeek(Calendar.SUNDAY);
		@SuppressWarnings("unused")
		int iCurrentDayOfWeek = gc.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK's maximum is Saturday, which is the last day of a Sunday-first week.
		gc.set(Calendar.DAY_OF_WEEK, gc.getMaximum(Calendar.DAY_OF_WEEK));
		return DateUtils.getEndOfDay(gc);
	}

	public static InMemoryResultSet getWorkEntry(IDatabase db, Connection cn, Integer iWorkEntryId) throws ApplicationException, SQLException {
		if (db == null) {
			throw new NullPointerException("db must not be null.");
		}
		if (cn == null) {
			throw new NullPointerException("cn must not be null.");
		}

		// Get the current details of the work item.
		Procedure procGetWorkEntry = new QueryProcedure(SQL_GET_WORK_ENTRY, 0);
		// The procedure is closed even if execution or reading fails. The rows have already been
		// copied into memory by then.
		try {
			db.execute(cn, procGetWorkEntry, new Object[] { iWorkEntryId });
			InMemoryResultSet rowsetWorkEntry = ((QueryProcedure) procGetWorkEntry).getInMemoryResultSet(db);
			return rowsetWorkEntry;
		} finally {
			procGetWorkEntry.close();
		}
	}

	/**
	 * Null is passed through unchanged. Otherwise a new Timestamp is built with the milliseconds
	 * set to zero, for example 10:15:30.750 becomes 10:15:30.000.
	 */
	private static Timestamp removeMillisecondsIfNotNull(Timestamp timestamp) {
		if (timestamp == null) {
			return timestamp;
		}
		GregorianCalendar gc = DateUtils.getNewUTCGregorianCalendar(timestamp);
		gc.set(Calendar.MILLISECOND, 0);
		return new Timestamp(gc.getTimeInMillis());
	}

	/**
	 * Starts a work timer for a user for a task.
	 * Before beginning the timer it sets the time for all current timers (if any) to finish.
	 */
	public static void startWorkTimer(IDatabase db, Connection cn, Integer iUserId, Integer iTaskIdToTimeAgainst) throws ApplicationException, SQLException {
		
		if (db == null) {
			throw new NullPointerException("db must not be null.");
		}
		if (cn == null) {
			throw new NullPointerException("cn must not be null.");
		}

		// The user must exist and the task must be assigned to that same user, otherwise no timer
		// is created.
		if (iUserId == null || User.userExists(db, cn, iUserId) == false) {
			throw new ApplicationException(-11000);
		}
		
		// Get the details of the task for which the timer is to be created.
		InMemoryResultSet rowsetTaskDetails = Task.getTaskDetails(db, cn, iTaskIdToTimeAgainst);

		if (rowsetTaskDetails.getCountRows() == 0) {
			throw new ApplicationException(-11000);
		}

		// Check they aren't trying to start a timer on a task belonging to a closed or suspended milestone
		if (((Boolean) rowsetTaskDetails.getObject(0,"IsActiveAndCurrent")).booleanValue() == false) {
			throw new ApplicationException(-12000, "Attempt was made to start a timer for a task that does not belong to a current milestone of an active project. This is not permitted.");
		}
		
		// Verify that the user is currently assigned to the task.
		Integer iAssignedUserId = (Integer)rowsetTaskDetails.getObject(0, "AssignedUserId");
		if (iAssignedUserId == null || iAssignedUserId.equals(iUserId) == false) {
			throw new ApplicationException(-12000, "Attempt was made to start a task timer for a user that is not currently assigned to the task. This is not permitted.");
		}
		
		// createWorkEntry first stops any timer the user already has, ending it at this start
		// time, and then inserts the new timed row with a null end.
		createWorkEntry(db, cn, iUserId, iUserId, iTaskIdToTimeAgainst, removeMillisecondsIfNotNull(DateUtils.getCurrentDateTimeAsTimestamp()), null, WORK_ENTRY_TIMED, WORK_JOURNAL_ENTRY_MUST_NOT_BE_LARGE);

		// If the task is not in progress then change its status to in progress.
		if (rowsetTaskDetails.getObject(0, "InProgress").equals(Boolean.FALSE)) {
			Task.setTaskToInProgress(db, cn, iTaskIdToTimeAgainst);
		}
		
	}

	public static void stopWorkTimerForTaskIfTimed(IDatabase db, Connection cn, Integer iLoggedInUserId, Integer iTaskId) throws SQLException, ApplicationException {
		
		if (db == null) {
			throw new NullPointerException("db must not be null.");
		}
		if (cn == null) {
			throw new NullPointerException("cn must not be null.");
		}
		if (iTaskId == null) {
			throw new NullPointerException("iTaskId must not be null.");
		}
		
		if (Task.taskExists(db, cn, iTaskId) == false) {
			throw new ApplicationException(-11000);
		}
	
		// Finds the timed entry for the task. Its stored values are copied out before the
		// procedure is closed.
		QueryProcedure procGetTimedWorkEntry = new QueryProcedure(SQL_GET_TIMED_WORK_ENTRY_FOR_TASK, 0);
		Integer iWorkEntryId;
		Timestamp timestampStart;
		Timestamp timestampEnd;
		Integer iUserId;

		try {
			db.execute(cn, procGetTimedWorkEntry, new Object[] {iTaskId});
			InMemoryResultSet rowsetTimedWorkEntry = procGetTimedWorkEntry.getInMemoryResultSet(db);
			if (rowsetTimedWorkEntry.getCountRows() == 0) {
				return; // Exit method, this task is not currently being timed.
			} else {
				iWorkEntryId = (Integer)  rowsetTimedWorkEntry.getObject(0,"WorkEntryId");
				timestampStart = (Timestamp) rowsetTimedWorkEntry.getObject(0,"StartDateTime");
				timestampEnd = (Timestamp) rowsetTimedWorkEntry.getObject(0,"EndDateTime");
				iUserId = (Integer)  rowsetTimedWorkEntry.getObject(0,"UserId");
			}
		} finally {
			procGetTimedWorkEntry.close();
		}

		// Update the user's work entry for the specified task.
		updateWorkEntry(db, cn, iLoggedInUserId, iUserId, iWorkEntryId, iTaskId, iTaskId, timestampStart, timestampStart, DateUtils.getCurrentDateTimeAsTimestamp(), timestampEnd, WORK_JOURNAL_ENTRY_CAN_BE_LARGE);
		
	}

	/**
	 * @param timestampEnd
	 *            The date the timer will now end. Milliseconds are discarded.
	 */
	public static void stopWorkTimerForUserIfTimed(IDatabase db, Connection cn, Integer iLoggedInUserId, Integer iUserId, Timestamp timestampEnd) 
	throws SQLException, ApplicationException {

		if (db == null) {
			throw new NullPointerException("db must not be null.");
		}
		if (cn == null) {
			throw new NullPointerException("cn must not be null.");
		}
		if (timestampEnd == null) {
			throw new NullPointerException("timestampEnd must not not be null.");	
		}
		if (iUserId == null) {
			throw new NullPointerException("iUserId must not be null.");
		}

		if (User.userExists(db, cn, iUserId) == false) {
			throw new ApplicationException(-11000);
		}
		
		// Remove milliseconds
		timestampEnd = removeMillisecondsIfNotNull(timestampEnd);
		
		Integer iWorkEntryId;
		Timestamp timestampStart;
		Timestamp timestampEndOriginal;
		Integer iTaskId;
		
		QueryProcedure procGetTimedWorkEntries = new QueryProcedure(SQL_GET_TIMED_WORK_ENTRY_FOR_USER, 0);
		try {
			db.execute(cn, procGetTimedWorkEntries, new Object[] { iUserId });
			InMemoryResultSet rowsetTimedWorkEntries = procGetTimedWorkEntries.getInMemoryResultSet(db);
			if (rowsetTimedWorkEntries.getCountRows() == 0) {
				return; // No timers to stop, exit current method.
			} else {
				// There should only ever be one timed work entry for any given user.
				// If there are more than one the following assert will trigger.
				assert rowsetTimedWorkEntries.getCountRows() == 1;
				
				iWorkEntryId = (Integer) rowsetTimedWorkEntries.getObject(0, "WorkEntryId");
				timestampStart = (Timestamp) rowsetTimedWorkEntries.getObject(0, "StartDateTime");
				timestampEndOriginal = (Timestamp) rowsetTimedWorkEntries.getObject(0, "EndDateTime"); 
				iTaskId = (Integer) rowsetTimedWorkEntries.getObject(0, "TaskId");
				
			}
		} finally {
			procGetTimedWorkEntries.close();
		}
		
		// Stop the timer on that work entry for that task.
		updateWorkEntry(db, cn, iLoggedInUserId, iUserId, iWorkEntryId, iTaskId, iTaskId, timestampStart, timestampStart, timestampEnd, timestampEndOriginal, WORK_JOURNAL_ENTRY_CAN_BE_LARGE);
		
	}

	/**
	 * Stops the all active work timers on any task belonging to an issue.
	 * 
	 * @param timestampEndDateTime cannot be null but milliseconds are discarded.
	 */
	public static void stopWorkTimersForIssueIfTimed(
			final IDatabase db,
			final Connection cn,
			final Integer iLoggedInUserId,
			final Integer iIssueId,
			Timestamp timestampEndDateTime) 
	throws SQLException, ApplicationException	{

		if (db == null) {
			throw new NullPointerException("db must not be null.");
		}
		if (cn == null) {
			throw new NullPointerException("cn must not be null.");
		}
		if (timestampEndDateTime == null) {
			throw new NullPointerException("EndDateTime must not not be null");
		}
		if (iIssueId == null) {
			throw new NullPointerException("iIssueId must not be null.");
		}

		// Remove milliseconds
		timestampEndDateTime = removeMillisecondsIfNotNull(timestampEndDateTime);
		
		// Rows are copied into this array so the query procedure can be closed before the updates
		// below run on the same connection.
		Object[][] rowsetTimedWorkEntriesForIssue; // [i][0] = WorkEntryId, [i][1] = StartDateTime, [i][2] = EndDateTime, [i][3] = UserId, [i][4] = TaskId.
		QueryProcedure procGetTimedWorkEntriesForIssue = new QueryProcedure(SQL_GET_TIMED_WORK_ENTRIES_FOR_ISSUE, 0);
		try {
			db.execute(cn, procGetTimedWorkEntriesForIssue, new Object[] {iIssueId});
			InMemoryResultSet rowsetTimedWorkEntries = procGetTimedWorkEntriesForIssue.getInMemoryResultSet(db);
			int iNumberOfTimedWorkEntriesForIssue = rowsetTimedWorkEntries.getCountRows();
			rowsetTimedWorkEntriesForIssue = new Object[iNumberOfTimedWorkEntriesForIssue][5];
			for (int i = 0; i < iNumberOfTimedWorkEntriesForIssue; ++i) {
				rowsetTimedWorkEntriesForIssue[i][0] = (Integer)  rowsetTimedWorkEntries.getObject(i,"WorkEntryId");
				rowsetTimedWorkEntriesForIssue[i][1] = (Timestamp) rowsetTimedWorkEntries.getObject(i,"StartDateTime");
				rowsetTimedWorkEntriesForIssue[i][2] = (Timestamp) rowsetTimedWorkEntries.getObject(i,"EndDateTime");
				rowsetTimedWorkEntriesForIssue[i][3] = (Integer) rowsetTimedWorkEntries.getObject(i,"UserId");
				rowsetTimedWorkEntriesForIssue[i][4] = (Integer) rowsetTimedWorkEntries.getObject(i,"TaskId");
			}
		} finally {
			procGetTimedWorkEntriesForIssue.close();
		}
		
		// Stop the timer for each user against the specified task.
		for (int iTimedWorkEntry = 0; iTimedWorkEntry < rowsetTimedWorkEntriesForIssue.length; ++iTimedWorkEntry) {
			updateWorkEntry(
				db, 
				cn,
				iLoggedInUserId,
				(Integer) rowsetTimedWorkEntriesForIssue[iTimedWorkEntry][3], // Index 3 = UserId
				(Integer) rowsetTimedWorkEntriesForIssue[iTimedWorkEntry][0], // Index 0 = WorkEntryId
				(Integer) rowsetTimedWorkEntriesForIssue[iTimedWorkEntry][4], // Update TaskId with the work entries existing value.
				(Integer) rowsetTimedWorkEntriesForIssue[iTimedWorkEntry][4], // Index 4 = OriginalTaskId
				(Timestamp) rowsetTimedWorkEntriesForIssue[iTimedWorkEntry][1], // Update Start DateTime with the work entries existing value.
				(Timestamp) rowsetTimedWorkEntriesForIssue[iTimedWorkEntry][1], // Index 1 = OriginalStartDateTime
				timestampEndDateTime,
				(Timestamp) rowsetTimedWorkEntriesForIssue[iTimedWorkEntry][2], // Index 2 = OriginalEndDateTime
				WORK_JOURNAL_ENTRY_CAN_BE_LARGE);
		}		

	}

	
	public static void updateWorkEntry(
		final IDatabase db, 
		final Connection cn, 
		Integer iLoggedInUserId,
		Integer iUserId, 
		final Integer iWorkEntryId, 
		Integer iTaskId, 
		Integer iOriginalTaskId,  
		Timestamp timestampStart, 
		Timestamp timestampStartOriginal, 
		Timestamp timestampEnd,
		Timestamp timestampEndOriginal,
		boolean bCheckEntryIsNotTooLarge) 
	throws ApplicationException, SQLException {

		// Change any milliseconds to zero.
		timestampStart = removeMillisecondsIfNotNull(timestampStart);
		timestampStartOriginal = removeMillisecondsIfNotNull(timestampStartOriginal);
		timestampEnd = removeMillisecondsIfNotNull(timestampEnd);
		timestampEndOriginal = removeMillisecondsIfNotNull(timestampEndOriginal);

		updateWorkEntryHelperCheckParameters(db, cn, iLoggedInUserId, iUserId, iWorkEntryId, iTaskId, iOriginalTaskId, timestampStart, timestampStartOriginal, timestampEnd, timestampEndOriginal, bCheckEntryIsNotTooLarge);

		final Long originalDuration = getDurationInSecondsBetweenTwoTimestamps(timestampStartOriginal, timestampEndOriginal);
		final Long newDuration = getDurationInSecondsBetweenTwoTimestamps(timestampStart, timestampEnd); // Timestamps have their milliseconds zeroed at the top of this function.
		// True when exactly one of the two durations is null, or when both are set and differ.
		// Both null gives false. For example, original null and new 5400 gives true, and 3600 and
		// 3600 gives false.
		final boolean bDurationHasChanged = ((originalDuration != null || newDuration != null) && (originalDuration == null && newDuration != null || originalDuration != null && originalDuration.equals(newDuration) == false));
		// True when exactly one of the two task ids is null, or when both are set and differ. Both
		// null gives false.
		final boolean bTaskIdHasChanged = ((iOriginalTaskId != null || iTaskId != null) && (iOriginalTaskId == null || iOriginalTaskId.equals(iTaskId) == false));

		// Only applies when the entry moves from one task to another and the original task has a
		// timed entry. The new task is then set to in progress.
		if (iOriginalTaskId != null && iTaskId != null && bTaskIdHasChanged && Task.doesTaskHaveATimedWorkEntry(db, cn, iOriginalTaskId)) {
			// If this is a timed entry that will be timed against a new task, then put the task into progress.
			Task.setTaskToInProgress(db, cn, iTaskId);
		}
		
		updateWorkEntryHelperUpdateWorkRemainingIfRequired(db, cn, iTaskId, iOriginalTaskId, originalDuration, newDuration, bDurationHasChanged);
		// Timed is kept only while the entry still has a task, has no end, and the task is in the
		// user's pending or in-progress lists. In every other case Timed is cleared, so supplying
		// an end always stops a timer.
		updateWorkEntryHelperExecuteUpdateWorkEntryQuery(db, cn, iWorkEntryId, iTaskId, timestampStart, timestampEnd, (iTaskId != null && timestampEnd == null) && Task.isTaskInPendingOrInProgressListsForUser(db, cn, iTaskId, iUserId) ? SQL_UPDATE_WORK_ENTRY_EXCLUDING_TIMED_FIELD : SQL_UPDATE_WORK_ENTRY_SETTING_TIMED_TO_FALSE);
		updateWorkEntryHelperRefreshCachesIfRequired(db, cn, iUserId, iWorkEntryId, iTaskId, iOriginalTaskId, bDurationHasChanged, bTaskIdHasChanged);
		// Logging runs last, after the row and the caches reflect the change.
		updateWorkEntryHelperLogEventsIfRequired(db, cn, iLoggedInUserId, iUserId, iTaskId, iOriginalTaskId, timestampStart, bTaskIdHasChanged);

	}

	/**
	 * Besides the checks made on create, this requires the entry to exist and applies the lock
	 * date. It also rejects the update if the caller's original values no longer match the stored
	 * row.
	 */
	private static void updateWorkEntryHelperCheckParameters(
			IDatabase db, 
			Connection cn, 
			Integer iLoggedInUserId,
			Integer iUserId,
			Integer iWorkEntryId,
			Integer iTaskId,
			Integer iOriginalTaskId, 
			Timestamp timestampStart, 
			Timestamp timestampStartOriginal, 
			Timestamp timestampEnd, 
			Timestamp timestampEndOriginal,
			boolean bWorkEntryMustNotBeLarge) throws ApplicationException, SQLException {
		
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iWorkEntryId == null) {
			throw new NullPointerException("iWorkEntryId must not be null.");
		}
		if (timestampStart == null) {
			throw new NullPointerException("tsStartDateTime must not be null.");
		}
		if (timestampStartOriginal == null) {
			throw new NullPointerException("tsStartDateTimeOrig must not be null.");
		}
		if (iUserId == null) {
			throw new NullPointerException("iUserId must not be null.");
		}

		if (User.userExists(db, cn, iUserId) == false) {
			throw new ApplicationException(-11000);
		}
		
		// A null logged-in user is accepted. Only a non-null id must exist.
		if (iLoggedInUserId != null && User.userExists(db, cn, iLoggedInUserId) == false) {
			throw new ApplicationException(-11000);
		}
		
		if (doesWorkEntryExist(db, cn, iWorkEntryId) == false) {
			throw new ApplicationException(-11000);
		}

		// Verify that iTask if not null, actually exists.
		if (iTaskId != null && Task.taskExists(db, cn, iTaskId) == false) {
			throw new ApplicationException(-11007);
		}

		// Verify that the task is assigned to a user.
		if (iTaskId != null && Task.taskIsAssigned(db, cn, iTaskId) == false) {
			throw new ApplicationException(-12004);
		}

		// Verify that the task (if not null) does not belong to an issue of the task set type.
		if (iTaskId != null && Task.doesTaskBelongToIssueOfTypeTaskSet(db, cn, iTaskId)) {
			throw new ApplicationException(-12039);
		}

		// Check that the entry starts before it ends.
		if (timestampEnd != null) {
			if (timestampStart.compareTo(timestampEnd) > 0) {
				throw new IllegalArgumentException("timestampStart must be before timestampEnd");
			}
		}

		// Check the length of the entry before allowing user to preceed with update.
		if (bWorkEntryMustNotBeLarge && timestampEnd != null) {
			final long LENGTH_OF_WORK_JOURNAL_ENTRY_IN_MILLISECONDS = timestampEnd.getTime() - timestampStart.getTime();
			if (LENGTH_OF_WORK_JOURNAL_ENTRY_IN_MILLISECONDS > NUMBER_OF_MILLISECONDS_IN_24_HOURS) {
				throw new ApplicationException(-12059);
			}
		}

		// Check the user is not trying to remove work from the Work Journal that is effectively locked.
		final Timestamp workJournalLockDate = User.getWorkJournalLockDate(db, cn, iUserId);
		if ((timestampEnd != null && timestampEnd.before(workJournalLockDate)) || (timestampEndOriginal != null && timestampEndOriginal.before(workJournalLockDate))) {
			throw new ApplicationException(-12072);
		}

		// Build an array of database schema column names and current values to send to Utils.checkIntegrityOfOriginalFormDataAgainstDatabase
		final Map originalFormValueToDatabaseFieldNameMap = new HashMap();
		originalFormValueToDatabaseFieldNameMap.put("TaskId", iOriginalTaskId);
		originalFormValueToDatabaseFieldNameMap.put("StartDateTime", timestampStartOriginal);
		originalFormValueToDatabaseFieldNameMap.put("EndDateTime", timestampEndOriginal);
		
		// Check the integrity of the original form data.
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, WorkJournal.SQL_GET_WORK_ENTRY, new Object[] { iWorkEntryId }, originalFormValueToDatabaseFieldNameMap);
	}

	private static void updateWorkEntryHelperExecuteUpdateWorkEntryQuery(IDatabase db, Connection cn, Integer iWorkEntryId, Integer iTaskId, Timestamp timestampStart, Timestamp timestampEnd, String sqlQueryToExecute) throws ApplicationException, SQLException {
		Double dStartMJD = new JulianDay(timestampStart.getTime()).getMJD();
		// The duration is recomputed from the truncated times, so the stored Duration always
		// matches the stored start and end. A null end stores a null duration.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, sqlQueryToExecute, new Object[] { iTaskId, timestampStart, dStartMJD, timestampEnd, getDurationInSecondsBetweenTwoTimestamps(timestampStart, timestampEnd), iWorkEntryId }, true);
	}	

	/**
	 * @param iTaskId
	 *            The new task id (if the task was changed) or the original task id if it was not changed.
	 * @param iOriginalTaskId {@link java.lang.Integer}
	 */
	private static void updateWorkEntryHelperLogEventsIfRequired(IDatabase db, Connection cn, Integer iLoggedInUserId, Integer iUserId, Integer iTaskId, Integer iOriginalTaskId, final Timestamp timestampStart, boolean bTaskIdHasChanged) throws SQLException, ApplicationException {
		
		// A change of task is recorded as a deletion from the old task followed by a creation on
		// the new one.
		if (bTaskIdHasChanged) {
			Event.log(
					db, cn, 
					iLoggedInUserId, EventType.EVENT_WORK_ENTRY_DELETED, 
					iOriginalTaskId, 
					iOriginalTaskId == null ? null : Task.getObjectName(db, cn, iOriginalTaskId), 
					null, 
					null, 
					null
			);

			Event.log(
					db, cn, 
					iLoggedInUserId, EventType.EVENT_WORK_ENTRY_CREATED, 
					iTaskId, 
					iTaskId == null ? null : Task.getObjectName(db, cn, iTaskId), 
					null, 
					timestampStart != null ? Admin.getStringRepresentationOfATimestampSuitableForAuditTrailDescriptionInApplicationTimeZone(db, cn, timestampStart) : null, 
					null
			);
		} else {
			Event.log(
					db, cn, 
					iLoggedInUserId, EventType.EVENT_WORK_ENTRY_MODIFIED, 
					iTaskId, 
					iTaskId == null ? null : Task.getObjectName(db, cn, iTaskId), 
					null, 
					timestampStart != null ? Admin.getStringRepresentationOfATimestampSuitableForAuditTrailDescriptionInApplicationTimeZone(db, cn, timestampStart) : null, 
					null
			);
		}
		
	}
	
	/**
	 * Refreshes the work and write off cache if the task id has changed or is non-null and the duration has changed.
	 */
	private static void updateWorkEntryHelperRefreshCachesIfRequired(IDatabase db, Connection cn, Integer iUserId, Integer iWorkEntryId, Integer iTaskId, Integer iOriginalTaskId, boolean bDurationHasChanged, boolean bTaskIdHasChanged) throws ApplicationException, SQLException {
		// When the task changes, both the old and the new task are refreshed, because work moved
		// between them.
		if (bTaskIdHasChanged) {
			if (iOriginalTaskId != null) {
				Utils.refreshIssueAndTaskWorkCaches(db, cn, iOriginalTaskId);
			}
			if (iTaskId != null) {
				Utils.refreshIssueAndTaskWorkCaches(db, cn, iTaskId);
			}
		} else if (iTaskId != null && bDurationHasChanged) {
			// Use the new task id as it hasn't changed.
			Utils.refreshIssueAndTaskWorkCaches(db, cn, iTaskId);
		}
	}

	/**
	 * Update the work remaining for the new task and the original task, but only if these are specified and the tasks involved are still in a pending or in progress state.
	 */
	private static void updateWorkEntryHelperUpdateWorkRemainingIfRequired(IDatabase db, Connection cn, Integer iTaskId, Integer iOriginalTaskId, Long originalDuration, Long newDuration, boolean bDurationHasChanged) throws ApplicationException, SQLException {

		// Same rule as bTaskIdHasChanged in updateWorkEntry: different when exactly one id is null
		// or when the two differ.
		boolean bTaskIdIsDifferent = (iOriginalTaskId == null && iTaskId == null) || (iOriginalTaskId != null && iOriginalTaskId.equals(iTaskId)) ? false : true;

		if (bTaskIdIsDifferent) {
			// On a change of task, the old task gets its original seconds back and the new task is
			// charged the new seconds. Each task is adjusted only when it is not complete.
			if (iOriginalTaskId != null && originalDuration != null) {
				if (Task.isTaskComplete(db, cn, iOriginalTaskId) == false) {
					Task.updateTaskWorkRemainingForIncompleteTasksOnly(db, cn, iOriginalTaskId, -originalDuration);
				}
			}
			if (iTaskId != null && newDuration != null) {
				if (Task.isTaskComplete(db, cn, iTaskId) == false) {
					Task.updateTaskWorkRemainingForIncompleteTasksOnly(db, cn, iTaskId, newDuration);
				}
			}
		} else if (iTaskId != null && bDurationHasChanged) {
			if (Task.isTaskComplete(db, cn, iTaskId) == false) {
				// A null duration counts as zero. Original 3600 and new 5400 gives +1800. A timer
				// stopped after 5400 s, with original null, gives +5400.
				long lDurationDelta = (newDuration == null ? 0 : newDuration) - (originalDuration == null ? 0 : originalDuration);
				Task.updateTaskWorkRemainingForIncompleteTasksOnly(db, cn, iTaskId, lDurationDelta);				
			}
		} // If the duration hasn't changed then there is nothing remaining for us to do here. Work remaining doesn't have to be updated.

	}
	
	private static boolean doesWorkEntryExist(IDatabase db, Connection cn, Integer iWorkEntryId) throws ApplicationException, SQLException {
		if (db == null) {
			throw new NullPointerException("db must not be null.");
		}
		if (cn == null) {
			throw new NullPointerException("cn must not be null.");
		}
		// A null id returns false without querying.
		boolean bDoesWorkEntryExist = iWorkEntryId != null && Utils.recordExists(db, cn, WorkJournal.SQL_DOES_WORK_ENTRY_EXIST, new Object[] { iWorkEntryId });
		return bDoesWorkEntryExist;
	}

	/**
	 * @return Returns true if there is an entry in the work cache for the issue work if work for the issue is found against the specified user, otherwise false.
	 */
	public static boolean doesWorkCacheEntryExist(IDatabase db, Connection cn, Integer iUserId, Integer iIssueId) throws ApplicationException, SQLException {
		
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (iUserId == null) {
			throw new NullPointerException("iUserId cannot be null.");
		}
		if (iIssueId == null) {
			throw new NullPointerException("iIssueId cannot be null.");
		}

		boolean bResult;
		QueryProcedure procGetUserId = new QueryProcedure("SELECT UserId FROM tblCacheIssueWorkByUser WHERE UserId = ? AND IssueId = ?", 0);
		try {
			db.execute(cn, procGetUserId, new Object[] { iUserId, iIssueId });
			ResultSet resultSetLocal = procGetUserId.getResultSet();
			// Only the presence of a row matters. Its content is not read.
			if (resultSetLocal.next() == false) {
				bResult = false;
			} else {
				bResult = true;
			}
		} finally {
			procGetUserId.close();
		}
		return bResult;
	}

	/**
	 * For each work journal entry specified get its associated task id (if it
	 * has one), compile a Set and return it.
	 * 
	 * @return The task ids, or null if no work entry ids are given.
	 */
	public static Set<Integer> getTaskIdsAssociatedWithWorkJournalEntries(
			IDatabase db,
			Connection cn,
			Integer[] workEntryIds) throws SQLException, ApplicationException {

		if ((db == null) || (cn == null)) {
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		// Null or empty input returns null rather than an empty set, so callers must handle null.
		if (workEntryIds == null || workEntryIds.length == 0) {
			return null;
		}
		final String strSqlGetTaskIdsOfWorkJournalEntries = SQL_GET_TASK_IDS_OF_WORK_JOURNAL_ENTRIES
				.replaceFirst(TOKEN_FOR_LIST_OF_WORK_JOURNAL_IDS,
						Utils.convertArrayToCommaSeperatedList(workEntryIds));
		Set<Integer> taskIds = null;

		Procedure procGetTaskIdsOfWorkJournalEntries = new QueryProcedure(
				strSqlGetTaskIdsOfWorkJournalEntries, 0);
		try {
			db.execute(cn, procGetTaskIdsOfWorkJournalEntries);
			InMemoryResultSet rsTaskIdsOfWorkJournalEntries = ((QueryProcedure) procGetTaskIdsOfWorkJournalEntries)
					.getInMemoryResultSet(db);
			// A set is used so that several entries on the same task yield that task id once.
			taskIds = new HashSet<Integer>();
			for (int i = 0; i < rsTaskIdsOfWorkJournalEntries.getCountRows(); ++i) {
				taskIds.add((Integer) rsTaskIdsOfWorkJournalEntries.getObject(
						i, COLUMN_NAME_FOR_TASK_ID));
			}
		} finally {
			procGetTaskIdsOfWorkJournalEntries.close();
		}

		return taskIds;
	}

}
