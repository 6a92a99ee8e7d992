/*
 * Links milestone events to the milestone page, passing the object id as MilestoneId; for example,
 * id 3 gives "/Milestones/MilestoneF.xml?MilestoneId=3".
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

public class MilestoneEventImpl extends DefaultEventImpl
{
    public String getObjectURL() throws ApplicationException
    {
        return (getObjectId() == null)
                ? null
                : getContextPath() + "/Milestones/MilestoneF.xml" + "?MilestoneId=" +
                  getObjectId().toString();
    }
}
