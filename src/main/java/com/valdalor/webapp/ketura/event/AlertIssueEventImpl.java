/*
 * Renders issue alert descriptions, filling placeholders with issue, task, user and attachment
 * data, either as escaped HTML links and text or as plain text. The generic event slots are read
 * per placeholder: info1 is the issue description, info2 serves as other-issue description, task
 * summary and contact name, and the second object id stands for both the other issue and the task.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Task;
import com.valdalor.webapp.ketura.constants.L10n;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class AlertIssueEventImpl extends IssueEventImpl
{
	private String getAddedIssueComment() throws ApplicationException
	{
		// The added comment is the new field value, itself run through the two-argument
		// placeholder overload.
		return substitutePlaceHoldersAsHTML(getNewFieldValue(), true);
	}

	public String getAttachmentDescription()
	{
		return getNewFieldValue();
	}
	
	public String getContactName()
	{
		return getInfo2();
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.DefaultEventImpl#getEventDescriptionAsHTML()
	 */
	public Element getEventDescriptionAsHTML() throws ApplicationException
	{
		return stringToElement(substitutePlaceHoldersAsHTML(m_sEventDescription));
	}
	
	public String getIssueDescription()
	{
		return getInfo1();
	}
	
	public String getIssueLink() throws ApplicationException
	{
		// Fills the pattern for key 2000 with the raw object name, the escaped issue description
		// (empty when absent), the issue URL and the escaped safe name; the issue links of the
		// milestone and task alert classes use the same key and argument order.
		return I18nUtils.replace(
				L10n.getResourceString(getLocale(), "2000"),
				getObjectName(),
				I18nUtils.escapeForXML(getInfo1() != null? getInfo1(): ""),
				getObjectURL(),
				I18nUtils.escapeForXML(getSafeObjectName()));
	}
	
	public String getObjectURL()
	throws ApplicationException
	{
		if(getObjectId() == null) return null;
		// Example: context name ketura and id 42 give
		// /ketura/Issues/IssueF.xml?IssueId=42#IssueDetails.
		return new StringBuilder(32)
			.append(getContextPath())
			.append("/Issues/IssueF.xml")
			.append("?IssueId=")
			.append(getObjectId())
			.append("#")
			.append("IssueDetails")
			.toString();
	}
	
	public String getOtherIssueDescription()
	{
		return getInfo2();
	}
	
	private String getOtherIssueLink()
	{
		if(getObjectId2() == null) return null;
		return I18nUtils.replace(
				L10n.getResourceString(getLocale(), "2000"),
				Issue.getObjectNameForIssue(getObjectId2()),
				I18nUtils.escapeForXML(getInfo2() != null? getInfo2(): ""),
				getOtherIssueURL(),
				Issue.getObjectNameForIssue(getObjectId2()));
	}
	
	private String getOtherIssueName()
	{
		return getObjectId2() == null? null: Issue.getObjectNameForIssue(getObjectId2());
	}

	private String getOtherIssueURL()
	{
		// Precondition: the second object id is non-null; only getOtherIssueLink calls this, after
		// checking it.
		return new StringBuilder(32)
			.append(getContextPath())
			.append("/Issues/IssueF.xml")
			.append("?IssueId=")
			.append(getObjectId2().toString())
			.append("#")
			.append("IssueDetails")
			.toString();
	}

	/* Protected Methods - Not for Public Use on Classes in This Package!
	------------------------------------------------------------------------------------------*/
	
	protected String substitutePlaceHoldersAsHTML(String sText) throws ApplicationException
	{
		// Runs before the superclass call so that $ObjectId becomes the issue link instead of
		// whatever the superclass chain would put there.
		sText = StringUtils.replace(sText, "$ObjectId", getIssueLink());
		sText = super.substitutePlaceHoldersAsHTML(sText);
		// A null value from any getter leaves its placeholder in the text, since
		// StringUtils.replace ignores a null replacement; without a second object id, $TaskId and
		// $OtherIssueId therefore stay as written.
		sText = StringUtils.replace(sText, "$UserId", getUserLink());
		sText = StringUtils.replace(sText, "$FullName", escapeText(getFullName()));
		sText = StringUtils.replace(sText, "$TaskId", getTaskLink());
		sText = StringUtils.replace(sText, "$TaskSummary", escapeText(getTaskSummary()));
		sText = StringUtils.replace(sText, "$OtherIssueId", getOtherIssueLink());
		sText = StringUtils.replace(sText, "$OtherIssueDescription", escapeText(getOtherIssueDescription()));
		sText = StringUtils.replace(sText, "$ObjectDescription", escapeText(getIssueDescription()));
		sText = StringUtils.replace(sText, "$AttachmentDescription", escapeText(getAttachmentDescription()));
		// Not escaped here, unlike its neighbours, because the value is already the output of
		// getAddedIssueComment's own substitution.
		sText = StringUtils.replace(sText, "$AddedIssueComment", getAddedIssueComment());
		sText = StringUtils.replace(sText, "$ContactName", escapeText(getContactName()));
		return sText;
	}

	private static String escapeText(String s)
	{
		return s == null? null: I18nUtils.escapeForXML(s);
	}

	protected String substitutePlaceHoldersAsText(String sText)
	{
		// The superclass runs first, so $ObjectId is filled by the inherited text rules and not
		// with an issue name here.
		sText = super.substitutePlaceHoldersAsText(sText);
		sText = StringUtils.replace(sText, "$UserId", getUserName());
		sText = StringUtils.replace(sText, "$FullName", getFullName());
		sText = StringUtils.replace(sText, "$TaskId", getTaskName());
		sText = StringUtils.replace(sText, "$OtherIssueId", getOtherIssueName());
		sText = StringUtils.replace(sText, "$ObjectDescription", getIssueDescription());
		return sText;
	}
	
	/* Private Methods
	------------------------------------------------------------------------------------------*/
	
	private String getTaskLink()
	{
		if(getObjectId2() == null) return null;
		// Same argument shape as the issue links, but with key 2001, the name from
		// Task.getObjectName and info2 as the escaped description.
		return I18nUtils.replace(
				L10n.getResourceString(getLocale(), "2001"),
				Task.getObjectName(null, null, getObjectId2()),
				I18nUtils.escapeForXML(getInfo2() != null? getInfo2(): ""),
				getTaskURL(),
				Task.getObjectName(null, null, getObjectId2()));
	}
	
	private String getTaskName()
	{
		return getObjectId2() == null? null: Task.getObjectName(null, null, getObjectId2());
	}
	
	public String getTaskSummary()
	{
		return getInfo2();
	}
	
	private String getTaskURL()
	{
		return new StringBuilder(32)
			.append(getContextPath())
			.append("/Tasks/TaskF.xml")
			.append("?TaskId=")
			.append(getObjectId2().toString())
			.append("#")
			.append("Details")
			.toString();
	}
}
