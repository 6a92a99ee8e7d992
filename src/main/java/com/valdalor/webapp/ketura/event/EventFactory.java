/*
 * Builds event objects from stored event data. The full getEvent checks the id and the event type,
 * asks EventType for the class registered for that type, creates it reflectively and passes every
 * value to initialize before returning it. The shorter overload forwards to the full one with no
 * info text, so both paths share the same checks and setup. The class offers only static methods.
 */
package com.valdalor.webapp.ketura.event;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import javax.servlet.ServletContext;

public class EventFactory
{
    /**
     * Private so the class is used only through its static methods.
     */
    private EventFactory()
    {
    }

    public static IEvent getEvent(ServletContext servletContext, Integer iEventId
                                  , java.sql.Timestamp dtTimeStamp, Integer iEventTypeId
                                  , String sEventDescription, Integer iUserId, String sUserName
                                  , String sUserFirstName, String sUserLastName, String sUserFullName
                                  , Integer iObjectId, String sObjectName, String sCleanObjectName
                                  , String sFieldName, String sFieldNewValue
                                  , String sFieldOldValue, Integer iObjectId2
                                  , String sParam1, String sParam2, Locale l, String sInfo1)
            throws ApplicationException, SQLException
    {
        // A null id is rejected first, as a NullPointerException rather than an
        // ApplicationException.
        if (iEventId == null)
        {
            throw new NullPointerException("iEventId must not be null.");
        }

        // The type is validated before the lookup below, so getImplementationClassForEventType
        // only ever receives ids that EventType accepts.
        if (!EventType.isValidEventTypeId(iEventTypeId))
        {
            throw new IllegalArgumentException(
                "iEventId must be the id of a valid event type.");
        }

        IEvent event;

        try
        {
            // newInstance needs an accessible no-argument constructor; the DefaultEventImpl
            // subclasses shown declare none and so rely on the default one.
            event = (IEvent)EventType.getImplementationClassForEventType(
                iEventTypeId).newInstance();
        }
        catch (Exception e)
        {
            // Any failure here, including a missing constructor or a class that does not implement
            // IEvent, is reported as one ApplicationException naming the type id.
            throw new ApplicationException(- 10000,
                                           "Could not instantiate event class for event type id "
                                           + iEventTypeId);
        }

        // initialize takes sInfo1 straight after the description, while getEvent takes it last, so
        // the order must be kept in step when either signature changes.
        event.initialize(servletContext, iEventId, dtTimeStamp, iEventTypeId,
                         sEventDescription, sInfo1, iUserId, sUserName
                         , sUserFirstName, sUserLastName, sUserFullName
                         , iObjectId, sObjectName, sCleanObjectName, sFieldName
                         , sFieldNewValue, sFieldOldValue, iObjectId2, sParam1
                         , sParam2, l);

        return (event);
    }

    public static IEvent getEvent(ServletContext servletContext, Integer iEventId
                                  , java.sql.Timestamp dtTimeStamp, Integer iEventTypeId
                                  , String sEventDescription, Integer iUserId, String sUserName
                                  , String sUserFirstName, String sUserLastName, String sUserFullName
                                  , Integer iObjectId, String sObjectName, String sCleanObjectName
                                  , String sFieldName, String sFieldNewValue
                                  , String sFieldOldValue, Integer iObjectId2
                                  , String sParam1, String sParam2, Locale l)
        throws ApplicationException, SQLException
    {
        // Same as the full overload with sInfo1 passed as null.
        return (getEvent(servletContext, iEventId, dtTimeStamp, iEventTypeId,
            sEventDescription, iUserId, sUserName, sUserFirstName, sUserLastName,
            sUserFullName, iObjectId, sObjectName, sCleanObjectName, sFieldName,
            sFieldNewValue, sFieldOldValue, iObjectId2, sParam1, sParam2, l, null));
    }
}
