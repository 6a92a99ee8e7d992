package com.valdalor.webapp.ketura.test.webapp;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;
import com.valdalor.appserver.http.HttpUnitUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Event notifications added on a user's page are e-mailed (event/EmailerEventListenerImpl) through
 * the SMTP server of the global property EmailerEventListenerImplSmtpServer: here a GreenMail server
 * on a free port of this machine, which the test-only SmtpServerForTestsFR points the property at.
 * The program hands the events to the e-mailer every few seconds, in the order they were logged.
 */
public class EventNotificationEmailTest extends TestCase
{
	private GreenMail m_smtpServer;

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		HttpUnitUtilities.setHttpUnitOptions();
		m_smtpServer = startSmtpServer();
	}

	@Override
	protected void tearDown() throws Exception
	{
		m_smtpServer.stop();
		setSmtpServer("smtp"); // the setup program's value
		super.tearDown();
	}

	/**
	 * A user's "Issue created" notification for a topic and created-by-only "Issue comment added"
	 * notification for it: another user's new issue in that topic and comment give one e-mail (the
	 * creation); the user's own comment gives the second. Another user's notification for another
	 * topic gives nothing.
	 */
	public void testNotificationsEmailedToTheUsersWhoseNotificationsMatch() throws Exception
	{
		final int iTopicId = Utils.createUniqueComponentAndReturnItsId();
		final String sUser = "Notified_" + System.currentTimeMillis();
		final String sUserId = createUserWithEmail(sUser);
		addNotification(sUserId, "-1000", iTopicId, false);
		addNotification(sUserId, "-1003", iTopicId, true);
		final String sOtherUserId = createUserWithEmail(sUser + "_other");
		addNotification(sOtherUserId, "-1000", Utils.createUniqueComponentAndReturnItsId(), false);

		final int iIssueId = Utils.createIssueAndReturnItsId(iTopicId);
		addComment(iIssueId, "Commented by admin"); // no e-mail: the notification is created-by-only
		try
		{
			Assert.assertTrue(Utils.logOn(Utils.WEB_CONVERSATION, sUser, Utils.WEB_APP_PASSWORD));
			addComment(iIssueId, "Commented by the notified user");
		}
		finally
		{
			Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin");
		}

		// The user's own comment is logged last, so once its e-mail is in every earlier event has been handled.
		List<MimeMessage> messages = waitForMessagesTo(sUser + "@example.com", 2);
		Assert.assertEquals(2, messages.size());
		Assert.assertEquals("Issue created: I" + iIssueId, messages.get(0).getSubject());
		Assert.assertTrue(GreenMailUtil.getBody(messages.get(0)), GreenMailUtil.getBody(messages.get(0)).contains("Issue I" + iIssueId + " was created."));
		Assert.assertEquals("Issue comment added: I" + iIssueId, messages.get(1).getSubject());
		Assert.assertTrue(GreenMailUtil.getBody(messages.get(1)), GreenMailUtil.getBody(messages.get(1)).contains("Commented by the notified user"));
		Assert.assertEquals(0, messagesTo(sUser + "_other@example.com").size());
	}

	/** With the SMTP server down an issue is still created; the e-mail is lost, later ones go out once the server is back. */
	public void testActionSucceedsWhileTheSmtpServerIsDown() throws Exception
	{
		final int iTopicId = Utils.createUniqueComponentAndReturnItsId();
		final String sUser = "Notified_" + System.currentTimeMillis();
		final String sUserId = createUserWithEmail(sUser);
		addNotification(sUserId, "-1000", iTopicId, false);
		m_smtpServer.stop();

		final int iLostIssueId = Utils.createIssueAndReturnItsId(iTopicId);
		PageForms.assertAtPage(PageForms.open("/Issues/IssueF.xml?IssueId=" + iLostIssueId), "/Issues/IssueF.xml");
		Thread.sleep(10 * 1000); // the e-mailer's next runs try the stopped server

		m_smtpServer = startSmtpServer();
		final int iIssueId = Utils.createIssueAndReturnItsId(iTopicId);
		List<MimeMessage> messages = waitForMessagesTo(sUser + "@example.com", 1);
		Assert.assertEquals(1, messages.size());
		Assert.assertEquals("Issue created: I" + iIssueId, messages.get(0).getSubject());
	}

	private static GreenMail startSmtpServer() throws Exception
	{
		GreenMail smtpServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtpServer.start();
		setSmtpServer(smtpServer.getSmtp().getBindTo() + ":" + smtpServer.getSmtp().getPort());
		return smtpServer;
	}

	private static void setSmtpServer(String sHostAndPort) throws Exception
	{
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/SmtpServerForTestsFR.srv"));
		request.setParameter("Value", sHostAndPort);
		Assert.assertEquals(sHostAndPort, Utils.WEB_CONVERSATION.getResponse(request).getText());
	}

	/** Through the add-user page, with the contact e-mail <user name>@example.com; returns the user's id. */
	private static String createUserWithEmail(String sUser) throws Exception
	{
		WebForm form = PageForms.formWithButton(PageForms.open("/Users/AddUserF.xml"), "ktButtonApply");
		form.setParameter("UserName", sUser);
		PageForms.pick(form, "GroupId", Utils.ADMIN_GROUP);
		form.setParameter("Password1", Utils.WEB_APP_PASSWORD);
		form.setParameter("Password2", Utils.WEB_APP_PASSWORD);
		form.setParameter("FirstName", sUser);
		form.setParameter("LastName", sUser);
		form.setParameter("Email", sUser + "@example.com");
		// The form's values as the XML answer, from which the new id is read as Utils reads it
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Users/AddUserFR.srv"));
		for (String sName : form.getParameterNames())
			request.setParameter(sName, form.getParameterValues(sName));
		HttpUnitUtilities.setFormAction(request, "ktButtonApply");
		return Utils.getNewUserId(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), sUser);
	}

	/** Through the user page's add event notification button and the page it leads to. */
	private static void addNotification(String sUserId, String sEventTypeId, int iTopicId, boolean fCreatedByOnly) throws Exception
	{
		WebResponse page = PageForms.open("/Users/UserF.xml?UserId=" + sUserId);
		WebForm form = PageForms.formWithButton(PageForms.submit(PageForms.formWithButton(page, "ktButtonAddEventNotification"), "ktButtonAddEventNotification"), "ktButtonApply");
		PageForms.pick(form, "EventTypeId", sEventTypeId);
		PageForms.pick(form, "ComponentId", String.valueOf(iTopicId));
		form.setCheckbox("CreatedByOnly", fCreatedByOnly);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Users/UserF.xml");
	}

	private static void addComment(int iIssueId, String sComment) throws Exception
	{
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/AddCommentF.xml?IssueId=" + iIssueId), "ktButtonApply");
		form.setParameter("CommentText", sComment);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Issues/IssueF.xml");
	}

	private List<MimeMessage> messagesTo(String sEmail) throws Exception
	{
		List<MimeMessage> messages = new ArrayList<MimeMessage>();
		for (MimeMessage message : m_smtpServer.getReceivedMessages())
		{
			if (sEmail.equals(message.getRecipients(Message.RecipientType.TO)[0].toString()))
				messages.add(message);
		}
		return messages;
	}

	private List<MimeMessage> waitForMessagesTo(String sEmail, int iCount) throws Exception
	{
		for (int i = 0; i < 60 && messagesTo(sEmail).size() < iCount; ++i)
			Thread.sleep(1000);
		return messagesTo(sEmail);
	}
}
