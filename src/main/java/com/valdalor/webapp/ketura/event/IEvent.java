package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

public interface IEvent
{
    public void initialize(
        ServletContext servletContext, Integer iEventId
        , java.sql.Timestamp dtTimeStamp, Integer iEventTypeId
        , String sEventDescription, String sInfo1, Integer iUserId
        , String sUserName, String sUserFirstName, String sUserLastName
        , String sUserFullName, Integer iObjectId, String sObjectName
        , String sCleanObjectName, String sFieldName, String sFieldNewValue
        , String sFieldOldValue, Integer iObjectId2, String sParam1
        , String sParam2, Locale l) throws ApplicationException, SQLException;
    public int getEventId();
    public int getEventTypeId();
    public Integer getObjectId();
    public String getObjectName();
    public String getSafeObjectName();
    public int getUserId();
    public String getUserName();
    /**
     * Returns a description of the event.
     * 
     * @return  The description of the event, as a string.
     * @throws SQLException
     * @throws ApplicationException
     */
    public String getEventDescriptionAsText() throws SQLException,
            ApplicationException;
    /**
     * Returns a description of the event.
     *
     * @return  The description of the event, as an XML Element.
     * @throws SQLException
     * @throws ApplicationException
     */
    public org.w3c.dom.Element getEventDescriptionAsHTML()
            throws SQLException, ApplicationException;
    /**
     * Returns a description of the event.
     *
     * In contrast to <code>getEventDescriptionAsHTML()</code>, user-entered
     * comment text is returned on its own rather than embedded in the
     * description.
     *
     * @return  The description of the event, as an XML Element.
     * @throws SQLException
     * @throws ApplicationException
     */
    public org.w3c.dom.Element getEventDescriptionAsHTMLWithPlainComments()
            throws SQLException, ApplicationException;
    /**
     * Returns a description of the event, which can be used in plain text
     * email reports.
     *
     * @return  The event description in plain text format.
     * @throws SQLException
     * @throws ApplicationException
     */
    public String getEventDescriptionForTextEmail() throws SQLException,
            ApplicationException;
    /**
     * Returns a description of the event, which can be used in HTML
     * email reports.
     *
     * @return  The event description as HTML text.
     * @throws SQLException
     * @throws ApplicationException
     */
    public String getEventDescriptionForHTMLEmail() throws SQLException,
            ApplicationException;
    /**
     * Returns an extended description of the event.
     *
     * @return  The extended description of the event, as an XML Element.
     * @throws SQLException
     * @throws ApplicationException
     */
    public org.w3c.dom.Element getEventDescriptionExtendedAsHTML()
            throws SQLException, ApplicationException;
    public String getFieldName();
    public String getNewFieldValue();
    public String getOldFieldValue();
    public java.sql.Timestamp getTimestamp();
    public String getObjectURL() throws ApplicationException;
    public String getFirstName();
    public String getLastName();
    public String getFullName();
    public String getParameter1();
    public String getParameter2();
    public Integer getObjectId2();
    public String getInfo1();
    public String getInfo2();
}
