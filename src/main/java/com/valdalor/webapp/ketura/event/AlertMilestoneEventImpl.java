/*
 * Renders milestone alert descriptions: $ObjectId becomes a localized milestone link in HTML or a
 * milestone-and-project name in text, filled before the inherited rules run so those never see it.
 * A related issue comes from the second object id and info2, the project name from info1, and the
 * two parameters are inserted as given, escaped for HTML.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.constants.L10n;

import org.apache.commons.lang.StringUtils;

public class AlertMilestoneEventImpl extends DefaultEventImpl
{
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.DefaultEventImpl#getObjectURL()
	 */
	public String getObjectURL()
	throws ApplicationException
	{
		if(getObjectId() == null) return null;
		// Example: id 3 under context ketura gives
		// /ketura/Milestones/MilestoneF.xml?MilestoneId=3#General; a null id gives null, and the
		// text email then omits its URL line.
		return new StringBuilder(32)
			.append(getContextPath())
			.append("/Milestones/MilestoneF.xml")
			.append("?MilestoneId=")
			.append(getObjectId().toString())
			.append("#")
			.append("General")			
			.toString();
	}

	/* Protected Methods - Not for Public Use on Classes in This Package!
	------------------------------------------------------------------------------------------*/
	
	protected String substitutePlaceHoldersAsHTML(String sText) throws ApplicationException
	{
		sText = StringUtils.replace(sText, "$ObjectId", getMilestoneLink());
		sText = super.substitutePlaceHoldersAsHTML(sText);
		sText = StringUtils.replace(sText, "$UserId", getUserLink());
		sText = StringUtils.replace(sText, "$FullName", escapeText(getFullName()));
		sText = StringUtils.replace(sText, "$Parameter1", escapeText(getParameter1()));
		sText = StringUtils.replace(sText, "$Parameter2", escapeText(getParameter2()));
		// getIssueLink returns null without a second object id, which leaves $IssueId in place
		// because StringUtils.replace ignores a null replacement.
		sText = StringUtils.replace(sText, "$IssueId", getIssueLink());
		sText = StringUtils.replace(sText, "$IssueDescription", escapeText(getIssueDescription()));
		return sText;
	}

	private static String escapeText(String s)
	{
		return s == null? null: I18nUtils.escapeForXML(s);
	}
	
	protected String substitutePlaceHoldersAsText(String sText)
	{
		// Must precede the superclass call, which would otherwise put the bare safe object name in
		// place of $ObjectId.
		sText = StringUtils.replace(sText, "$ObjectId", getMilestoneName());
		sText = super.substitutePlaceHoldersAsText(sText);
		sText = StringUtils.replace(sText, "$UserId", getUserName());
		sText = StringUtils.replace(sText, "$FullName", getFullName());
		sText = StringUtils.replace(sText, "$Parameter1", getParameter1());
		sText = StringUtils.replace(sText, "$Parameter2", getParameter2());
		sText = StringUtils.replace(sText, "$IssueId", getIssueName());
		return sText;
	}
	
	/* Private Methods
	------------------------------------------------------------------------------------------*/
	
	private String getIssueLink()
	{
		if(getObjectId2() == null) return null;
		return I18nUtils.replace(
				L10n.getResourceString(getLocale(), "2000"),
				Issue.getObjectNameForIssue(getObjectId2()),
				I18nUtils.escapeForXML(getInfo2() != null? getInfo2(): ""),
				getIssueURL(),
				Issue.getObjectNameForIssue(getObjectId2()));
	}
	
	private String getIssueName()
	{
		return getObjectId2() == null? null: Issue.getObjectNameForIssue(getObjectId2());
	}
	
	public String getIssueDescription()
	{
		return getInfo2();
	}

	private String getIssueURL()
	{
		// Precondition: non-null second object id, checked by getIssueLink before calling this.
		return new StringBuilder(32)
			.append(getContextPath())
			.append("/Issues/IssueF.xml")
			.append("?IssueId=")
			.append(getObjectId2().toString())
			.append("#")
			.append("IssueDetails")
			.toString();
	}

	public String getMilestoneLink() throws ApplicationException
	{
		// Fills the pattern for key 2002 with the escaped safe name, the milestone URL and the
		// escaped project name taken from info1.
		return I18nUtils.replace(
				L10n.getResourceString(getLocale(), "2002"),
				I18nUtils.escapeForXML(getSafeObjectName()),
				getObjectURL(),
				I18nUtils.escapeForXML(getProjectName()));
	}
	
	private String getMilestoneName()
	{
		// Text counterpart of getMilestoneLink: the pattern for key 3000 with the safe name and
		// the project name, both unescaped.
		return I18nUtils.replace(
				L10n.getResourceString(getLocale(), "3000"),
				getSafeObjectName(),
				getProjectName());
	}

	public String getProjectName()
	{
		return getInfo1();
	}
}
