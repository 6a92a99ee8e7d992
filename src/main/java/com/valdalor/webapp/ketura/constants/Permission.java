/*
 * Defines a fixed set of application permissions as constant instances of PermissionBase, each
 * pairing a negative integer code with a string token, and then records relations between pairs of
 * them. Codes are grouped by area in blocks of hundreds (issues from -200, tasks from -300, and so
 * on up to -900), and every code in the class is distinct. The static block runs once, at class
 * initialization, after every constant has been built, and passes the pairs to the inherited
 * setRelatedPermission.
 */
package com.valdalor.webapp.ketura.constants;

import com.valdalor.appserver.PermissionBase;

/**
 * Final, with a private constructor, so the 49 constants below are the only Permission instances
 * that can exist; a new permission has to be added here as another field with a code not used by
 * any other field.
 */
public final class Permission extends PermissionBase {
    
  // basic projects/milestones/topics permission ('view' and 'modify')
  public static final Permission PERMISSION_VIEW_PROJECTS = new Permission(-1, "ViewProjects");
  /**
   * The first area is the only one outside the blocks of hundreds: projects and milestones take -1
   * to -4, while topics start at -100.
   */
  public static final Permission PERMISSION_MODIFY_PROJECTS = new Permission(-2, "ModifyProjects");
  /**
   * Tokens are passed separately from field names and do not always follow them: this one is
   * "ViewMilestone" while the field name is plural, so anything matching by token must use the
   * string exactly as given.
   */
  public static final Permission PERMISSION_VIEW_MILESTONES = new Permission(-3, "ViewMilestone");
  public static final Permission PERMISSION_MODIFY_MILESTONES = new Permission(-4, "ModifyMilestones");
  public static final Permission PERMISSION_VIEW_TOPICS = new Permission(-100, "ViewTopics");
  public static final Permission PERMISSION_MODIFY_TOPICS = new Permission(-101, "ModifyTopics");
    
  // basic issues permission ('view' and 'modify')
  public static final Permission PERMISSION_VIEW_ISSUES = new Permission(-200, "ViewIssues");
  /**
   * Each issue permission below takes the next lower code in the -200 block, from -201 down to
   * -207.
   */
  public static final Permission PERMISSION_MODIFY_ISSUES = new Permission(-201, "ModifyIssues");
  public static final Permission PERMISSION_MODIFY_ISSUE_STATE = new Permission(-202, "ModifyIssueState");
  public static final Permission PERMISSION_ADD_ISSUE_ATTACHMENTS = new Permission(-203, "AddIssueAttachments");      
  public static final Permission PERMISSION_DELETE_ISSUE_ATTACHMENTS = new Permission(-204, "DeleteIssueAttachments");      
  public static final Permission PERMISSION_ADD_ISSUE_CONTACTS = new Permission(-205, "AddIssueContacts");
  public static final Permission PERMISSION_REMOVE_ISSUE_CONTACTS = new Permission(-206, "RemoveIssueContacts");
  public static final Permission PERMISSION_ADD_COMMENT_TO_ISSUE = new Permission(-207, "AddCommentToIssue");
    
  // basic tasks related permissions ('view' and 'modify')
  public static final Permission PERMISSION_VIEW_TASKS = new Permission(-300, "ViewTasks");
  public static final Permission PERMISSION_MODIFY_TASKS = new Permission(-301, "ModifyTasks");
  public static final Permission PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING = new Permission(-302, "ModifyTaskWorkPlannedAndWorkRemaining");
  public static final Permission PERMISSION_VIEW_ANY_WORK_JOURNAL = new Permission(-303, "ViewAnyWorkJournal");
  public static final Permission PERMISSION_MODIFY_ANY_WORK_JOURNAL = new Permission(-304, "ModifyAnyWorkJournal");
    
  // basic contacts related permission ('view' and 'modify')
  public static final Permission PERMISSION_VIEW_CONTACTS = new Permission(-400, "ViewContacts");
  public static final Permission PERMISSION_MODIFY_CONTACTS = new Permission(-401, "ModifyContacts");
    
  // basic users related permission ('view' and 'modify')
  public static final Permission PERMISSION_VIEW_USERS = new Permission(-500, "ViewUsers");
  public static final Permission PERMISSION_MODIFY_USERS = new Permission(-501, "ModifyUsers");
  public static final Permission PERMISSION_VIEW_COSTING = new Permission(-502, "ViewCosting");
  public static final Permission PERMISSION_MODIFY_COSTING = new Permission(-503, "ModifyCosting");
  public static final Permission PERMISSION_USE_AUTO_LOG_ON = new Permission(-504, "UseAutoLogon");
  public static final Permission PERMISSION_MODIFY_WORK_JOURNAL_LOCK_DATES = new Permission(-505, "ModifyWorkJournalLockDates");
    
  // basic administrative/system permission ('view' and 'modify')
  public static final Permission PERMISSION_VIEW_EVENTS = new Permission(-600, "ViewEvents");
  public static final Permission PERMISSION_DELETE_EVENTS = new Permission(-601, "DeleteEvents");
  public static final Permission PERMISSION_BACKUP_DATABASE = new Permission(-602, "BackupDatabase");
  public static final Permission PERMISSION_RESTORE_DATABASE = new Permission(-603, "RestoreDatabase");
  public static final Permission PERMISSION_VIEW_TASK_SETS = new Permission(-604, "ViewTaskSets");
  public static final Permission PERMISSION_MODIFY_TASK_SETS = new Permission(-605, "ModifyTaskSets");
  /**
   * The token here is "ViewModifyLists", not a form of the field name.
   */
  public static final Permission PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS = new Permission(-606, "ViewModifyLists");
  public static final Permission PERMISSION_VIEW_MODIFY_GROUPS = new Permission(-607, "ViewModifyGroups");
  /**
   * The token here is "ViewModifyProperties", likewise not derived from the field name.
   */
  public static final Permission PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES = new Permission(-608, "ViewModifyProperties");

  // own tasks and work journal access
  public static final Permission PERMISSION_VIEW_OWN_TASK = new Permission(-700, "ViewOwnTask");
  /**
   * The own-scoped permissions in this block are the second arguments for several broader task and
   * work journal permissions in the static block.
   */
  public static final Permission PERMISSION_MODIFY_OWN_TASKS = new Permission(-701, "ModifyOwnTasks");
  public static final Permission PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED = new Permission(-702, "ModifyOwnTaskWorkPlanned");
  public static final Permission PERMISSION_MODIFY_OWN_TASK_WORK_REMAINING = new Permission(-703, "ModifyOwnTaskWorkRemaining");
  public static final Permission PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL = new Permission(-704, "ViewModifyOwnWorkJournal");
    
  // basic permission for any user to view and modify his/her profile information
  public static final Permission PERMISSION_VIEW_OWN_PROFILE = new Permission(-800, "ViewOwnProfile");
  public static final Permission PERMISSION_MODIFY_OWN_PROFILE = new Permission(-801, "ModifyOwnProfile");
  public static final Permission PERMISSION_MODIFY_OWN_CONTACT_DETAILS = new Permission(-802, "ModifyOwnContactDetails");
  public static final Permission PERMISSION_MODIFY_OWN_PASSWORD = new Permission(-803, "ModifyOwnPassword");
    
  // permissions for users availability and allocation
  public static final Permission PERMISSION_VIEW_USERS_AVAILABILITIES = new Permission(-900, "ViewUsersAvailabilities");
  public static final Permission PERMISSION_MODIFY_USERS_AVAILABILITIES = new Permission(-901, "ModifyUsersAvailabilities");
  public static final Permission PERMISSION_VIEW_USERS_ALLOCATIONS = new Permission(-902, "ViewUsersAllocations");
  public static final Permission PERMISSION_MODIFY_USERS_ALLOCATION = new Permission(-903, "ModifyUsersAllocation");
    
  // relations between permissions
  static {
    // Java runs static initializers in textual order, so this block works only because it follows
    // every field declaration; moved above a field, that field would still be null when passed
    // here. Each call passes a permission first and the one it is related to second.
    setRelatedPermission(PERMISSION_MODIFY_ISSUES, PERMISSION_VIEW_ISSUES);
    setRelatedPermission(PERMISSION_MODIFY_ISSUE_STATE, PERMISSION_VIEW_ISSUES);
    setRelatedPermission(PERMISSION_ADD_ISSUE_ATTACHMENTS, PERMISSION_VIEW_ISSUES);
    setRelatedPermission(PERMISSION_DELETE_ISSUE_ATTACHMENTS, PERMISSION_VIEW_ISSUES);
    setRelatedPermission(PERMISSION_ADD_ISSUE_CONTACTS, PERMISSION_VIEW_ISSUES);
    setRelatedPermission(PERMISSION_REMOVE_ISSUE_CONTACTS, PERMISSION_VIEW_ISSUES);
    setRelatedPermission(PERMISSION_ADD_COMMENT_TO_ISSUE, PERMISSION_VIEW_ISSUES);
    // Broader task permissions are paired with their own-scoped counterparts: view tasks with view
    // own task here, modify tasks with modify own tasks next.
    setRelatedPermission(PERMISSION_VIEW_TASKS, PERMISSION_VIEW_OWN_TASK);
    setRelatedPermission(PERMISSION_MODIFY_TASKS, PERMISSION_MODIFY_OWN_TASKS);
    setRelatedPermission(PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING, PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED);
		// Same first argument as the line above with a different second one, so a permission can
		// be paired with several others; ADD_ISSUE_CONTACTS is likewise paired with both
		// VIEW_ISSUES and VIEW_CONTACTS.
		setRelatedPermission(PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING, PERMISSION_MODIFY_OWN_TASK_WORK_REMAINING);
    setRelatedPermission(PERMISSION_VIEW_ANY_WORK_JOURNAL, PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL);
		setRelatedPermission(PERMISSION_MODIFY_ANY_WORK_JOURNAL, PERMISSION_VIEW_MODIFY_OWN_WORK_JOURNAL);
    setRelatedPermission(PERMISSION_MODIFY_CONTACTS, PERMISSION_MODIFY_OWN_CONTACT_DETAILS);
		setRelatedPermission(PERMISSION_ADD_ISSUE_CONTACTS, PERMISSION_VIEW_CONTACTS);
		// From here the pairs are mostly a modify or delete permission with the view permission of
		// the same area.
		setRelatedPermission(PERMISSION_MODIFY_PROJECTS, PERMISSION_VIEW_PROJECTS);		
		setRelatedPermission(PERMISSION_MODIFY_MILESTONES, PERMISSION_VIEW_MILESTONES);
		setRelatedPermission(PERMISSION_MODIFY_TOPICS, PERMISSION_VIEW_TOPICS);
		// MODIFY_TASKS now has its second pair, after MODIFY_OWN_TASKS above.
		setRelatedPermission(PERMISSION_MODIFY_TASKS, PERMISSION_VIEW_TASKS);
		setRelatedPermission(PERMISSION_MODIFY_ANY_WORK_JOURNAL, PERMISSION_VIEW_ANY_WORK_JOURNAL);
		setRelatedPermission(PERMISSION_MODIFY_CONTACTS, PERMISSION_VIEW_CONTACTS);
		setRelatedPermission(PERMISSION_MODIFY_USERS, PERMISSION_VIEW_USERS);
		setRelatedPermission(PERMISSION_MODIFY_COSTING, PERMISSION_VIEW_COSTING);
		setRelatedPermission(PERMISSION_DELETE_EVENTS, PERMISSION_VIEW_EVENTS);
		setRelatedPermission(PERMISSION_MODIFY_TASK_SETS, PERMISSION_VIEW_TASK_SETS);
		setRelatedPermission(PERMISSION_MODIFY_USERS_ALLOCATION, PERMISSION_VIEW_USERS_ALLOCATIONS);
		setRelatedPermission(PERMISSION_MODIFY_USERS_AVAILABILITIES, PERMISSION_VIEW_USERS_AVAILABILITIES);
    // Together with the MODIFY_TASKS to MODIFY_OWN_TASKS pair, this forms a chain; only the direct
    // pairs are recorded here, and any following of chains is left to setRelatedPermission.
    setRelatedPermission(PERMISSION_MODIFY_OWN_TASKS, PERMISSION_VIEW_OWN_TASK);
    setRelatedPermission(PERMISSION_MODIFY_OWN_PROFILE, PERMISSION_VIEW_OWN_PROFILE);
    // This pair and the next one are the only relation registered in both directions, each
    // availability and allocation view permission naming the other.
    setRelatedPermission(PERMISSION_VIEW_USERS_AVAILABILITIES, PERMISSION_VIEW_USERS_ALLOCATIONS);
    setRelatedPermission(PERMISSION_VIEW_USERS_ALLOCATIONS, PERMISSION_VIEW_USERS_AVAILABILITIES);    
    // A third pair for MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING, after its two own-scoped
    // pairs.
    setRelatedPermission(PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING, PERMISSION_VIEW_TASKS);
    setRelatedPermission(PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED, PERMISSION_VIEW_OWN_TASK);
    setRelatedPermission(PERMISSION_MODIFY_OWN_TASK_WORK_REMAINING, PERMISSION_VIEW_OWN_TASK);
    // ADD_COMMENT_TO_ISSUE is paired with VIEW_EVENTS here in addition to VIEW_ISSUES.
    setRelatedPermission(PERMISSION_ADD_COMMENT_TO_ISSUE, PERMISSION_VIEW_EVENTS);
  }
  
  /**
   * Passes the code and token to PermissionBase unchanged; being private, it can be called only
   * from the constant declarations in this class.
   */
  private Permission(int permissionCode, String permissionToken) {
    super(permissionCode, permissionToken);
  }
}
