/*
 * Holds one logged event and turns its description template into text or XHTML by replacing
 * $-placeholders with the event's values. initialize must run once before the description and
 * email methods, which read the fields it sets. The two substitutePlaceHolders methods are the
 * extension point: the description methods call them, and subclasses override them and
 * getObjectURL, which decides whether $ObjectId becomes a link. HTML output is parsed into a DOM
 * element wrapped in an XHTML span.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.constants.L10n;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * This class implements the interface <code>IEvent</code>. The constructor is package-local, so
 * instances can only be created from within this package.
 * 
 */
public class DefaultEventImpl implements IEvent
{
	/* Private Fields
	------------------------------------------------------------------------------------------*/
	private boolean m_fInitialized = false;
	
	/* Protected Fields
	------------------------------------------------------------------------------------------*/
	protected Integer m_iEventId = null;	
	protected Timestamp m_timestamp = null;
	protected Integer m_iEventTypeId = null;
	protected String m_sEventDescription = null;	
	protected Integer m_iObjectId = null;
	protected String m_sObjectName = null;
	protected String m_sFieldName = null;
	protected String m_sNewFieldValue = null;
	protected String m_sOldFieldValue = null;
	protected Integer m_iUserId = null;
	protected String m_sUserName = null;
	protected String m_sFirstName = null;
	protected String m_sLastName = null;
	protected String m_sObjectURL = null;
	protected ServletContext m_sc = null;
	private Locale m_locale = null;
	
	/**
	 * Generic slots whose meaning each subclass assigns; for example info1 is the project name for
	 * milestone alerts and the task description for task alerts, and the second object id names a
	 * related issue or task.
	 */
	private String m_sParameter1 = null;
	private String m_sParameter2 = null;
	private Integer m_iObjectId2 = null;
	private String m_sInfo1 = null;
	private String m_sInfo2 = null;
	
	protected String m_sEventDescriptionExtended = null;

	/* Constructor
	------------------------------------------------------------------------------------------*/
	DefaultEventImpl()
	{
		// Intentionally left blank.
	}
	
	/* Initializer
	------------------------------------------------------------------------------------------*/
	public final void initialize(
			ServletContext		sc,					
			Integer				iEventId,
			Timestamp			timestamp,
			Integer				iEventTypeId,
			String				sEventDescription,
			String				sEventDescriptionExtended,
			Integer				iObjectId,
			String				sObjectName,
			String				sFieldName,
			String				sNewFieldValue,
			String				sOldFieldValue,
			Integer				iUserId,
			String				sUserName,
			String				sFirstName,
			String				sLastName,
			String				sParameter1,
			String				sParameter2,
			Integer				iObjectId2,
			String				sInfo1,
			String				sInfo2,
			Locale				locale)
	throws ApplicationException
	{
		// A second call throws before any field changes, so the first values stay in place.
		if(isInitialized())
		{
			throw new IllegalStateException("Event object is already initialized.");
		}

		// These five are required and every other argument may be null. All checks run before the
		// first assignment, so a rejected call leaves the object uninitialized and it can be
		// called again.
		if(sc == null)
		{
			throw new NullPointerException("sc cannot be null.");
		}
		if(iEventId == null)
		{
			throw new NullPointerException("iEventId cannot be null.");
		}
		if(timestamp == null)
		{
			throw new NullPointerException("timestamp cannot be null.");
		}
		if(iEventTypeId == null)
		{
			throw new NullPointerException("iEventTypeId cannot be null.");
		}
		if(sEventDescription == null)
		{
			throw new NullPointerException("sEventDescription cannot be null.");
		}
		
		m_iEventId = iEventId;
		m_timestamp = timestamp;
		m_iEventTypeId = iEventTypeId;
		m_sEventDescription = sEventDescription;
		m_iObjectId = iObjectId;
		m_sObjectName = sObjectName;
		m_sFieldName = sFieldName;
		m_sNewFieldValue = sNewFieldValue;
		m_sOldFieldValue = sOldFieldValue;
		m_iUserId = iUserId;
		m_sUserName = sUserName;
		m_sFirstName = sFirstName;
		m_sLastName = sLastName;
		
		m_sParameter1 = sParameter1;
		m_sParameter2 = sParameter2;
		m_iObjectId2 = iObjectId2;
		m_sInfo1 = sInfo1;
		m_sInfo2 = sInfo2;
		
		m_sc = sc;
		m_locale = locale;
		
		m_sEventDescriptionExtended = sEventDescriptionExtended;
		
		// Set last, so the flag is true only once every field has been assigned.
		m_fInitialized = true;
		
	}

	/* Public Methods
	------------------------------------------------------------------------------------------*/
	public final boolean isInitialized()
	{
		return m_fInitialized;
	}

	/* Protected Methods - Not for Public Use on Classes in This Package!
	------------------------------------------------------------------------------------------*/
	protected String substitutePlaceHoldersAsText(String sText)
	{
		// Plain text: $ObjectId and $ObjectName both become the safe name, and the field values
		// are inserted raw, so a null one leaves its placeholder in the text.
		sText = StringUtils.replace(sText, "$ObjectId", getSafeObjectName());
		sText = StringUtils.replace(sText, "$FieldName", m_sFieldName);
		sText = StringUtils.replace(sText, "$NewFieldValue", m_sNewFieldValue);
		sText = StringUtils.replace(sText, "$OldFieldValue", m_sOldFieldValue);
		sText = StringUtils.replace(sText, "$ObjectName", getSafeObjectName());
		return sText;
	}
	
	protected String substitutePlaceHoldersAsHTML(String sText) throws ApplicationException
	{
		// Example: a component event with id 5 and name Core under context ketura gets <a
		// href='/ketura/Topics/TopicF.xml?ComponentId=5'>Core</a>; with no id or no URL the name
		// appears escaped and unlinked.
		if (m_iObjectId == null || getObjectURL() == null) {
            sText = StringUtils.replace(sText, "$ObjectId", I18nUtils.escapeForXML(getSafeObjectName()));
        }
		// Any remaining $ObjectId refers to an object with a URL, so it becomes a link.
		sText = StringUtils.replace(sText, "$ObjectId", "<a href='" + getObjectURL() + "'>" + I18nUtils.escapeForXML(getSafeObjectName()) + "</a>");
		sText = StringUtils.replace(sText, "$FieldName", I18nUtils.escapeForXML(m_sFieldName));
		// The getters turn null into the empty string, so these placeholders receive escaped empty
		// text when unset, unlike the text version which passes the raw fields.
		sText = StringUtils.replace(sText, "$NewFieldValue", I18nUtils.escapeForXML(getNewFieldValue()));
		sText = StringUtils.replace(sText, "$OldFieldValue", I18nUtils.escapeForXML(getOldFieldValue()));
		sText = StringUtils.replace(sText, "$ObjectName", I18nUtils.escapeForXML(getSafeObjectName()));
		return sText;
	}

	protected final String getContextPath()
	{
		// Prefix for every URL built here and in the subclasses; a context display name of ketura
		// gives /ketura.
		return '/' + m_sc.getServletContextName();
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getEventId()
	 */
	public final int getEventId()
	{
		// initialize rejects a null event id, so unboxing only fails before initialize has run.
		return m_iEventId.intValue();
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getEventTypeId()
	 */
	public final int getEventTypeId()
	{
		return m_iEventTypeId.intValue();
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getObjectId()
	 */
	public final Integer getObjectId()
	{
		return m_iObjectId;
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getObjectName()
	 */
	public final String getObjectName()
	{
		return m_sObjectName;
	}
	
	/**
	 * Returns the object name, else the object id, else a localized placeholder text.
	 */
	public final String getSafeObjectName()
	{
		if(m_sObjectName != null) return m_sObjectName;
		if(m_iObjectId != null) return String.valueOf(m_iObjectId);
		return L10n.getResourceString(m_locale, "203");
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getUserId()
	 */
	public final int getUserId()
	{
		// The user id may be null, in which case unboxing throws; getUserLink checks it first.
		return m_iUserId.intValue();
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getUserName()
	 */
	public final String getUserName()
	{
		return m_sUserName;
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getFullName()
	 */
	public final String getFullName()
	{
		// Sizes the buffer exactly before building: first name Ann and last name Lee give 3 + 1 +
		// 3 = 7 characters, "Ann Lee". The space is added only when both are present and the last
		// name is non-empty; with neither name the result is the empty string, never null.
		int iLen = 0;
		if(m_sFirstName != null)
		{
			iLen += m_sFirstName.length();
			if(m_sLastName != null && m_sLastName.length() != 0) iLen++;
		}
		if(m_sLastName != null)
		{
			iLen += m_sLastName.length();
		}
		StringBuffer sb = new StringBuffer(iLen);
		if(m_sFirstName != null)
		{
			sb.append(m_sFirstName);
			if(m_sLastName != null && m_sLastName.length() != 0) sb.append(" ");
		}
		if(m_sLastName != null)
		{
			sb.append(m_sLastName);
		}
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getFirstName()
	 */
	public final String getFirstName()
	{
		return m_sFirstName;
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getLastName()
	 */
	public final String getLastName()
	{
		return m_sLastName;
	}

	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getEventDescriptionAsText()
	 */
	public String getEventDescriptionAsText() throws ApplicationException
	{
		return substitutePlaceHoldersAsText(m_sEventDescription);
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getEventDescriptionAsHTML()
	 */
	public Element getEventDescriptionAsHTML() throws ApplicationException
	{
		// Dispatches to the most specific substitutePlaceHoldersAsHTML override, then parses; the
		// result is null when the filled text is not well-formed XML.
		return stringToElement(substitutePlaceHoldersAsHTML(m_sEventDescription));
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getEventDescriptionAsHTMLWithPlainComments()
	 */
	public Element getEventDescriptionAsHTMLWithPlainComments() throws ApplicationException
	{
		// The same HTML wrapped in a p element inside the span.
		return stringToElement("<p>" + substitutePlaceHoldersAsHTML(m_sEventDescription) + "</p>");
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getEventDescriptionForTextEmail()
	 */
	public String getEventDescriptionForTextEmail() throws ApplicationException
	{
		// With no object URL only the user line from pattern 200 is returned; otherwise pattern
		// 201 filled with the URL is appended.
		if(getObjectURL() == null)
		{
			return I18nUtils.replace(
					L10n.getResourceString(m_locale, "200"),
					getUserName(),
					getEventDescriptionAsText());
				
		}
		else
		{
			return
				I18nUtils.replace(
						L10n.getResourceString(m_locale, "200"),
						getUserName(),
						getEventDescriptionAsText())
				+ I18nUtils.replace(
						L10n.getResourceString(m_locale, "201"),
						getObjectURL());
		}
	}
	
	public String getEventDescriptionForHTMLEmail()
	throws ApplicationException
	{
		// With no user id the text for key 205 stands in for the user link. The description is
		// passed as a DOM Element, which is null if parsing failed.
		return I18nUtils.replace(
				L10n.getResourceString(m_locale, "200"),
				m_iUserId != null? this.getUserLink(): L10n.getResourceString(m_locale, "205"),
				this.getEventDescriptionAsHTML());
	}
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getFieldName()
	 */
	public String getFieldName()
	{
		return m_sFieldName;
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getNewFieldValue()
	 */
	public String getNewFieldValue()
	{
		// Null becomes the empty string here, but the text substitution reads the field directly.
		return m_sNewFieldValue == null? "": m_sNewFieldValue;
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getOldFieldValue()
	 */
	public String getOldFieldValue()
	{
		return m_sOldFieldValue == null? "": m_sOldFieldValue;
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getTimestamp()
	 */
	public Timestamp getTimestamp()
	{
		return m_timestamp;
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getObjectURL()
	 */
	public String getObjectURL()
	throws ApplicationException
	{
		// Base events have no page; null makes $ObjectId render as plain escaped text and drops
		// the URL line from text emails.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.event.IEvent#getUserLink()
	 */
	public String getUserLink() throws ApplicationException
	{
		// No user id gives an empty link, so $UserId is replaced by nothing. Otherwise key 204
		// gets the escaped user name and a URL such as /ketura/Users/UserF.xml?UserId=4.
		if(m_iUserId == null) return "";
		return I18nUtils.replace(
				L10n.getResourceString(m_locale, "204"),
				getUserName() == null? null: I18nUtils.escapeForXML(getUserName()),
				new StringBuilder(32)
					.append(getContextPath())
					.append("/Users/UserF.xml")
					.append("?UserId=")
					.append(getUserId())
					.toString());
	}
	
	
	/**
	 * Converts given string to an element.
	 */
	protected static final Element stringToElement(String sText) throws ApplicationException
	{
		/*
		 *  The text is wrapped in an XHTML span so that it parses as a single element.
		 *  Text that is not well formed yields null.
		 */
		
		if ( sText == null )
			throw new NullPointerException("Argument sText must not be null.");
		
		try
		{
			// Each call builds a fresh parser; the two features stop it from loading external
			// entities referenced by the text.
			DOMParser parser = new DOMParser();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(new InputSource(new StringReader(
					new StringBuilder(64)
					.append("<span xmlns=\"http://www.w3.org/1999/xhtml\">")
					.append(sText)
					.append("</span>")
					.toString())));
			// Returns the wrapping span element, so callers receive the filled text as its
			// children.
			return parser.getDocument().getDocumentElement();
		}
		catch ( IOException e )
		{
		
			// Read failures on the in-memory reader are wrapped in an ApplicationException instead
			// of being returned as null.
			throw new ApplicationException(-10000, e);
		}
		catch ( SAXException e )
		{
			// Malformed markup, for example an unescaped ampersand from a raw placeholder value,
			// yields null instead of an exception.
			return null;
		}
	}
	
	public Element getEventDescriptionExtendedAsHTML() throws SQLException, ApplicationException
	{
		// No extended description gives null; otherwise it goes through the same substitution and
		// parsing as the main description.
		if ( m_sEventDescriptionExtended == null )
			return null;
		return stringToElement(substitutePlaceHoldersAsHTML(m_sEventDescriptionExtended));
	}

	public String getParameter1()
	{
		return m_sParameter1;
	}
	
	public String getParameter2()
	{
		return m_sParameter2;
	}
	
	public Integer getObjectId2()
	{
		return m_iObjectId2;
	}	
	
	public String getInfo1()
	{
		return m_sInfo1;
	}
	
	public String getInfo2()
	{
		return m_sInfo2;
	}
	
	public java.util.Locale getLocale()
	{
		return m_locale;
	}	
}
