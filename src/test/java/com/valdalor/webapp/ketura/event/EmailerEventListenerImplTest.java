package com.valdalor.webapp.ketura.event;

import java.sql.Timestamp;
import java.util.Locale;

import javax.servlet.ServletContext;

import junit.framework.TestCase;

import org.mockito.Mockito;

/**
 * The match rules of EmailerEventListenerImpl where the web test (EventNotificationEmailTest) cannot
 * reach them: events without a topic or without a user.
 */
public class EmailerEventListenerImplTest extends TestCase
{
	private static IEvent event(int iEventTypeId, Integer iUserId, String sUserName) throws Exception
	{
		return EventFactory.getEvent(Mockito.mock(ServletContext.class), Integer.valueOf(1001), new Timestamp(0L),
			Integer.valueOf(iEventTypeId), "Global property $ObjectName changed.", null, "ApplicationTitle", null, null, null,
			iUserId, sUserName, null, null, null, null, null, null, null, Locale.UK);
	}

	/** The add-notification page always names a topic: it does not keep the events that have none (not issue events) away. */
	public void testATopicMattersOnlyWhereTheEventHasOne() throws Exception
	{
		EventNotification notification = new EventNotification(1, 1000, "a@example.com", -7005, 0, 1003);
		assertTrue(EmailerEventListenerImpl.matches(notification, event(-7005, 1000, "admin"), null));
		assertFalse(EmailerEventListenerImpl.matches(notification, event(-7005, 1000, "admin"), 1004));
		assertFalse(EmailerEventListenerImpl.matches(notification, event(-7000, 1000, "admin"), null));
	}

	/** A created-by-only notification takes its user's events, not another's nor those of no user (the system's). */
	public void testCreatedByOnlyTakesTheEventsItsUserCaused() throws Exception
	{
		EventNotification notification = new EventNotification(1, 1000, "a@example.com", -7005, 1, 1003);
		assertTrue(EmailerEventListenerImpl.matches(notification, event(-7005, 1000, "admin"), null));
		assertFalse(EmailerEventListenerImpl.matches(notification, event(-7005, 1001, "other"), null));
		assertFalse(EmailerEventListenerImpl.matches(notification, event(-7005, null, null), null));
	}
}
