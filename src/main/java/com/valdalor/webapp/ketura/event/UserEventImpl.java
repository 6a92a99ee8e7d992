/*
 * Links user events to the user page, passing the object id as UserId, or returns null when the
 * event has no object id.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

public class UserEventImpl extends DefaultEventImpl
{
    public String getObjectURL() throws ApplicationException
    {
        return (getObjectId() == null)
               ? null
               : getContextPath() + "/Users/UserF.xml" + "?UserId=" +
               getObjectId().toString();
    }
}
