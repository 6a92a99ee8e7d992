/*
 * Defines a fixed registry of event kinds, each pairing a negative integer id with the
 * DefaultEventImpl subclass that implements events of that kind. Every instance is created by a
 * static field initializer, and the private constructor registers it in a shared static
 * id-to-instance map, rejecting an id already present. Lookups by id go through that map:
 * isValidEventTypeId tests membership, getEventTypeFromId returns the instance or throws, and
 * getImplementationClassForEventType chains onto it. Integer bound constants describe id bands for
 * some categories. The order of static declarations matters, because the map and the category
 * classes must be initialized before any instance is built.
 */
package com.valdalor.webapp.ketura.constants;

import com.valdalor.webapp.ketura.event.AlertEventImpl;
import com.valdalor.webapp.ketura.event.AlertIssueEventImpl;
import com.valdalor.webapp.ketura.event.AlertMilestoneEventImpl;
import com.valdalor.webapp.ketura.event.AlertTaskEventImpl;
import com.valdalor.webapp.ketura.event.ComponentEventImpl;
import com.valdalor.webapp.ketura.event.ContactEventImpl;
import com.valdalor.webapp.ketura.event.ContactTypeEventImpl;
import com.valdalor.webapp.ketura.event.CountryEventImpl;
import com.valdalor.webapp.ketura.event.DefaultEventImpl;
import com.valdalor.webapp.ketura.event.EventTypeEventImpl;
import com.valdalor.webapp.ketura.event.GroupEventImpl;
import com.valdalor.webapp.ketura.event.IssueEventImpl;
import com.valdalor.webapp.ketura.event.IssueSeverityTypeEventImpl;
import com.valdalor.webapp.ketura.event.IssueStateTypeEventImpl;
import com.valdalor.webapp.ketura.event.IssueTypeEventImpl;
import com.valdalor.webapp.ketura.event.MilestoneEventImpl;
import com.valdalor.webapp.ketura.event.ProjectPlanEventImpl;
import com.valdalor.webapp.ketura.event.TaskEventImpl;
import com.valdalor.webapp.ketura.event.TaskSetEventImpl;
import com.valdalor.webapp.ketura.event.UserEventImpl;

import java.util.HashMap;

/**
 * Instances form a closed enumeration: the constructor is private and the class is final, so the
 * static fields below are the only instances, one per id. Because equals and hashCode are not
 * overridden, two references denote the same event type exactly when they are ==, which holds for
 * any two lookups of the same id.
 */
public final class EventType {

	/**
	 * Numeric key of this event type and its key in the registry map; every id declared in this
	 * class is negative.
	 */
	private int m_iEventTypeId;
	/**
	 * Implementation class for events of this type, taken from one of the EVENT_CATEGORY_* fields;
	 * many types share one class, so the class alone does not identify the type.
	 */
	private Class<? extends DefaultEventImpl> m_classEventImplementation;
	
	/**
	 * Registry filled by the constructor as each static field below is initialized. It must stay
	 * declared above every EventType constant: static initializers run in textual order, and a
	 * constant placed before it would call put on a null map and abort class initialization. Since
	 * only static initializers create instances, the map is written only while the class
	 * initializes and is only read afterwards.
	 */
	private static final HashMap<Integer, EventType> m_mapIdToEventType = new HashMap<Integer, EventType>();
	
	/**
	 * These Class references are ordinary static fields, not compile-time constants, so they too
	 * must precede the EventType constants. A constant declared above them would read its
	 * EVENT_CATEGORY_* field as null and store a null implementation class, which toString would
	 * then dereference.
	 */
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_MISCELLANEOUS = DefaultEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_COMPONENT = ComponentEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_ISSUE = IssueEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_TASK = TaskEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_USER = UserEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_GROUP = GroupEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_CONTACT = ContactEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_COUNTRY = CountryEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_EVENT_TYPE = EventTypeEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_TASK_SET = TaskSetEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_CONTACT_TYPE = ContactTypeEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_ISSUE_SEVERITY_TYPE = IssueSeverityTypeEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_ISSUE_STATE_TYPE = IssueStateTypeEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_ISSUE_TYPE = IssueTypeEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_MILESTONE = MilestoneEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_PROJECT_PLAN = ProjectPlanEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_ALERT = AlertEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_ALERT_ISSUE = AlertIssueEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_ALERT_TASK = AlertTaskEventImpl.class;
	public static final Class<? extends DefaultEventImpl> EVENT_CATEGORY_ALERT_MILESTONE = AlertMilestoneEventImpl.class;
	
	/**
	 * Id bands run downward: the "highest" bound is the numerically greatest id and the "lowest"
	 * the most negative, so membership reads lowest <= id <= highest. For example, -1105 is in the
	 * issue band because -1999 <= -1105 <= -1000. The constructor does not compare ids against
	 * these bounds, so a new id has to be chosen by hand to fit its band.
	 */
	public static final int EVENT_ID_HIGHEST_ISSUE_CATEGORY_EVENT_TYPE_ID = -1000;
	/**
	 * Narrower band inside the issue band. Of the issue ids declared here, -1000 through -1003
	 * fall in it (-1099 <= id <= -1000), while -1100 through -1116 lie outside it but still inside
	 * the full issue band.
	 */
	public static final int EVENT_ID_LOWEST_ISSUE_CATEGORY_CORE_EVENT_TYPE_ID = -1099;
	/**
	 * The full issue band reaches -1999, so ids -1117 down to -1999 remain free within it for
	 * further issue types.
	 */
	public static final int EVENT_ID_LOWEST_ISSUE_CATEGORY_EVENT_TYPE_ID = -1999;
	public static final int EVENT_ID_HIGHEST_TASK_CATEGORY_EVENT_TYPE_ID = -13000;
	/**
	 * The task band spans -13006 to -13000 and covers the task ids declared here. The work entry
	 * types at -14000 and below also use the task implementation class, but they lie outside this
	 * band.
	 */
	public static final int EVENT_ID_LOWEST_TASK_CATEGORY_EVENT_TYPE_ID = -13006;
	
	/**
	 * Issue ids start at -1000 and count down. Each constructor call both builds and registers its
	 * instance, so two constants with the same id make class initialization fail.
	 */
	public static final EventType EVENT_ISSUE_CREATED = new EventType(-1000, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_SUMMARY_MODIFIED = new EventType(-1001, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_STATE_MODIFIED = new EventType(-1002, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_COMMENT_ADDED = new EventType(-1003, EventType.EVENT_CATEGORY_ISSUE);
	/**
	 * Ids jump from -1003 to -1100 here, which places these types outside the core band while
	 * keeping them inside the issue band.
	 */
	public static final EventType EVENT_ISSUE_DESCRIPTION_MODIFIED = new EventType(-1100, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_FIXED_IN_BUILD_MODIFIED = new EventType(-1101, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_FIXED_IN_COMPONENT_VERSION_ID_MODIFIED = new EventType(-1102, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_ISSUE_TYPE_MODIFIED = new EventType(-1103, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_SEVERITY_MODIFIED = new EventType(-1104, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_COMPONENT_ID_MODIFIED = new EventType(-1105, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_COMPONENT_VERSION_ID_MODIFIED = new EventType(-1106, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_COMPONENT_BUILD_MODIFIED = new EventType(-1107, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_ATTACHMENT_ADDED = new EventType(-1108, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_ATTACHMENT_REMOVED = new EventType(-1109, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_CONTACT_ADDED = new EventType(-1110, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_CONTACT_REMOVED = new EventType(-1111, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_RELATED_ISSUE_ADDED = new EventType(-1112, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_RELATED_ISSUE_REMOVED = new EventType(-1113, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_DELETED = new EventType(-1114, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_START_DATE_MODIFIED = new EventType(-1115, EventType.EVENT_CATEGORY_ISSUE);
	public static final EventType EVENT_ISSUE_END_DATE_MODIFIED = new EventType(-1116, EventType.EVENT_CATEGORY_ISSUE);
	
	/**
	 * Most of the groups that follow begin at a multiple of -1000 and count down within it, so the
	 * thousands part of an id shows which group it belongs to.
	 */
	public static final EventType EVENT_CONTACT_CREATED = new EventType(-2000, EventType.EVENT_CATEGORY_CONTACT);
	public static final EventType EVENT_CONTACT_MODIFIED = new EventType(-2001, EventType.EVENT_CATEGORY_CONTACT);
	public static final EventType EVENT_CONTACT_DELETED = new EventType(-2002, EventType.EVENT_CATEGORY_CONTACT);
	
	public static final EventType EVENT_CONTACT_TYPE_CREATED = new EventType(-3000, EventType.EVENT_CATEGORY_CONTACT_TYPE);
	public static final EventType EVENT_CONTACT_TYPE_MODIFIED = new EventType(-3001, EventType.EVENT_CATEGORY_CONTACT_TYPE);
	public static final EventType EVENT_CONTACT_TYPE_DELETED = new EventType(-3002, EventType.EVENT_CATEGORY_CONTACT_TYPE);

	public static final EventType EVENT_COUNTRY_CREATED = new EventType(-4000, EventType.EVENT_CATEGORY_COUNTRY);
	public static final EventType EVENT_COUNTRY_MODIFIED = new EventType(-4001, EventType.EVENT_CATEGORY_COUNTRY);
	public static final EventType EVENT_COUNTRY_DELETED = new EventType(-4002, EventType.EVENT_CATEGORY_COUNTRY);
	
	public static final EventType EVENT_EVENT_TYPE_MODIFIED = new EventType(-5000, EventType.EVENT_CATEGORY_EVENT_TYPE);
	
	public static final EventType EVENT_USER_CREATED = new EventType(-6000, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_USER_MODIFIED = new EventType(-6001, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_USER_DELETED = new EventType(-6002, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_NOTIFICATION_ADDED = new EventType(-6003, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_NOTIFICATION_REMOVED = new EventType(-6004, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_LOG_ON = new EventType(-6005, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_LOG_OFF = new EventType(-6006, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_LOG_FAILED = new EventType(-6007, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_ALL_NON_SYSTEM_USERS_DELETED = new EventType(-6008, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_USER_PREFERENCE_MODIFIED = new EventType(-6009, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_USER_NORMAL_WORKING_HOURS_MODIFIED = new EventType(-6010, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_USER_ALLOCATION_MODIFIED = new EventType(-6011, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_USER_AVAILABILITY_EXCEPTION_MODIFIED = new EventType(-6012, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_DEFAULT_USERS_AVAILABILITY_TEMPLATE_MODIFIED = new EventType(-6013, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_USERS_NORMAL_WORKING_HOURS_MODIFIED = new EventType(-6014, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_USER_PASSSWORD_MODIFIED = new EventType(-6015, EventType.EVENT_CATEGORY_USER);
	public static final EventType EVENT_USER_HOURLY_COST_MODIFIED = new EventType(-6016, EventType.EVENT_CATEGORY_USER);
	
	/**
	 * Miscellaneous types use DefaultEventImpl itself, which every EVENT_CATEGORY_* field is
	 * bounded by, so these events get the base implementation.
	 */
	public static final EventType EVENT_AUDIT_TRAIL_SECTION_DELETED = new EventType(-7000, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_DATABASE_INITIALIZED = new EventType(-7001, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_STOP_LIST_WORD_CREATED = new EventType(-7002, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_STOP_LIST_WORD_MODIFIED = new EventType(-7003, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_STOP_LIST_WORD_DELETED = new EventType(-7004, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_GLOBAL_PROPERTY_UPDATED = new EventType(-7005, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_DATABASE_BACKUP_SUCCESSFUL = new EventType(-7006, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_DATABASE_BACKUP_FAILED = new EventType(-7007, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_DATABASE_RESTORE_SUCCESSFUL = new EventType(-7008, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_DATABASE_RESTORE_FAILED = new EventType(-7009, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_DATABASE_UPDATE_OF_SNAPSHOTS_FAILED = new EventType(-7010, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_SCM_ASSOCATIONS_FULL_REFRESH_SUCCESSFUL = new EventType(-7011, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_SCM_ASSOCATIONS_UPDATE_CHECK_SUCCESSFUL = new EventType(-7012, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_SCM_ASSOCATIONS_FULL_REFRESH_FAILED = new EventType(-7013, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	public static final EventType EVENT_SCM_ASSOCATIONS_UPDATE_CHECK_FAILED = new EventType(-7014, EventType.EVENT_CATEGORY_MISCELLANEOUS);
	
	public static final EventType EVENT_GROUP_CREATED = new EventType(-8000, EventType.EVENT_CATEGORY_GROUP);
	public static final EventType EVENT_GROUP_MODIFIED = new EventType(-8001, EventType.EVENT_CATEGORY_GROUP);
	public static final EventType EVENT_GROUP_DELETED = new EventType(-8002, EventType.EVENT_CATEGORY_GROUP);
	public static final EventType EVENT_GROUP_PERMISSIONS_MODIFIED = new EventType(-8003, EventType.EVENT_CATEGORY_GROUP);
	
	public static final EventType EVENT_ISSUE_TYPE_CREATED = new EventType(-9000, EventType.EVENT_CATEGORY_ISSUE_TYPE);
	public static final EventType EVENT_ISSUE_TYPE_MODIFIED = new EventType(-9001, EventType.EVENT_CATEGORY_ISSUE_TYPE);
	public static final EventType EVENT_ISSUE_TYPE_DELETED = new EventType(-9002, EventType.EVENT_CATEGORY_ISSUE_TYPE);
	
	public static final EventType EVENT_ISSUE_SEVERITY_TYPE_CREATED = new EventType(-10000, EventType.EVENT_CATEGORY_ISSUE_SEVERITY_TYPE);
	public static final EventType EVENT_ISSUE_SEVERITY_TYPE_MODIFIED = new EventType(-10001, EventType.EVENT_CATEGORY_ISSUE_SEVERITY_TYPE);
	public static final EventType EVENT_ISSUE_SEVERITY_TYPE_DELETED = new EventType(-10002, EventType.EVENT_CATEGORY_ISSUE_SEVERITY_TYPE);
	
	public static final EventType EVENT_ISSUE_STATE_TYPE_CREATED = new EventType(-11000, EventType.EVENT_CATEGORY_ISSUE_STATE_TYPE);
	public static final EventType EVENT_ISSUE_STATE_TYPE_MODIFIED = new EventType(-11001, EventType.EVENT_CATEGORY_ISSUE_STATE_TYPE);
	public static final EventType EVENT_ISSUE_STATE_TYPE_DELETED = new EventType(-11002, EventType.EVENT_CATEGORY_ISSUE_STATE_TYPE);
	
	public static final EventType EVENT_COMPONENT_CREATED = new EventType(-12000, EventType.EVENT_CATEGORY_COMPONENT);
	/**
	 * Deleting this constant would unregister -12001, after which getEventTypeFromId would throw
	 * for any stored event carrying that id.
	 */
	public static final EventType DEPRECATED_EVENT_COMPONENT_MODIFIED = new EventType(-12001, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_DELETED = new EventType(-12002, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_VERSION_CREATED = new EventType(-12003, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_VERSION_MODIFIED = new EventType(-12004, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_VERSION_DELETED = new EventType(-12005, EventType.EVENT_CATEGORY_COMPONENT);
	/**
	 * These task-set and issue-state types sit in the -12000 group and use the component
	 * implementation class, so the implementation class follows the group rather than the subject
	 * named in the constant.
	 */
	public static final EventType EVENT_TASK_SET_CATEGORY_ID_MODIFIED = new EventType(-12006, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_ISSUE_STATE_ASSOCIATED_WITH_TASK_SET = new EventType(-12007, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_ISSUE_STATE_DISSOCIATED_FROM_TASK_SET = new EventType(-12008, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_ISSUE_STATE_TRANSITION_ADDED = new EventType(-12009, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_ISSUE_STATE_TRANSITION_REMOVED = new EventType(-12010, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_NAME_MODIFIED = new EventType(-12011, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_DESCRIPTION_MODIFIED = new EventType(-12012, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_MILESTONE_FOR_NEW_ISSUES_MODIFIED = new EventType(-12013, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_REPORTED_IN_HIDDEN = new EventType(-12014, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_REPORTED_IN_SHOWN = new EventType(-12015, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_FIXED_IN_HIDDEN = new EventType(-12016, EventType.EVENT_CATEGORY_COMPONENT);
	public static final EventType EVENT_COMPONENT_FIXED_IN_SHOWN = new EventType(-12017, EventType.EVENT_CATEGORY_COMPONENT);
	
	public static final EventType EVENT_TASK_CREATED = new EventType(-13000, EventType.EVENT_CATEGORY_TASK);
	public static final EventType EVENT_TASK_MODIFIED = new EventType(-13001, EventType.EVENT_CATEGORY_TASK);
	/**
	 * No type uses -13002. Ids need not be contiguous, and getEventTypeFromId(-13002) throws
	 * IllegalArgumentException even though that id lies inside the task band.
	 */
	public static final EventType EVENT_TASK_DELETED = new EventType(-13003, EventType.EVENT_CATEGORY_TASK);
	public static final EventType EVENT_TASK_COMPLETED = new EventType(-13004, EventType.EVENT_CATEGORY_TASK);
	public static final EventType EVENT_TASK_MOVED_TO_IN_PROGRESS = new EventType(-13005, EventType.EVENT_CATEGORY_TASK);
	public static final EventType EVENT_TASK_MOVED_TO_PENDING = new EventType(-13006, EventType.EVENT_CATEGORY_TASK);
	
	public static final EventType EVENT_WORK_ENTRY_CREATED = new EventType(-14000, EventType.EVENT_CATEGORY_TASK);
	public static final EventType EVENT_WORK_ENTRY_MODIFIED = new EventType(-14001, EventType.EVENT_CATEGORY_TASK);
	public static final EventType EVENT_WORK_ENTRY_DELETED = new EventType(-14002, EventType.EVENT_CATEGORY_TASK);
	
	public static final EventType EVENT_TASK_SET_CREATED = new EventType(-15000, EventType.EVENT_CATEGORY_TASK_SET);
	public static final EventType EVENT_TASK_SET_DELETED = new EventType(-15001, EventType.EVENT_CATEGORY_TASK_SET);
	public static final EventType EVENT_TASK_SET_SUMMARY_MODIFIED = new EventType(-15002, EventType.EVENT_CATEGORY_TASK_SET);
	public static final EventType EVENT_TASK_SET_NOTES_MODIFIED = new EventType(-15003, EventType.EVENT_CATEGORY_TASK_SET);
	
	public static final EventType EVENT_MILESTONE_CREATED = new EventType(-16000, EventType.EVENT_CATEGORY_MILESTONE);
	public static final EventType EVENT_MILESTONE_MODIFIED = new EventType(-16001, EventType.EVENT_CATEGORY_MILESTONE);
	public static final EventType EVENT_MILESTONE_DELETED = new EventType(-16002, EventType.EVENT_CATEGORY_MILESTONE);
	
	public static final EventType EVENT_PROJECT_PLAN_CREATED = new EventType(-17000, EventType.EVENT_CATEGORY_PROJECT_PLAN);
	public static final EventType EVENT_PROJECT_PLAN_MODIFIED = new EventType(-17001, EventType.EVENT_CATEGORY_PROJECT_PLAN);
	public static final EventType EVENT_PROJECT_PLAN_DELETED = new EventType(-17002, EventType.EVENT_CATEGORY_PROJECT_PLAN);
	public static final EventType EVENT_PROJECT_PLAN_DUPLICATED = new EventType(-17003, EventType.EVENT_CATEGORY_PROJECT_PLAN);
	public static final EventType EVENT_CURRENT_MILESTONE_MODIFIED = new EventType(-17004, EventType.EVENT_CATEGORY_PROJECT_PLAN);
	public static final EventType EVENT_ALL_USERS_ALLOCATION_TIME_FOR_PROJECT_CLEARED = new EventType(-17005, EventType.EVENT_CATEGORY_PROJECT_PLAN);
	public static final EventType EVENT_PROJECT_PLAN_ALTERNATIVE_MODIFIED = new EventType(-17006, EventType.EVENT_CATEGORY_PROJECT_PLAN);
	public static final EventType EVENT_PROJECT_CURRENT_MILESTONE_MODIFIED = new EventType(-17007, EventType.EVENT_CATEGORY_PROJECT_PLAN);
	
	/**
	 * The plain alert types count up toward -20000 from -19997, so none of them falls inside the
	 * alert-issue band that starts at -20000.
	 */
	public static final EventType EVENT_ALERT_AUTOMATICALLY_CLEARED = new EventType(-19997, EventType.EVENT_CATEGORY_ALERT);
	public static final EventType EVENT_ALERT_BACKGROUND_THREAD_FAILED = new EventType(-19998, EventType.EVENT_CATEGORY_ALERT);
	public static final EventType EVENT_ALERT_CLEARED = new EventType(-19999, EventType.EVENT_CATEGORY_ALERT);
	
	/**
	 * These int bounds are compile-time constants, so placing them among the EventType
	 * declarations has no effect on initialization order.
	 */
	public static final int EVENT_ID_HIGHEST_ALERT_ISSUE_CATEGORY_EVENT_TYPE_ID = -20000;
	public static final EventType ALERT_ISSUE_TOPIC_UPDATED = new EventType(-20000, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_SUMMARY_UPDATED = new EventType(-20001, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_REPORTED_IN_UPDATED = new EventType(-20002, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_REPORTED_IN_BUILD_UPDATED = new EventType(-20003, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_FIXED_IN_UPDATED = new EventType(-20004, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_FIXED_IN_BUILD_UPDATED = new EventType(-20005, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_STATE_UPDATED = new EventType(-20006, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_TYPE_UPDATED = new EventType(-20007, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_SEVERITY_UPDATED = new EventType(-20008, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_DESCRIPTION_UPDATED = new EventType(-20009, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_COMMENT_ADDED = new EventType(-20010, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_TASK_ADDED = new EventType(-20011, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_TASK_REMOVED = new EventType(-20012, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_TASK_MODIFIED = new EventType(-20013, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_DESIRED_START_DATE_UPDATED = new EventType(-20014, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_DESIRED_END_DATE_UPDATED = new EventType(-20015, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	/**
	 * -20016 is not registered, yet the alert-issue band contains it, so a band test alone does
	 * not prove that an id can be looked up.
	 */
	public static final EventType ALERT_ISSUE_RELATED_ISSUE_ADDED = new EventType(-20017, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_RELATED_ISSUE_REMOVED = new EventType(-20018, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_RELATED_ATTACHMENT_ADDED = new EventType(-20019, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_RELATED_ATTACHMENT_REMOVED = new EventType(-20020, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_RELATED_CONTACT_ADDED = new EventType(-20021, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_RELATED_CONTACT_REMOVED = new EventType(-20022, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_PLANNED_SCHEDULE_DATE = new EventType(-20023, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_EXPECTED_SCHEDULE_DATE = new EventType(-20024, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	public static final EventType ALERT_ISSUE_DELETED = new EventType(-20025, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	/**
	 * These two ids lie inside the alert-issue band but use the alert-milestone implementation
	 * class. For them, a band test and getImplementationClassForEventType point to different
	 * categories.
	 */
	public static final EventType ALERT_ISSUE_ADDED_TO_MILESTONE = new EventType(-20026, EventType.EVENT_CATEGORY_ALERT_MILESTONE);
	public static final EventType ALERT_ISSUE_REMOVED_FROM_MILESTONE = new EventType(-20027, EventType.EVENT_CATEGORY_ALERT_MILESTONE);
	public static final EventType ALERT_ISSUE_CHANGE_SET_ADDED = new EventType(-20028, EventType.EVENT_CATEGORY_ALERT_ISSUE);
	/**
	 * The alert-issue band reserves -20000 through -20999, of which only ids from -20000 to -20028
	 * are registered.
	 */
	public static final int EVENT_ID_LOWEST_ALERT_ISSUE_CATEGORY_EVENT_TYPE_ID = -20999;
	
	/**
	 * The alert-task band reserves -21000 through -21999, and three ids at its top are registered.
	 */
	public static final int EVENT_ID_HIGHEST_ALERT_TASK_CATEGORY_EVENT_TYPE_ID = -21000;
	public static final EventType ALERT_TASK_ADDED_TO_PENDING_LIST = new EventType(-21000, EventType.EVENT_CATEGORY_ALERT_TASK);
	public static final EventType ALERT_TASK_REMOVED_FROM_PENDING_LIST = new EventType(-21001, EventType.EVENT_CATEGORY_ALERT_TASK);
	public static final EventType ALERT_TASK_REMOVED_FROM_IN_PROGRESS_LIST = new EventType(-21002, EventType.EVENT_CATEGORY_ALERT_TASK);
	public static final int EVENT_ID_LOWEST_ALERT_TASK_CATEGORY_EVENT_TYPE_ID = -21999;
	
	/**
	 * The alert-milestone band starts at -30000; its two registered ids, -30000 and -30001, sit
	 * well inside -30999 <= id <= -30000.
	 */
	public static final int EVENT_ID_HIGHEST_ALERT_MILESTONE_CATEGORY_EVENT_TYPE_ID = -30000;
	public static final EventType ALERT_MILESTONE_EXPECTED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE = new EventType(-30000, EventType.EVENT_CATEGORY_ALERT_MILESTONE);
	public static final EventType ALERT_MILESTONE_PLANNED_END_DATE_IS_MORE_THAN_N_DAYS_AFTER_DESIRED_END_DATE = new EventType(-30001, EventType.EVENT_CATEGORY_ALERT_MILESTONE);
	public static final int EVENT_ID_LOWEST_ALERT_MILESTONE_CATEGORY_EVENT_TYPE_ID = -30999;

	/**
	 * Runs once per static constant during class initialization. The duplicate check consults the
	 * map as filled so far, so of two constants with equal ids, the one declared later throws.
	 * That exception escapes a static initializer, which the JVM reports as
	 * ExceptionInInitializerError, and EventType then stays unusable for the rest of the run.
	 */
	private EventType(final int iEventTypeId, final Class<? extends DefaultEventImpl> classEventImplementation) {
		if (EventType.isValidEventTypeId(iEventTypeId)) {
			throw new IllegalArgumentException("An event with id " + iEventTypeId + " already exists.");
		}
		
		m_iEventTypeId = iEventTypeId;
		m_classEventImplementation = classEventImplementation;
		
		// Registration is the last step, so the map only ever holds instances whose fields are
		// already assigned. From here on, a lookup of this id returns this same object.
		m_mapIdToEventType.put(iEventTypeId, this);
	}

	@Override
	public String toString() {
		// String.valueOf receives an already concatenated String, so the output is the same as
		// plain concatenation. For id -1000 with IssueEventImpl the result is "EventType(-1000,
		// com.valdalor.webapp.ketura.event.IssueEventImpl)".
		return "EventType(" + String.valueOf(m_iEventTypeId + ", " + m_classEventImplementation.getName()) + ")";
	}
	
	/**
	 * Returns the id given to the constructor; passing it to getEventTypeFromId yields this same
	 * instance.
	 */
	public int getEventTypeId() {
		return m_iEventTypeId;
	}
	
	/**
	 * Never null for the constants declared here, since each one receives a category field that is
	 * initialized earlier from a class literal.
	 */
	public Class<? extends DefaultEventImpl> getEventImplementationClass() {
		return m_classEventImplementation;
	}
	
	/**
	 * True exactly for ids of constants already constructed, which after class initialization
	 * means every id declared above. Callers can use it to avoid the exception from
	 * getEventTypeFromId: for example, -1000 gives true and -13002 gives false.
	 */
	public static boolean isValidEventTypeId(final int iEventTypeId) {
		return m_mapIdToEventType.containsKey(iEventTypeId);
	}
	
	/**
	 * Delegates to getEventTypeFromId, so an unknown id raises IllegalArgumentException rather
	 * than returning null. For -14000 the result is TaskEventImpl.class.
	 */
	public static Class<? extends DefaultEventImpl> getImplementationClassForEventType(final int iEventTypeId) {
		return getEventTypeFromId(iEventTypeId).getEventImplementationClass();
	}

	/**
	 * Performs a single map lookup with the int autoboxed as the key. The null check turns a
	 * missing id into an exception, so callers never receive null.
	 */
	public static EventType getEventTypeFromId(final int iEventTypeId) {
		EventType eventType = m_mapIdToEventType.get(iEventTypeId);
		
		if (eventType == null) {
			throw new IllegalArgumentException("There is no event with id " + iEventTypeId + ".");
		}
		
		return eventType;
	}
}
