/*
 * Links project plan events to the project page, passing the object id as ProjectPlanId; for
 * example, id 42 gives "/Projects/ProjectF.xml?ProjectPlanId=42".
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

public class ProjectPlanEventImpl extends DefaultEventImpl
{
    public String getObjectURL() throws ApplicationException
    {
        return (getObjectId() == null)
                ? null
                : getContextPath() + "/Projects/ProjectF.xml" + "?ProjectPlanId=" +
                  getObjectId().toString();
    }
}
