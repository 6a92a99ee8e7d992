/*
 * Links task events to the task page, passing the object id as TaskId, or returns null when the
 * event has no object id.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

public class TaskEventImpl extends DefaultEventImpl
{
    public String getObjectURL() throws ApplicationException
    {
        return (getObjectId() == null)
                ? null
                : getContextPath() + "/Tasks/TaskF.xml" + "?TaskId=" +
                  getObjectId().toString();
    }
}
