package com.valdalor.webapp.ketura.event;

import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.constants.GlobalPropertyNames;
import com.valdalor.webapp.ketura.constants.L10n;

import java.sql.Connection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

/**
 * E-mails an event to the users whose event notifications match it (db/EventListenersTimer hands it
 * every event logged). A notification matches when its event type is the event's; where the event
 * has a topic (an issue event: Event.getComponentIdForEventId) and the notification names one, they
 * are the same; and, for a created-by-only notification, its user caused the event (the event's
 * UserId, the audit trail's "created by"). Each address gets one plain-text message: the subject is
 * the event type's name and the object's name, the body the event's text e-mail description. It goes
 * through the SMTP server named by the global property EmailerEventListenerImplSmtpServer, a host
 * or host:port; the sender is the address itself. A failed send is logged to the servlet context's log.
 */
public class EmailerEventListenerImpl implements IEventListener
{
	public void eventOccured(IDatabase idb, Connection cn, ServletContext servletContext, IEvent event)
	{
		Set<String> setEmails = new LinkedHashSet<String>();
		final String sSmtpServer, sSubject, sText;
		try
		{
			Integer iComponentId = Event.getComponentIdForEventId(idb, cn, Integer.valueOf(event.getEventId()));
			for (Iterator<EventNotification> it = Event.getEventNotifications(idb, cn).iterator(); it.hasNext();)
			{
				EventNotification notification = it.next();
				if (StringUtils.isNotBlank(notification.getUserEmail()) && matches(notification, event, iComponentId))
					setEmails.add(notification.getUserEmail());
			}
			if (setEmails.isEmpty())
				return;
			sSmtpServer = GlobalProperty.getGlobalPropertyCached(idb, cn, GlobalPropertyNames.EMAILER_EVENT_LISTENER_IMPL_SMTP_SERVER);
			sSubject = L10n.getEventTypeShortName(L10n.getEventTypeInformationMap(Localization.DEFAULT_PREFERRED_LOCALE),
				Integer.valueOf(event.getEventTypeId())) + ": " + event.getSafeObjectName();
			sText = event.getEventDescriptionForTextEmail();
		}
		catch (Exception e)
		{
			servletContext.log("Couldn't find who to e-mail event " + event.getEventId() + " to.", e);
			return;
		}
		send(servletContext, event.getEventId(), setEmails, sSmtpServer, sSubject, sText);
	}

	/**
	 * Sends each address its message.
	 */
	private static void send(ServletContext servletContext, int iEventId, Set<String> setEmails, String sSmtpServer,
	                         String sSubject, String sText)
	{
		Properties properties = new Properties();
		String[] asHostAndPort = String.valueOf(sSmtpServer).split(":", 2);
		properties.put("mail.smtp.host", asHostAndPort[0]);
		if (asHostAndPort.length > 1)
			properties.put("mail.smtp.port", asHostAndPort[1]);
		// A server that accepts the connection but never answers does not hold the sending up for long
		properties.put("mail.smtp.connectiontimeout", "20000");
		properties.put("mail.smtp.timeout", "20000");
		Session session = Session.getInstance(properties);
		for (String sEmail : setEmails)
		{
			try
			{
				MimeMessage message = new MimeMessage(session);
				message.setFrom(new InternetAddress(sEmail));
				message.setRecipients(Message.RecipientType.TO, sEmail);
				message.setSubject(sSubject, "UTF-8");
				message.setText(sText, "UTF-8");
				Transport.send(message);
			}
			catch (MessagingException e)
			{
				servletContext.log("Couldn't e-mail event " + iEventId + " to " + sEmail + " through SMTP server " + sSmtpServer + ".", e);
			}
		}
	}

	/**
	 * Whether the notification matches the event, whose topic is iComponentId (null: it has none).
	 */
	static boolean matches(EventNotification notification, IEvent event, Integer iComponentId)
	{
		return Integer.valueOf(event.getEventTypeId()).equals(notification.getEventTypeId())
			&& (iComponentId == null || notification.getComponentId() == null || iComponentId.equals(notification.getComponentId()))
			&& (notification.getCreatedByOnly() == null || notification.getCreatedByOnly().intValue() == 0
				|| (event.getUserName() != null && notification.getUserId().intValue() == event.getUserId()));
	}

	/**
	 * Holds no resources: each event's messages are sent before eventOccured returns.
	 */
	public void shutdown()
	{
	}
}
