/*
 * Integer IDs for the kinds of alert a user can subscribe to, grouped in blocks of a thousand:
 * 1000s for issue events, 2000s for milestone events and 3000s for home page events.
 */
package com.valdalor.webapp.ketura.constants;

public class AlertSubscriptionTypes {
	// **********************
	// Alert Subscription Type IDs for Issues
	// **********************
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE = 1000;
	/**
	 * These are boxed Integers above 127, so two boxed copies of the same ID are not guaranteed to
	 * be the same object; compare them with equals or unbox first.
	 */
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_PLANNED_SCHEDULE_DATE = 1001;
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_EXPECTED_SCHEDULE_DATE = 1002;
	
	// **********************
	// Alert Subscription Type IDs for Milestones  
	// **********************
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_EXPECTED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE = 2000;
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_PLANNED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE = 2001;
	/**
	 * Numbered in the milestone block as 2002 although its name begins
	 * ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE.
	 */
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_ADDED_OR_REMOVED_FROM_MILESTONE = 2002;
	
	// **********************
	// Alert Subscription Type IDs for the Home Page  
	// **********************
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_ADDED_TO_REMOVED_FROM_MY_PENDING_LIST = 3000;
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_REMOVED_FROM_MY_IN_PROGRESS_LIST = 3001;
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CHANGES_AN_ISSUE_IN_MY_IN_PROGRESS_OR_PENDING_LIST = 3002;
	public static final Integer ALERT_SUBSCRIPTION_TYPE_FOR_AUTOMATICALLY_CLEAR_ALERTS_FOR_ISSUES_MOVED_TO_AN_INACTIVE_STATE = 3003;
	
}
