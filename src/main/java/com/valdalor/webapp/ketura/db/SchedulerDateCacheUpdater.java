/*
 * Runs schedule-cache refreshes for projects on one background thread, fed by a deduplicated FIFO
 * queue of project ids. Callers start the worker with startThread, enqueue ids with
 * addProjectToRecacheQueue and stop it with stopThread; enqueueing while no worker exists throws
 * IllegalStateException. The worker sleeps on its own monitor until the queue holds an id, takes
 * the head, and refreshes that project while holding the class lock that is also Export's
 * exclusion lock. When getting a connection or the refresh fails, the id is put back at the tail
 * of the queue.
 */
package com.valdalor.webapp.ketura.db;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.servlet.DefaultServletContextListener;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.database.Export;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.servlet.ServletContext;

/**
 * Provides asynchronous recaching of the Scheduler Date Cache under control of a dedicated thread.
 * 
 */
public class SchedulerDateCacheUpdater {

	/**
	 * The single worker, or null before startThread and after stopThread; it is read and written
	 * under the SchedulerDateCacheUpdater class lock.
	 */
	private static UpdaterThread m_updaterThread = null;

	static class UpdaterThread extends ThreadWithWaitForExit {

		/**
		 * Pending project ids in FIFO order, guarded by this thread's own monitor;
		 * addProjectToRecacheQueue keeps each id at most once, and adding ALL_PROJECTS drops every
		 * entry queued before it.
		 */
		final LinkedList<Integer> m_llProjectsToRecacheQueue = new LinkedList<Integer>();
		
		UpdaterThread(ServletContext sc) {
			super(sc);
			setName(SchedulerDateCacheUpdater.class.getSimpleName());
		}

		@Override
		public void doWork() {

			while (!shouldStop()) {

				Integer projectToUpdate = null;
				// The empty check, the wait and the removal happen in one monitor hold, so a
				// notifyAll from addProjectToRecacheQueue cannot slip in between the check and
				// wait() and be lost.
				synchronized (this) {
					try {
						if (m_llProjectsToRecacheQueue.isEmpty()) {
							// Woken either by a new id or by cancelAndWaitForExit setting the stop
							// flag; a wake-up that still finds the queue empty leaves
							// projectToUpdate null, and the loop waits again.
							wait();
						}
					} catch (InterruptedException e) {
						getServletContext().log("ERROR: Utility thread unexpectedly interrupted during waitForExit().");
						assert false;
					}

					// Checked before taking an id, so ids still queued when a stop is requested
					// are left unprocessed.
					if (shouldStop()) {
						return;
					}
					
					if (!m_llProjectsToRecacheQueue.isEmpty()) {
						projectToUpdate = m_llProjectsToRecacheQueue.removeFirst();
					}
				}

				if (projectToUpdate != null) {
					assert SCHEDULER_DATE_CACHE_UPDATER_EXCLUSION_LOCK == Export.EXPORT_DATABASE_EXCLUSION_LOCK;
					//  lock against Export SQL if necessary
					synchronized (SCHEDULER_DATE_CACHE_UPDATER_EXCLUSION_LOCK) {
						// Runs outside the queue monitor, so producers can keep enqueueing,
						// including this method's own requeue calls, which take the class lock and
						// then this monitor.
						updateCachesForProject(projectToUpdate);
					}
				}

			}
		}

		/**
		 * Opens a connection, refreshes either every project or the one given, and closes the
		 * connection; an SQLException or ApplicationException re-adds the id at the queue's tail
		 * for a later pass.
		 */
		private void updateCachesForProject(Integer projectToUpdate) {
			if (DefaultServletContextListener.shouldShowDebugInformation()) {
				System.out.println("DEBUG: Utility thread "+getClass().getName()+" updating project scheduler cache for project id " + projectToUpdate.toString() + " at " + DateUtils.getCurrentDateTimeAsTimestamp());
			}

			IDatabase db = UnauthenticatedArticleServlet.getDatabase(getServletContext());
			Connection con = null;

			try {
				try {
					con = db.getConnection(AllProjectsSchedulerDateCacheTimer.class);
				} catch (SQLException e) {
					// Here con stays null, so after requeueing, the method returns at the null
					// check below with nothing to close.
					getServletContext().log("Couldn't get a database connection; requeing project "+projectToUpdate.toString(),e);
					addProjectToRecacheQueue(projectToUpdate);
				}

				if (con == null) {
					return;
				}

				// Compared with equals because ids arrive as boxed Integers; -1 selects the
				// refresh of every project.
				if (projectToUpdate.equals(ALL_PROJECTS)) {
					ProjectPlan.refreshScheduleCachesWithInitialRollbackAndFinalCommit(db,con);
				} else {
					ProjectPlan.refreshScheduleCachesWithInitialRollbackAndFinalCommit(db,con,projectToUpdate);
				}
				
			} catch (SQLException e) {
				getServletContext().log(e.getMessage());
				getServletContext().log("Requeing project "+projectToUpdate.toString());
				addProjectToRecacheQueue(projectToUpdate);
			} catch (ApplicationException e) {
				getServletContext().log(e.getMessage());
				getServletContext().log("Requeing project "+projectToUpdate.toString());
				addProjectToRecacheQueue(projectToUpdate);
			} finally {
				if (con != null) {
					try {
						db.close(con);
					} catch (SQLException e) {
						getServletContext().log(e.getMessage());
					}
				}
			}
			
			if (DefaultServletContextListener.shouldShowDebugInformation()) {
				System.out.println("DEBUG: Utility thread "+getClass().getName()+" finished updating project scheduler cache for project id " + projectToUpdate.toString() + " at " + DateUtils.getCurrentDateTimeAsTimestamp());
			}
		}
	}

	/**
	 * The class that owns and has exclusive access to the 
	 * scheduler date cache(s) being updated.
	 */
	public static final Class<Export> SCHEDULER_DATE_CACHE_UPDATER_EXCLUSION_LOCK = Export.EXPORT_DATABASE_EXCLUSION_LOCK;
	
	/**
	 * Starts the Scheduler Date Cache Updater thread.
	 * @param sc The servlet context.
	 * @throws IllegalStateException if the thread is already started.
	 */
	public synchronized static void startThread(ServletContext sc) {
		// Only one worker may exist at a time; a second call with no stopThread in between throws.
		if (m_updaterThread != null) {
			throw new IllegalStateException("Thread already started");
		}
		m_updaterThread = new UpdaterThread(sc);
		m_updaterThread.start();
	}

	/**
	 * Stops the Scheduler Date Cache Updater thread.
	 */
	public static void stopThread() {
		UpdaterThread updaterThread;
		// The class lock is released before waiting, because the worker's requeue path calls
		// addProjectToRecacheQueue, which needs that lock; holding it while the worker exits could
		// block both threads.
		synchronized (SchedulerDateCacheUpdater.class) {
			updaterThread = m_updaterThread;
			if (updaterThread == null) {
				return;
			}
		}
		synchronized (updaterThread) {
			updaterThread.cancelAndWaitForExit();
		}
		synchronized (SchedulerDateCacheUpdater.class) {
			// Cleared only if startThread has not installed a newer worker while this call was
			// waiting.
			if (m_updaterThread == updaterThread) {
				m_updaterThread = null;
			}
		}
	}

	/**
	 * Special value for the project id that causes all projects to be recached.
	 */
	public static final Integer ALL_PROJECTS = Integer.valueOf(-1);
	
	/**
	 * Adds a project to the queue of projects to be (re-)cached. This method must
	 * always return immediately.
	 * @param projectId The project to be cached.
	 * @throws IllegalStateException If the thread has not been initialized.
	 */
	public synchronized static void addProjectToRecacheQueue(Integer projectId) {
		if (m_updaterThread == null) {
			throw new IllegalStateException("Cannot add a project to the recache queue unless the ScheduleDateCacheUpdater thread exists.");
		}

		synchronized (m_updaterThread) {
			// Example: with queue [3, 5], adding 3 changes nothing and wakes nobody, adding 7
			// gives [3, 5, 7], and adding -1 gives [-1].
			if (projectId.equals(ALL_PROJECTS)) {
				clearRecacheQueue();
				m_updaterThread.m_llProjectsToRecacheQueue.addLast(ALL_PROJECTS);
			} else if (!m_updaterThread.m_llProjectsToRecacheQueue.contains(projectId)) {
				m_updaterThread.m_llProjectsToRecacheQueue.addLast(projectId);
			} else {
				//  project id is already queued
				return;
			}
			// Wakes the worker if it is waiting on its monitor for an id.
			m_updaterThread.notifyAll();
		}
	}
	
	/**
	 * Called from addProjectToRecacheQueue while both locks are already held; Java monitors are
	 * reentrant, so taking them again here does not block.
	 */
	private static synchronized void clearRecacheQueue() {
		if (m_updaterThread == null) {
			throw new IllegalStateException("Cannot clear the recache queue unless the ScheduleDateCacheUpdater thread exists.");
		}

		synchronized (m_updaterThread) {
			m_updaterThread.m_llProjectsToRecacheQueue.clear();
		}
	}

}
