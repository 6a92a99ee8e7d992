/*
 * Logs onto the web application as admin once, when the suite is built, then uploads an evaluation
 * licence file to the change-licence servlet and checks that the reply is the system
 * administration page. The upload path is built from a system property, so the test can only pass
 * where that property names a root directory holding the file.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.meterware.httpunit.PostMethodWebRequest;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ChangeLicenceTest extends TestCase
{
	public static Test suite() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException,
			TransformerException
	{
		// Logging on happens here rather than in setUp, so the test method relies on the logged-on
		// state of the shared Utils.WEB_CONVERSATION; if the logon fails, the suite is never
		// built.
		if (!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin")) Assert.fail("Unable to log onto web application.");

		TestSuite testSuite = new TestSuite(" Change Licence Test");
		testSuite.addTest(new TestSuite(ChangeLicenceTest.class));
		return testSuite;
	}

	protected void setUp() throws Exception
	{
		super.setUp();

		HttpUnitUtilities.setHttpUnitOptions();
	}

	public void testChangeLicence() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
	{
		final PostMethodWebRequest request = createWebRequestToChangeLicenceFRServlet();
		// If the system property is unset, getProperty returns null and string concatenation turns
		// it into the text "null", so the selected file will not exist.
		request.selectFile("FileName", new File(System.getProperty("PerforceDirClientRoot") + File.separator + "Software" + File.separator + "Products" + File.separator + "WebApps"
				+ File.separator + "Ketura" + File.separator + "Main" + File.separator + "Conf" + File.separator + "EvaluationLicence.xml"));

		final Document doc = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(doc, "/Admin/SystemAdminF.xml");
	}

	private PostMethodWebRequest createWebRequestToChangeLicenceFRServlet()
	{
		// The second constructor argument asks HttpUnit for a multipart-encoded request, which
		// selectFile needs in order to attach the licence file.
		final PostMethodWebRequest request = new PostMethodWebRequest(Utils.getURL("/Admin/ChangeLicenceFR.srv"), true);
		HttpUnitUtilities.setFormAction(request, "ktButtonApply");
		request.setParameter("ktFormId", "Ignore");

		return request;
	}
}
