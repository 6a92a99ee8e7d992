package com.valdalor.webapp.ketura.constants;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Class which provides localization functionality support. Provides static methods to access properties which are
 * localizable depending on Locale used for display purposes.
 */
public class L10n {

    /**
     * Default resource bundle basename.
     */
    public static final String BUNDLE_BASE_NAME = "com.valdalor.webapp.ketura.constants.L10nResourceBundle";

    /**
     * Constants representing locations of different type of information elements inside
     * resource values representing Map stored in '1200' (EVENT_TYPES).
     */
    private static final int MAP_EVENT_TYPES_ARRAY_INDEX_FOR_SHORT_NAME = 0;
    /**
     * Each String[] stored under EVENT_TYPES must have at least four entries, in this order: short
     * name, description, category, extended description. A shorter array makes the matching getter
     * throw ArrayIndexOutOfBoundsException. Reordering these indexes changes which text each
     * getter returns, for every locale at once.
     */
    private static final int MAP_EVENT_TYPES_ARRAY_INDEX_FOR_DESCRIPTION = 1;
    private static final int MAP_EVENT_TYPES_ARRAY_INDEX_FOR_EVENT_CATEGORY = 2;
    private static final int MAP_EVENT_TYPES_ARRAY_INDEX_FOR_DESCRIPTION_EXTENDED = 3;

    /**
     * Constants from range 100-199 are specific for business logic tier.
     */
    public static final String PROJECT_PLAN_ALTERNATIVE_NAME = "100";
    /**
     * Keys are matched as strings, so each value must equal the bundle key character for
     * character. For example, "0100" or "100 " would not find the text stored under "100".
     */
    public static final String PROJECT_PLAN_DUPLICATE_NAME = "101";
    public static final String PROJECT_PLAN_DEFAULT_MILESTONE_1 = "102";
    public static final String PROJECT_PLAN_DEFAULT_MILESTONE_2 = "103";
    public static final String PROJECT_PLAN_DEFAULT_MILESTONE_3 = "104";
    //used to build a DESCRIPTION for new topic NAME'ed as 'Issue'
    public static final String PROJECT_PLAN_NEW_ISSUE_TOPIC_DESCRIPTION = "105";


    /**
     * Constants from range 200-299 are related to events tier and business methods assigned to it.
     */
    public static final String EVENT_USER_CAUSED_THE_FOLLOWING_EVENT = "200";
    public static final String EVENT_FOR_MORE_INFORMATION_PLEASE_SEE = "201";
    public static final String EVENT_UNASSIGNED_USER_NAME = "202";
    public static final String EVENT_UNKNOWN_OBJECT_NAME = "203";
    public static final String EVENT_USER_LINK = "204";
    public static final String EVENT_SYSTEM_USER_NAME = "205";

    /**
     * Constants from range 300-499 are specific for presentation tier,
     * but for a logic clarity purposes here we separate them by simple numbered ranges
     * which are related to UI packages/beans/viewstates assigment
     * <p/>
     * In particular if you want to use number from range 300-399, please use it for only those codes
     * which are related to GUI resources for gantt chart (or elements extending it).
     */
    public static final String GC_BAR_LABEL = "300";
    public static final String GC_MILESTONES_TITLE = "301";
    public static final String GC_SUBTITLE = "302";
    public static final String GC_MILESTONES_LINK_HINT = "303";
    public static final String GC_MILESTONES_LEGEND1 = "304";
    public static final String GC_MILESTONES_LEGEND2 = "305";
    public static final String GC_MILESTONES_LEGEND3 = "306";
    public static final String GC_MILESTONES_LEGEND4 = "307";
    public static final String GC_MILESTONES_LEGEND5 = "308";
    public static final String GC_MILESTONES_X_LEGEND2_OFFSET = "309";
    public static final String GC_MILESTONES_X_LEGEND3_OFFSET = "310";
    public static final String GC_MILESTONES_X_LEGEND4_OFFSET = "311";
    public static final String GC_MILESTONES_X_LEGEND5_OFFSET = "312";
    public static final String GC_ACTIVE_PROJECTS_TITLE = "400";
    public static final String GC_PROJECTS_LINK_HINT = "401";
    public static final String GC_PROJECTS_LEGEND1 = "402";
    public static final String GC_PROJECTS_LEGEND2 = "403";
    public static final String GC_PROJECTS_LEGEND3 = "404";
    public static final String GC_PROJECTS_LEGEND4 = "405";
    public static final String GC_PROJECTS_X_LEGEND2_OFFSET = "406";
    public static final String GC_PROJECTS_X_LEGEND3_OFFSET = "407";
    public static final String GC_PROJECTS_X_LEGEND4_OFFSET = "408";
    public static final String GC_INACTIVE_PROJECTS_TITLE = "409";
    public static final String GC_PROJECTS_TITLE = "410";
    public static final String GC_ALTERNATIVE_PROJECTS_TITLE = "411";
    public static final String GC_ISSUES_TITLE = "500";
    public static final String GC_ISSUES_BAR_LABEL = "501";
    public static final String GC_ISSUES_LINK_HINT = "502";
    public static final String GC_ISSUES_LEGEND1 = "503";
    public static final String GC_ISSUES_LEGEND2 = "504";
    public static final String GC_ISSUES_LEGEND3 = "505";
    /**
     * GC_ISSUES_LEGEND4 uses 509 because 506 to 508 are already taken by the offsets. Values
     * inside one block are not in declaration order either, so check the whole block, not just the
     * line above.
     */
    public static final String GC_ISSUES_LEGEND4 = "509";
    public static final String GC_ISSUES_X_LEGEND2_OFFSET = "506";
    public static final String GC_ISSUES_X_LEGEND3_OFFSET = "507";
    public static final String GC_ISSUES_X_LEGEND4_OFFSET = "508";
    public static final String GC_DATE_PATTERN_Y = "602";
    public static final String GC_EXPECTED_DURATION = "610";
    public static final String GC_PLANNED_DURATION = "611";

    public static final String GC_DATE_NEVER = "612";
    //format for date range drawn on gantt chart
    public static final String GC_DATE_RANGE = "613";
    /**
     * 615 is declared here while 614 follows below. Both values are taken, even though they do not
     * appear in order.
     */
    public static final String GC_ELIDE_LABEL = "615";

    /**
     * Value which should contain description which explains bars which are parts of red line (tasks 'never starts').
     */
    public static final String GC_NEVER_STARTS_DESCRIPTION = "614";


    /*
    * Constants specific to Group Allocation package
    * */
    public static final String GR_ALLOCATION_TITLE = "700";
    public static final String GR_ALLOCATION_SUBTITLE = "701";
    public static final String GR_ALLOCATION_LEGEND1 = "702";
    public static final String GR_ALLOCATION_LEGEND2 = "703";
    public static final String GR_ALLOCATION_LEGEND3 = "704";
    public static final String GR_ALLOCATION_LEGEND4 = "705";
    public static final String GR_ALLOCATION_X_LEGEND2_OFFSET = "706";
    public static final String GR_ALLOCATION_X_LEGEND3_OFFSET = "707";
    public static final String GR_ALLOCATION_X_LEGEND4_OFFSET = "708";


    public static final String GR_TREND_PROJECT_PLAN_WORK_TITLE = "800";
    public static final String GR_TREND_MILESTONE_WORK_TITLE = "801";
    public static final String GR_TREND_WORK_SUBTITLE = "803";
    public static final String GR_TREND_WORK_LEGEND1 = "804";
    public static final String GR_TREND_WORK_LEGEND2 = "805";
    public static final String GR_TREND_WORK_LEGEND3 = "806";
    public static final String GR_TREND_WORK_LEGEND4 = "807";
    public static final String GR_TREND_WORK_LEGEND5 = "808";
    public static final String GR_TREND_WORK_X_LEGEND2_OFFSET = "809";
    public static final String GR_TREND_WORK_X_LEGEND3_OFFSET = "810";
    public static final String GR_TREND_WORK_X_LEGEND4_OFFSET = "811";
    public static final String GR_TREND_WORK_X_LEGEND5_OFFSET = "812";

    /*
    * Constants specific to cost trend charts
    * */
    public static final String GR_TREND_PROJECT_PLAN_COST_TITLE = "900";
    public static final String GR_TREND_MILESTONE_COST_TITLE = "901";
    public static final String GR_TREND_COST_SUBTITLE = "902";
    public static final String GR_TREND_COST_LEGEND1 = "804";     //reusing key from work trend so there are the same messages for work and cost trend
    public static final String GR_TREND_COST_LEGEND2 = "805";     //reusing key from work trend so there are the same messages for work and cost trend
    public static final String GR_TREND_COST_LEGEND3 = "806";     //reusing key from work trend so there are the same messages for work and cost trend
    public static final String GR_TREND_COST_LEGEND4 = "807";     //reusing key from work trend so there are the same messages for work and cost trend
    /**
     * Only the fifth cost legend has its own text, under 903. GR_TREND_COST_X_LEGEND5_OFFSET still
     * reuses 812 from the work trend, so changing the work trend's fifth offset also moves the
     * cost legend.
     */
    public static final String GR_TREND_COST_LEGEND5 = "903";
    public static final String GR_TREND_COST_X_LEGEND2_OFFSET = "809";     //reusing key from work trend so there are the same messages for work and cost trend
    public static final String GR_TREND_COST_X_LEGEND3_OFFSET = "810";     //reusing key from work trend so there are the same messages for work and cost trend
    public static final String GR_TREND_COST_X_LEGEND4_OFFSET = "811";     //reusing key from work trend so there are the same messages for work and cost trend
    public static final String GR_TREND_COST_X_LEGEND5_OFFSET = "812";     //reusing key from work trend so there are the same messages for work and cost trend

    /**
     * Keys of number and percentage format patterns.
     */
    public static final String DF_INTEGER = "1000";
    public static final String DF_ONE_DECIMAL_PLACE = "1001";
    public static final String DF_TWO_DECIMAL_PLACES = "1002";
    public static final String DF_PERCENTAGE_VALUE = "1010";
    public static final String DF_PERCENTAGE_NOT_APPLICABLE = "1011";

    /*
    * Constants from range 1100-1199 reserved for other purposes.
    */
    public static final String SVG_COPYRIGHT = "1100";

    /**
     * Resource bundle key which constains Map<Integer, String[]> which defines all additional
     * properties for event types.
     */
    public static final String EVENT_TYPES = "1200";
    public static final String MILESTONE_OPTIONS_ANY_MILESTONE_IN_PROJECT = "1201";
    public static final String COMPONENT_VERSION_DESCRIPTION = "1202";
    /**
     * Use [0] for description when there are no contacts in mail list.
     */
    public static final String NO_CONTACTS_TO_EMAIL_DESCRIPTION = "1203";
    /**
     * Use [0] for issueId, [1] for issueSummary in link to issue.
     */
    public static final String ISSUEID_AND_SUMMARY = "1204";
    public static final String KETURA_TITLE = "1205";

    /*
    * Notifications.
    */
    public static final String ALERT_ISSUE_LINK = "2000";
    public static final String ALERT_TASK_LINK = "2001";
    public static final String ALERT_MILESTONE_LINK = "2002";
    public static final String ALERT_FEED_TITLE = "2003";
    public static final String ALERT_ATTACHMENT_FILENAME_AND_DESCRIPTION = "2004";


    public static final String OBJECT_NAME_FOR_MILESTONE = "3000";
    public static final String OBJECT_NAME_FOR_NONE = "3001";

    public static final String USER_ACTIVE_USERS = "4000";
    public static final String USER_INACTIVE_USERS = "4001";

    /**
     * Resource keys for rendering descriptions, labels etc for plugins.
     */
    public static final String SCM_PERFORCE_P4_PLUGIN_TYPE_NAME = "1600";
    public static final String SCM_SUBVERSION_SVN_PLUGIN_TYPE_NAME = "1601";
    public static final String SCM_SUBVERSION_SSH_PLUGIN_TYPE_NAME = "1602";
    public static final String SCM_SUBVERSION_HTTP_PLUGIN_TYPE_NAME = "1603";
    public static final String SCM_SUBVERSION_HTTPS_PLUGIN_TYPE_NAME = "1604";

    public static final String SCM_PERFORCE_P4_CHANGELIST_LABEL = "1605";
    public static final String SCM_SUBVERSION_REVISION_LABEL = "1606";

    public static final String SCM_PERFORCE_P4_DEFAULT_CONFIG_NAME = "1607";
    public static final String SCM_SUBVERSION_DEFAULT_CONFIG_NAME = "1608";

    public static final String SCM_PERFORCE_P4WEB_NAME = "1609";
    public static final String SCM_PERFORCE_P4WEB_DESCRIPTION = "1610";

    public static final String SCM_PERFORCE_GENERIC_WEB_INTERFACE_NAME = "1611";
    public static final String SCM_PERFORCE_GENERIC_WEB_INTERFACE_DESCRIPTION = "1612";

    public static final String SCM_PERFORCE_P4WEB_ADDRESS_FIELD_LABEL = "1613";
    public static final String SCM_PERFORCE_P4WEB_ADDRESS_FIELD_ANNOTATION = "1614";
    public static final String SCM_PERFORCE_P4WEB_ADDRESS_FIELD_HINT = "1615";

    public static final String SCM_PERFORCE_GENERIC_WEB_INTERFACE_CHANGELIST_FIELD_LABEL = "1616";
    public static final String SCM_PERFORCE_GENERIC_WEB_INTERFACE_CHANGELIST_FIELD_ANNOTATION = "1617";
    public static final String SCM_PERFORCE_GENERIC_WEB_INTERFACE_CHANGELIST_FIELD_HINT = "1618";

    public static final String SCM_PERFORCE_GENERIC_WEB_INTERFACE_CHANGE_FIELD_LABEL = "1619";
    public static final String SCM_PERFORCE_GENERIC_WEB_INTERFACE_CHANGE_FIELD_HINT = "1620";
    public static final String SCM_PERFORCE_GENERIC_WEB_INTERFACE_CHANGE_FIELD_ANNOTATION = "1621";

    public static final String SCM_SUBVERSION_GENERIC_WEB_INTERFACE_NAME = "1622";
    public static final String SCM_SUBVERSION_GENERIC_WEB_INTERFACE_DESCRIPTION = "1623";

    public static final String SCM_SUBVERSION_GENERIC_WEB_INTERFACE_REVISION_FIELD_LABEL = "1624";
    public static final String SCM_SUBVERSION_GENERIC_WEB_INTERFACE_REVISION_FIELD_ANNOTATION = "1625";
    public static final String SCM_SUBVERSION_GENERIC_WEB_INTERFACE_REVISION_FIELD_HINT = "1626";


    public static final String SCM_SUBVERSION_GENERIC_WEB_INTERFACE_CHANGE_FIELD_LABEL = "1627";
    public static final String SCM_SUBVERSION_GENERIC_WEB_INTERFACE_CHANGE_FIELD_HINT = "1628";
    public static final String SCM_SUBVERSION_GENERIC_WEB_INTERFACE_CHANGE_FIELD_ANNOTATION = "1629";

    /**
     * Helper resource FORMAT keys for merge module. First {0} is used as a reference to
     * source of changes, i.e. 'revision n or M changelist' and second {1} is used as a reference
     * to the number used when the changes were made (so it is a diff side actually).
     */
    public static final String MERGE_LEFT_PANEL_TITLE_NORMAL_TEMPLATE = "1630";
    public static final String MERGE_RIGHT_PANEL_TITLE_NORMAL_TEMPLATE = "1631";

    /**
     * Helper resource FORMAT key for merge module. First {0} is used as a reference to
     * source of changes, i.e. 'revision n or M changelist'.
     */
    public static final String MERGE_LEFT_PANEL_TITLE_EMPTY_TEMPLATE = "1632";
    public static final String MERGE_RIGHT_PANEL_TITLE_EMPTY_TEMPLATE = "1633";

    /**
     * Subversion viewvc integration plugin settings.
     */
    public static final String SCM_SUBVERSION_VIEWVC_NAME = "1634";
    public static final String SCM_SUBVERSION_VIEWVC_DESCRIPTION = "1635";

    /**
     * Subversion viewvc integration plugin definition fields.
     */
    public static final String SCM_SUBVERSION_VIEWVC_ADDRESS_FIELD_LABEL = "1636";
    public static final String SCM_SUBVERSION_VIEWVC_ADDRESS_FIELD_ANNOTATION = "1637";
    public static final String SCM_SUBVERSION_VIEWVC_ADDRESS_FIELD_HINT = "1638";

    public static final String SCM_CHANGES_TABLE_VIEW_ISSUE_LINK_HINT = "1639";

    /*
     * Special resource strings related to System Settings web page messages.
    */
    public static final String SS_REFRESH_WARNING = "1300";
    public static final String SS_IMPORT_OPERATION_HAS_FAILED_MESSAGE_TEMPLATE = "1301";
    public static final String SS_IMPORTING_DATABASE_INITIAL_MESSAGE = "1302";
    public static final String SS_EXPORTING_DATABASE_MESSAGE = "1303";
    public static final String SS_IMPORTING_TABLES_MESSAGE = "1304";
    public static final String SS_REBUILD_SEARCH_DICTIONARY_MESSAGE = "1305";
    public static final String SS_REBUILD_SEARCH_DICTIONARY_MESSAGE_WITH_PROGRESS_INFO = "1306";

    public static final String SS_SWITCHING_DATABASE_INITIAL_MESSAGE = "1307";
    public static final String SS_SWITCH_OPERATION_HAS_FAILED_MESSAGE_TEMPLATE = "1308";

    public static final String SS_REINITIALIZING_DATABASE_INITIAL_MESSAGE = "1309";
    public static final String SS_REINITIALIZE_OPERATION_HAS_FAILED_MESSAGE_TEMPLATE = "1310";

    /*
     * Messages related to mandatory data inside database.
     * These messages should be named according to strict rules (full names of entities followed by occurences of
     * words) and directly match column names to which these values are assigned.
    */
    public static final String MD_CONTACT_TYPE_NAME_USER = "1400";
    public static final String MD_CONTACT_TYPE_DESCRIPTION_USER = "1401";
    public static final String MD_GLOBAL_PROPERTY_VALUE_APPLICATION_TITLE = "1402";
    public static final String MD_GLOBAL_PROPERTY_VALUE_MINUTE_ABBREVIATION = "1403";
    public static final String MD_GLOBAL_PROPERTY_VALUE_HOUR_ABBREVIATION = "1404";
    public static final String MD_GLOBAL_PROPERTY_VALUE_DAY_ABBREVIATION = "1405";
    public static final String MD_GLOBAL_PROPERTY_VALUE_WEEK_ABBREVIATION = "1406";
    public static final String MD_GLOBAL_PROPERTY_VALUE_MONTH_ABBREVIATION = "1407";
    public static final String MD_GROUP_NAME_ADMINISTRATORS = "1408";
    public static final String MD_GROUP_DESCRIPTION_ADMINISTRATORS = "1409";
    public static final String MD_USER_FIRST_NAME_ADMIN = "1410";
    public static final String MD_USER_LAST_NAME_ADMIN = "1411";
    public static final String MD_ISSUE_STATE_TYPE_NAME_OPEN = "1412";
    public static final String MD_ISSUE_STATE_TYPE_DESCRIPTION_OPEN = "1413";

    /**
     * Minimal stop word and countries lists.
     */
    public static final String MD_MINIMAL_SEARCH_STOP_WORD_LIST = "1414";
    public static final String MD_MINIMAL_COUNTRIES_LIST = "1415";

    public static final String TD_CONTACT_TYPE_NAME_EMPLOYEE = "1500";
    public static final String TD_CONTACT_TYPE_DESCRIPTION_EMPLOYEE = "1501";
    public static final String TD_CONTACT_TYPE_NAME_CUSTOMER = "1502";
    public static final String TD_CONTACT_TYPE_DESCRIPTION_CUSTOMER = "1503";
    public static final String TD_CONTACT_TYPE_NAME_CONTRACTOR = "1504";
    public static final String TD_CONTACT_TYPE_DESCRIPTION_CONTRACTOR = "1505";
    //severity type
    public static final String TD_ISSUE_SEVERITY_TYPE_NAME_SPECIAL = "1506";
    public static final String TD_ISSUE_SEVERITY_TYPE_DESCRIPTION_SPECIAL = "1507";
    public static final String TD_ISSUE_SEVERITY_TYPE_NAME_CRITICAL = "1508";
    public static final String TD_ISSUE_SEVERITY_TYPE_DESCRIPTION_CRITICAL = "1509";
    public static final String TD_ISSUE_SEVERITY_TYPE_NAME_IMPORTANT = "1510";
    public static final String TD_ISSUE_SEVERITY_TYPE_DESCRIPTION_IMPORTANT = "1511";
    public static final String TD_ISSUE_SEVERITY_TYPE_NAME_MINOR = "1512";
    public static final String TD_ISSUE_SEVERITY_TYPE_DESCRIPTION_MINOR = "1513";
    // issue type
    public static final String TD_ISSUE_TYPE_NAME_TASK_SET = "1514";
    public static final String TD_ISSUE_TYPE_DESCRIPTION_TASK_SET = "1515";
    public static final String TD_ISSUE_TYPE_NAME_ADMINISTRATION = "1516";
    public static final String TD_ISSUE_TYPE_DESCRIPTION_ADMINISTRATION = "1517";
    public static final String TD_ISSUE_TYPE_NAME_PROBLEM = "1518";
    public static final String TD_ISSUE_TYPE_DESCRIPTION_PROBLEM = "1519";
    public static final String TD_ISSUE_TYPE_NAME_MEETING = "1520";
    public static final String TD_ISSUE_TYPE_DESCRIPTION_MEETING = "1521";
    public static final String TD_ISSUE_TYPE_NAME_DOCUMENTATION = "1522";
    public static final String TD_ISSUE_TYPE_DESCRIPTION_DOCUMENTATION = "1523";
    public static final String TD_ISSUE_TYPE_NAME_ENHANCEMENT = "1524";
    public static final String TD_ISSUE_TYPE_DESCRIPTION_ENHANCEMENT = "1525";
    public static final String TD_ISSUE_TYPE_NAME_REVIEW_NOTE = "1526";
    public static final String TD_ISSUE_TYPE_DESCRIPTION_REVIEW_NOTE = "1527";
    public static final String TD_ISSUE_TYPE_NAME_REQUIREMENT = "1528";
    public static final String TD_ISSUE_TYPE_DESCRIPTION_REQUIREMENT = "1529";
    public static final String TD_ISSUE_TYPE_NAME_ONGOING_ACTIVITY = "1530";
    public static final String TD_ISSUE_TYPE_DESCRIPTION_ONGOING_ACTIVITY = "1531";
    //default issue descriptions for issue types
    public static final String TD_DEFAULT_ISSUE_DESCRIPTION_OF_ISSUE_TYPE_TASK_SET = "1534";
    public static final String TD_DEFAULT_ISSUE_DESCRIPTION_OF_ISSUE_TYPE_ADMINISTRATION = "1535";
    public static final String TD_DEFAULT_ISSUE_DESCRIPTION_OF_ISSUE_TYPE_DEFECT = "1536";
    public static final String TD_DEFAULT_ISSUE_DESCRIPTION_OF_ISSUE_TYPE_MEETING = "1537";
    public static final String TD_DEFAULT_ISSUE_DESCRIPTION_OF_ISSUE_TYPE_DOCUMENTATION = "1538";
    public static final String TD_DEFAULT_ISSUE_DESCRIPTION_OF_ISSUE_TYPE_ENHANCEMENT = "1539";
    public static final String TD_DEFAULT_ISSUE_DESCRIPTION_OF_ISSUE_TYPE_REVIEW_NOTE = "1540";
    public static final String TD_DEFAULT_ISSUE_DESCRIPTION_OF_ISSUE_TYPE_REQUIREMENT = "1541";
    public static final String TD_DEFAULT_ISSUE_DESCRIPTION_OF_ISSUE_TYPE_ONGOING_ACTIVITY = "1542";
    // issue states
    public static final String TD_ISSUE_STATE_TYPE_NAME_DEFERRED = "1544";
    public static final String TD_ISSUE_STATE_TYPE_DESCRIPTION_DEFERRED = "1545";
    public static final String TD_ISSUE_STATE_TYPE_NAME_IN_PROGRESS = "1546";
    public static final String TD_ISSUE_STATE_TYPE_DESCRIPTION_IN_PROGRESS = "1547";
    public static final String TD_ISSUE_STATE_TYPE_NAME_DUPLICATE = "1548";
    public static final String TD_ISSUE_STATE_TYPE_DESCRIPTION_DUPLICATE = "1549";
    public static final String TD_ISSUE_STATE_TYPE_NAME_NOT_REPRODUCIBLE = "1550";
    public static final String TD_ISSUE_STATE_TYPE_DESCRIPTION_NOT_REPRODUCIBLE = "1551";
    public static final String TD_ISSUE_STATE_TYPE_NAME_REJECTED = "1552";
    public static final String TD_ISSUE_STATE_TYPE_DESCRIPTION_REJECTED = "1553";
    public static final String TD_ISSUE_STATE_TYPE_NAME_RESOLVED = "1554";
    public static final String TD_ISSUE_STATE_TYPE_DESCRIPTION_RESOLVED = "1555";
    public static final String TD_ISSUE_STATE_TYPE_NAME_PENDING_RESOLUTION = "1556";
    public static final String TD_ISSUE_STATE_TYPE_DESCRIPTION_PENDING_RESOLUTION = "1557";
    //groups
    public static final String TD_GROUP_NAME_USERS = "1558";
    public static final String TD_GROUP_DESCRIPTION_USERS = "1559";
    public static final String TD_GROUP_NAME_GUESTS = "1560";
    public static final String TD_GROUP_DESCRIPTION_GUESTS = "1561";
    // default project plan
    public static final String TD_PROJECT_PLAN_NAME_ONGOING_ADMINISTRATIVE_ACTIVITY = "1562";
    //topic category
    public static final String TD_TOPIC_NAME_TASK_SET_CATEGORY = "1564";
    public static final String TD_TOPIC_DESCRIPTION_TASK_SET_CATEGORY = "1565";
    //default topic
    public static final String TD_TOPIC_NAME_GENERAL = "1566";
    public static final String TD_TOPIC_DESCRIPTION_ADMINISTRATION = "1567";
    //default version
    public static final String TD_TOPIC_VERSION_NAME_INITIAL_VERSION = "1568";
    public static final String TD_TOPIC_VERSION_DESCRIPTION_INITIAL_VERSION = "1569";
    //default task set
    public static final String TD_TASK_SET_NAME_TASKS_ADDED_AUTOMATICALLY = "1570";
    public static final String TD_TASK_SET_DESCRIPTION_TASKS_ADDED_AUTOMATICALLY = "1571";
    public static final String TD_TASK_SET_CATEGORY_TASKS_ADDED_AUTOMATICALLY = "1572";
    public static final String TD_TASK_SET_TASK_SUMMARY_TASKS_ADDED_AUTOMATICALLY = "1573";
    public static final String TD_TASK_SET_TASK_DESCRIPTION_TASKS_ADDED_AUTOMATICALLY = "1574";


    /**
     * Returns String for specified (by identifier) resource bundle property.
     */
    public static String getResourceString(Locale locale, String bundleKey) {
        // getBundle caches loaded bundles, so calling it on every lookup does not reload the
        // bundle. A key missing from the locale-specific bundle is looked up in its parent
        // bundles, up to the base bundle. A key missing from all of them throws
        // MissingResourceException. getString also throws ClassCastException when the value is not
        // a String, as with EVENT_TYPES or the two minimal lists.
        return ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale).getString(bundleKey);
    }

    /**
     * Returns Integer for specified (by identifier) resource bundle property.
     */
    public static Integer getResourceInteger(Locale locale, String bundleKey) {
        // The cast only works when the bundle stores a real Integer object under this key. A
        // class-based bundle can do that, but a properties file cannot, because all its values are
        // Strings. A missing key throws MissingResourceException instead of returning null, and a
        // value of any other type throws ClassCastException here.
        return (Integer) ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale).getObject(bundleKey);
    }

    /**
     * Returns Map with mapping beetween <eventTypeId> -> <shortName, shortDescription, category, extendedDescription>.
     */
    public static Map<Integer, String[]> getEventTypeInformationMap(Locale locale) {
        // This cast is unchecked. At runtime only the Map type is checked, not its key or element
        // types. A map stored with Long or String keys, or with values that are not String arrays,
        // gets past this line. It then fails later inside the getEventType helpers, either as a
        // null lookup or as a ClassCastException. Fetching the map once per locale and passing it
        // to each helper avoids repeating the bundle lookup for every field.
        return (Map<Integer, String[]>) ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale)
                .getObject(EVENT_TYPES);
    }

    /**
     * Returns short name of event which puts in simple words what action occured inside system.
     */
    public static String getEventTypeShortName(Map<Integer, String[]> map, Integer eventTypeId) {
        // map.get returns null for an event type id that is not in the map, so this line then
        // throws NullPointerException. The three getters below behave the same way.
        return map.get(eventTypeId)[MAP_EVENT_TYPES_ARRAY_INDEX_FOR_SHORT_NAME];
    }

    /**
     * Returns short description of event which puts in simple words what action occured inside system.
     */
    public static String getEventTypeShortDescription(Map<Integer, String[]> map, Integer eventTypeId) {
        return map.get(eventTypeId)[MAP_EVENT_TYPES_ARRAY_INDEX_FOR_DESCRIPTION];
    }

    /**
     * Returns category of event.
     */
    public static String getEventTypeCategory(Map<Integer, String[]> map, Integer eventTypeId) {
        return map.get(eventTypeId)[MAP_EVENT_TYPES_ARRAY_INDEX_FOR_EVENT_CATEGORY];
    }

    /**
     * Returns long description of event which puts in simple words what action occured inside system.
     */
    public static String getEventTypeExtendedDescription(Map<Integer, String[]> map, Integer eventTypeId) {
        // Index 3 is the highest one read. An array with only three entries still works for the
        // other three getters and fails only here.
        return map.get(eventTypeId)[MAP_EVENT_TYPES_ARRAY_INDEX_FOR_DESCRIPTION_EXTENDED];
    }

    /**
     * Returns array with minimal list of search stop words.
     */
    public static String[] getMinimalSearchStopWordList(Locale locale) {
        // The value under MD_MINIMAL_SEARCH_STOP_WORD_LIST must be stored as a String array
        // object. A missing key throws MissingResourceException, and a value of another type
        // throws ClassCastException at this cast.
        return (String[]) ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale)
                .getObject(MD_MINIMAL_SEARCH_STOP_WORD_LIST);
    }

    /**
     * Returns array with minimal list of countries.
     */
    public static String[] getMinimalCountriesList(Locale locale) {
        // Same contract as the stop-word list: the value under MD_MINIMAL_COUNTRIES_LIST must be a
        // String array, or this cast throws ClassCastException.
        return (String[]) ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale)
                .getObject(MD_MINIMAL_COUNTRIES_LIST);
    }
}
