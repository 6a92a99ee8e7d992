/*
 * Defines the application's numeric error codes as int constants, with no behaviour of its own.
 * The codes fall into blocks of a thousand by leading value: -10000 for internal and request
 * errors, -11000 for database checks, -12000 for form validation, -13000 for scheduler and
 * application errors, and -14000 for licence handling. Every value is negative, and each one is
 * distinct, so a code maps back to exactly one constant here.
 */
package com.valdalor.webapp.ketura.constants;

/**
 * Only compile-time constant ints live here, and Java copies such values into the classes that use
 * them. A changed value therefore takes effect only where the using code is recompiled.
 */
public class Errors
{
  // internal
  public static final int ERROR_INTERNAL = -10000;

  // request
  public static final int ERROR_REQUEST_PARAMETERS_ARE_NOT_AS_EXPECTED = -10002;

  // generic use
  public static final int ERROR_DB_REFERENCED_ITEM_DOES_NOT_EXIST = -11000;
  /**
   * Numbering inside each block has gaps: -11000 is followed by -11002, and the form block jumps
   * from -12000 to -12004. A new code cannot be placed by counting lines; choose a value not
   * already listed, or two names would share one code.
   */
  public static final int ERROR_DB_NAME_MUST_BE_UNIQUE = -11002;
  public static final int ERROR_DB_SYSTEM_CONTACT_TYPE_MUST_NOT_BE_DELETED = -11003;
  public static final int ERROR_DB_CONTACT_TYPE_ASSOCIATED_WITH_CONTACTS = -11004;
  public static final int ERROR_DB_FIELDS_CANNOT_BE_EMPTY = -11005;
  public static final int ERROR_DB_USERNAME_MUST_BE_UNIQUE = -11006;
  public static final int ERROR_DB_TASK_ID_DOES_NOT_EXIST = -11007;
  public static final int ERROR_DB_COUNTRY_ASSOCIATED_WITH_CONTACTS = -11010;
  public static final int ERROR_DB_GROUP_ASSOCIATED_WITH_USERS = -11013;
  public static final int ERROR_DB_SYSTEM_GROUP_MUST_NOT_BE_DELETED = -11014;
  public static final int ERROR_DB_CANNOT_DELETE_OWN_USER_NAME = -11017;
  public static final int ERROR_DB_ISSUE_SEVERITY_TYPE_ASSOCIATED_WITH_ISSUES = -11019;
  public static final int ERROR_DB_ISSUE_STATE_TYPE_ASSOCIATED_WITH_ISSUES = -11022;
  public static final int ERROR_DB_ISSUE_TYPE_ASSOCIATED_WITH_ISSUES = -11024;
  public static final int ERROR_DB_ISSUES_ASSOCIATED_WITH_COMPONENT = -11025;
  public static final int ERROR_DB_VALUE_TOO_LARGE_FOR_FIELD = -11028;
  public static final int ERROR_DB_CANNOT_RALATE_ISSUE_TO_ITSELF = -11029;
  public static final int ERROR_DB_RELATIONSHIP_BETWEEN_ISSUES_ALREADY_EXISTS = -11030;
  public static final int ERROR_DB_CANNOT_RELATE_ISSUE_TO_ISSUE_THAT_DOES_NOT_EXIST = -11031;
  public static final int ERROR_DB_CONTACT_ASSOCIATED_WITH_USER = -11032;
  public static final int ERROR_DB_RESTORE_SCHEMA_VERSIONS_DO_NOT_MATCH = -11036;
  public static final int ERROR_DB_SPECIFIED_BACKUP_DIRECTORY_DOES_NOT_EXIST = -11037;
  public static final int ERROR_DB_BACKUP_FILE_DOES_NOT_EXIST = -11038;
  public static final int ERROR_DB_BACKUP_ALREADY_IN_PROGRESS = -11039;
  public static final int ERROR_DB_SYSTEM_DEFINED_ADMINISTRATOR_MUST_NOT_BE_DELETED = -11040;
  public static final int ERROR_DB_SYSTEM_DEFINED_ADMINISTRATOR_PERMISSIONS_MUST_NOT_BE_MODIFIED = -11041;
  public static final int ERROR_DB_SYSTEM_DEFINED_ADMINISTRATOR_GROUP_ID_CANNOT_BE_MODIFIED = -11042;
  public static final int ERROR_DB_SYSTEM_DEFINED_ADMINISTRATOR_STATE_CANNOT_BE_MODIFIED = -11043;
  public static final int ERROR_DB_MILESTONE_ID_DOES_NOT_EXIST = -11044;
  public static final int ERROR_DB_UPGRADE_OF_DATABASE_SCHEMA_HAS_FAILED = -11045;

  // form-related use
  public static final int ERROR_FORM_ORIG_DATA_OUT_OF_DATE_WITH_DATABASE = -12000;
  public static final int ERROR_FORM_TASK_ID_IS_NOT_ASSIGNED_TO_A_USER = -12004;
  public static final int ERROR_FORM_PASSWORD_FIELDS_DO_NOT_MATCH = -12005;
  public static final int ERROR_FORM_WEIGHT_FIELD_IS_INVALID = -12007;
  public static final int ERROR_FORM_ALL_ISSUE_SEVERITY_TYPES_MUST_NOT_BE_DELETED = -12008;
  /**
   * ERROR_INCORRECT_PASSWORD has no FORM prefix, but its value -12010 lies in the form block, so
   * the number, not the name, shows its group.
   */
  public static final int ERROR_INCORRECT_PASSWORD = -12010;
  public static final int ERROR_FORM_PRE_DEFINED_STATE_FOR_NEW_ISSUE_MUST_NOT_BE_DELETED = -12011;
  public static final int ERROR_FORM_ALL_ISSUE_TYPES_MUST_NOT_BE_DELETED = -12012;
  public static final int ERROR_FORM_INVALID_FIELD_VALUE = -12013;
  public static final int ERROR_FORM_SYSTEM_SETTINGS_HOURS_PER_DAY_OUT_OF_RANGE = -12024;
  public static final int ERROR_FORM_SYSTEM_SETTINGS_HOURS_PER_WEEK_OUT_OF_RANGE = -12025;
  public static final int ERROR_FORM_SYSTEM_SETTINGS_DAYS_PER_MONTH_OUT_OF_RANGE = -12026;
  public static final int ERROR_FORM_OBJECT_ID_STRING_FORMAT_EXCEPTION = -12031;
  public static final int ERROR_FORM_ISSUE_ATTACHMENT_FILE_DOES_NOT_EXIST_OR_EXCEEDS_MAXIMUM_SIZE = -12034;
  public static final int ERROR_FORM_STOP_LIST_WORD_IS_INVALID = -12035;
  public static final int ERROR_FORM_INVALID_TASK_VALUE = -12039;

  public static final int ERROR_FORM_ISSUE_ALREADY_EXISTS_IN_MILESTONE = -12042;
  public static final int ERROR_FORM_MILESTONE_ISSUE_PRIORITY_VALUE_INVALID = -12043;
  public static final int ERROR_FORM_CAN_NOT_DELETE_TASK_SET_ASSOCIATED_WITH_ISSUE_STATE = -12049;
  public static final int ERROR_FORM_CANNOT_COMPARE_MILESTONES_NOT_IN_THE_SPECIFIED_PROJECT_PLAN = -12050;
  public static final int ERROR_FORM_CANNOT_COMPARE_MILESTONES_THAT_HAVE_NO_ISSUES = -12051;
  public static final int ERROR_FORM_CANNOT_COMPARE_FEWER_THAN_TWO_MILESTONES = -12052;
  public static final int ERROR_FORM_CANNOT_ADD_ISSUE_TO_MORE_THAN_ONE_MILESTONE_IN_THE_SAME_PROJECT_PLAN = -12053;
  public static final int ERROR_FORM_CANNOT_ADD_ISSUE_TO_MORE_THAN_ONE_ACTIVE_PROJECT = -12054;
  public static final int ERROR_FORM_NON_WORK_VALUE_OUT_OF_RANGE = -12055;
  public static final int ERROR_FORM_INVALID_NON_WORK_VALUE = -12056;
  /**
   * Despite the DB prefix, the value -12058 sits between form codes -12056 and -12059. A range
   * test such as code <= -12000 && code > -13000 puts it with the form codes.
   */
  public static final int ERROR_DB_PROJECT_PLAN_NAME_TOO_LONG = -12058;
  public static final int ERROR_FORM_WORK_JOURNAL_ENTRY_GREATER_THAN_24_HOURS_IN_DURATION = -12059;
  public static final int ERROR_FORM_CANNOT_SET_DESIRED_END_DATE = -12060;
  /**
   * This is a separate code from ERROR_FORM_SYSTEM_SETTINGS_HOURS_PER_DAY_OUT_OF_RANGE (-12024);
   * both exist, so callers choose between them by name.
   */
  public static final int ERROR_FORM_HOURS_PER_DAY_OUT_OF_RANGE_OF_0_T0_24 = -12061;    
  /**
   * The defaults in GlobalPropertyNames meet this rule: 40 hours per week is not less than 8 hours
   * per day.
   */
  public static final int ERROR_FORM_SYSTEM_SETTINGS_HOURS_PER_WEEK_LESS_THAN_HOURS_PER_DAY = -12062;   
  public static final int ERROR_FORM_SYSTEM_SETTINGS_TIME_FORMAT_PATTERN_IS_INVALID = -12063;   
  public static final int ERROR_FORM_UNITS_VALUE_PARSE_ERROR = -12064;
  public static final int ERROR_FORM_MUST_START_BY_DATE_CANNOT_BE_LATER_THAN_MUST_END_BY_DATE = -12065;
  public static final int ERROR_FORM_WORK_JOURNAL_ENTRY_START_DATE_MUST_EXIST = -12066;
  public static final int ERROR_FORM_WORK_JOURNAL_ENTRY_START_TIME_MUST_EXIST = -12067;
  public static final int ERROR_FORM_CANNOT_MODIFY_TASK_WORK_REMAINING_FOR_TASK_ON_INACTIVE_ISSUE = -12068;
  public static final int ERROR_FORM_CANNOT_ADD_TASK_TO_INACTIVE_ISSUE = -12069;
  public static final int ERROR_FORM_DATE_RANGE_CONTROL_FROM_AND_TO_DATE_MISSING = -12070;
  public static final int ERROR_FORM_DAYS_OF_DATABASE_BACKUPS_TO_KEEP_IS_OUT_OF_RANGE = -12071;
  public static final int ERROR_FORM_WORK_JOURNAL_END_DATE_BEFORE_LOCK_DATE = -12072;
  public static final int ERROR_FORM_WORK_JOURNAL_LOCK_DATE_IN_FUTURE = -12073;
  public static final int ERROR_FORM_USERS_HOURLY_COST_OUTSIDE_PERMITTED_RANGE = -12074;
  public static final int ERROR_FORM_ABBREVIATION_VALUES_NOT_UNIQUE = -12075;

  // scheduler use
  public static final int ERROR_APP_ALLOCATION_INSUFFICIENT_TO_COMPLETE_WORK = -13000;
  /**
   * The application block continues at -13003 in the same thousand, so a range test on -13000
   * cannot tell scheduler codes from application codes.
   */
  public static final int ERROR_APP_SCHEDULER_START_DATE_NOT_APPLICABLE = -13001;

  // application use
  public static final int ERROR_APP_BACKUP_DIRECTORY_COULD_NOT_BE_CREATED = -13003;

  // license use
  public static final int ERROR_LICENCE_FAILED_TO_BE_UPLOADED = -14000;
  /**
   * Codes -14000 to -14004 and -14008 concern a licence being uploaded or installed. -14005 to
   * -14007 concern the licence already in place, such as refusing to create or activate a user
   * past the active-user limit.
   */
  public static final int ERROR_LICENCE_BEING_INSTALLED_IS_INVALID_FOR_HOST = -14001;
  public static final int ERROR_LICENCE_BEING_INSTALLED_HAS_EXPIRED = -14002;
  public static final int ERROR_LICENCE_BEING_INSTALLED_SUPPORTS_INSUFFICENT_ACTIVE_USERS = -14003;
  public static final int ERROR_LICENCE_BEING_INSTALLED_DOES_NOT_SUPPORT_THE_INSTALLED_BUILD = -14004;
  public static final int ERROR_LICENCE_HAS_EXPIRED = -14005;
  public static final int ERROR_LICENCE_DOES_NOT_PERMIT_USER_CREATION_WHEN_MAX_ACTIVE_USERS_WOULD_BE_EXCEEDED = -14006;
  public static final int ERROR_LICENCE_DOES_NOT_PERMIT_USER_ACTIVATION_WHEN_MAX_ACTIVE_USERS_WOULD_BE_EXCEEDED = -14007;
  public static final int ERROR_LICENCE_BEING_INSTALLED_IS_BADLY_FORMATTED = -14008;
  /**
   * The logon codes mirror the install checks: host -14001 and -14009, expiry -14002 and -14010,
   * active users -14003 and -14012, build -14004 and -14011, withdrawal -14015 and -14013.
   */
  public static final int ERROR_LOGON_PROHIBITED_BECAUSE_LICENCE_IS_INVALID_FOR_HOST = -14009;
  public static final int ERROR_LOGON_PROHIBITED_BECAUSE_LICENCE_HAS_EXPIRED = -14010;
  public static final int ERROR_LOGON_PROHIBITED_BECAUSE_LICENCE_DOES_NOT_SUPPORT_THE_INSTALLED_BUILD = -14011;
  public static final int ERROR_LOGON_PROHIBITED_BECAUSE_LICENCE_SUPPORTS_INSUFFICENT_ACTIVE_USERS = -14012;
  public static final int ERROR_LOGON_PROHIBITED_BECAUSE_LICENCE_IS_WITHDRAWN = -14013;
  /**
   * The two withdrawal codes come after the logon codes in number, but they pair with the
   * current-licence and install checks. Numeric order here does not group codes by phase.
   */
  public static final int ERROR_LICENCE_HAS_BEEN_WITHDRAWN = -14014;
  public static final int ERROR_LICENCE_BEING_INSTALLED_IS_WITHDRAWN = -14015;
}
