package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;

/**
 * The real licence check, in the started program. The web tests' log-on begins behind it
 * (LogOnBehindLicenceCheckFR); the auto-log-on of a page behind log-on still runs LogOnFR's own check,
 * which builds the licence object before it exempts user 1000. No licence verifies in this build (the
 * setup program stores none), so the administrator's valid cookies are refused with an error.
 */
public class LogOnLicenceTest extends TestCase
{
	public void testAutoLogOnOfTheAdministratorIsRefusedWhileNoLicenceVerifies() throws Exception
	{
		final WebConversation conversation = new WebConversation();
		// As LogOnFR sets them: the administrator's user id and password hash
		conversation.putCookie(AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_USER, String.valueOf(Constants.ADMIN_USER));
		conversation.putCookie(AuthenticatedArticleServlet.AUTO_LOG_ON_COOKIE_NAME_FOR_PASSWORD, User.getMessageHash(Utils.WEB_APP_PASSWORD));
		final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF.xml"));
		final String answer = conversation.getResponse(request).getText();
		Assert.assertFalse("The users page must not be served", answer.contains("/Users/UsersF.xml</kt:item>"));
		// No licence is stored (none verifies), so building the licence object refuses
		Assert.assertTrue(answer, answer.contains("sXMLLicence must not be null"));
	}

	public void testPageBehindLogOnAnswersWithTheLogOnPage() throws Exception
	{
		final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF.xml"));
		final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, new WebConversation());
		Utils.assertThatDocumentIsPageAtURI(document, "/User/LogOnF.xml");
	}
}
