package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.meterware.httpunit.WebRequest;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;

/**
 * Log on against the started program. No licence verifies in this build, and LogOnFR reads the
 * licence before it exempts user 1000 from the licence's limits, so the administrator is refused too
 * and the pages behind log-on answer with the log-on page.
 */
public class LogOnLicenceTest extends TestCase
{
	public void testAdministratorIsRefusedWhileNoLicenceVerifies() throws Exception
	{
		Assert.assertFalse("No one may log on while no licence verifies",
		                   Utils.logOn(Utils.WEB_CONVERSATION, Utils.WEB_APP_USERNAME, Utils.WEB_APP_PASSWORD));
	}

	public void testPageBehindLogOnAnswersWithTheLogOnPage() throws Exception
	{
		final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF.xml"));
		final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(document, "/User/LogOnF.xml");
	}
}
