/*
 * Prepares this webapp when its servlet context starts and tears it down when the context is
 * destroyed, building on the appserver's default listener. At startup it points Derby at its home
 * directory and error stream, loads the database Configuration before the base class builds the
 * database factory, refuses to continue when the stored schema version differs from the
 * DatabaseSchemaVersion init parameter, checks the signed withdrawn-licence file and starts the
 * background timer threads. It also registers the XML generator classes this webapp adds to the
 * base set. After class loading, only the synchronized start and stop methods change the static
 * flag m_fThreadsRunning, so every start must be matched by a stop before the next start. The
 * single-user and multi-user mode switches stop the threads before the database stops serving
 * connections, and restart them after resuming is attempted.
 */
package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.servlet.DefaultServletContextListener;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.appserver.xmlgen.Rollback;
import com.valdalor.appserver.xmlgen.XMLGeneratorRegistry;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.database.Configuration;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.db.AlertsTimer;
import com.valdalor.webapp.ketura.db.AllProjectsSchedulerDateCacheTimer;
import com.valdalor.webapp.ketura.db.DatabaseExportTimer;
import com.valdalor.webapp.ketura.db.DatabaseSnapshotsTimer;
import com.valdalor.webapp.ketura.db.EventListenersTimer;
import com.valdalor.webapp.ketura.db.SCMAssociationsCompleteRefreshTimer;
import com.valdalor.webapp.ketura.db.SCMAssociationsUpdateCheckTimer;
import com.valdalor.webapp.ketura.db.SCMAssociationsUpdater;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.licence.runtime.VerifySignature;
import com.valdalor.webapp.ketura.xmlgen.Application;
import com.valdalor.webapp.ketura.xmlgen.Favourites;
import com.valdalor.webapp.ketura.xmlgen.TrendsGraph;
import com.valdalor.webapp.ketura.xmlgen.User;
import com.valdalor.webapp.ketura.xmlgen.admin.AuditTrail;
import com.valdalor.webapp.ketura.xmlgen.admin.BackupFileList;
import com.valdalor.webapp.ketura.xmlgen.admin.ContactTypeList;
import com.valdalor.webapp.ketura.xmlgen.admin.ContactTypeOptions;
import com.valdalor.webapp.ketura.xmlgen.admin.CountryList;
import com.valdalor.webapp.ketura.xmlgen.admin.CountryOptions;
import com.valdalor.webapp.ketura.xmlgen.admin.DatabaseBackupSchedule;
import com.valdalor.webapp.ketura.xmlgen.admin.EventTypeOptions;
import com.valdalor.webapp.ketura.xmlgen.admin.GlobalData;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueSeverityTypeList;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueSeverityTypeOptions;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueStateTypeList;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueStateTypeOptions;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueType;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueTypeList;
import com.valdalor.webapp.ketura.xmlgen.admin.IssueTypeOptions;
import com.valdalor.webapp.ketura.xmlgen.admin.Licence;
import com.valdalor.webapp.ketura.xmlgen.admin.SCMIntegration;
import com.valdalor.webapp.ketura.xmlgen.admin.SCMIntegrations;
import com.valdalor.webapp.ketura.xmlgen.admin.SCMPluginOptions;
import com.valdalor.webapp.ketura.xmlgen.admin.SCMUpdaterThreadStatus;
import com.valdalor.webapp.ketura.xmlgen.admin.SCMWebInterfaceFields;
import com.valdalor.webapp.ketura.xmlgen.admin.SCMWebInterfaceOptions;
import com.valdalor.webapp.ketura.xmlgen.admin.StopList;
import com.valdalor.webapp.ketura.xmlgen.admin.UserOptions;
import com.valdalor.webapp.ketura.xmlgen.admin.YearOptions;
import com.valdalor.webapp.ketura.xmlgen.alerts.AlertList;
import com.valdalor.webapp.ketura.xmlgen.alerts.AlertListFeed;
import com.valdalor.webapp.ketura.xmlgen.alerts.HomePageAlerts;
import com.valdalor.webapp.ketura.xmlgen.alerts.IssueAlerts;
import com.valdalor.webapp.ketura.xmlgen.alerts.MilestoneAlerts;
import com.valdalor.webapp.ketura.xmlgen.component.Component;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentActivityByIssue;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentActivityByUser;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentActivityWorkDoneTotal;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentOptions;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentStatusByProject;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentStatusByProjectTotals;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentStatusByUser;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentStatusByUserTotals;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentVersionList;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentVersionOptions;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentVersionsSummary;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentsProgress;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentsProgressTotals;
import com.valdalor.webapp.ketura.xmlgen.component.IssueListForComponent;
import com.valdalor.webapp.ketura.xmlgen.component.IssueListForComponentTotals;
import com.valdalor.webapp.ketura.xmlgen.component.IssueStateTaskSetAssociationForComponent;
import com.valdalor.webapp.ketura.xmlgen.component.IssueStateTransitionsForComponent;
import com.valdalor.webapp.ketura.xmlgen.component.SelectedComponentsSummaries;
import com.valdalor.webapp.ketura.xmlgen.contact.Contact;
import com.valdalor.webapp.ketura.xmlgen.contact.ContactList;
import com.valdalor.webapp.ketura.xmlgen.contact.IssuesOfInterestToContact;
import com.valdalor.webapp.ketura.xmlgen.favourite.FavouriteComponents;
import com.valdalor.webapp.ketura.xmlgen.favourite.FavouriteIssues;
import com.valdalor.webapp.ketura.xmlgen.favourite.FavouriteMilestones;
import com.valdalor.webapp.ketura.xmlgen.favourite.FavouriteProjectPlans;
import com.valdalor.webapp.ketura.xmlgen.favourite.FavouriteTasks;
import com.valdalor.webapp.ketura.xmlgen.favourite.FavouriteUsers;
import com.valdalor.webapp.ketura.xmlgen.group.Group;
import com.valdalor.webapp.ketura.xmlgen.group.GroupList;
import com.valdalor.webapp.ketura.xmlgen.group.GroupOptions;
import com.valdalor.webapp.ketura.xmlgen.group.Permissions;
import com.valdalor.webapp.ketura.xmlgen.group.UsersForGroup;
import com.valdalor.webapp.ketura.xmlgen.issue.ActiveIssueStateTypeOptions;
import com.valdalor.webapp.ketura.xmlgen.issue.ComponentVersionOptionsForIssue;
import com.valdalor.webapp.ketura.xmlgen.issue.ContactsToAdd;
import com.valdalor.webapp.ketura.xmlgen.issue.InactiveIssueStateTypeOptions;
import com.valdalor.webapp.ketura.xmlgen.issue.Issue;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueActivityByUser;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueActivityByUserTotal;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueAddedTasks;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueAttachments;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueCommentHistory;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueContacts;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueContactsEmail;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueDescriptionDefault;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueDetails;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueEventHistory;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueEventTypeOptions;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueForPrinting;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueProjectPlanMilestoneList;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueSCMChanges;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueStartAndEndDates;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueStateTypeOptionsExcludingCurrentState;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueStateTypeOptionsForHomePageWorkJournal;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueTasks;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueTasksTotals;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueWorkJournal;
import com.valdalor.webapp.ketura.xmlgen.issue.IssuesForPrinting;
import com.valdalor.webapp.ketura.xmlgen.issue.IssuesSummaries;
import com.valdalor.webapp.ketura.xmlgen.issue.RelatedIssues;
import com.valdalor.webapp.ketura.xmlgen.issue.TaskSetCategoryOptions;
import com.valdalor.webapp.ketura.xmlgen.issue.TaskSets;
import com.valdalor.webapp.ketura.xmlgen.milestone.CurrentMilestoneOptions;
import com.valdalor.webapp.ketura.xmlgen.milestone.IssueList;
import com.valdalor.webapp.ketura.xmlgen.milestone.IssueListTotals;
import com.valdalor.webapp.ketura.xmlgen.milestone.IssuesOfMilestones;
import com.valdalor.webapp.ketura.xmlgen.milestone.IssuesOfOtherMilestonesOfProjectPlan;
import com.valdalor.webapp.ketura.xmlgen.milestone.Milestone;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneIssuesCost;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneList;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneOptionsForPlannedTasks;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneOptionsForWorkJournal;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneSCMChanges;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneStatus;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneStatusTotal;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneSummaryData;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneUserActivity;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneUserActivityTotal;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneWorkEffortData;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestonesForComparison;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestonesOptions;
import com.valdalor.webapp.ketura.xmlgen.projectplan.AlternativeForProjectPlanList;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ConflictingIssuesIfGivenProjectIsMadeActive;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlan;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanAllocationGraph;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanCurrentMilestone;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanIssuesCost;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanList;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanListForGanttChart;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanMilestoneOptions;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanMilestones;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanOptionsForWorkJournal;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanPercentAllocatedWorkDoneOfAUser;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanStatus;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanStatusTotal;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanSummaryData;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanUserActivity;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanUserActivityTotal;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanWorkEffortData;
import com.valdalor.webapp.ketura.xmlgen.search.SearchResultStatus;
import com.valdalor.webapp.ketura.xmlgen.search.SearchResults;
import com.valdalor.webapp.ketura.xmlgen.task.CurrentTaskOptions;
import com.valdalor.webapp.ketura.xmlgen.task.Task;
import com.valdalor.webapp.ketura.xmlgen.task.TaskListTotals;
import com.valdalor.webapp.ketura.xmlgen.task.TasksInProgress;
import com.valdalor.webapp.ketura.xmlgen.task.TasksInProgressTotals;
import com.valdalor.webapp.ketura.xmlgen.task.TasksNonPendingPlanned;
import com.valdalor.webapp.ketura.xmlgen.task.TasksNonPendingPlannedTotals;
import com.valdalor.webapp.ketura.xmlgen.task.TasksPending;
import com.valdalor.webapp.ketura.xmlgen.task.TasksPendingTotals;
import com.valdalor.webapp.ketura.xmlgen.task.TasksSummaries;
import com.valdalor.webapp.ketura.xmlgen.user.AvailabilityFollowedByAllUsers;
import com.valdalor.webapp.ketura.xmlgen.user.CalendarControl;
import com.valdalor.webapp.ketura.xmlgen.user.EventNotificationsForUserId;
import com.valdalor.webapp.ketura.xmlgen.user.UserActivityByComponent;
import com.valdalor.webapp.ketura.xmlgen.user.UserActivityByComponentTotal;
import com.valdalor.webapp.ketura.xmlgen.user.UserActivityByIssue;
import com.valdalor.webapp.ketura.xmlgen.user.UserActivityByIssueTotal;
import com.valdalor.webapp.ketura.xmlgen.user.UserActivityByProjectPlan;
import com.valdalor.webapp.ketura.xmlgen.user.UserActivityByProjectPlanTotal;
import com.valdalor.webapp.ketura.xmlgen.user.UserAllocation;
import com.valdalor.webapp.ketura.xmlgen.user.UserCalendar;
import com.valdalor.webapp.ketura.xmlgen.user.UserContact;
import com.valdalor.webapp.ketura.xmlgen.user.UserDailyWorkingHours;
import com.valdalor.webapp.ketura.xmlgen.user.UserList;
import com.valdalor.webapp.ketura.xmlgen.user.UserTimeOff;
import com.valdalor.webapp.ketura.xmlgen.user.UserTimeOffTotal;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournal;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournalForOwnActivity;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournalForOwnActivityTotal;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournalTotal;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * This class performs extra initialization operations.
 */
public class ApplicationServletContextListener extends DefaultServletContextListener {

/**
 * A flag that indicates whether the timer threads are running.
 */
private static boolean m_fThreadsRunning;

static {
	// No threads are running when the class loads, so the first startUtilityThreads call succeeds,
	// while a stopUtilityThreads call before any start throws IllegalStateException.
	m_fThreadsRunning = false;
}

//===========================================================================

/**
 * Loads the database configuration, initializes the database factory and checks the database schema version.
 *
 * @param sc The ServletContext.
 */
@Override
protected void initializeDatabaseFactory(ServletContext sc) {
	// The configuration must be loaded before the base factory is initialized, because the
	// getDatabaseURL, getDatabaseClassName, getDatabaseUser and getDatabasePassword overrides
	// below all read Configuration.isNormalDatabaseCurrent.
	try {
		// Reads the database configuration through the ServletContext and stores it in the shared
		// Configuration object, where the database getters read it later.
		Configuration.getConfiguration().load(sc);
	} catch (ApplicationException ae) {
		// A load failure is logged but not rethrown, so the base factory initialization still runs
		// with whatever state Configuration holds.
		sc.log("Unload to load database configuration.", ae);
		// With assertions enabled this throws AssertionError and stops initialization. With
		// assertions disabled it does nothing and execution continues.
		assert false;
	}
	
	// Lets the default listener set up the database factory. The schema check below runs only
	// afterwards because it fetches its database through
	// UnauthenticatedArticleServlet.getDatabase.
	super.initializeDatabaseFactory(sc);
	
	// Throws RuntimeException on any mismatch or database error, so a failed check aborts this
	// method and stops the startup step that called it.
	checkDatabaseSchemaVersion(sc);
}

//===========================================================================

/**
 * Checks that the stored database schema version matches the version the bound codebase depends upon.  If it does
 * not, we will abort initialization.
 * 
 * @param sc The ServletContext.
 */
private void checkDatabaseSchemaVersion(ServletContext sc) {
	// Uses the database object held for this ServletContext. The base initialization above has to
	// have run first for this to return a usable value.
	final IDatabase database = UnauthenticatedArticleServlet.getDatabase(sc);
	// Starts as null so the finally block below always has a variable to close, and so a null
	// result from getConnection can be detected.
	Connection conn = null;
	
	// Failure to get a connection is treated as fatal. It is logged on the context and rethrown
	// unchecked, with the SQLException as its cause.
	try {
		// The utility class is written fully qualified, since only the database Configuration
		// class from that package is imported.
		conn = com.valdalor.webapp.ketura.api.database.Utils.getConnection(database);
	} catch (SQLException se) {
		// The message is logged before the throw, so it appears in the container log even if the
		// caller handles the RuntimeException without logging it.
		sc.log("SQLException occurred when attempting to get database connection for schema version check.", se);
		throw new RuntimeException("SQLException occurred when attempting to get database connection for schema version check.", se);
	}
	
	// getConnection may return null without throwing. Continuing in that case would fail later
	// inside the property lookup, so it is rejected here with its own message.
	if (conn == null) {
		sc.log("Could not get database connection for schema version check.");
		throw new RuntimeException("Could not get database connection for schema version check.");
	}
	
	// The try/finally returns the connection to the database on every path, including a version
	// mismatch and a failed lookup.
	try {
		// The DatabaseSchemaVersion init parameter must be set, because equals is called on it
		// below. A missing parameter makes that call throw NullPointerException.
		String sCodebaseSchemaVersion = sc.getInitParameter("DatabaseSchemaVersion");
		
		// SQLException and ApplicationException from the lookup are caught separately so that each
		// logged message names the exception type.
		try {
			// Reads the DatabaseSchemaVersion global property through the cached lookup, using the
			// connection opened above.
			String sDatabaseSchemaVersion = GlobalProperty.getGlobalPropertyCached(database, conn, "DatabaseSchemaVersion");
			
			// The comparison is exact string equality. For example, an init parameter of "12"
			// matches only a stored "12", and a stored "11", "12 " or null all count as a mismatch
			// and abort startup.
			if (!sCodebaseSchemaVersion.equals(sDatabaseSchemaVersion)) {
				sc.log("The database schema versions do not match.");
				// This RuntimeException leaves the inner try block, so the finally block still
				// closes the connection before it propagates.
				throw new RuntimeException("The database schema versions do not match.");
			}
			
		} catch (SQLException se) {
			// An SQL failure while reading the stored version is fatal, just like a mismatch, and
			// the SQLException is kept as the cause.
			sc.log("SQLException occurred when getting the schema version that is stored in the database.", se);
			throw new RuntimeException("SQLException occurred when getting the schema version that is stored in the database.", se);
		} catch (ApplicationException ae) {
			// An ApplicationException from the property lookup is converted in the same way,
			// logged and wrapped unchecked with its cause.
			sc.log("ApplicationException occurred when getting the schema version that is stored in the database.", ae);
			throw new RuntimeException("ApplicationException occurred when getting the schema version that is stored in the database.", ae);
		}
	} finally {
		// Closing can itself fail. That failure is logged and turned into a RuntimeException,
		// which propagates in place of any exception already leaving the try block.
		try {
			// Hands the connection obtained above back to the same database object that supplied
			// it.
			database.close(conn);
		} catch (SQLException se) {
			// The log call carries the SQLException, so its details reach the container log.
			sc.log("SQLException occurred when attempting to close the database connection after schema version check.", se);
			throw new RuntimeException("SQLException occurred when attempting to close the database connection after schema version check.");
		}
	}
}

//===========================================================================

/**
 * Initializes this ServletContextListener.
 *
 * @param sce The ServletContextEvent.
 */
@Override
public void contextInitialized(ServletContextEvent sce) {
	// Both Derby system properties are set before the base initialization runs, so an embedded
	// Derby engine that boots during or after it reads these values.
	try {
		// derby.system.home is the directory where embedded Derby looks for its databases and its
		// properties file. Here it is an absolute path computed from the ServletContext.
		System.setProperty("derby.system.home", com.valdalor.webapp.ketura.api.database.Utils.getAbsolutePathToDerbySystemHomeDirectory(sce.getServletContext()));
		// derby.stream.error.method names a public static method that Derby calls to obtain the
		// OutputStream for its error log. The value must stay a fully qualified Class.method name.
		System.setProperty("derby.stream.error.method", "com.valdalor.webapp.ketura.api.database.Utils.getDerbyErrorStream");
	} catch (Exception e) {
		sce.getServletContext().log("Unable to determine the absolution path to Derby's system home directory.", e);
		// Only takes effect with assertions enabled. Otherwise startup continues without the Derby
		// properties.
		assert false;
	}

	// This must be resolved before the base initialization because doContextInitialized receives
	// the serializer Class object rather than its name.
	Class<?> userPropertiesSerializerClass = null;
	
	// The class name is supplied by the inherited getUserPropertiesSerializerClassName. The class
	// is loaded here but not instantiated.
	try {
		userPropertiesSerializerClass = Class.forName(getUserPropertiesSerializerClassName(sce));
	} catch (ClassNotFoundException cnfe) {
		// A name that cannot be resolved aborts startup with IllegalArgumentException. The name is
		// looked up again to build the message.
		throw new IllegalArgumentException("Class " +
										   getUserPropertiesSerializerClassName(sce) +
										   " must implement IUserPropertiesSerializer.");
	}
	
	// Runs the default listener's startup with the resolved serializer class. The licence check
	// and thread start below happen only if this returns normally.
	super.doContextInitialized(sce, userPropertiesSerializerClass);
	
	// Verify signature of binary file containing hashes of withdrawn licences.
	
	verifySignatureOfBinaryFileContainingHashesOfWithdrawnLicences(sce);
	
	// Start utility threads, referencing the Permission class beforehand.
	
	Permission.class.getName();
	
	// Starts the threads last, so a RuntimeException from the base initialization or from the
	// licence-file check above means no threads are started.
	startUtilityThreads(sce.getServletContext());
}

//===========================================================================

/**
 * Shut down the webapp.
 *
 * @param sce The ServletContextEvent.
 */
@Override
public void contextDestroyed(ServletContextEvent sce) {
	// The threads may already be stopped, for example after
	// putSystemInSingleUserModeAndFreeDatabaseConnections, in which case stopUtilityThreads
	// throws.
	try {
		// Stops the threads before the base shutdown runs.
		stopUtilityThreads(sce.getServletContext());
	} catch (IllegalStateException e) {
		// Only IllegalStateException is caught and logged, so that the base shutdown below still
		// runs when the threads were not running.
		sce.getServletContext().log("Couldn't stop utility threads.", e);
	}
	
	// Runs after the thread stop whether or not that stop threw IllegalStateException.
	super.contextDestroyed(sce);
}

//===========================================================================

/**
 * Registers classes for generating XML.
 *
 * @param sce The ServletContextEvent.
 */
@Override
protected void registerXMLGenerators(ServletContextEvent sce) {
	// The base generators are registered first, and this webapp's classes are added afterwards.
	super.registerXMLGenerators(sce);
	
	// Every exception from registration is caught and logged here, so a registration failure never
	// stops context startup.
	try {
		// The registry is obtained through the inherited accessor for this context.
		XMLGeneratorRegistry reg = getXMLGeneratorRegistry(sce);

		// Registers this webapp's Application class under the appserver's Application class name,
		// rather than under its own class name.
		reg.register("com.valdalor.appserver.xmlgen.Application", Application.class);

		// Classes whose simple names clash with an import are written fully qualified here:
		// user.User against xmlgen.User, issue.IssueStateTypeOptions against
		// admin.IssueStateTypeOptions, and issue.ComponentVersionList against
		// component.ComponentVersionList.
		reg.register(new Class[] {
			Rollback.class,
			Permissions.class,
			User.class,
			ContactTypeList.class,
			CountryList.class,
			ContactTypeOptions.class,
			CountryOptions.class,
			IssueSeverityTypeOptions.class,
			IssueStateTypeOptions.class,
			IssueTypeOptions.class,
			EventTypeOptions.class,
			IssueSeverityTypeList.class,
			IssueStateTypeList.class,
			IssueTypeList.class,
			UserOptions.class,
			GlobalData.class,
			StopList.class,
			BackupFileList.class,
			Group.class,
			GroupOptions.class,
			UsersForGroup.class,
			Contact.class,
			GroupList.class,
			IssuesOfInterestToContact.class,
			ContactList.class,
			UserList.class,
			com.valdalor.webapp.ketura.xmlgen.user.User.class,
			UserContact.class,
			UserCalendar.class,
			UserAllocation.class,
			CalendarControl.class,
			UserDailyWorkingHours.class,
			AvailabilityFollowedByAllUsers.class,
			ActiveIssueStateTypeOptions.class,
			ComponentOptions.class,
			UserActivityByIssue.class,
			UserActivityByProjectPlan.class,
			UserActivityByComponent.class,
			TasksPending.class,
			TasksNonPendingPlanned.class,
			TasksNonPendingPlannedTotals.class,
			TaskListTotals.class,
			TasksPendingTotals.class,
			TasksInProgress.class,
			TasksInProgressTotals.class,
			TasksSummaries.class,
			CurrentTaskOptions.class,
			WorkJournal.class,
			WorkJournalTotal.class,
			WorkJournalForOwnActivity.class,
			WorkJournalForOwnActivityTotal.class,
			Issue.class,
			IssueStartAndEndDates.class,
			IssueAttachments.class,
			Task.class,
			ContactsToAdd.class,
			ComponentVersionOptionsForIssue.class,
			ComponentVersionOptions.class,
			IssueForPrinting.class,
			IssuesForPrinting.class,
			IssueCommentHistory.class,
			TaskSets.class,
			IssueContacts.class,
			IssueContactsEmail.class,
			RelatedIssues.class,
			IssueTasks.class,
			IssueTasksTotals.class,
			IssueActivityByUser.class,
			IssueActivityByUserTotal.class,
			IssueWorkJournal.class,
			Component.class,
			IssueStateTransitionsForComponent.class,
			ComponentVersionList.class,
			SelectedComponentsSummaries.class,
			ComponentVersionOptions.class,
			IssueStateTaskSetAssociationForComponent.class,
			ComponentsProgressTotals.class,
			ComponentStatusByUserTotals.class,
			ComponentsProgress.class,
			ComponentActivityWorkDoneTotal.class,
			ComponentActivityByUser.class,
			ComponentActivityByIssue.class,
			ComponentStatusByUser.class,
			IssueListForComponent.class,
			ComponentVersionsSummary.class,
			IssueListForComponentTotals.class,
			InactiveIssueStateTypeOptions.class,
			ActiveIssueStateTypeOptions.class,
			AuditTrail.class,
			EventNotificationsForUserId.class,
			IssueEventTypeOptions.class,
			SearchResults.class,
			SearchResultStatus.class,
			IssueEventHistory.class,
			FavouriteIssues.class,
			FavouriteComponents.class,
			FavouriteTasks.class,
			FavouriteProjectPlans.class,
			FavouriteMilestones.class,
			FavouriteUsers.class,
			Favourites.class,
			ProjectPlanList.class,
			ProjectPlan.class,
			ProjectPlanIssuesCost.class,
			ProjectPlanMilestones.class,
			Milestone.class,
			IssueType.class,
			IssueList.class,
			IssueListTotals.class,
			MilestonesOptions.class,
			CurrentMilestoneOptions.class,
			MilestoneOptionsForPlannedTasks.class,
			ProjectPlanUserActivity.class,
			ProjectPlanUserActivityTotal.class,
			IssuesOfOtherMilestonesOfProjectPlan.class,
			MilestonesForComparison.class,
			MilestoneStatus.class,
			MilestoneStatusTotal.class,
			AlternativeForProjectPlanList.class,
			IssueProjectPlanMilestoneList.class,
			UserTimeOff.class,
			UserTimeOffTotal.class,
			MilestoneUserActivity.class,
			DatabaseBackupSchedule.class,
			IssuesSummaries.class,
			MilestoneUserActivityTotal.class,
			MilestoneIssuesCost.class,
			TaskSetCategoryOptions.class,
			YearOptions.class,
			MilestoneSummaryData.class,
			MilestoneWorkEffortData.class,
			ProjectPlanStatus.class,
			ProjectPlanMilestoneOptions.class,
			ProjectPlanStatusTotal.class,
			ProjectPlanSummaryData.class,
			ProjectPlanWorkEffortData.class,
			IssuesOfMilestones.class,
			ComponentStatusByProject.class,
			ComponentStatusByProjectTotals.class,
			com.valdalor.webapp.ketura.xmlgen.issue.IssueStateTypeOptions.class,
			UserActivityByProjectPlanTotal.class,
			ProjectPlanListForGanttChart.class,
			ProjectPlanAllocationGraph.class,
			ProjectPlanPercentAllocatedWorkDoneOfAUser.class,
			IssueDescriptionDefault.class,
			TrendsGraph.class,
			UserActivityByComponentTotal.class,
			UserActivityByIssueTotal.class,
			ConflictingIssuesIfGivenProjectIsMadeActive.class,
			MilestoneList.class,
			Licence.class,
			com.valdalor.webapp.ketura.xmlgen.issue.ComponentVersionList.class,
			IssueDetails.class,
			IssueAlerts.class,
			MilestoneAlerts.class,
			HomePageAlerts.class,
			AlertList.class,
			ProjectPlanCurrentMilestone.class,
			IssueStateTypeOptionsExcludingCurrentState.class,
			AlertListFeed.class,
			SCMIntegrations.class,
			SCMIntegration.class,
			SCMPluginOptions.class,
			IssueSCMChanges.class,
			SCMWebInterfaceOptions.class,
			SCMWebInterfaceFields.class,
			SCMUpdaterThreadStatus.class,
			MilestoneSCMChanges.class,
			IssueAddedTasks.class,
			MilestoneOptionsForWorkJournal.class,
			IssueStateTypeOptionsForHomePageWorkJournal.class,
			ProjectPlanOptionsForWorkJournal.class
		});
	} catch (Exception e) {
		// The failure is logged with its exception, and the listener continues without the
		// generators that were not registered.
		sce.getServletContext().log("Could not register XML generation classes.", e);
	}
}

//===========================================================================

/**
 * Stops all of the utility threads.
 *
 * @param sc The ServletContext.
 * @throws IllegalStateException if the utility threads are not currently running.
 */
public static synchronized void stopUtilityThreads(ServletContext sc) {
	// A stop without a matching start is rejected. contextDestroyed relies on this
	// IllegalStateException and catches it.
	if (!m_fThreadsRunning) {
		throw new IllegalStateException("Threads are not currently running.");
	}
	
	// Nine threads are stopped in this order. SchedulerDateCacheUpdater is stopped after
	// AllProjectsSchedulerDateCacheTimer, and SCMAssociationsUpdater after both SCM timers, which
	// is the reverse of the start order for those groups.
	DatabaseExportTimer.stopThread();
	AllProjectsSchedulerDateCacheTimer.stopThread();
	SchedulerDateCacheUpdater.stopThread();
	DatabaseSnapshotsTimer.stopThread();
	AlertsTimer.stopThread();
	SCMAssociationsUpdateCheckTimer.stopThread();
	SCMAssociationsCompleteRefreshTimer.stopThread();
	SCMAssociationsUpdater.stopThread();
	// EventListenersTimer is started last and also stopped last.
	EventListenersTimer.stopThread();
	
	// Cleared only after all nine stop calls return. If one of them throws, the flag stays true,
	// and a later start is refused.
	m_fThreadsRunning = false;
}

//===========================================================================

/**
 * Starts all of the utility threads.
 *
 * @param sc The ServletContext.
 * @throws IllegalStateException if the utility threads are already running.
 * @throws NullPointerException if <code>sc</code> is <code>null</code>.
 */
public static synchronized void startUtilityThreads(ServletContext sc) {
	// Checked before the null test, so calling this while the threads already run throws
	// IllegalStateException even when sc is null.
	if (m_fThreadsRunning) {
		throw new IllegalStateException("Threads are already running.");
	}
	
	// Rejects null explicitly before any thread is started, because every startThread call below
	// receives sc.
	if (sc == null) {
		throw new NullPointerException("sc cannot be null.");
	}
	
	// DatabaseSnapshotsTimer is started first and stopped fourth by stopUtilityThreads.
	DatabaseSnapshotsTimer.startThread(sc);
	// SchedulerDateCacheUpdater is started before AllProjectsSchedulerDateCacheTimer on the next
	// line. stopUtilityThreads stops them in the opposite order.
	SchedulerDateCacheUpdater.startThread(sc);
	AllProjectsSchedulerDateCacheTimer.startThread(sc);
	DatabaseExportTimer.startThread(sc);
	AlertsTimer.startThread(sc);
	// SCMAssociationsUpdater is started before the two SCM timers that follow and stopped after
	// them in stopUtilityThreads.
	SCMAssociationsUpdater.startThread(sc);
	SCMAssociationsCompleteRefreshTimer.startThread(sc);
	SCMAssociationsUpdateCheckTimer.startThread(sc);
	// When this webapp adds a new thread, it needs a matching stopThread call in
	// stopUtilityThreads, or the flag will no longer reflect every running thread.
	EventListenersTimer.startThread(sc);
	
	// Set only after all nine start calls return. If one of them throws, the flag stays false even
	// though the earlier threads are running.
	m_fThreadsRunning = true;
}

//===========================================================================

/**
 * Puts the system back in multi-user mode, invalidates sessions with bound UserProperties objects and starts the
 * utility threads.
 *
 * @param sc The ServletContext.
 * @param fInMultiUserMode Passed on to <code>resumeServingDatabaseConnectionsIfNecessary</code>.
 * @throws ApplicationException if the service is terminating.
 * @throws SQLException if a database error occurs.
 */
public static void putSystemInMultiUserMode(ServletContext sc, boolean fInMultiUserMode)
			throws ApplicationException, SQLException {
	// Refuses to switch modes while the service is terminating, by throwing ApplicationException
	// with code -4 before anything else changes.
	if (UnauthenticatedArticleServlet.isServiceTerminating(sc)) {
		// The check comes first, so during termination no sessions are invalidated and no threads
		// are started.
		throw new ApplicationException(-4);
	}
	
	// The finally block runs whether resuming succeeds or throws, so sessions are invalidated and
	// threads restarted either way.
	try {
		// The flag is passed through unchanged. Whether connections are actually resumed is
		// decided by resumeServingDatabaseConnectionsIfNecessary.
		resumeServingDatabaseConnectionsIfNecessary(UnauthenticatedArticleServlet.getDatabase(sc), fInMultiUserMode);
	} finally {
		// Wipe the bound UserProperties objects.
		
		UserProperties.invalidateAllSessionsWithBoundUserPropertiesObjects();
		
		// The threads must be stopped when this is called. If they are running,
		// startUtilityThreads throws IllegalStateException, which replaces any exception from the
		// try block.
		startUtilityThreads(sc);
	}
}

//===========================================================================

/**
 * Puts the system in single-user mode and stops the utility threads.
 *
 * @param sc The ServletContext.
 * @return The result of <code>stopServingDatabaseConnectionsAndFreeAnyPooled</code>.
 */
public static boolean putSystemInSingleUserModeAndFreeDatabaseConnections(ServletContext sc) throws ApplicationException {
	// Stops the threads first. If they are already stopped, IllegalStateException is thrown and
	// the database connections are left untouched.
	stopUtilityThreads(sc);
	// Returns the inherited method's result for this context's database. This call happens only
	// after all threads have been stopped.
	return stopServingDatabaseConnectionsAndFreeAnyPooled(UnauthenticatedArticleServlet.getDatabase(sc));
}

//===========================================================================

/**
 * Verifies the signature of the signed binary file that contains the hashes of withdrawn licences.
 * @param sce The ServletContextEvent.
 */
private static void verifySignatureOfBinaryFileContainingHashesOfWithdrawnLicences(ServletContextEvent sce) {
	// The boolean returned by the check is not used here. Only an ApplicationException from the
	// check stops startup.
	try {
		// Checks the signature of the withdrawn-licence hash file found through the
		// ServletContext.
		VerifySignature.isSignatureOfBinaryFileContainingHashesOfWithdrawnLicencesValid(sce.getServletContext());
	} catch (ApplicationException ae) {
		// The failure is logged on the context before the exception is wrapped.
		sce.getServletContext().log("ApplicationException occurred when attempting to verify signature of binary file containing hashes of withdrawn licences is valid.", ae);
		// Turns the checked exception into a RuntimeException, so contextInitialized never reaches
		// startUtilityThreads.
		throw new RuntimeException("ApplicationException occurred when attempting to verify signature of binary file containing hashes of withdrawn licences is valid.", ae);
	}
}

//===========================================================================

/**
 * Returns the URL of the current database.
 *
 * @param sc The ServletContext.
 * @return The database URL.
 */
@Override
protected String getDatabaseURL(ServletContext sc) {
	// The same Configuration flag is tested as in the three getters below, so the URL, class name,
	// user and password all come from either the normal parameter set or the Example-prefixed set,
	// as long as the flag does not change between calls.
	return Configuration.getConfiguration().isNormalDatabaseCurrent() ?
			sc.getInitParameter("DatabaseURL") : sc.getInitParameter("ExampleDatabaseURL");
}

//===========================================================================

/**
 * Returns the name of the class that will be dynamically loaded to override the functionality of the database
 * component.
 *
 * @param sc The ServletContext.
 * @return The database class name.
 */
@Override
protected String getDatabaseClassName(ServletContext sc) {
	// With the normal database current, this returns the DatabaseClassName parameter. Otherwise it
	// returns ExampleDatabaseClassName. A missing parameter yields null from getInitParameter.
	return Configuration.getConfiguration().isNormalDatabaseCurrent() ?
			sc.getInitParameter("DatabaseClassName") : sc.getInitParameter("ExampleDatabaseClassName");
}

//===========================================================================

/**
 * Returns the name of the database user.
 *
 * @param sc The ServletContext.
 * @return The database user.
 */
@Override
protected String getDatabaseUser(ServletContext sc) {
	// Follows the same choice as getDatabaseURL, so the user always belongs to the same parameter
	// set as the URL.
	return Configuration.getConfiguration().isNormalDatabaseCurrent() ?
			sc.getInitParameter("DatabaseUser") : sc.getInitParameter("ExampleDatabaseUser");
}

//===========================================================================

/**
 * Returns the database user's password.
 *
 * @param sc The ServletContext.
 * @return The database password.
 */
@Override
protected String getDatabasePassword(ServletContext sc) {
	// Reads the password straight from the context init parameters, choosing between
	// DatabasePassword and ExampleDatabasePassword by the same flag as the other getters.
	return Configuration.getConfiguration().isNormalDatabaseCurrent() ?
			sc.getInitParameter("DatabasePassword") : sc.getInitParameter("ExampleDatabasePassword");
}

//===========================================================================

}
