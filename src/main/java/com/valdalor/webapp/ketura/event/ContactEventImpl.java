/*
 * Gives contact events a contact page URL so their $ObjectId renders as a link; id 12 under
 * context ketura gives /ketura/Contacts/ContactF.xml?ContactId=12.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

public class ContactEventImpl extends DefaultEventImpl
{
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.DefaultEventImpl#getObjectURL()
	 */
	public String getObjectURL()
	throws ApplicationException
	{
		if(getObjectId() == null) return null;
		return new StringBuilder(32)
			.append(getContextPath())
			.append("/Contacts/ContactF.xml")
			.append("?ContactId=")
			.append(getObjectId().toString()).toString();
	}
}
