/*
 * Links issue state type events to the global issue settings page, or returns null when the event
 * has no object id.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

public class IssueStateTypeEventImpl extends DefaultEventImpl
{
    public String getObjectURL() throws ApplicationException
    {
        return (getObjectId() == null)
                ? null
                : getContextPath() + "/Admin/GlobalIssueSettingsF.xml";
    }
}
