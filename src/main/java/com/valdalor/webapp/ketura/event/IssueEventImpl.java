package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.EventType;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class IssueEventImpl extends DefaultEventImpl
{
    public String getObjectURL() throws ApplicationException
    {
        return (getObjectId() == null)
               ? null
               : getContextPath() + "/Issues/IssueF.xml" + "?IssueId=" +
                 getObjectId();
    }

    private final String getRelatedIssueURL() throws ApplicationException
    {
        return getContextPath() + "/Issues/IssueF.xml" + "?IssueId=" +
                 getRelatedIssueId();
    }

    private final String getRelatedIssueId()
    {
        return getNewFieldValue() != null ? getNewFieldValue() : getOldFieldValue();
    }

    @Override
    protected String substitutePlaceHoldersAsText(String sDescription)
    {
        String text = super.substitutePlaceHoldersAsText(
                StringUtils.replace(sDescription, "$RelatedItem", "I" + getRelatedIssueId()));

        if (getEventTypeId() == EventType.EVENT_ISSUE_COMMENT_ADDED.getEventTypeId())
        {
            text = StringUtils.replace(text, "$Comment", getNewFieldValue());
        }

        return text;
    }

    @Override
    public org.w3c.dom.Element getEventDescriptionAsHTML()
        throws ApplicationException
    {
        return (stringToElement(substitutePlaceHoldersAsHTML(m_sEventDescription, false)));
    }

    @Override
    public org.w3c.dom.Element getEventDescriptionAsHTMLWithPlainComments()
            throws ApplicationException
    {
        if (getEventTypeId() == EventType.EVENT_ISSUE_COMMENT_ADDED.getEventTypeId())
        {
            return (stringToElement(substitutePlaceHoldersAsHTML(m_sEventDescription, true)));
        }

        return (stringToElement("<p>" + substitutePlaceHoldersAsHTML(m_sEventDescription, true) +
                "</p>"));
    }

    protected String substitutePlaceHoldersAsHTML(String _sEventDescription, boolean plainComments)
            throws ApplicationException
    {
        String sNewDescription =
            StringUtils.replace(_sEventDescription, "$OldFieldValue",
                I18nUtils.escapeForXML(getOldFieldValue()));

        // This substitution needs special processing because the field value
        // contains the comment text that should not be escaped - well some of it at least...
        if (getEventTypeId() == EventType.EVENT_ISSUE_COMMENT_ADDED.getEventTypeId() ||
                getEventTypeId() == EventType.ALERT_ISSUE_COMMENT_ADDED.getEventTypeId())
        {
            Element eTemp = null;
            try
            {
                eTemp = stringToElement(getNewFieldValue());
            }
            catch (ApplicationException e)
            {
                eTemp = null;
            }

            // If the comment is not parseable as XML then escape it; a valid comment is used as is
            String sComment = getNewFieldValue();
            if (eTemp == null)
            {
                sComment = I18nUtils.escapeForXML(sComment);
            }

            boolean hasAnyHTML = sComment.contains("<");

            // hack to make sure that html is interpreted as html and not text
            if (!sComment.contains("<p>"))
                sComment = "<p>" + sComment + "</p>";

            // plain text comments: turn blank lines into paragraphs and line breaks into <br/>
            if (!hasAnyHTML)
            {
              sComment = sComment.replaceAll("\r\n\r\n", "</p><p>").replaceAll("\n\n", "</p><p>");
              sComment = sComment.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>");
            }

            // hack: if we want html comment then we assign to the string variable; otherwise the
            // $Comment placeholder is removed and the comment is appended to the description
            if (plainComments)
                sNewDescription = sComment;
            else
                sNewDescription = StringUtils.replace(sNewDescription, "$Comment", "") + sComment;
        }

        return (super.substitutePlaceHoldersAsHTML(StringUtils.replace(sNewDescription, "$RelatedItem",
                                                   "<a href='" + getRelatedIssueURL() + "'>I" + getRelatedIssueId() + "</a>")));
    }
}
