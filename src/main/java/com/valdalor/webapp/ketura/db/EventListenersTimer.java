package com.valdalor.webapp.ketura.db;

import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.webapp.ketura.api.database.Utils;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.event.EmailerEventListenerImpl;
import com.valdalor.webapp.ketura.event.EventFactory;
import com.valdalor.webapp.ketura.event.IEventListener;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Timer;

import javax.servlet.ServletContext;

/**
 * Hands every event logged in tblEvents (api/Event.log and the alerts' own inserts) to the event
 * listeners, off the request threads and only once committed: every five seconds it reads the events
 * logged since its last run, builds each as the audit trail does (event/EventFactory) and passes it
 * to the listeners on its own connection. Its first run, at start, only notes the last event; events
 * logged while it is stopped (single-user mode) are not passed on.
 */
public class EventListenersTimer
{
    private static final String SQL_GET_LAST_EVENT_ID = "SELECT MAX(EventId) AS LastEventId FROM tblEvents";

    /**
     * The columns in the order of EventFactory.getEvent's arguments, as the audit trail reads them.
     */
    private static final String SQL_GET_EVENTS_AFTER_EVENT_ID =
        "SELECT EventId, DateTimestamp, EventTypeId, ObjectId, ObjectName, FieldName, NewFieldValue, OldFieldValue, "
        + "UserId, UserName, Parameter1, Parameter2, ObjectId2, Info1, Info2 FROM tblEvents WHERE EventId > ? ORDER BY EventId";

    private static final int PERIOD_IN_MILLISECONDS = 5 * 1000;

    private static IEventListener[] m_aListeners = null;

    private static Timer m_timer = null;
    private static TimerTaskWithWaitForExit m_timerTask = null;

    static class EventListenersTimerTask extends TimerTaskWithWaitForExit
    {
        private Integer m_iLastEventId = null;

        public EventListenersTimerTask(ServletContext servletContext)
        {
            super(servletContext);
        }

        public void doWork()
        {
            ServletContext sc = getServletContext();
            IDatabase database = UnauthenticatedArticleServlet.getDatabase(sc);
            Connection conn = null;
            try
            {
                conn = Utils.getConnection(database);
                if(conn == null)
                {
                    sc.log("Couldn't get database connection for event listeners timer task");
                    return;
                }
                if(m_iLastEventId == null)
                {
                    m_iLastEventId = Integer.valueOf(com.valdalor.webapp.ketura.api.Utils.getNumber(com.valdalor.webapp.ketura.api.Utils.getRecordItem(
                        database, conn, SQL_GET_LAST_EVENT_ID, null, "LastEventId")).intValue());
                    return;
                }
                InMemoryResultSet events = com.valdalor.webapp.ketura.api.Utils.getInMemoryResultSet(
                    database, conn, new Object[] { m_iLastEventId }, SQL_GET_EVENTS_AFTER_EVENT_ID);
                // Each read ends its transaction at once: the requests' writes wait for no lock of this timer.
                database.rollback(conn);
                Map<Integer, String[]> mapEventTypeInformation = L10n.getEventTypeInformationMap(Localization.DEFAULT_PREFERRED_LOCALE);
                for(int i = 0; i < events.getCountRows(); i++)
                {
                    m_iLastEventId = (Integer)events.getObject(i, "EventId");
                    Integer iEventTypeId = (Integer)events.getObject(i, "EventTypeId");
                    try
                    {
                        for(IEventListener listener : m_aListeners)
                        {
                            listener.eventOccured(database, conn, sc, EventFactory.getEvent(sc, m_iLastEventId,
                                (Timestamp)events.getObject(i, "DateTimestamp"), iEventTypeId,
                                L10n.getEventTypeShortDescription(mapEventTypeInformation, iEventTypeId),
                                (Integer)events.getObject(i, "ObjectId"), (String)events.getObject(i, "ObjectName"),
                                (String)events.getObject(i, "FieldName"), (String)events.getObject(i, "NewFieldValue"),
                                (String)events.getObject(i, "OldFieldValue"), (Integer)events.getObject(i, "UserId"),
                                (String)events.getObject(i, "UserName"), null, null,
                                (String)events.getObject(i, "Parameter1"), (String)events.getObject(i, "Parameter2"),
                                (Integer)events.getObject(i, "ObjectId2"), (String)events.getObject(i, "Info1"),
                                (String)events.getObject(i, "Info2"), Localization.DEFAULT_PREFERRED_LOCALE));
                            database.rollback(conn);
                        }
                    }
                    catch(Exception ex)
                    {
                        sc.log("Couldn't pass event " + m_iLastEventId + " to the event listeners", ex);
                    }
                }
            }
            catch(Exception ex)
            {
                sc.log("Event listeners timer task failed", ex);
            }
            finally
            {
                try
                {
                    if(conn != null)
                        database.close(conn);
                }
                catch(SQLException ex)
                {
                    sc.log("Database close failed.", ex);
                }
            }
        }
    }

    public static synchronized void startThread(ServletContext servletContext)
    {
        if(m_timer != null)
            throw new IllegalStateException("The event listeners thread has already been scheduled.");
        m_aListeners = new IEventListener[] { new EmailerEventListenerImpl() };
        m_timerTask = new EventListenersTimerTask(servletContext);
        // Daemon thread, so this timer does not keep the JVM alive. The first run, at once, notes the last event.
        m_timer = new Timer("Timer-" + EventListenersTimer.class.getSimpleName(), /*isDaemon*/true);
        m_timer.schedule(m_timerTask, 0, PERIOD_IN_MILLISECONDS);
    }

    /**
     * Cancels the timer first so no new execution starts, then waits for the task and shuts the
     * listeners down.
     */
    public static void stopThread()
    {
        if(m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
        }
        if(m_timerTask != null)
        {
            m_timerTask.cancelAndWaitForExit();
            m_timerTask = null;
        }
        if(m_aListeners != null)
        {
            for(IEventListener listener : m_aListeners)
                listener.shutdown();
            m_aListeners = null;
        }
    }
}
