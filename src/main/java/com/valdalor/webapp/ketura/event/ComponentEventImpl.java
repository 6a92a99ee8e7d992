/*
 * Gives component events a topic page URL so $ObjectId renders as a link; example: id 5 under
 * context ketura gives /ketura/Topics/TopicF.xml?ComponentId=5.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

public class ComponentEventImpl extends DefaultEventImpl
{
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.DefaultEventImpl#getObjectURL()
	 */
	public String getObjectURL()
	throws ApplicationException
	{
		if(getObjectId() == null) return null;
		return new StringBuilder(64)
			.append(getContextPath())
			.append("/Topics/TopicF.xml")
			.append("?ComponentId=")
			.append(getObjectId().toString())
			.toString();
	}
}
