/*
 * Supplies the milestone alert subscription query that the Alerts base runs for the logged-on user
 * and an optional object id.
 */
package com.valdalor.webapp.ketura.xmlgen.alerts;

import com.valdalor.webapp.ketura.constants.AlertSubscriptionTypes;

/**
 * Generates the <X>Alerts</X> alert information for a milestone.
 *
 */
public class MilestoneAlerts extends Alerts {
    /**
     * Each returned row becomes three data items keyed by its type id; for example, type id 7
     * yields AlertTypeId_7, AlertTypeId_7_Parameter1 and AlertTypeId_7_Parameter2.
     */
    private static final String SQL = " SELECT  AlertTypeId, UserId, ObjectId, Parameter1, Parameter2 FROM tblAlertSubscriptions WHERE " +
    "AlertTypeId IN (" +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_EXPECTED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE +
    "," +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_MILESTONE_PLANNED_END_DATE_MORE_THAN_X_DAYS_AFTER_DESIRED_END_DATE +
    "," +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_ADDED_OR_REMOVED_FROM_MILESTONE +
    ") AND UserId = ?  AND IFNOTNULL(?, ~ObjectId = ?~)";



    @Override
    public String getSqlStatement() {
       return SQL;
    }
}
