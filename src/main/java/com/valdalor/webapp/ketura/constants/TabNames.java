package com.valdalor.webapp.ketura.constants;

/**
 * This class defines constant tab names for each JSP page that has the Ketura tab panel control on it.
 */
public class TabNames {

    /**
     * Manage Contact Types Page - Contact Types tab
     */
    public static final String TAB_CONTACT_TYPES_PAGE_CONTACT_TYPES = "ContactTypes";
    
    /**
     * Manage Countries Page - Countries tab
     */
    public static final String TAB_COUNTRIES_PAGE_COUNTRIES = "Countries";

    /**
     * Manage Issue Severity Types Page - Issue Severity Types tab
     */
    public static final String TAB_ISSUE_SEVERITY_TYPES_PAGE_ISSUE_SEVERITY_TYPES = "IssueSeverityTypes";

    /**
     * Home Page - Overview tab
     */
    public static final String TAB_HOME_PAGE_OVERVIEW = "Overview";

    /**
     * Manage Issue State Types Page - Issue State Types tab
     */
    public static final String TAB_ISSUE_STATE_TYPES_PAGE_ISSUE_STATE_TYPES = "IssueStateTypes";

    /**
     * Manage Stop List Words Page - Common Words tab
     */
    public static final String TAB_STOP_LIST_WORD_PAGE_COMMON_WORDS = "CommonWords";

    /**
     * Manage Issue Types Page - Issue Types tab
     */
    public static final String TAB_ISSUE_TYPES_PAGE_ISSUE_TYPES = "IssueTypes";

    /**
     * Administrative Default Page - Licensing tab
     */
    public static final String TAB_ADMIN_PAGE_LICENSING = "Licensing";


    /**
     * Database Export and Import Default Page - Switch Databases tab
     */
    public static final String TAB_DATABASE_EXPORT_AND_IMPORT_PAGE_SWITCH_DATABASES = "SwitchDatabases";


    /**
     * Database Export and Import Default Page - Restore Database tab
     */
    public static final String TAB_DATABASE_EXPORT_AND_IMPORT_PAGE_RESTORE_DATABASE = "RestoreDatabase";

    /**
     * Manage Issue Severity Type Page - Issue Severity Types tab
     */
    public static final String TAB_ISSUE_SEVERITY_TYPE_PAGE_ISSUE_SEVERITY_TYPES = "IssueSeverityTypes";

    /**
     * Manage Issue State Types Page - Issue Severity Types tab
     */
    public static final String TAB_ISSUE_STATE_TYPES_PAGE_ISSUE_SEVERITY_TYPES = "IssueSeverityTypes";


    /**
     * Home Page - Alerts tab
     */
    public static final String TAB_HOME_PAGE_ALERTS = "Alerts";


    /**
     * Issue Page - Alerts tab
     */
    public static final String TAB_ISSUE_PAGE_ALERTS = "Alerts";

    /**
     * Issue Page - Activity tab
     */
    public static final String TAB_ISSUE_PAGE_ACTIVITY = "Activity";

    /**
     * Milestone Page - Alerts tab
     */
    public static final String TAB_MILESTONE_PAGE_ALERTS = "Alerts";


    /**
     * Topic Page - Versions tab
     */
    public static final String TAB_COMPONENT_PAGE_VERSIONS = "Versions";

    /**
     * Topic Page - Activity tab
     */
    public static final String TAB_COMPONENT_PAGE_ACTIVITY = "Activity";

    /**
     * Topic Page - Issue List tab
     */
    public static final String TAB_COMPONENT_PAGE_ISSUE_LIST = "IssueList";

    /**
     * Issue Page - Related tab
     */
    public static final String TAB_ISSUE_PAGE_RELATED = "Related";

    /**
     * Group Page - Details tab
     */
    public static final String TAB_GROUP_PAGE_DETAILS = "Details";


    /**
     * Issue Page - Issue Details tab
     */
    public static final String TAB_ISSUE_PAGE_ISSUE_DETAILS = "IssueDetails";


    /**
     * Manage Workflow And Task Sets Page - Workflow tab
     */
    public static final String TAB_MANAGE_WORKFLOW_AND_TASK_SETS_PAGE_WORKFLOW = "Workflow";

    /**
     * Manage Workflow And Task Sets Page - Task Sets tab
     */
    public static final String TAB_MANAGE_WORKFLOW_AND_TASK_SETS_PAGE_TASK_SETS = "TaskSets";

    /**
     * Task Set Page - Tasks tab
     */
    public static final String TAB_TASK_SET_PAGE_TASKS = "Tasks";


    /**
     * Issue Page - Tasks tab
     */
    public static final String TAB_ISSUE_PAGE_TASKS = "Tasks";

    /**
     * Milestone Add Issue Page - Add by Issue ID tab
     */
    public static final String TAB_MILESTONE_ADD_ISSUE_PAGE_ADD_BY_ISSUE_ID = "AddByIssueId";

    /**
     * Manage Milestone Page - Issue List tab
     */
    public static final String TAB_MANAGE_MILESTONE_PAGE_ISSUE_LIST = "IssueList";

    /**
     * Manage Project Plan Page - Milestones tab
     */
    public static final String TAB_MANAGE_PROJECT_PLAN_PAGE_MILESTONES = "ProjectPlanMilestones";

    /**
     * Manage Milestone Page - Milestone Detail tab
     */
    public static final String TAB_MANAGE_MILESTONE_PAGE_MILESTONE_DETAIL = "MilestoneDetail";

    /**
     * Manage Milestone Page - Users tab
     */
    public static final String TAB_MANAGE_MILESTONE_PAGE_USERS = "Users";


    /**
     * Manage Milestone Page - Trends tab
     */
    public static final String TAB_MANAGE_MILESTONE_PAGE_TRENDS = "Trends";

    /**
     * Manage Milestone Page - Activity tab
     */
    public static final String TAB_MANAGE_MILESTONE_PAGE_ACTIVITY = "Activity";

    /**
     * Manage Project Plan Page - Allocation tab
     */
    public static final String TAB_MANAGE_PROJECT_PLAN_PAGE_ALLOCATION = "Allocation";

    /**
     * Manage Project Plan Page - Project Plan Detail tab
     */
    public static final String TAB_MANAGE_PROJECT_PLAN_PAGE_PROJECT_PLAN_DETAIL = "ProjectPlanDetail";

    /**
     * Manage Project Plan Page - Users tab
     */
    public static final String TAB_MANAGE_PROJECT_PLAN_PAGE_USERS = "Users";


    /**
     * Manage Project Plan Page - Trends tab
     */
    public static final String TAB_MANAGE_PROJECT_PLAN_PAGE_TRENDS = "Trends";

    /**
     * Manage Project Plan Page - Activity tab
     */
    public static final String TAB_MANAGE_PROJECT_PLAN_PAGE_ACTIVITY = "Activity";


    /**
     * Projects Plans Page - Projects tab
     */
    public static final String TAB_PROJECT_PLANS_PAGE_PROJECTS = "Projects";


    /**
     * Task Page - Details tab
     */
    public static final String TAB_TASK_PAGE_DETAILS = "Details";


    /**
     * Task Set Page - Details (Issue Details) tab
     */
    public static final String TAB_TASK_SET_PAGE_DETAILS = "IssueDetails";

    /**
     * Home Page - Pending Tasks tab
     */
    public static final String TAB_HOME_PAGE_PENDING_TASKS = "PendingTasks";


    /**
     * Home Page - In Progress tab
     */
    public static final String TAB_HOME_PAGE_IN_PROGRESS_TASKS = "InProgress";


    /**
     * User Page - Work Journal tab
     */
    public static final String TAB_USER_PAGE_WORK_JOURNAL = "WorkJournal";


    /**
     * Issue Page - Schedule tab
     */
    public static final String TAB_ISSUE_PAGE_SCHEDULE = "Schedule";


    /**
     * Manage Project Plan Page - Project Plan General tab
     */
    public static final String TAB_MANAGE_PROJECT_PLAN_PAGE_PROJECT_PLAN_GENERAL = "ProjectPlanGeneral";


    /**
     * Manage Users Plan Page - Users tab
     */
    public static final String TAB_MANAGE_USERS_PLAN_PAGE_USERS = "Users";


    /**
    * Manage Users Plan Page - Non Working Time tab
    */    
    public static final String TAB_MANAGE_USERS_PLAN_PAGE_NON_WORKING_TIME = "NonWorkingTime";


    /**
    * Home Page - Work Journal tab
    */    
    public static final String TAB_HOME_PAGE_WORK_JOURNAL = "WorkJournal";


    /**
     * Manage Milestone Page - Milestone Issue List tab
     */
    public static final String TAB_MANAGE_MILESTONE_PAGE_MILESTONE_ISSUE_LIST = "IssueList";


    /**
     * Change Issue State After Completing All Tasks Page - Change Issue State tab
     */
    public static final String TAB_CHANGE_ISSUE_STATE_AFTER_COMPLETING_ALL_TASKS_PAGE_CHANGE_ISSUE_STATE = "ChangeIssueState";


    /**
     * Milestone Page - General tab
     */
    public static final String TAB_MILESTONE_PAGE_GENERAL = "General";

}
