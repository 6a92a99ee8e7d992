package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.admin.AuditTrail;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class AuditTrailTest extends TestCase
{
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Runs before every test, not once per suite, so each test gets the options even when run
		// alone.
		HttpUnitUtilities.setHttpUnitOptions();
	}

	public void testPurgeAuditTrailPage()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException, XPathExpressionException,
		       TransformerException
	{
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/PurgeAuditTrailF.xml")); //$NON-NLS-1$
		Document docResult = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(docResult,"/Admin/PurgeAuditTrailF.xml"); //$NON-NLS-1$
	}

	public void testPurgeAuditTrail()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException, TransformerConfigurationException,
		       TransformerException, XPathExpressionException
	{
		// The issue is created before the purge so that an audit event exists for it.
		int iIssueId = Utils.createIssueAndReturnItsId("Test for audit trail purging");

		// Purge all events
		WebRequest purgeEventsWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AuditTrailFR.srv")); //$NON-NLS-1$
		HttpUnitUtilities.setFormAction(purgeEventsWebRequest, "ktButtonPurgeEvents"); //$NON-NLS-1$
		Calendar calendar = Calendar.getInstance();

		// No locale is passed, so the abbreviated month name follows the JVM default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
		// FromDate is today; the assertion below expects the new issue's event to still be listed
		// after the purge.
		purgeEventsWebRequest.setParameter("FromDate", dateFormat.format(calendar.getTime()));
		HttpUnitUtilities.getResponseAsXMLDOM(purgeEventsWebRequest, Utils.WEB_CONVERSATION);

		Document docPageForAuditTrail = getDocumentPageForAuditTrail();
		HashMap<String,String> mapRecordItems = new HashMap<String,String>();
		mapRecordItems.put("ObjectId", String.valueOf(iIssueId));
		String xpath = XPathUtilities.getRecordsetXPath(AuditTrail.class.getName(), mapRecordItems);
		XPathUtilities.assertXPathTrue(docPageForAuditTrail, "A recordset with appropriate items and values should exist.", xpath); //$NON-NLS-1$
	}

	public void testAuditTrail()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException, TransformerConfigurationException,
		       TransformerException, XPathExpressionException
	{
		Utils.setRowsPerTablePageSizeHeight();

		// Step 1: Create a new component
		String sComponentName = "Test_" + System.currentTimeMillis(); //$NON-NLS-1$
		String sComponentDescription = "Test_Description"; //$NON-NLS-1$
		int iComponentId = Utils.createComponentAndReturnItsId(sComponentName, sComponentDescription, "");

		// Step 2: Update component name by adding a BackSlash
		WebRequest updateComponentWebRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/ConfigureTopicFR.srv")); //$NON-NLS-1$
		HttpUnitUtilities.setFormAction(updateComponentWebRequest, "ktButtonApply"); //$NON-NLS-1$
		updateComponentWebRequest.setParameter("ComponentId", String.valueOf(iComponentId));
		// "\\" in Java source is a single backslash, so a name like Test_123 becomes Test_123\ on
		// the server.
		updateComponentWebRequest.setParameter("Name", sComponentName+"\\"); //$NON-NLS-1$
		updateComponentWebRequest.setParameter("Description", sComponentDescription+"\\"); //$NON-NLS-1$
		// The ktOrig* parameters carry the name and description as they were before the edit.
		updateComponentWebRequest.setParameter("ktOrigName", sComponentName);
		updateComponentWebRequest.setParameter("ktOrigDescription", sComponentDescription);
		updateComponentWebRequest.setParameter("AddNewIssuesToMilestone", ""); //$NON-NLS-1$
		updateComponentWebRequest.setParameter("ktOrigAddNewIssuesToMilestone", ""); //$NON-NLS-1$
		updateComponentWebRequest.setParameter("ktFormId", ""); //$NON-NLS-1$
		HttpUnitUtilities.getResponseAsXMLDOM(updateComponentWebRequest, Utils.WEB_CONVERSATION);

		// Step 3: Verify that the audit trail has a record for the renamed component
		Document docPageForAuditTrail = getDocumentPageForAuditTrail();
		HashMap<String,String> mapRecordItems = new HashMap<String,String>();
		// The audit record must carry the new name, trailing backslash included, for this filter
		// to match.
		mapRecordItems.put("ObjectName", sComponentName + "\\");
		String xpath = XPathUtilities.getRecordsetXPath(AuditTrail.class.getName(), mapRecordItems);
		XPathUtilities.assertXPathTrue(docPageForAuditTrail, "A recordset with appropriate items and values should exist.", xpath); //$NON-NLS-1$
	}

	/**
	 * The page's Filter form, with an event type and a period, keeps the page's filter; the list
	 * then holds only that event type.
	 */
	public void testFilterAuditTrail() throws Exception
	{
		Utils.createIssueAndReturnItsId("Test for audit trail filter");

		WebForm form = PageForms.formWithButton(PageForms.open("/Admin/AuditTrailF.xml"), "ktButtonFilter"); //$NON-NLS-1$ //$NON-NLS-2$
		form.setParameter("ktFilterEventType", "-1000"); // issue created
		form.setParameter("ktFilterDuration", "thisyear");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonFilter"), "/Admin/AuditTrailF.xml"); //$NON-NLS-1$ //$NON-NLS-2$

		Document doc = HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createGetRequest(Utils.getURL("/Admin/AuditTrailF.xml")), Utils.WEB_CONVERSATION); //$NON-NLS-1$
		String eventTypes = XPathUtilities.getRecordsetIdXPath(AuditTrail.class.getName()) + "/kt:record/kt:item[upper-case(@name) = 'EVENTTYPEID']";
		XPathUtilities.assertXPathTrue(doc, "The issue-created events are listed.", eventTypes + "[text() = '-1000']");
		XPathUtilities.assertXPathFalse(doc, "Only issue-created events are listed.", eventTypes + "[text() != '-1000']");

		// The filter is kept for the page: clear it for the other tests.
		form = PageForms.formWithButton(PageForms.open("/Admin/AuditTrailF.xml"), "ktButtonFilter"); //$NON-NLS-1$ //$NON-NLS-2$
		form.setParameter("ktFilterEventType", "");
		form.setParameter("ktFilterDuration", "alltime");
		PageForms.submit(form, "ktButtonFilter");
	}

	/**
	 * The page shows the filter in force (event type, period, its dates in the format the boxes take) after Show, after
	 * Filter and after a new log-on; its export link lists what the page lists, filtered by an event type and then,
	 * filtered back to all (the redirect then carries no event type), every row.
	 */
	public void testFilterShownAndExportedAsListed() throws Exception
	{
		Utils.createIssueAndReturnItsId("Test for audit trail export");
		try {
			filterAndCheckExport();
		} finally {
			// The filter is kept for the page: back to all for the other tests.
			WebForm form = PageForms.formWithButton(PageForms.open("/Admin/AuditTrailF.xml"), "ktButtonFilter"); //$NON-NLS-1$ //$NON-NLS-2$
			form.setParameter("ktFilterEventType", "");
			form.setParameter("ktFilterDuration", "alltime");
			PageForms.submit(form, "ktButtonFilter"); //$NON-NLS-1$
		}
	}

	private void filterAndCheckExport() throws Exception
	{
		WebForm form = PageForms.formWithButton(PageForms.open("/Admin/AuditTrailF.xml"), "ktButtonShow"); //$NON-NLS-1$ //$NON-NLS-2$
		form.setParameter("ktFilterFromDate", "01-Jan-2007");
		form.setParameter("ktFilterToDate", "31-Dec-2099");
		form = PageForms.formWithButton(PageForms.submit(form, "ktButtonShow"), "ktButtonFilter"); //$NON-NLS-1$ //$NON-NLS-2$
		form.setParameter("ktFilterEventType", "-1000"); // issue created
		WebResponse page = PageForms.submit(form, "ktButtonFilter"); //$NON-NLS-1$
		assertFilterShown(page, "-1000");
		String sExport = exportedXml(page);
		Assert.assertTrue(sExport, sExport.contains("<kt:item name=\"EVENTTYPEID\">-1000</kt:item>"));
		Assert.assertFalse(sExport, sExport.matches("(?s).*<kt:item name=\"EVENTTYPEID\">(?!-1000<).*"));
		int iFiltered = listedRows(page);
		Assert.assertEquals(iFiltered, exportedRows(sExport));

		Utils.logOff(Utils.WEB_CONVERSATION);
		Assert.assertTrue(Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFilterShown(PageForms.open("/Admin/AuditTrailF.xml"), "-1000"); //$NON-NLS-1$

		form = PageForms.formWithButton(PageForms.open("/Admin/AuditTrailF.xml"), "ktButtonFilter"); //$NON-NLS-1$ //$NON-NLS-2$
		form.setParameter("ktFilterEventType", "");
		form.setParameter("ktFilterDuration", "alltime");
		page = PageForms.submit(form, "ktButtonFilter"); //$NON-NLS-1$
		Assert.assertTrue(listedRows(page) > iFiltered);
		Assert.assertEquals(listedRows(page), exportedRows(exportedXml(page)));
	}

	/** Fails unless the filter form shows the event type and a custom period, the period form the dates of the test's Show. */
	private static void assertFilterShown(WebResponse page, String sEventType) throws Exception
	{
		WebForm form = PageForms.formWithButton(page, "ktButtonFilter"); //$NON-NLS-1$
		Assert.assertEquals(sEventType, form.getParameterValue("ktFilterEventType"));
		Assert.assertEquals("custom", form.getParameterValue("ktFilterDuration"));
		form = PageForms.formWithButton(page, "ktButtonShow"); //$NON-NLS-1$
		Assert.assertEquals("01-Jan-2007", form.getParameterValue("ktFilterFromDate"));
		Assert.assertEquals("31-Dec-2099", form.getParameterValue("ktFilterToDate"));
	}

	/** The rows the page lists, as its paging says. */
	private static int listedRows(WebResponse page) throws Exception
	{
		Matcher matcher = Pattern.compile("\\((\\d+) records\\)").matcher(page.getText());
		Assert.assertTrue(page.getText(), matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	/** The audit trail as the page's "View as XML" link answers it. */
	private static String exportedXml(WebResponse page) throws Exception
	{
		WebLink link = page.getFirstMatchingLink(WebLink.MATCH_URL_STRING, "mode=XML&id=" + AuditTrail.class.getName());
		return Utils.WEB_CONVERSATION.getResponse(link.getRequest()).getText();
	}

	private static int exportedRows(String sExport)
	{
		return sExport.split("<kt:record>", -1).length - 1;
	}

	private Document getDocumentPageForAuditTrail()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException
	{
		// ktFilterDuration is set to custom so the page request carries a duration filter.
		WebRequest auditTrailWebRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Admin/AuditTrailF.xml")); //$NON-NLS-1$
		auditTrailWebRequest.setParameter("ReferrerURI", "/Ketura/Admin/AuditTrailF.xml"); //$NON-NLS-1$
		auditTrailWebRequest.setParameter("ktFilterDuration", "custom"); //$NON-NLS-1$
		return HttpUnitUtilities.getResponseAsXMLDOM(auditTrailWebRequest, Utils.WEB_CONVERSATION);
	}
}
