/*
 * Links group events to the group page, passing the object id as GroupId; for example, id 7 gives
 * "/Groups/GroupF.xml?GroupId=7" after the context path.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

public class GroupEventImpl extends DefaultEventImpl
{
    public String getObjectURL() throws ApplicationException
    {
        return (getObjectId() == null)
                ? null
                : getContextPath() + "/Groups/GroupF.xml" + "?GroupId="
                  + getObjectId().toString();
    }
}
