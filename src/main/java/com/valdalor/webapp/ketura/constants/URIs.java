/*
 * Holds the context-relative paths that the web application's page and servlet code refer to,
 * grouped by feature area, plus one helper that turns such a path into a location under the
 * running application's context path. Page paths end in .xml and servlet paths end in .srv.
 * Several page constants share one target, so the area they name is reached through a shared
 * settings page. A few constants are built by concatenation and carry a {0} placeholder that the
 * caller fills in. The helper is meant to be called with one of these constants.
 */
package com.valdalor.webapp.ketura.constants;

import javax.servlet.http.HttpServletRequest;

/**
 * Every field is a static final String set from a literal or from a constant expression, so each
 * is a compile-time constant that Java copies into any class using it. After changing a value,
 * recompile every class that refers to it, or the old text stays in those classes.
 */
public class URIs {
	
	/*
	 * Logging on
	 */
	public static final String URI_LOG_ON_SERVLET = "/User/LogOnFR.srv";
	/**
	 * Page targets are the .xml documents, and the matching request handler for log on is the .srv
	 * path just above.
	 */
	public static final String URI_LOG_ON_PAGE = "/User/LogOnF.xml";
	/**
	 * Failed log on has two separate pages: this one and the one kept for the automatic log on
	 * case below.
	 */
	public static final String URI_LOG_ON_FAILED_PAGE = "/User/LogOnFailedF.xml";

	public static final String URI_LOG_ON_FAILED_AUTO_LOG_ON = "/User/LogOnFailedAutoLogOnF.xml";
	

	/*********************************************** ADMIN **********************************************************/


	/*
	 * System admin
	 */
	public static final String URI_ADMIN_PAGE = "/Admin/SystemAdminF.xml";
	/**
	 * The constant names say IMPORT, but the page path says Restore; the admin constants further
	 * down use both words for the same feature, so match by value rather than by name.
	 */
	public static final String URI_CONFIRM_PASSWORD_FOR_DB_IMPORT_PAGE = "/Admin/ConfirmPasswordForDatabaseRestoreF.xml";
	/**
	 * Switch and reinitialize each have their own password confirmation page, and each has its own
	 * success page below.
	 */
	public static final String URI_CONFIRM_PASSWORD_FOR_DB_SWITCH_PAGE = "/Admin/ConfirmPasswordForDatabaseSwitchF.xml";
	public static final String URI_CONFIRM_PASSWORD_FOR_DB_REINITIALIZE_PAGE = "/Admin/ConfirmPasswordForDatabaseReinitializeF.xml";
	/**
	 * Each success page here pairs with the confirmation page of the same operation above:
	 * restore, reinitialize and switch.
	 */
	public static final String URI_IMPORT_DATABASE_SUCCESSFUL_PAGE = "/Admin/DatabaseRestoreSuccessfulF.xml";
	public static final String URI_REINITIALIZE_DATABASE_SUCCESSFUL_PAGE = "/Admin/DatabaseReinitializeSuccessfulF.xml";
	public static final String URI_SWITCH_DATABASE_SUCCESSFUL_PAGE = "/Admin/DatabaseSwitchSuccessfulF.xml";
	
	/*
	 * Change licence
	 */
	public static final String URI_CHANGE_LICENCE_PAGE = "/Admin/ChangeLicenceF.xml";
	/**
	 * The licence change page and its servlet sit in the same /Admin folder and differ only in the
	 * F.xml versus FR.srv ending.
	 */
	public static final String URI_CHANGE_LICENCE_SERVLET = "/Admin/ChangeLicenceFR.srv";
	
	
	/*
	 * Add SCM configuration
	 */
	public static final String URI_ADD_SCM_CONFIGURATION = "/Admin/AddSCMConfigurationF.xml";
	
	/*
	 * Configure SCM
	 */
	public static final String URI_SCM_CONFIGURATION = "/Admin/SCMConfigurationF.xml";
	
	
	/*
	 * Contact types
	 */
	public static final String URI_CONTACT_TYPES_PAGE = "/Admin/SystemSettingsF.xml";
	/**
	 * Contact types have no page of their own: URI_CONTACT_TYPES_PAGE points at the shared system
	 * settings document, while changes go through this separate servlet.
	 */
	public static final String URI_CONTACT_TYPES_SERVLET = "/Admin/ContactTypesFR.srv";
	public static final String URI_ADD_CONTACT_TYPE_PAGE = "/Admin/AddContactTypeF.xml";
	public static final String URI_ADD_CONTACT_TYPE_SERVLET = "/Admin/AddContactTypeFR.srv";


	/*
	 * Manage contacts
	 */
	public static final String URI_MANAGE_CONTACTS_PAGE = "/Contacts/ContactsF.xml";
	/**
	 * The single contact page and the contacts list both live under /Contacts, unlike the contact
	 * type admin pages under /Admin.
	 */
	public static final String URI_CONTACT_PAGE = "/Contacts/ContactF.xml";
	
	/**
	 * The add contact page and the add contact servlet are listed as a pair. The last servlet
	 * handles requests for an existing contact.
	 */
	public static final String URI_ADD_CONTACT_PAGE = "/Contacts/AddContactF.xml";
	public static final String URI_ADD_CONTACT_SERVLET = "/Contacts/AddContactFR.srv";
	public static final String URI_CONTACT_SERVLET = "/Contacts/ContactFR.srv";

	
	/*
	 * Countries
	 */
	public static final String URI_COUNTRIES_PAGE = "/Admin/SystemSettingsF.xml";
	/**
	 * Countries also use the shared SystemSettingsF.xml as their list page. Only the add page and
	 * the two servlets are specific to countries.
	 */
	public static final String URI_ADD_COUNTRY_PAGE = "/Admin/AddCountryF.xml";
	public static final String URI_ADD_COUNTRY_SERVLET = "/Admin/AddCountryFR.srv";
	public static final String URI_COUNTRIES_SERVLET = "/Admin/CountriesFR.srv";

	
	/*
	 * Audit trail
	 */
	public static final String URI_EVENT_TYPES_SERVLET = "/Admin/EventTypesFR.srv";
	/**
	 * Has the same value as URI_SYSTEM_SETTINGS_PAGE, URI_CONTACT_TYPES_PAGE, URI_COUNTRIES_PAGE
	 * and URI_STOP_LIST_WORD_PAGE, so all five lead to one document.
	 */
	public static final String URI_EVENT_TYPES_PAGE = "/Admin/SystemSettingsF.xml";
	
	public static final String URI_AUDIT_TRAIL_PAGE = "/Admin/AuditTrailF.xml";
	/**
	 * This page sits under /Users rather than /Admin, even though it is listed with the audit
	 * trail constants.
	 */
	public static final String URI_ADD_EVENT_NOTIFICATION = "/Users/AddEventNotificationF.xml";
	public static final String URI_PURGE_EVENTS = "/Admin/PurgeAuditTrailF.xml";
	
	/**
	 * The audit trail page, the purge page and this servlet are the audit trail paths that the
	 * /Admin folder holds.
	 */
	public static final String URI_AUDIT_TRAIL_SERVLET = "/Admin/AuditTrailFR.srv";

	
	/*
	 * User groups
	 */
	public static final String URI_GROUPS_PAGE = "/Groups/GroupsF.xml";
	/**
	 * The add page and the single group page are separate documents; the list page comes first, at
	 * URI_GROUPS_PAGE.
	 */
	public static final String URI_ADD_GROUP_PAGE = "/Groups/AddGroupF.xml";
	public static final String URI_GROUP_PAGE = "/Groups/GroupF.xml";
	
	/**
	 * There are three group servlets: one for the list, one for a single group and one for adding.
	 */
	public static final String URI_GROUPS_SERVLET = "/Groups/GroupsFR.srv";
	public static final String URI_GROUP_SERVLET = "/Groups/GroupFR.srv";
	public static final String URI_ADD_GROUP_SERVLET = "/Groups/AddGroupFR.srv";
	
	
	/*
	 * User management
	 */
	public static final String URI_ADD_USERS_PAGE = "/Users/AddUserF.xml";
	
	/**
	 * The tab documents below take the main page's file name plus a suffix after an underscore.
	 * For example, UsersF.xml plus _UsersTab gives UsersF_UsersTab.xml.
	 */
	public static final String URI_MANAGE_USERS_PAGE = "/Users/UsersF.xml";
	public static final String URI_MANAGE_USERS_PAGE_USERS_TAB = "/Users/UsersF_UsersTab.xml";
	public static final String URI_MANAGE_USERS_PAGE_AVAILABILITY_CALENDARS_TAB = "/Users/UsersF_AvailabilityCalendarsTab.xml";
	public static final String URI_MANAGE_USERS_PAGE_ALLOCATION_CALENDARS_TAB = "/Users/UsersF_AllocationCalendarsTab.xml";
	
	/**
	 * The single user page has its own tab documents, named the same way as the manage users tabs.
	 */
	public static final String URI_USER_PAGE = "/Users/UserF.xml";

	public static final String URI_USER_PAGE_WORK_JOURNAL_TAB = "/Users/UserF_WorkJournalTab.xml";
	public static final String URI_USER_PAGE_USER_ACTIVITY_BY_PROJECT_TAB = "/Users/UserF_UserActivityByProjectTab.xml";
	
	/**
	 * Password change is a page under /Users, and no servlet for it is listed here.
	 */
	public static final String URI_CHANGE_PASSWORD_PAGE = "/Users/ChangePasswordF.xml";
	
	/**
	 * The home page and its tabs live under /User, the same folder as the log on paths, not under
	 * /Users like the user management pages.
	 */
	public static final String URI_HOME_PAGE = "/User/HomePageF.xml";
	public static final String URI_HOME_PAGE_WORK_JOURNAL_TAB = "/User/HomePageF_WorkJournalTab.xml";
	public static final String URI_HOME_PAGE_IN_PROGRESS_TAB = "/User/HomePageF_InProgressTab.xml";
	
	/**
	 * These servlets pair with the pages above: add user, the user list and a single user.
	 */
	public static final String URI_ADD_USER_SERVLET = "/Users/AddUserFR.srv";
	public static final String URI_USERS_SERVLET = "/Users/UsersFR.srv";
	public static final String URI_USER_SERVLET = "/Users/UserFR.srv";
	
	/**
	 * Availability and allocation each have their own servlet, matching the availability and
	 * allocation calendar tabs of the manage users page.
	 */
	public static final String URI_USER_AVAILABILITY_SERVLET = "/Users/UserAvailabilityFR.srv";
	public static final String URI_USER_ALLOCATION_SERVLET = "/Users/UserAllocationFR.srv";
	
	

	
	
	
	/*
	 * Issue severity types
	 */
	public static final String URI_ISSUE_SEVERITY_TYPES_PAGE = "/Admin/GlobalIssueSettingsF.xml";
	/**
	 * The severity type list page above has the same value as URI_GLOBAL_ISSUE_SETTINGS, and so do
	 * the state type and issue type list pages below.
	 */
	public static final String URI_ADD_ISSUE_SEVERITY_TYPE_PAGE = "/Admin/AddIssueSeverityTypeF.xml";
	public static final String URI_ADD_ISSUE_SEVERITY_TYPE_SERVLET = "/Admin/AddIssueSeverityTypeFR.srv";
	public static final String URI_ISSUE_SEVERITY_TYPES_SERVLET = "/Admin/IssueSeverityTypesFR.srv";

	
	/*
	 * Issue state types
	 */
	public static final String URI_ISSUE_STATE_TYPES_PAGE = "/Admin/GlobalIssueSettingsF.xml";
	/**
	 * The state type constants follow the same pattern as severity types: an add page, an add
	 * servlet and a list servlet.
	 */
	public static final String URI_ADD_ISSUE_STATE_TYPE_PAGE = "/Admin/AddIssueStateTypeF.xml";
	public static final String URI_ADD_ISSUE_STATE_TYPE_SERVLET = "/Admin/AddIssueStateTypeFR.srv";
	public static final String URI_ISSUE_STATE_TYPES_SERVLET = "/Admin/IssueStateTypesFR.srv";
	
	
	/*
	 * Issue types
	 */
	public static final String URI_ISSUE_TYPES_PAGE = "/Admin/GlobalIssueSettingsF.xml";
	/**
	 * Issue types also have a single type page and servlet, which severity and state types do not.
	 */
	public static final String URI_ISSUE_TYPE_PAGE = "/Admin/IssueTypeF.xml";
	public static final String URI_ADD_ISSUE_TYPE_PAGE = "/Admin/AddIssueTypeF.xml";
	public static final String URI_ADD_ISSUE_TYPE_SERVLET = "/Admin/AddIssueTypeFR.srv";
	public static final String URI_ISSUE_TYPE_SERVLET = "/Admin/IssueTypeFR.srv";
	public static final String URI_ISSUE_TYPES_SERVLET = "/Admin/IssueTypesFR.srv";

	
	/*
	 * Task Sets
	 */
	public static final String URI_ADD_TASK_SET_PAGE = "/Admin/AddTaskSetF.xml";
	/**
	 * The task set servlet lives under /Issues, while the add task set page lives under /Admin.
	 */
	public static final String URI_TASK_SET_SERVLET = "/Issues/ManageTaskSetsFR.srv";
	/**
	 * Has the same value as URI_ISSUE_PAGE, so configuring a task set opens the issue page.
	 */
	public static final String URI_CONFIGURE_TASK_SET_PAGE = "/Issues/IssueF.xml";
	/**
	 * The workflow and task sets page is the TaskSetsF.xml document in /Admin.
	 */
	public static final String URI_MANAGE_WORKFLOW_AND_TASK_SETS_PAGE = "/Admin/TaskSetsF.xml";	


	
	
	
	/************************************************ TOPICS ***********************************************************/
	

	/*
	 * Manage topics
	 */
	public static final String URI_ADD_COMPONENT_PAGE = "/Topics/AddTopicF.xml";
	/**
	 * The COMPONENT constants all point into the /Topics folder, so a component here is handled by
	 * the Topics pages and servlets.
	 */
	public static final String URI_CONFIGURE_COMPONENT_PAGE = "/Topics/ConfigureF.xml";
	public static final String URI_VERSION_DELETION_CONFIRMATION_PAGE = "/Topics/DeleteTopicVersionConfirmationPageF.xml";

	/**
	 * The add version page and servlet are paired, and the version deletion confirmation page
	 * above is their counterpart for removal.
	 */
	public static final String URI_ADD_COMPONENT_VERSION_PAGE = "/Topics/AddVersionF.xml";
	public static final String URI_ADD_COMPONENT_VERSION_SERVLET = "/Topics/AddVersionFR.srv";

	/**
	 * Although listed with the topic constants, this page is under /Issues.
	 */
	public static final String URI_MODIFY_ISSUES_PAGE = "/Issues/ActOnIssuesF.xml";

	public static final String URI_COMPONENT_PAGE = "/Topics/TopicF.xml";

	/**
	 * These are the topic servlets for adding, for the list, for configuring and for activity. The
	 * single-topic servlet is defined after the ISSUES heading.
	 */
	public static final String URI_ADD_COMPONENT_SERVLET = "/Topics/AddTopicFR.srv";
	public static final String URI_COMPONENTS_SERVLET = "/Topics/TopicsFR.srv";
	public static final String URI_CONFIGURE_COMPONENT_SERVLET = "/Topics/ConfigureTopicFR.srv";
	public static final String URI_COMPONENT_ACTIVITY_SERVLET = "/Topics/TopicsActivityFR.srv";


	
	/************************************************ ISSUES ***********************************************************/

	public static final String URI_MODIFY_COMPONENTS_PAGE = "/Topics/ActOnTopicsF.xml";
	/**
	 * Points to /Topics even though it sits under the ISSUES heading.
	 */
	public static final String URI_COMPONENT_SERVLET = "/Topics/TopicFR.srv";


	/*
	 * Issue details
	 */
	public static final String URI_ISSUE_PAGE = "/Issues/IssueF.xml";
	/**
	 * The issue page tabs follow the same naming scheme as the other tabbed pages: main file name,
	 * underscore, tab name.
	 */
	public static final String URI_ISSUE_PAGE_TASKS_TAB = "/Issues/IssueF_TasksTab.xml";
	public static final String URI_ISSUE_PAGE_SCHEDULE_TAB = "/Issues/IssueF_ScheduleTab.xml";
	public static final String URI_ISSUE_PAGE_RELATED_TAB = "/Issues/IssueF_RelatedTab.xml";
	public static final String URI_ISSUE_PAGE_ACTIVITY_TAB = "/Issues/IssueF_ActivityTab.xml";
	/**
	 * The value is URI_ISSUE_PAGE followed by ?IssueId={0}. A caller replaces {0}; for example, id
	 * 42 gives /Issues/IssueF.xml?IssueId=42. A value inserted unescaped goes straight into the
	 * query string.
	 */
	public static final String URI_ISSUE_PAGE_WITH_PARAM = URI_ISSUE_PAGE + "?IssueId={0}";
	
	
	/*
	 * Add issue
	 */
	public static final String URI_ADD_ISSUE_PAGE = "/Issues/AddIssueF.xml";
	/**
	 * The add-from-task-set flow has three pages: one for a plain add, one for adding to one issue
	 * and one for adding to several issues.
	 */
	public static final String URI_ADD_FROM_TASK_SET_PAGE = "/Issues/AddFromTaskSetF.xml";
	public static final String URI_ADD_FROM_TASK_SET_TO_ISSUE_ISSUE = "/Issues/AddFromTaskSetToIssueF.xml";
	public static final String URI_ADD_FROM_TASK_SET_TO_ISSUES_PAGE = "/Issues/AddFromTaskSetToIssuesF.xml";
	
	/**
	 * Comment, attachment, related issue and contact are each added through a separate page. Only
	 * related issue and contact have a servlet of their own in this list.
	 */
	public static final String URI_ADD_COMMENT_PAGE = "/Issues/AddCommentF.xml";
	public static final String URI_ADD_ATTACHMENT_PAGE = "/Issues/AddAttachmentF.xml";
	public static final String URI_ADD_RELATED_ISSUE_PAGE = "/Issues/AddRelatedIssueF.xml";
	public static final String URI_ADD_CONTACT_TO_ISSUE_PAGE = "/Issues/AddContactToIssueF.xml";
	public static final String URI_ADD_CONTACT_TO_ISSUE_SERVLET = "/Issues/AddContactToIssueFR.srv";
	public static final String URI_ADD_ISSUE_SERVLET = "/Issues/AddIssueFR.srv";
	public static final String URI_ISSUE_SERVLET = "/Issues/IssueFR.srv";
	public static final String URI_ISSUES_SERVLET = "/Issues/IssuesFR.srv";
	public static final String URI_ADD_RELATED_ISSUE_SERVLET = "/Issues/AddRelatedIssueFR.srv";
	
	// change issue state
	public static final String URI_CHANGE_ISSUE_STATE_AFTER_COMPLETING_ALL_TASKS_PAGE = "/Issues/ChangeIssueStateF.xml";
	/**
	 * The single and multiple state change pages share one servlet,
	 * URI_CHANGE_ISSUE_STATE_AFTER_COMPLETING_ALL_TASKS_SERVLET.
	 */
	public static final String URI_CHANGE_MULTIPLE_ISSUE_STATES_AFTER_COMPLETING_ALL_TASKS_PAGE =	"/Issues/ChangeMultipleIssueStatesF.xml";
	public static final String URI_CHANGE_ISSUE_STATE_AFTER_COMPLETING_ALL_TASKS_SERVLET = "/Issues/ChangeIssueStateFR.srv";
	public static final String URI_CHANGE_ISSUE_STATE_ADD_COMMENT_PAGE = "/Issues/ChangeIssueStateAddCommentF.xml";
	/**
	 * There are two state change confirmation pages: one under /Issues for topics and one under
	 * /Milestones for milestones.
	 */
	public static final String URI_CHANGE_ISSUE_STATES_CONFIRMATION_TOPIC_PAGE = "/Issues/ChangeIssueStatesConfirmationF.xml";
	public static final String URI_CHANGE_ISSUE_STATES_CONFIRMATION_MILESTONE_PAGE = "/Milestones/ChangeIssueStatesConfirmationF.xml";
	
	// unassigned tasks
	public static final String URI_UNASSIGNED_TASKS_PAGE = "/Issues/UnassignedTasksF.xml";
	/**
	 * The printing views are separate documents for one issue and for a list of issues.
	 */
	public static final String URI_ISSUE_FOR_PRINTING_PAGE = "/Issues/IssueForPrintingF.xml";
	public static final String URI_ISSUES_FOR_PRINTING_PAGE = "/Issues/IssuesForPrintingF.xml";




	/************************************************ TASKS ***********************************************************/


	/*
	 * Manage tasks
	 */

	public static final String URI_ADD_TASK_PAGE = "/Tasks/AddTaskF.xml";
	/**
	 * Tasks have paired add pages and servlets, a single task page and servlet, and a page for
	 * acting on several tasks.
	 */
	public static final String URI_ADD_TASK_SERVLET = "/Tasks/AddTaskFR.srv";
	public static final String URI_TASK_PAGE = "/Tasks/TaskF.xml";
	public static final String URI_TASK_SERVLET = "/Tasks/TaskFR.srv";
	public static final String URI_MODIFY_TASKS_PAGE = "/Tasks/ActOnTasksF.xml";
	
	/**
	 * The task set page sits under /Issues, next to the task set servlet defined earlier.
	 */
	public static final String URI_TASK_SET_PAGE = "/Issues/TaskSetF.xml";

	public static final String URI_TASKS_SERVLET = "/Tasks/TasksFR.srv";
	/**
	 * Deleting tasks goes through this confirmation page, served from /Tasks.
	 */
	public static final String URI_DELETE_TASK_CONFIRMATION_PAGE = "/Tasks/DeleteTasksConfirmationPageF.xml";

	
	
	
	/*********************************************** SYSTEM ADMIN *********************************************************/
	
	
	/*
	 * System settings
	 */
	public static final String URI_SYSTEM_SETTINGS_PAGE = "/Admin/SystemSettingsF.xml";

	/**
	 * The system settings servlet pairs with URI_SYSTEM_SETTINGS_PAGE, which is the shared
	 * document that several areas use as their list page.
	 */
	public static final String URI_SYSTEM_SETTINGS_SERVLET = "/Admin/SystemSettingsFR.srv";
	
	/**
	 * The page name says Backup and Restore while the servlet name says Export and Import; the two
	 * constants belong to the same feature.
	 */
	public static final String URI_DATABASE_EXPORT_AND_IMPORT_PAGE = "/Admin/DatabaseBackupAndRestoreF.xml";
	public static final String URI_DATABASE_EXPORT_AND_IMPORT_SERVLET = "/Admin/DatabaseExportAndImportFR.srv";
	

	/*
	 * System admin page
	 */
	public static final String URI_SYSTEM_ADMIN_PAGE = "/Admin/SystemAdminF.xml";
	


	/*********************************************** MISC ****************************************************/
	
	
	/*
	 * Work journal
	 */
	public static final String URI_WORK_JOURNAL_SERVLET = "/WorkJournal/WorkJournalFR.srv";
	

	/*
	 * Issue comments HTML schema
	 */
	public static final String URI_HTML_SCHEMA = "/Issues/CommentHTMLSchema.xml";
	
	// search
	public static final String URI_SEARCH_PAGE = "/Search/SearchFR.xml";
	/**
	 * The search page path ends in FR.xml, unlike other pages that end in F.xml, so match it
	 * exactly.
	 */
	public static final String URI_SEARCH_SERVLET = "/Search/SearchFR.srv";

	
	/*
	 * Stop list words
	 */
	public static final String URI_ADD_STOP_LIST_WORD_PAGE = "/admin/AddStopListWordF.xml";
	/**
	 * The stop list word page is the shared system settings document, so only the add page is
	 * specific to stop list words.
	 */
	public static final String URI_STOP_LIST_WORD_PAGE = "/Admin/SystemSettingsF.xml";
	
	
	
	
	/*********************************************** MILESTONES ****************************************************/


	/*
	 * Add milestone
	 */
	public static final String URI_ADD_MILESTONE_PAGE = "/Milestones/AddMilestoneF.xml";
	/**
	 * The add milestone page and servlet form a pair under /Milestones.
	 */
	public static final String URI_ADD_MILESTONE_SERVLET = "/Milestones/AddMilestoneFR.srv";
	
	
	/*
	 * Manage milestone
	 */

	public static final String URI_MANAGE_MILESTONE_PAGE = "/Milestones/MilestoneF.xml";
	/**
	 * The milestone tabs follow the same naming as the other tabbed pages, built from
	 * MilestoneF.xml.
	 */
	public static final String URI_MANAGE_MILESTONE_PAGE_ISSUES_TAB = "/Milestones/MilestoneF_IssuesTab.xml";
	public static final String URI_MANAGE_MILESTONE_PAGE_DETAIL_TAB = "/Milestones/MilestoneF_DetailTab.xml";
	
	/**
	 * Built like URI_ISSUE_PAGE_WITH_PARAM. Filling {0} with 7 gives
	 * /Milestones/MilestoneF.xml?MilestoneId=7.
	 */
	public static final String URI_MANAGE_MILESTONE_PAGE_WITH_PARAM = URI_MANAGE_MILESTONE_PAGE + "?MilestoneId={0}";
	
	/**
	 * Adding an issue to a milestone has a page, a servlet and a confirmation page.
	 */
	public static final String URI_MILESTONE_ADD_ISSUE_PAGE = "/Milestones/AddIssueF.xml";
	public static final String URI_MILESTONE_ADD_ISSUE_SERVLET = "/Milestones/AddIssueFR.srv";
	public static final String URI_MILESTONE_ADD_ISSUE_CONFIRMATION_PAGE = "/Milestones/AddIssueConfirmationF.xml";
	// compare milestones
	public static final String URI_MILESTONE_COMPARISON_PAGE_SERVLET = "/Milestones/CompareMilestonesF.srv";
	public static final String URI_MILESTONE_COMPARISON_PAGE_SRC = "/Milestones/CompareMilestonesF.xml";
	public static final String URI_MILESTONE_COMPARISON_PAGE = "/Milestones/CompareMilestonesF.srv";
	public static final String URI_MILESTONE_COMPARISON_SERVLET = "/Milestones/CompareMilestonesFR.srv";
	/**
	 * Milestones have their own pages for acting on several issues and for printing, apart from
	 * the /Issues versions.
	 */
	public static final String URI_MILESTONE_MODIFY_ISSUES_PAGE = "/Milestones/ActOnIssuesF.xml";
	public static final String URI_MILESTONE_FOR_PRINTING_PAGE = "/Milestones/MilestoneForPrintingF.xml";
	
	public static final String URI_MILESTONE_SERVLET = "/Milestones/MilestoneFR.srv";
	
	/**
	 * This warning page is shown about deleted milestones that were a workflow destination; the
	 * projects section has a matching page.
	 */
	public static final String URI_DELETED_MILESTONES_WERE_DESTINATION_OF_WORKFLOW_PAGE = "/Milestones/DeletedMilestonesWereDestinationOfWorkflowWarningF.xml";

	
	/*********************************************** PROJECT PLANS ****************************************************/
	


	/*
	 * Add project
	 */
	public static final String URI_ADD_PROJECT_PLAN_PAGE = "/Projects/AddProjectF.xml";
	/**
	 * Project plan constants point into the /Projects folder, even though the names say
	 * PROJECT_PLAN.
	 */
	public static final String URI_ADD_PROJECT_PLAN_SERVLET = "/Projects/AddProjectFR.srv";
	

	/**
	 * The projects list page and its tab document share the ProjectsF base name.
	 */
	public static final String URI_PROJECT_PLANS_PAGE = "/Projects/ProjectsF.xml";
	public static final String URI_PROJECT_PLANS_PAGE_PROJECTS_TAB = "/Projects/ProjectsF_ProjectsTab.xml";
	public static final String URI_PROJECT_PLANS_SERVLET = "/Projects/ProjectsFR.srv";
	public static final String URI_PROJECT_PLAN_SERVLET = "/Projects/ProjectFR.srv";
	
	/**
	 * The single project page has milestone and detail tabs, named like the other tabbed pages.
	 */
	public static final String URI_MANAGE_PROJECT_PLAN_PAGE = "/Projects/ProjectF.xml";
	public static final String URI_MANAGE_PROJECT_PLAN_PAGE_MILESTONES_TAB = "/Projects/ProjectF_MilestonesTab.xml";
	public static final String URI_MANAGE_PROJECT_PLAN_PAGE_DETAIL_TAB = "/Projects/ProjectF_DetailTab.xml";
	
	/**
	 * Filling {0} with 3 gives /Projects/ProjectF.xml?ProjectPlanId=3. The parameter name differs
	 * from the IssueId and MilestoneId used by the other parameterised constants.
	 */
	public static final String URI_MANAGE_PROJECT_PLAN_PAGE_WITH_PARAM = URI_MANAGE_PROJECT_PLAN_PAGE + "?ProjectPlanId={0}";
	
	/**
	 * Separate pages handle issue conflicts and the warning shown when an alternative project is
	 * made active.
	 */
	public static final String URI_PROJECT_PLAN_ISSUE_CONFLICTS_RESOLUTION = "/Projects/IssueConflictsResolutionF.xml";

	public static final String URI_MAKING_ALTERNATIVE_PROJECT_ACTIVE_WARNING = "/Projects/MakingAlternativeProjectActiveWarningF.xml";
	
	/**
	 * The printing views for many projects and for one project are separate documents.
	 */
	public static final String URI_PROJECTS_FOR_PRINTING_PAGE = "/Projects/ProjectsForPrintingF.xml";

	public static final String URI_PROJECT_FOR_PRINTING_PAGE = "/Projects/ProjectForPrintingF.xml";
	
	/**
	 * This is the projects counterpart of the deleted milestone workflow warning page under
	 * /Milestones.
	 */
	public static final String URI_DELETED_PROJECTS_MILESTONES_WERE_DESTINATION_OF_WORKFLOW_PAGE = "/Projects/DeletedProjectsMilestonesWereDestinationOfWorkflowWarningF.xml";
	
	
	
	
	/********************************************** ERROR PAGES *************************************************************/
	
	
	public static final String URI_ERROR_PAGE = "/Error/ErrorF.xml";
	
	
	/******************************************** TEST PAGES **************************************************************/
	
	/*
	 * Test utility
	 */
	public static final String URI_TEST_UTILITY_SERVLET = "/TestUtilityServlet.srv";
	
	
	
	/**
	 * Has the same value as the issue severity, state and type list page constants.
	 */
	public static final String URI_GLOBAL_ISSUE_SETTINGS = "/Admin/GlobalIssueSettingsF.xml";

	
	/******************************************** ETC **************************************************************/
    
    /**
     * Create a context-path-absolute location.
     *
     * @return Context-path-absolute URI, from application root.
     */
    public static String getLocation(HttpServletRequest request, String uri) {
    	// Prepends the context path to uri. With context "/app" and URI_ISSUE_PAGE, the result is
    	// "/app/Issues/IssueF.xml". For the root context, the servlet API returns "", so uri comes
    	// back unchanged. All constants here start with "/", which keeps the join correct, and a
    	// null uri is appended as the text "null".
    	return request.getContextPath() + uri;
    }


}
