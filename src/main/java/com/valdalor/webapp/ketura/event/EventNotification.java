/*
 * Holds one notification subscription: the user id and email to notify, the event type and
 * component it applies to, and a created-by-only value. All of these are fixed at construction and
 * are read through getters.
 */
package com.valdalor.webapp.ketura.event;

public class EventNotification
{
    private Integer m_iNotificationId;
    private Integer m_iUserId;
    private String m_sUserEmail;
    private Integer m_iEventTypeId;
    private Integer m_iCreatedByOnly;
    private Integer m_iComponentId;
    
    /**
     * Values are stored exactly as given, nulls included, with no checks.
     */
    public EventNotification(Integer iNotificationId, Integer iUserId, String sUserEmail,
            Integer iEventTypeId, Integer iCreatedByOnly, Integer iComponentId)
    {
        m_iNotificationId = iNotificationId;
        m_iUserId = iUserId;
        m_iEventTypeId = iEventTypeId;
        m_iCreatedByOnly = iCreatedByOnly;
        m_iComponentId = iComponentId;
        m_sUserEmail = sUserEmail;
    }

    public Integer getCreatedByOnly()
    {
        return m_iCreatedByOnly;
    }

    public Integer getEventTypeId()
    {
        return m_iEventTypeId;
    }

    public Integer getNotificationId()
    {
        return m_iNotificationId;
    }

    public Integer getComponentId()
    {
        return m_iComponentId;
    }
    
    public Integer getUserId()
    {
        return m_iUserId;
    }

    public String getUserEmail()
    {
        return m_sUserEmail;
    }
}
