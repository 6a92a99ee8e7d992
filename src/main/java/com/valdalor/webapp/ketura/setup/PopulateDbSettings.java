/*
 * Holds setup settings as plain mutable state: integer counts kept private behind paired getters
 * and setters, a boolean flag, and three public string fields with no accessors that callers read
 * and write directly. No method checks or relates one value to another, so any int, zero or
 * negative included, is stored and returned exactly as given.
 */
package com.valdalor.webapp.ketura.setup;

public class PopulateDbSettings {
	private boolean m_fCreateExampleDatabase;

	private int m_iNumberOfComponents;

	private int m_iNumberOfIssuesPerMilestone;

	private int m_iNumberOfMilestonesPerProjectPlan;

	private int m_iNumberOfProjectPlans;

	private int m_iNumberOfTasksPerIssue;

	private int m_iNumberOfUsers;

	private int m_iNumberOfWorkEntriesPerTask;

	/**
	 * Public and without accessors, unlike the counts; nothing in this class sets or reads it, so
	 * it stays null until a caller assigns it.
	 */
	public String m_FilenameOfExampleDatabaseBackup;

	public String m_PathToSQLScriptDirectory;

	public String m_DatabaseName;
	
	/**
	 * Setting false here repeats the field's default; every count stays zero and every string
	 * stays null until assigned.
	 */
	public PopulateDbSettings() {
		m_fCreateExampleDatabase = false;
	}

	public int getNumberOfComponents() {
		return m_iNumberOfComponents;
	}

	public int getNumberOfIssuesPerMilestone() {
		return m_iNumberOfIssuesPerMilestone;
	}

	public int getNumberOfMilestonesPerProjectPlan() {
		return m_iNumberOfMilestonesPerProjectPlan;
	}

	public int getNumberOfProjectPlans() {
		return m_iNumberOfProjectPlans;
	}

	public int getNumberOfTasksPerIssue() {
		return m_iNumberOfTasksPerIssue;
	}

	public int getNumberOfUsers() {
		return m_iNumberOfUsers;
	}

	public int getNumberOfWorkEntriesPerTask() {
		return m_iNumberOfWorkEntriesPerTask;
	}

	public boolean getCreateExampleDatabase() {
		return (m_fCreateExampleDatabase);
	}

	public void setNumberOfComponents(int iNumberOfComponents) {
		m_iNumberOfComponents = iNumberOfComponents;
	}

	public void setNumberOfIssuesPerMilestone(int iNumberOfIssuesPerMilestone) {
		m_iNumberOfIssuesPerMilestone = iNumberOfIssuesPerMilestone;
	}

	public void setNumberOfMilestonesPerProjectPlan(
			int iNumberOfMilestonesPerProjectPlan) {
		m_iNumberOfMilestonesPerProjectPlan = iNumberOfMilestonesPerProjectPlan;
	}

	public void setNumberOfProjectPlans(int iNumberOfProjectPlans) {
		m_iNumberOfProjectPlans = iNumberOfProjectPlans;
	}

	public void setNumberOfTasksPerIssue(int iNumberOfTasksPerIssue) {
		m_iNumberOfTasksPerIssue = iNumberOfTasksPerIssue;
	}

	public void setNumberOfUsers(int iNumberOfUsers) {
		m_iNumberOfUsers = iNumberOfUsers;
	}

	public void setNumberOfWorkEntriesPerTask(int iNumberOfWorkEntriesPerTask) {
		m_iNumberOfWorkEntriesPerTask = iNumberOfWorkEntriesPerTask;
	}

	/**
	 * The flag's only setter; getCreateExampleDatabase returns whatever was last passed here.
	 */
	public void setCreateExampleDatabase(boolean fCreateDatabase) {
		m_fCreateExampleDatabase = fCreateDatabase;
	}

}
