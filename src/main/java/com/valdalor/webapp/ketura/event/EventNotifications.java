/*
 * Collects EventNotification entries in the order they are added. addNotification builds each
 * entry from its parts, and iterator walks the entries.
 */
package com.valdalor.webapp.ketura.event;

import java.util.Iterator;
import java.util.Vector;

public class EventNotifications
{
    private Vector<EventNotification> m_vNotifications;

    public EventNotifications()
    {
        m_vNotifications = new Vector<EventNotification>();
    }
    
    public void addNotification(Integer iNotificationId, Integer iUserId, String sUserEmail,
            Integer iEventTypeId, Integer iCreatedByOnly, Integer iComponentId)
    {
        m_vNotifications.add(new EventNotification(iNotificationId, iUserId, sUserEmail, iEventTypeId, iCreatedByOnly, iComponentId));
    }

    public Iterator<EventNotification> iterator()
    {
        // Returns the Vector's own fail-fast iterator, so adding entries while iterating makes it
        // throw ConcurrentModificationException.
        return m_vNotifications.iterator();
    }
}
