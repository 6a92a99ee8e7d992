/*
 * Runs a single background worker that links source-control changesets to issues by scanning
 * changeset comments for issue ids. The static methods start and stop that worker and post refresh
 * requests to it: they set a volatile field under the worker's monitor and notify it. The worker
 * takes one request at a time, processes every SCM configuration, and records a success event when
 * it finishes. A full refresh first deletes a configuration's associations and resets its
 * last-checked marker; an update check resumes from the stored marker. Database writes are made
 * under Export.EXPORT_DATABASE_EXCLUSION_LOCK, and long changeset loops pause so other threads can
 * take that lock.
 */
package com.valdalor.webapp.ketura.db;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.servlet.DefaultServletContextListener;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.utility.TimeTrace;
import com.valdalor.webapp.ketura.api.Alert;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.SCM;
import com.valdalor.webapp.ketura.api.database.Export;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.scm.Change;
import com.valdalor.webapp.ketura.scm.ChangeSet;
import com.valdalor.webapp.ketura.scm.ICloseableEnumeration;
import com.valdalor.webapp.ketura.scm.ISCMPlugin;
import com.valdalor.webapp.ketura.scm.SCMPluginException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * Updates the database with records for any new SCM system changesets that have been posted and associates them with issues.
 * Only one updater thread runs at a time.
 */
public class SCMAssociationsUpdater
{
	/**
	 * The request field is a Boolean, so null means no request is pending. Comparisons put these
	 * constants first, as in FULL_REFRESH.equals(x), so that a null field gives false instead of
	 * throwing.
	 */
	static final Boolean FULL_REFRESH = Boolean.TRUE;
	static final Boolean UPDATE_CHECK = Boolean.FALSE;

	/**
	 * Set when the utility thread is not preparing or processing a refresh.
	 */
	public static final Integer THREAD_STATUS_WAITING = null;
	/**
	 * Set when the utility thread has picked up a refresh request and is perparing to process it.
	 */
	public static final Integer THREAD_STATUS_PREPARING = 0;
	/**
	 * Set when the utility thread is processing a refresh request.
	 */
	public static final Integer THREAD_STATUS_PROCESSING = 1;

	/**
	 * Worker thread that owns the pending-request field and the status field. The enclosing class
	 * keeps at most one instance in m_updaterThread.
	 */
	static class UpdaterThread extends ThreadWithWaitForExit
	{
		/**
		 * Holds at most one pending request. A new request replaces an older one, except that
		 * requestUpdateCheck never replaces a pending FULL_REFRESH. It is written under this
		 * thread's monitor but read without the lock in shouldBailOutWithoutCompletingWork, which
		 * is why it is volatile.
		 */
		volatile Boolean m_fTypeOfTheNextRefreshThatShouldBePerformed = null;
		/**
		 * Reads and writes go through this thread's monitor. The field moves from null (waiting)
		 * to PREPARING when a request is taken, to PROCESSING once a configuration is being
		 * scanned, and back to null in doWork's finally block.
		 */
		Integer m_iThreadStatus = null;

		UpdaterThread(ServletContext servletContext)
		{
			super(servletContext);
			this.setName(SCMAssociationsUpdater.class.getSimpleName());
		}

		/**
		 * After this many milliseconds of continuous changeset looping, the loop sleeps for one
		 * second before continuing.
		 */
		private static final long MAXIMUM_RUNNING_TIME = 10000; // 10 seconds.

		@Override
		public void doWork()
		{
			while (!this.shouldStop())
			{
				Boolean fTypeOfTheRefreshThatShouldBePerformed = null;
				synchronized (this)
				{
					// Wait for a request if there is no work to be done.
					if (this.m_fTypeOfTheNextRefreshThatShouldBePerformed == null)
					{
						try
						{
							// wait() releases the monitor, which lets the request methods set the
							// field and call notifyAll(). Because the field is checked again
							// below, a wakeup with no request simply goes round the outer loop
							// again.
							wait();
						}
						catch (InterruptedException e)
						{
							getServletContext().log("ERROR: Utility thread unexpectedly interrupted during waitForExit().");
							assert false;
						}
					}

					// Checked after waking so that a stop request ends the thread before any
					// pending request is taken.
					if (shouldStop()) return;

					// Perform work.
					if (this.m_fTypeOfTheNextRefreshThatShouldBePerformed != null)
					{
						// The request is copied and the field cleared while the lock is held. Any
						// request that arrives during this run is therefore kept for the next loop
						// iteration rather than lost or merged.
						fTypeOfTheRefreshThatShouldBePerformed = this.m_fTypeOfTheNextRefreshThatShouldBePerformed;
						this.m_fTypeOfTheNextRefreshThatShouldBePerformed = null;
						m_iThreadStatus = THREAD_STATUS_PREPARING;
					}
				}
				if (fTypeOfTheRefreshThatShouldBePerformed != null)
				{
					if (DefaultServletContextListener.shouldShowDebugInformation()) System.out.println("DEBUG: Utility thread " + this.getClass().getName() + " is performing " + (fTypeOfTheRefreshThatShouldBePerformed ? "a full refresh" : "an update check") + " of the SCM associations at " + DateUtils.getCurrentDateTimeAsTimestamp());

					IDatabase iDatabase = UnauthenticatedArticleServlet.getDatabase(getServletContext());
					Connection cn = null;
					try
					{
						//
						// Get a database connection.
						//
						try
						{
							cn = iDatabase.getConnection(SCMAssociationsUpdater.class);
						}
						catch (SQLException e)
						{
							this.getServletContext().log("Couldn't get a database connection.", e);
						}
						// The continue still runs the finally block, which resets the status to
						// WAITING. The request cleared above is not put back.
						if (cn == null) continue;

						// Start time for the success event. The event's duration is in whole
						// seconds; for example, 2500 ms is logged as "2".
						long lMillisecondsAtStartOfRefresh = System.currentTimeMillis();

						//
						// Refresh cache.
						//
						int[] iSCMConfigurationIds = getSCMConfigurationIds(iDatabase, cn);
						// The loop condition stops between configurations as soon as a stop is
						// requested or a full refresh overtakes an update check.
						for (int iSCMConfigurationIndex = 0; iSCMConfigurationIndex < iSCMConfigurationIds.length && !shouldBailOutWithoutCompletingWork(fTypeOfTheRefreshThatShouldBePerformed); iSCMConfigurationIndex++)
						{
							updateAssociationsForSingleSCM(iDatabase, cn, fTypeOfTheRefreshThatShouldBePerformed, iSCMConfigurationIds[iSCMConfigurationIndex]);
						}
						// The success event is recorded only when the run was not abandoned. A
						// partial run therefore leaves no success entry.
						if (!shouldBailOutWithoutCompletingWork(fTypeOfTheRefreshThatShouldBePerformed))
						{
							try
							{
								Event.log(
									iDatabase,
									cn,
									Integer.valueOf(Constants.ADMIN_USER),
									fTypeOfTheRefreshThatShouldBePerformed ? EventType.EVENT_SCM_ASSOCATIONS_FULL_REFRESH_SUCCESSFUL : EventType.EVENT_SCM_ASSOCATIONS_UPDATE_CHECK_SUCCESSFUL,
									null,
									null,
									null,
									Long.toString((System.currentTimeMillis() - lMillisecondsAtStartOfRefresh) / 1000),
									null
								);
								iDatabase.commit(cn);
							}
							catch (SQLException e)
							{
								this.getServletContext().log("Failed to log completion of SCM assocations updater thread's work.", e);
							}
							catch (ApplicationException e)
							{
								this.getServletContext().log("Failed to log completion of SCM assocations updater thread's work.", e);
							}
						}
					}
					finally
					{
						if (cn != null)
						{
							try
							{
								iDatabase.close(cn);
							}
							catch (SQLException e)
							{
								this.getServletContext().log(e.getMessage(), e);
							}
						}

						// The status is reset in finally, so it returns to WAITING on every path,
						// including the early continue and any thrown exception.
						synchronized (this)
						{
							m_iThreadStatus = THREAD_STATUS_WAITING;
						}
					}

					if (DefaultServletContextListener.shouldShowDebugInformation()) System.out.println("DEBUG: Utility thread " + this.getClass().getName() + " has completed " + (fTypeOfTheRefreshThatShouldBePerformed ? "a full refresh" : "an update check") + " of the SCM associations at " + DateUtils.getCurrentDateTimeAsTimestamp());
				}
			}
		}

		/**
		 * Returns true if the scheduled work cannot complete as desired, either because the thread is about to stop, or because an update check is running while a full refresh is pending.
		 */
		private boolean shouldBailOutWithoutCompletingWork(Boolean fTypeOfTheRefreshThatShouldBePerformed)
		{
			// Reads the pending field without locking. For example, while an update check is
			// running, a call to requestFullRefresh sets the field to TRUE and this returns true.
			// A running full refresh is never interrupted by a queued update check.
			return shouldStop() || (UPDATE_CHECK.equals(fTypeOfTheRefreshThatShouldBePerformed) && FULL_REFRESH.equals(this.m_fTypeOfTheNextRefreshThatShouldBePerformed));
		}

		/**
		 * Reads the ids of all SCM configurations. Database and application errors are logged and
		 * produce an empty array, so the caller processes no configurations.
		 */
		private int[] getSCMConfigurationIds(
			IDatabase db,
			Connection cn
		)
		{
			if (db == null) throw new NullPointerException("db must not be null");
			if (cn == null) throw new NullPointerException("cn must not be null");

			InMemoryResultSet rs = null;

			try
			{
				rs = SCM.getSCMConfigurations(db, cn);
			}
			catch (SQLException e)
			{
				this.getServletContext().log("Database error occurred whilst getting SCM configurations. Cache update has been abandoned due to an database error.", e);
			}
			catch (ApplicationException e)
			{
				this.getServletContext().log("Database error occurred whilst getting SCM configurations. Cache update has been abandoned due to an application error.", e);
			}

			// Reset transaction state.
			try
			{
				// The rollback closes the read transaction whether or not the query succeeded,
				// leaving the connection clean for the per-configuration work.
				db.rollback(cn);
			}
			catch (SQLException sqlEx)
			{
				this.getServletContext().log(sqlEx.getMessage(), sqlEx);
			}

			if (rs == null) return new int[0];

			// Re-format results.
			int[] iSCMConfigurationIds = new int[rs.getCountRows()];
			for (int iRowIndex = 0; iRowIndex < rs.getCountRows(); iRowIndex++)
			{
				// Relies on the ScmId column holding an Integer, which is then unboxed into the
				// int array.
				iSCMConfigurationIds[iRowIndex] = (Integer)rs.getObject(iRowIndex, "ScmId");
			}

			return iSCMConfigurationIds;
		}

		/**
		 * Processes one configuration. It reads the configuration's settings, obtains the plugin
		 * for its type, and walks the changesets after the stored marker, handing each one to
		 * updateAssociationsForChangeSet. Plugin, database and application errors are logged and
		 * recorded as a failure event, and then control returns so the next configuration can be
		 * processed.
		 */
		private void updateAssociationsForSingleSCM(
			IDatabase db,
			Connection cn,
			Boolean fTypeOfTheRefreshThatShouldBePerformed,
			Integer iSCMConfigurationId
		)
		{
			if (db == null) throw new NullPointerException("db must not be null");
			if (cn == null) throw new NullPointerException("cn must not be null");

			long nestedDebugTimeTraceHandle = TimeTrace.getStartTime();

			try
			{
				// Clear cache status, if that's what's requested.
				if (fTypeOfTheRefreshThatShouldBePerformed.equals(FULL_REFRESH))
				{
					// The existence check, the deletion and the marker reset happen together under
					// the export lock and are committed as one transaction. The scan below then
					// starts from SCM_LAST_CHECKED_TIMESTAMP_INITIAL_VALUE.
					synchronized (Export.EXPORT_DATABASE_EXCLUSION_LOCK)
					{
						if (!SCM.configurationExists(db, cn, iSCMConfigurationId))
						{
							this.getServletContext().log(
								"A " + (fTypeOfTheRefreshThatShouldBePerformed ? "full refresh" : "update check") +
								" of the SCM configuration with id \"" + iSCMConfigurationId + "\" " +
								"could not be performed; the SCM configuration no longer exists."
							);
							return;
						}
						SCM.deleteAllAssociationsForScm(db, cn, new Integer[] { iSCMConfigurationId });
						SCM.updateSCMConfigurationLastChecked(db, cn, iSCMConfigurationId, Constants.SCM_LAST_CHECKED_TIMESTAMP_INITIAL_VALUE);
						db.commit(cn);
					}
				}

				synchronized (this)
				{
					// The status becomes PROCESSING only after any full-refresh reset has been
					// committed.
					m_iThreadStatus = THREAD_STATUS_PROCESSING;
				}

				// Get associations information.
				InMemoryResultSet iInMemResultSet = SCM.getSCMConfiguration(db, cn, iSCMConfigurationId, false);

				// Reset transaction state.
				db.rollback(cn);

				String sType = (String)iInMemResultSet.getObject(0, "Type");
				String sName = (String)iInMemResultSet.getObject(0, "Name");
				String sExecutableLocation = (String)iInMemResultSet.getObject(0, "ExecutableLocation");
				String sServerAddress = (String)iInMemResultSet.getObject(0, "ServerAddress");
				String sUsername = (String)iInMemResultSet.getObject(0, "Username");
				String sPassword = (String)iInMemResultSet.getObject(0, "Password");
				// The marker may be null. The comparisons in updateAssociationsForChangeSet treat
				// null as older than any value.
				Long lLastChecked = (Long)iInMemResultSet.getObject(0, "LastChecked");

				if (DefaultServletContextListener.shouldShowDebugInformation()) System.out.println("DEBUG: Utility thread " + this.getClass().getName() + " has found SCM named: \"" + sName + "\" of type \"" + sType + ".");

				// Associate changesets with issues.
				ISCMPlugin iSCMPlugin = SCM.getPlugin(sType);
				if (iSCMPlugin == null)
				{
					this.getServletContext().log(
						"A " + (fTypeOfTheRefreshThatShouldBePerformed ? "full refresh" : "update check") +
						"of the SCM configuration \"" + sName + "\" could not be performed; the plugin \"" + sType + "\" was not available."
					);
					return;
				}

				ICloseableEnumeration iChangeSetEnumerator = null;
				try
				{
					ISCMPlugin.ISCMSystem iSCMSystem = iSCMPlugin.getInstanceOfSCMSystem(sExecutableLocation, sServerAddress, sUsername, sPassword);

					// The plugin enumerates changesets starting from the stored marker; how it
					// interprets that marker is up to the plugin.
					iChangeSetEnumerator = iSCMSystem.getEnumeratorForChangeSets(lLastChecked);
					long lMillisecondsAtLastConnectionRelease = System.currentTimeMillis();
					while (iChangeSetEnumerator.hasMoreElements())
					{
						// Checked before each changeset, so an abandoned run stops between
						// changesets. Each changeset's work is committed separately, so a later
						// run resumes from the last committed marker.
						if (shouldBailOutWithoutCompletingWork(fTypeOfTheRefreshThatShouldBePerformed))
						{
							if (DefaultServletContextListener.shouldShowDebugInformation() && shouldStop())
							{
								this.getServletContext().log("DEBUG: Utility thread " + this.getClass().getName() + " has been asked to stop its " + (fTypeOfTheRefreshThatShouldBePerformed ? "full refresh" : "update check") + " before it has been completed. Thread will start from this point when it is restarted.");
								// This break is reached only when debug output is on; otherwise
								// the unconditional break below ends the loop.
								break;
							}
							if (DefaultServletContextListener.shouldShowDebugInformation() && UPDATE_CHECK.equals(fTypeOfTheRefreshThatShouldBePerformed) && FULL_REFRESH.equals(m_fTypeOfTheNextRefreshThatShouldBePerformed)) TimeTrace.trace(nestedDebugTimeTraceHandle, "DEBUG: Utility thread " + this.getClass().getName() + " is abandoning an \"update check\" of the SCM configuration \"" + sName + "\" in favour of a waitng \"full refresh\" request, at " + DateUtils.getCurrentDateTimeAsTimestamp());
							break;
						}

						ChangeSet iChangeSet = (ChangeSet)iChangeSetEnumerator.nextElement();
						// The returned value becomes the marker passed with the next changeset, so
						// the marker advances through the enumeration.
						lLastChecked = this.updateAssociationsForChangeSet(db, cn, lLastChecked, fTypeOfTheRefreshThatShouldBePerformed, iChangeSet, iSCMSystem, iSCMConfigurationId, sExecutableLocation, sServerAddress, sUsername, sPassword);

						if (lLastChecked == null)
						{
							this.getServletContext().log(
								"A " + (fTypeOfTheRefreshThatShouldBePerformed ? "full refresh" : "update check") +
								" of the SCM configuration with id \"" + iSCMConfigurationId + "\" " +
								"could not be performed; the SCM configuration no longer exists."
							);
							break; // The SCM configuration has been deleted, trying to continue is more likely to cause problems than it is to do any good.
						}

						// Sleep to yield to other threads after we've exceeded the maximum expected running time for this thread.
						if ((lMillisecondsAtLastConnectionRelease + MAXIMUM_RUNNING_TIME) < System.currentTimeMillis())
						{
							try
							{
								if (DefaultServletContextListener.shouldShowDebugInformation()) this.getServletContext().log("DEBUG: Utility thread " + this.getClass().getName() + " has been looping over changesets for more than " + Long.toString(MAXIMUM_RUNNING_TIME) + " milliseconds. Thread will now sleep to give other threads a chance to acquire the database exclusion lock.");
								Thread.sleep(1000);
							}
							catch (InterruptedException e)
							{
								this.getServletContext().log("ERROR: Utility thread " + this.getClass().getName() + " unexpectedly interrupted during sleep(1000).");
								assert false;
							}
							lMillisecondsAtLastConnectionRelease = System.currentTimeMillis();
						}
					}
				}
				finally
				{
					if (iChangeSetEnumerator != null)
					{
						try
						{
							// The enumerator is closed in finally, so it is released on break,
							// return and exceptions alike.
							iChangeSetEnumerator.close();
						}
						catch (IOException e)
						{
							this.getServletContext().log(e.getMessage(), e);
						}
					}

				}
				if (DefaultServletContextListener.shouldShowDebugInformation()) TimeTrace.trace(nestedDebugTimeTraceHandle, "DEBUG: Utility thread " + this.getClass().getName() + " ended processing " + (fTypeOfTheRefreshThatShouldBePerformed ? "a full refresh" : "an update check") + " of the SCM configuration \"" + sName + "\" at " + DateUtils.getCurrentDateTimeAsTimestamp());

			}
			catch (SCMPluginException | IllegalStateException e)
			{
				this.getServletContext().log(
					"A " + (fTypeOfTheRefreshThatShouldBePerformed ? "full refresh" : "update check") +
					" of the SCM configuration id " + iSCMConfigurationId + " has been abandoned due to an plugin error. " +
					"The following error occurred:\n " + e.getMessage(),
					e
				);

				try
				{
					db.rollback(cn);
					logFailureInAuditTrail(db, cn, fTypeOfTheRefreshThatShouldBePerformed, e);
					db.commit(cn);
				}
				catch (SQLException e1)
				{
					this.getServletContext().log(e1.getMessage(), e1);
				}
			}
			catch (SQLException e)
			{
				this.getServletContext().log(
					"A " + (fTypeOfTheRefreshThatShouldBePerformed ? "full refresh" : "update check") +
					"of the SCM configuration " + iSCMConfigurationId + " has been abandoned due to an database error. " +
					"The following error occurred:\n " + e.getMessage(),
					e
				);

				try
				{
					db.rollback(cn);
					logFailureInAuditTrail(db, cn, fTypeOfTheRefreshThatShouldBePerformed, e);
					db.commit(cn);
				}
				catch (SQLException e1)
				{
					this.getServletContext().log(e1.getMessage(), e1);
				}
			}
			catch (ApplicationException e)
			{
				this.getServletContext().log(
					"A " + (fTypeOfTheRefreshThatShouldBePerformed ? "full refresh" : "update check") +
					"of the SCM configuration " + iSCMConfigurationId + " has been abandoned due to an application error. " +
					"The following error occurred:\n " + e.getMessage(),
					e
				);

				try
				{
					db.rollback(cn);
					logFailureInAuditTrail(db, cn, fTypeOfTheRefreshThatShouldBePerformed, e);
					db.commit(cn);
				}
				catch (SQLException e1)
				{
					this.getServletContext().log(e1.getMessage(), e1);
				}
			}
		}

		/**
		 * Records a FAILED event of the matching type. If Event.log throws ApplicationException,
		 * the original exception passed in is logged instead. SQLException propagates to the
		 * caller, which logs it.
		 */
		private void logFailureInAuditTrail(
			IDatabase db,
			Connection cn,
			Boolean fTypeOfTheRefreshThatShouldBePerformed,
			Exception exception
		) throws SQLException
		{
			try
			{
				Event.log(
					db,
					cn,
					Integer.valueOf(Constants.ADMIN_USER),
					fTypeOfTheRefreshThatShouldBePerformed ? EventType.EVENT_SCM_ASSOCATIONS_FULL_REFRESH_FAILED : EventType.EVENT_SCM_ASSOCATIONS_UPDATE_CHECK_FAILED,
					null,
					null,
					null,
					null,
					null
				);
			}
			catch (ApplicationException e)
			{
				this.getServletContext().log(exception.getMessage(), exception);
			}
		}

		/**
		 * @return the last checked value for the scm configuration, or null if the configuration no longer exists
		 */
		private Long updateAssociationsForChangeSet(
			IDatabase db,
			Connection cn,
			Long lLastChecked,
			Boolean fTypeOfTheRefreshThatShouldBePerformed,
			ChangeSet iChangeSet,
			ISCMPlugin.ISCMSystem iSCMSystem,
			Integer iSCMConfigurationId,
			String sExecutableLocation,
			String sServerAddress,
			String sUsername,
			String sPassword
		) throws ApplicationException, SQLException, SCMPluginException
		{
			if (db == null) throw new NullPointerException("db must not be null");
			if (cn == null) throw new NullPointerException("cn must not be null");

			long nestedDebugTimeTraceHandle = TimeTrace.getStartTime();

			// Get the candidate issue IDs by looking for issue IDs in the changeset comment.
			Matcher m = PATTERN_ISSUE_ID_IN_CHANGE_SET_COMMENT.matcher(iChangeSet.getComment());
			// Duplicate mentions collapse here. For example, "I123 and I123" yields one id.
			HashSet hsIssueIds = new HashSet(1); // This needs to be a HashSet, as we need unique entries.
			while (m.find()) hsIssueIds.add(Integer.valueOf(m.group(2)));

			try
			{
				if (shouldBailOutWithoutCompletingWork(fTypeOfTheRefreshThatShouldBePerformed))
				{
					db.rollback(cn);
					return lLastChecked;
				}

				// If there are no issue numbers in the comment, then skip fetching the changeset changes.
				if (hsIssueIds.size() == 0)
				{
					// When there are no candidate ids, the changeset is not stored and only the
					// marker is advanced. If the new value is not greater, control falls through;
					// the empty id set then means no changeset is created below.
					Long lNewLastChecked = iSCMSystem.getPlugin().getValueForLastCheckedColumn(iChangeSet.getChangeSetId(), iChangeSet.getSubmissionTimestamp());
					// Advances only forward. For example, with a stored 500, a changeset value of
					// 480 leaves the marker at 500.
					if (lLastChecked == null || lNewLastChecked.compareTo(lLastChecked) > 0)
					{
						synchronized (Export.EXPORT_DATABASE_EXCLUSION_LOCK)
						{
							// Returning null tells the caller that the configuration was deleted,
							// which stops its enumeration.
							if (!SCM.configurationExists(db, cn, iSCMConfigurationId)) return null;
							SCM.updateSCMConfigurationLastChecked(db, cn, iSCMConfigurationId, lNewLastChecked);
							db.commit(cn);
						}
						return lNewLastChecked;
					}
				}

				ICloseableEnumeration iChangeSetChangeEnumerator = null;
				HashSet hsAssociatedIssueIds;
				try
				{
					// The change enumerator is opened before the lock is taken, and the bail-out
					// check and rollback follow before the lock. Only the existence checks and the
					// inserts below run under the lock.
					iChangeSetChangeEnumerator = iSCMSystem.getEnumeratorForChangeSetChanges(iChangeSet.getChangeSetId());

					if (shouldBailOutWithoutCompletingWork(fTypeOfTheRefreshThatShouldBePerformed))
					{
						db.rollback(cn);
						return lLastChecked;
					}

					// Reset transaction state in case the plugin did anything that warrants resetting the transaction state.
					db.rollback(cn);

					// Synchronise with the export code.
					synchronized (Export.EXPORT_DATABASE_EXCLUSION_LOCK)
					{
						// End silently if the SCM configuration has been deleted.
						if (!SCM.configurationExists(db, cn, iSCMConfigurationId)) return null;

						// Keep only the candidate issue IDs that refer to existing issues.
						Iterator iIssueIdIterator;
						// Filters a copy so the iterator over the original set stays valid. Only
						// ids whose issues exist remain. For example, candidates {12, 345} with
						// only 345 existing leave {345}.
						for (iIssueIdIterator = hsIssueIds.iterator(), hsAssociatedIssueIds = new HashSet(hsIssueIds); iIssueIdIterator.hasNext();)
						{
							Integer iIssueId = (Integer)iIssueIdIterator.next();
							// Remove any issue IDs that don't exist
							if (!Issue.issueExists(db, cn, iIssueId))
							{
								hsAssociatedIssueIds.remove(iIssueId);
							}
						}

						// A changeset row is created only when it has at least one change and at
						// least one existing issue. Otherwise the only write is the marker update.
						if (iChangeSetChangeEnumerator.hasMoreElements() && hsAssociatedIssueIds.size() > 0)
						{
							// Register the changeset against the SCM configuration.
							Integer iScmInternalId = SCM.createChangeSet(
								db, cn, iSCMConfigurationId, iChangeSet.getChangeSetId(), iChangeSet.getComment(), iChangeSet.getSubmitter(), iChangeSet.getSubmissionTimestamp()
							);

							// Associate each file change with the changeset.
							ArrayList alPaths = new ArrayList(100);
							while (iChangeSetChangeEnumerator.hasMoreElements())
							{
								// Checked once per batch. The rollback discards the changeset row
								// and any batches already inserted, because nothing has been
								// committed since the rollback before the lock.
								if (shouldBailOutWithoutCompletingWork(fTypeOfTheRefreshThatShouldBePerformed))
								{
									db.rollback(cn);
									return lLastChecked;
								}
								alPaths.clear();
								// Paths are inserted in batches of up to 100. For example, 250
								// changes produce calls with 100, 100 and 50 paths.
								for (int iCount = 0; iChangeSetChangeEnumerator.hasMoreElements() && iCount < 100; iCount++)
								{
									Change iChange = (Change)iChangeSetChangeEnumerator.nextElement();
									alPaths.add(iChange.getDisplayPath());
								}
								SCM.createChangeSetChanges(db, cn, iScmInternalId, (String[])alPaths.toArray(new String[alPaths.size()]));
							}

							for (Iterator iIterator = hsAssociatedIssueIds.iterator(); iIterator.hasNext();)
							{
								Integer iIssueId = (Integer)iIterator.next();
								SCM.createIssueChangeSetAssociation(db, cn, iIssueId, iScmInternalId);
							}
						}

						Long lNewLastChecked = iSCMSystem.getPlugin().getValueForLastCheckedColumn(iChangeSet.getChangeSetId(), iChangeSet.getSubmissionTimestamp());
						if (lLastChecked == null || lNewLastChecked.compareTo(lLastChecked) > 0)
						{
							lLastChecked = lNewLastChecked;
							SCM.updateSCMConfigurationLastChecked(db, cn, iSCMConfigurationId, lLastChecked);
						}

						// A single commit makes the changeset, its paths, its issue links and the
						// new marker visible together.
						db.commit(cn);
					} // end synchronized(Export.EXPORT_DATABASE_EXCLUSION_LOCK)
				}
				finally
				{
					if (iChangeSetChangeEnumerator != null)
					{
						try
						{
							iChangeSetChangeEnumerator.close();
						}
						catch (IOException e)
						{
							this.getServletContext().log(e.getMessage());
						}
					}
				}
				// Alerts are raised only during update checks, so a full refresh that replays old
				// changesets does not raise them again. The alert call runs even when the
				// associated id set is empty, and it is committed separately after the lock is
				// released.
				if (!fTypeOfTheRefreshThatShouldBePerformed)
				{
					// Raise alerts for this event.
					Alert.raiseAlertsForIssueChangeSetAdded(
						db,
						cn,
						iSCMConfigurationId,
						iChangeSet.getChangeSetId(),
						(Integer[])hsAssociatedIssueIds.toArray(new Integer[hsAssociatedIssueIds.size()])
					);

					db.commit(cn);
				}
			}
			finally
			{
				if (DefaultServletContextListener.shouldShowDebugInformation()) TimeTrace.trace(nestedDebugTimeTraceHandle, "DEBUG: Utility thread " + this.getClass().getName() + " ended processing change set \"" + iChangeSet.getChangeSetId() + "\" at " + DateUtils.getCurrentDateTimeAsTimestamp());
			}
			// Returns the marker as updated inside the lock, or unchanged if it was not newer.
			return lLastChecked;
		}

		/**
		 * Synchronized on this thread, matching the writers of m_iThreadStatus.
		 */
		synchronized Integer getStatus()
		{
			return this.m_iThreadStatus;
		}
	}

	/**
	 * Protected by the class lock, since every static method that reads or writes it is static
	 * synchronized.
	 */
	private static UpdaterThread m_updaterThread = null;

	/**
	 * Start the SCMAssociationsUpdater thread; only one thread of this class can be started at a time.
	 */
	public static synchronized void startThread(ServletContext servletContext)
	{
		// Start the thread, if it isn't already running.
		if (m_updaterThread != null)
		{
			// A second start is rejected until stopThread has cleared the field.
			throw new IllegalStateException("Thread already started");
		}
		m_updaterThread = new UpdaterThread(servletContext);
		m_updaterThread.start();
	}

	/**
	 * Notify the thread with existing thread state information that it needs to stop.
	 */
	public static synchronized void stopThread()
	{
		if (m_updaterThread == null) return; // Not started or already stopped
		// Holds both the class lock and the worker's monitor while the thread exits. The field is
		// cleared only after that, so no request can reach a stopping worker.
		synchronized (m_updaterThread)
		{
			m_updaterThread.cancelAndWaitForExit();
			m_updaterThread = null;
		}
	}

	/**
	 * Requests the utility thread perform a full refresh of the cache.
	 */
	public static synchronized void requestFullRefresh()
	{
		if (m_updaterThread == null) throw new IllegalStateException("Cannot request full refresh unless the " + SCMAssociationsUpdater.class.getSimpleName() + " thread exists.");

		synchronized (m_updaterThread)
		{
			// Overwrites any pending update check. A running update check then sees FULL_REFRESH
			// through the volatile read and abandons its work.
			m_updaterThread.m_fTypeOfTheNextRefreshThatShouldBePerformed = FULL_REFRESH;
			m_updaterThread.notifyAll();
		}
	}

	/**
	 * Requests the utility thread perform a update check of the cache.
	 */
	public static synchronized void requestUpdateCheck()
	{
		if (m_updaterThread == null) throw new IllegalStateException("Cannot request update check unless the " + SCMAssociationsUpdater.class.getSimpleName() + " thread exists.");

		synchronized (m_updaterThread)
		{
			// Do nothing if a full refresh is already pending.
			if (!FULL_REFRESH.equals(m_updaterThread.m_fTypeOfTheNextRefreshThatShouldBePerformed))
			{
				m_updaterThread.m_fTypeOfTheNextRefreshThatShouldBePerformed = UPDATE_CHECK;
				m_updaterThread.notifyAll();
			}
		}
	}

	/**
	 * Returns the utility thread's status as one of the SCMAssociationsUpdater.THREAD_STATUS* constants.
	 */
	public static synchronized Integer getStatus()
	{
		// Throws when no worker exists. Null from a running worker means THREAD_STATUS_WAITING.
		if (m_updaterThread == null) throw new IllegalStateException("Cannot get thread status unless the " + SCMAssociationsUpdater.class.getSimpleName() + " thread exists.");

		return m_updaterThread.getStatus();
	}

	public final static Pattern PATTERN_ISSUE_ID_IN_CHANGE_SET_COMMENT = Pattern.compile("(?:^|\\W)(I(\\d{3,}))(?=(?:\\W|$))");
}
