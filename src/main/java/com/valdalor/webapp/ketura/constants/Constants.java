/*
 * Shared constants for the web application: time-unit codes and conversions, negative selector
 * IDs, cost limits, task state flags, favourites kinds, placeholder users for deleted accounts and
 * acting users, and day classifications in two nested holder classes. Several unrelated constants
 * share -1 or -2, so a value alone does not say which meaning applies; the field it is compared
 * against does.
 */
package com.valdalor.webapp.ketura.constants;

public class Constants {
	public static final int NEW_ISSUE_STATE_TYPE = -1;
	/**
	 * Unit codes run from 0 for minutes to 4 for months; UNKNOWN_UNITS is -1, outside that range.
	 */
	public static final int UNITS_MINUTES = 0;
	public static final int UNITS_HOURS = 1;
	public static final int UNITS_DAYS = 2;
	public static final int UNITS_WEEKS = 3;
	public static final int UNITS_MONTHS = 4;

	public static final int UNKNOWN_UNITS = -1;

	public static final double SECONDS_PER_MINUTE = 60.0;
	public static final double SECONDS_PER_HOUR = Constants.SECONDS_PER_MINUTE * 60.0;
	/**
	 * SECONDS_PER_HOUR is 3600.0; it is cast to int before multiplying, so the result is exactly
	 * 24 * 3600 = 86400.
	 */
	public static final int SECONDS_IN_24_HOURS = 24 * ((int)Constants.SECONDS_PER_HOUR);

	public static final char TASK_ID_SEPARATOR = ',';
	
	public static final int EFFORT_MINIMUM = 0;
	
	public static final int ISSUE_TYPE_TASK_SET = -1;
	public static final int TASK_SET_COMPONENT = 999;
	public static final int TASK_SET_SEVERITY_VALUE = -1;
	
	public static final int DEFAULT_CONTACT_TYPE_ID = -1;

	public static final int ADMIN_USER = 1000;
	public static final int ADMINISTRATORS_GROUP = -1;

	public static final int TOMCAT_HTTP_SERVICE_DEFAULT_PORT_NUMBER = 9453;
	public static final int TOMCAT_SERVER_DEFAULT_PORT_NUMBER = 9452;

	/**
	 * 86,400,000 fits in an int, and so does 24 days (2,073,600,000), but 25 days in int
	 * arithmetic would pass Integer.MAX_VALUE and overflow, so widen to long before multiplying by
	 * larger day counts.
	 */
	public static final int MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24; 

	public static final int FAVOURITES_TYPE_COMPONENT = 1;
	public static final int FAVOURITES_TYPE_ISSUE = 2;
	public static final int FAVOURITES_TYPE_TASK = 3;
	public static final int FAVOURITES_TYPE_PROJECT_PLAN = 4;
	public static final int FAVOURITES_TYPE_MILESTONE = 5;
	public static final int FAVOURITES_TYPE_USER = 6;

	public static final long HOURLY_COST_PRECISION = 100;
	public static final long COST_MINIMUM = 0;
	/**
	 * Multiplied by HOURLY_COST_PRECISION (100), this maximum gives 2,147,483,600, just under
	 * Integer.MAX_VALUE of 2,147,483,647.
	 */
	public static final long COST_MAXIMUM = 21474836;

	public static final int INACTIVE_ISSUE = -2;
	public static final int ACTIVE_ISSUE = -3;

	public static final int TASK_IN_PROGRESS = 1;
	public static final int TASK_NOT_IN_PROGRESS = 0;

	public static final int TASK_COMPLETE = 1;
	public static final int TASK_NOT_COMPLETE = 0;

	public static final int NON_WORK_VALUE_FOR_NON_WORKING_DAY = 100;

	// User availability calendar types
	public static final int DEFAULT_USER_AVAILABILITY_TEMPLATE = -1;

	public static final String USER_PROPERTY_NAME_WORK_ENTRY_LATEST_END_DATE = "workEntryLatestEndDate";

	public static final int AVAILABILITY_TEMPLATE_DEFAULT_FOR_ALL_USERS_ID = -1;

	/**
	 * 1 << 20 is 1,048,576.
	 */
	public static final int USER_ALLOCATION_AS_FRACTION_OF = (1<<20);

	public static final int USER_DEFAULT_HOURLY_COST = 5000;
	public static final Boolean USER_DEFAULT_ACTIVE_FLAG = true;

	public static final Boolean USER_INACTIVE_FLAG = false;

	// Milestone ID values
	public static final int ALL_ISSUES = -1; // special ID to show all issues
	public static final int ISSUES_IN_MILESTONE = -2;
	public static final int ISSUES_NOT_IN_MILESTONE = -3;
	public static final int ISSUES_IN_ACTIVE_MILESTONE = -4;
	public static final int ISSUES_IN_INACTIVE_MILESTONE = -5;
	
	// Constants for user performing the action and deleted users
	public static final int DELETED_USER_ID = 999;
	public static final int USER_PERFORMING_ACTION_USER_ID = 998;
	
	/**
	 * These names and the user names below belong to the two placeholder users, whose contact IDs
	 * are -2 for the deleted user and -3 for the user performing the action.
	 */
	public static final String DELETED_USER_FIRST_NAME = "Deleted";
	public static final String DELETED_USER_LAST_NAME = "User";
	public static final String USER_PERFORMING_ACTION_USER_FIRST_NAME = "User Performing Action";
	public static final String USER_PERFORMING_ACTION_USER_LAST_NAME = "User";
	public static final String USER_NAME_FOR_DELETED_USER = "deleted";
	public static final String USER_NAME_FOR_USER_PERFORMING_ACTION_USER = "userperformingaction";
	
	public static final int CONTACT_ID_FOR_DELETED_USER = -2;
	public static final int CONTACT_ID_FOR_USER_PERFORMING_ACTION_USER = -3;
	
	/**
	 * These display unit codes match UNITS_HOURS to UNITS_MONTHS one for one, 1 to 4, but have no
	 * code for minutes.
	 */
	public static final int WORK_EFFORT_DISPLAY_UNITS_IN_HOURS = 1;
	public static final int WORK_EFFORT_DISPLAY_UNITS_IN_DAYS = 2;
	public static final int WORK_EFFORT_DISPLAY_UNITS_IN_WEEKS = 3;
	public static final int WORK_EFFORT_DISPLAY_UNITS_IN_MONTHS = 4;
	
	public static final int DEFAULT_ISSUE_PRIORITY = 100;
    
    /**
     * Non-working day types are numbered consecutively from START_OF_NON_WORKING_DAY_CONSTANTS, so
     * with a start of 0 they occupy 0 to 9 and the count, 10, equals OTHER_NON_WORK_TIME + 1; the
     * two negative values mark working days and fall outside that range.
     */
    public static class ExceptionalDayTypes {
    	/* Non-Working Day Types */
    	public static final int WORKS_EXCEPTIONAL_HOURS_ONLY = -1;
    	public static final int WORKS_NORMAL_DAY = -2;
    	public static final int START_OF_NON_WORKING_DAY_CONSTANTS = 0;
    	public static final int PUBLIC_HOLIDAY = START_OF_NON_WORKING_DAY_CONSTANTS + 0;
    	public static final int EMPLOYEE_VACATION = START_OF_NON_WORKING_DAY_CONSTANTS + 1;
    	public static final int SICK_LEAVE = START_OF_NON_WORKING_DAY_CONSTANTS + 2;
    	public static final int TRAINING = START_OF_NON_WORKING_DAY_CONSTANTS + 3;
    	public static final int UNPAID_LEAVE = START_OF_NON_WORKING_DAY_CONSTANTS + 4;
    	public static final int MATERNITY_PATERNITY_LEAVE = START_OF_NON_WORKING_DAY_CONSTANTS + 5;
    	public static final int COMPANY_HOLIDAY = START_OF_NON_WORKING_DAY_CONSTANTS + 6;
    	public static final int SUSPENDED_WITH_PAY = START_OF_NON_WORKING_DAY_CONSTANTS + 7;
    	public static final int SUSPENDED_WITHOUT_PAY = START_OF_NON_WORKING_DAY_CONSTANTS + 8;
    	public static final int OTHER_NON_WORK_TIME = START_OF_NON_WORKING_DAY_CONSTANTS + 9;
    	/* Update this when adding any new Non-Working Day Types */ 
    	public static final int COUNT_NON_WORKING_DAY_CONSTANTS = 10;
    }
    
    /**
     * Five distinct day classifications numbered 0 to 4.
     */
    public static class CalendarDayType {
		public static final int SPLIT_DAY = 0;
		public static final int EXCEPTIONAL_DAY = 1;
		public static final int NON_WORKING_DAY = 2;
		public static final int NO_DAY = 3;
		public static final int NORMAL_WORKING_DAY = 4;
		
		private CalendarDayType() {
			// prevent instantiation
		}
	}
    
    public static final char OBJECT_ID_PREFIX_FOR_ISSUE_UPPER_CASE = 'I';
    public static final char OBJECT_ID_PREFIX_FOR_MILESTONE_UPPER_CASE = 'M';
    public static final char OBJECT_ID_PREFIX_FOR_TASK_UPPER_CASE = 'T';
    /**
     * A char cannot be empty, so the no-prefix marker is a space, unlike the upper-case letter
     * prefixes.
     */
    public static final char OBJECT_ID_PREFIX_NONE = ' '; // space
    
    // Default value for showAlternativeProjects
    public static final Integer SHOW_ALTERNATIVE_PROJECTS = 2;

    public static final Integer PRE_INSTALLED_TOPIC_ID = 1000;
    
    /**
     * A SimpleDateFormat-style pattern with a two-digit day, an abbreviated month name and a
     * four-digit year separated by hyphens; the month text depends on the locale used.
     */
    public static final String LONG_DATE_FORMAT = "dd-MMM-yyyy";
    
    // used to find web.xml setting
    public static final String INIT_PARAMETER_NAME_HOST_PORT = "HostPort";
    
    /*
     * It is the responsibility of whoever is using this to handle
     * null as special value meaning never checked for SCM changes.
     */
    public static final Long SCM_LAST_CHECKED_TIMESTAMP_INITIAL_VALUE = null;
}
