package com.valdalor.webapp.ketura.db;

import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.servlet.DefaultServletContextListener;

import javax.servlet.ServletContext;

/**
 * Abstract base class for thread classes that do work, where the work can be interrupted
 * by a method call and can only be called asynchronously.
 * 
 */
abstract class ThreadWithWaitForExit extends Thread {

	private final ServletContext m_sc;
	private boolean m_fIsRunning = false;
	/**
	 * Set once by cancelAndWaitForExit and never cleared. doWork polls it through shouldStop() to
	 * end its loop.
	 */
	private volatile boolean m_fShouldStop = false;

	public ThreadWithWaitForExit(ServletContext sc) {
		m_sc = sc;
	}

	/**
	 * Asks the thread to stop. This method waits for the thread to exit.
	 */
	public final void cancelAndWaitForExit() {
		synchronized (this) {
			// The stop flag is only set once run() has marked the thread running; when not
			// running, this method returns without waiting.
			if (m_fIsRunning) {
				m_fShouldStop = true;
				// Wakes doWork if it is waiting on this same monitor.
				notifyAll();
			}

			//  now wait for the thread to exit itself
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
			m_fIsRunning = true;
			notifyAll();
		}

		//  do the actual work
		try {
			if (DefaultServletContextListener.shouldShowDebugInformation()) {
				System.out.println("DEBUG: Utility thread "+getClass().getName()+".doWork() started at " + DateUtils.getCurrentDateTimeAsTimestamp());
			}
			doWork();
			if (DefaultServletContextListener.shouldShowDebugInformation()) {
				System.out.println("DEBUG: Utility thread "+getClass().getName()+".doWork() finished at " + DateUtils.getCurrentDateTimeAsTimestamp());
			}
		} finally {
			//  signify that the thread is no longer running
			synchronized (this) {
				// Cleared in finally so that waiters are released even when doWork throws.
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

	protected boolean shouldStop() {
		return m_fShouldStop;
	}

}
