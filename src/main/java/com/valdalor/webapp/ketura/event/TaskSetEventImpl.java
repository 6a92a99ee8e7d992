/*
 * Links task set events to the issue page, passing the object id as IssueId, or returns null when
 * no object id is set.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

public class TaskSetEventImpl extends DefaultEventImpl
{
    public String getObjectURL() throws ApplicationException
    {
        return (getObjectId() == null)
                ? null
                : getContextPath() + "/Issues/IssueF.xml" + "?IssueId=" +
                  getObjectId().toString();
    }
}
