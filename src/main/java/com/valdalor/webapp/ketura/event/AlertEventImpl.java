/*
 * Fills alert templates for HTML: the user link, the escaped full name and the plain object id
 * replace their placeholders.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.I18nUtils;

import org.apache.commons.lang.StringUtils;

public class AlertEventImpl extends DefaultEventImpl
{
	/* Protected Methods - Not for Public Use on Classes in This Package!
	------------------------------------------------------------------------------------------*/
	
	protected String substitutePlaceHoldersAsHTML(String sText) throws ApplicationException
	{
		sText = StringUtils.replace(sText, "$UserId", getUserLink());
		sText = StringUtils.replace(sText, "$FullName", I18nUtils.escapeForXML(getFullName()));
		// A null id leaves $ObjectId as written, because StringUtils.replace returns the text
		// unchanged for a null replacement.
		sText = StringUtils.replace(sText, "$ObjectId", getObjectId() == null? null: getObjectId().toString());
		return sText;
	}	
}
