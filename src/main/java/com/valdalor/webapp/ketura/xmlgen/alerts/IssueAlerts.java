/*
 * Supplies the issue alert subscription query that the Alerts base runs for the logged-on user and
 * the object id taken from the data item.
 */
package com.valdalor.webapp.ketura.xmlgen.alerts;

import com.valdalor.webapp.ketura.constants.AlertSubscriptionTypes;

/**
 * Generates the <X>Alerts</X> alert information for an issue.
 *
 */
public class IssueAlerts extends Alerts {
    /**
     * AlertTypeId must be non-null, and Parameter1 and Parameter2 must come back as strings or
     * null, because the base calls toString on the type id and casts both parameters to String.
     */
    private static final String SQL = " SELECT  AlertTypeId, UserId, ObjectId, Parameter1, Parameter2 FROM tblAlertSubscriptions WHERE " +
    "AlertTypeId IN (" +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_EXPECTED_SCHEDULE_DATE +
    "," +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_DESIRED_START_DATE_NOT_EXPECTED_TO_BE_MET_BY_PLANNED_SCHEDULE_DATE +
    "," +
    AlertSubscriptionTypes.ALERT_SUBSCRIPTION_TYPE_FOR_ISSUE_SOMEONE_ELSE_UPDATES_THIS_ISSUE +
    ") AND UserId = ?  AND IFNOTNULL(?, ~ObjectId = ?~)";



    @Override
    public String getSqlStatement() {
       return SQL;
    }
}
