package com.valdalor.webapp.ketura.db;

import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.servlet.DefaultServletContextListener;

import java.util.TimerTask;

import javax.servlet.ServletContext;

/**
 * Abstract base class for timer task classes that do work, where the work can be interrupted
 * by a method call and can only be called asynchronously.
 * 
 */
abstract class TimerTaskWithWaitForExit extends TimerTask {

	private final ServletContext m_sc;
	private boolean m_fIsRunning = false;

	public TimerTaskWithWaitForExit(ServletContext sc) {
		m_sc = sc;
	}

	/**
	 * Waits until any currently running execution of the task has finished.
	 */
	public final void cancelAndWaitForExit() {
		//  wait for the running task to exit itself
		synchronized (this) {
			// Returns at once if no execution is in progress. It does not call TimerTask.cancel(),
			// so later scheduled runs still happen unless the caller cancels them.
			while (m_fIsRunning) {
				try {
					wait();
				} catch (InterruptedException e) {
					m_sc.log("ERROR: Utility thread unexpectedly interrupted during waitForExit().");
					assert false;
				}
			}
		}
	}

	@Override
	public final void run() {

		//  signify that the thread is running
		synchronized (this) {
			// Set under the monitor so that a concurrent cancelAndWaitForExit sees it and blocks
			// until this execution ends.
			m_fIsRunning = true;
			notifyAll();
		}

		//  do the actual work
		try {
			if (DefaultServletContextListener.shouldShowDebugInformation()) {
				System.out.println("DEBUG: Utility timer task "+getClass().getName()+".doWork() started at " + DateUtils.getCurrentDateTimeAsTimestamp());
			}
			doWork();
			if (DefaultServletContextListener.shouldShowDebugInformation()) {
				System.out.println("DEBUG: Utility timer task "+getClass().getName()+".doWork() finished at " + DateUtils.getCurrentDateTimeAsTimestamp());
			}
		} finally {
			//  signify that the thread is no longer running
			synchronized (this) {
				// Cleared in finally so that cancelAndWaitForExit returns even when doWork throws.
				m_fIsRunning = false;
				notifyAll();
			}
		}

	}

	/**
	 * Override this method to do the actual work done by the thread.
	 */
	abstract void doWork();

	protected ServletContext getServletContext() {
		return m_sc;
	}
}
