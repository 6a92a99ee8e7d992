/*
 * Supplies the home-page alert subscription query that the Alerts base runs for the logged-on
 * user, writing each row's type id and two parameters as data items.
 */
package com.valdalor.webapp.ketura.xmlgen.alerts;

import com.valdalor.webapp.ketura.constants.AlertSubscriptionTypes;

/**
 * Generates the alert information for the home page.
 *
 */
public class HomePageAlerts extends Alerts {
    /**
     * The placeholders are bound in order to the user id and then the object id twice; a null
     * object id applies no object filter.
     */
    private static final String SQL = " SELECT  AlertTypeId, ObjectId, Parameter1, Parameter2 FROM tblAlertSubscriptions WHERE " +
    "AlertTypeId IN (" +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_ADDED_TO_REMOVED_FROM_MY_PENDING_LIST +
    "," +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CAUSES_TASK_TO_BE_REMOVED_FROM_MY_IN_PROGRESS_LIST +
    "," +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_HOME_PAGE_SOMEONE_ELSE_CHANGES_AN_ISSUE_IN_MY_IN_PROGRESS_OR_PENDING_LIST +
    "," +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_AUTOMATICALLY_CLEAR_ALERTS_FOR_ISSUES_MOVED_TO_AN_INACTIVE_STATE +
    ") AND UserId = ? AND IFNOTNULL(?, ~ObjectId = ?~)";



    @Override
    public String getSqlStatement() {
       return SQL;
    }
}
