/*
 * Tests that the milestone add-issue handler adds an issue when the request carries only ktSel and
 * no ktSelList, and that ticking an issue in a search on the milestone's add-issue page adds it
 * too. suite() logs on as admin through the shared Utils.WEB_CONVERSATION and sets the table page
 * size before any test runs. setUp creates a component, an issue in it, a project and a milestone
 * in that project, and stores their ids in the fields. Each test then reads the milestone's issues
 * tab to check that the issue is listed.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.milestone.IssueList;
import com.valdalor.webapp.ketura.xmlgen.search.SearchResults;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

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

/**
 * A test that performs an add issue FR by re-constructing the POST data
 * that is submitted after an issue search, i.e. the ktSel variable is sent
 * to the server side but the ktSelList variable is missing.
 */
@SuppressWarnings("nls")
public class AddIssuesToMilestoneFromIssueSearchResultsTest extends TestCase
{
	/**
	 * These ids are filled by setUp; JUnit 3 builds one instance per test method, so each test
	 * starts with all four at zero.
	 */
	private int m_iComponentId;
	private int m_iIssueId;
	private int m_iProjectId;
	private int m_iMilestoneId;

	/**
	 * TestSuite(Class) needs a public constructor like this one to build an instance for each test
	 * method.
	 */
	public AddIssuesToMilestoneFromIssueSearchResultsTest() { }

	/**
	 * Entry point when this class runs on its own; AllTests does the same log-on and page-size
	 * set-up when it runs the whole set.
	 */
	public static Test suite()
		throws MalformedURLException, TransformerConfigurationException,
		       XPathExpressionException, IOException, SAXException,
		       ParserConfigurationException, TransformerException
	{
		// Log on before any test is run.
		if (!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin")) //$NON-NLS-1$ //$NON-NLS-2$
			Assert.fail("Unable to log onto web application.");

		// Sets the number of rows per table page through Utils before any test runs.
		Utils.setRowsPerTablePageSizeHeight();

		// The inner TestSuite collects every public test... method of the class.
		TestSuite suite = new TestSuite("Add Issues To Milestone From Issue Search Results Test");
		suite.addTest(new TestSuite(AddIssuesToMilestoneFromIssueSearchResultsTest.class));
		return suite;
	}

	@Override
	protected void setUp()
		throws Exception
	{
		super.setUp();
		// The zero check before each create shows the field is still unset, and the non-zero check
		// after it shows Utils returned a real id.
		Assert.assertTrue(m_iComponentId == 0);
		m_iComponentId = Utils.createUniqueComponentAndReturnItsId();
		Assert.assertTrue(m_iComponentId != 0);
		Assert.assertTrue(m_iIssueId == 0);
		m_iIssueId = Utils.createIssueAndReturnItsId(m_iComponentId);
		Assert.assertTrue(m_iIssueId != 0);
		Assert.assertTrue(m_iProjectId == 0);
		// This project holds the milestone created next.
		m_iProjectId = Utils.createProjectDeletingDefaultMilestones(true);
		Assert.assertTrue(m_iProjectId != 0);
		Assert.assertTrue(m_iMilestoneId == 0);
		m_iMilestoneId = Utils.createUniqueMilestoneAndReturnItsId(m_iProjectId);
		Assert.assertTrue(m_iMilestoneId != 0);
	}

	public void testAddIssuesToMilestoneFromIssueSearchResultsTest()
		throws MalformedURLException, IOException, SAXException,
		       ParserConfigurationException, XPathExpressionException
	{
		// Rebuilds the POST that the add-issues form sends: the handler URL, the referrer page,
		// the pressed button and the milestone id.
		WebRequest webrequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/AddIssueFR.srv")); //$NON-NLS-1$
		HttpUnitUtilities.setReferrerInfo(webrequest, "/Ketura/Milestones/MilestoneF.xml", ""); //$NON-NLS-1$ //$NON-NLS-2$
		HttpUnitUtilities.setFormAction(webrequest, "ktButtonAddSelectedIssues"); //$NON-NLS-1$
		webrequest.setParameter("MilestoneId", Integer.toString(m_iMilestoneId)); //$NON-NLS-1$

		// Pass in just a single ktSel item, without a ktSelList item.
		webrequest.setParameter("ktSel", Integer.toString(m_iIssueId)); //$NON-NLS-1$
		// The handler's reply is parsed as XML, and assertNotErrorPage fails the test if it is an
		// error page.
		Document docResult = HttpUnitUtilities.getResponseAsXMLDOM(webrequest, Utils.WEB_CONVERSATION);

		Utils.assertNotErrorPage(docResult);

		// The issues tab is loaded separately, because the handler's reply is not used to check
		// whether the issue was added.
		WebRequest issuesTabWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/MilestoneF_IssuesTab.xml")); //$NON-NLS-1$
		issuesTabWebRequest.setParameter("MilestoneId", Integer.toString(m_iMilestoneId)); //$NON-NLS-1$
		docResult = HttpUnitUtilities.getResponseAsXMLDOM(issuesTabWebRequest, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(docResult);

		HashMap<String, String> recordFilter = new HashMap<String, String>(1);
		recordFilter.put("IssueId", Integer.toString(m_iIssueId)); //$NON-NLS-1$
		// The XPath comes from the IssueList class name and the IssueId filter, so the assertion
		// holds only if the tab lists this issue.
		String recordsetXPath = XPathUtilities.getRecordsetXPath(IssueList.class.getName(), recordFilter);
		XPathUtilities.assertXPathTrue(docResult, "A recordset with appropriate items and values should exist.", recordsetXPath); //$NON-NLS-1$
	}

	/**
	 * Creates an issue whose description carries a timestamp, runs a content search for that text
	 * and asserts that the results hold the new issue's id.
	 */
	public void searchForIssueFunction()
		throws XPathExpressionException, NumberFormatException,
		       MalformedURLException, TransformerException, IOException,
		       SAXException, ParserConfigurationException
	{
		String issueDescription = "IssueDescription_" + System.currentTimeMillis(); //$NON-NLS-1$
		// Utils returns the new issue's id as a string, which is parsed here for the record
		// filter.
		int iIssueId = Integer.parseInt(Utils.submitRequestToCreateIssueOrTaskSet("Issue_name_" + System.currentTimeMillis(), //$NON-NLS-1$
		                                                            issueDescription,
		                                                            "0", //$NON-NLS-1$
		                                                            "0", //$NON-NLS-1$
		                                                            String.valueOf(m_iComponentId),
		                                                            "", //$NON-NLS-1$
		                                                            "", //$NON-NLS-1$
		                                                            Utils.NO_CATAGORY));

		WebRequest searchWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Search/SearchFR.srv")); //$NON-NLS-1$
		// The form action selects the content search, so SearchText is matched against issue
		// content.
		HttpUnitUtilities.setFormAction(searchWebRequest, "ktButtonSearchIssueContent");
		searchWebRequest.setParameter("SearchText", issueDescription);
		Document docSearchResults = HttpUnitUtilities.getResponseAsXMLDOM(searchWebRequest, Utils.WEB_CONVERSATION);

		// Assert a search result exists
		HashMap<String, String> recordFilter = new HashMap<String, String>(1);
		recordFilter.put("IssueId", Integer.toString(iIssueId)); //$NON-NLS-1$
		String recordsetXPath = XPathUtilities.getRecordsetXPath(SearchResults.class.getName(), recordFilter);
		XPathUtilities.assertXPathTrue(docSearchResults, "A recordset with appropriate items and values should exist.", recordsetXPath); //$NON-NLS-1$
	}

	/** Search on the milestone's add-issues page, tick the issue in the results and add the selected issues. */
	public void testAddSelectedIssueFromSearchOnAddIssuePage() throws Exception
	{
		// The timestamped word serves as both the name and the description, so the simple search
		// can find the new issue.
		final String sWord = "Quokka" + System.currentTimeMillis();
		final String sIssueId = Utils.submitRequestToCreateIssueOrTaskSet(sWord, sWord, "0", "0", String.valueOf(m_iComponentId), "", "", Utils.NO_CATAGORY);
		// Opens the add-issue page for this milestone and takes the form that holds the
		// simple-search button.
		WebForm form = PageForms.formWithButton(PageForms.open("/Milestones/AddIssueF.xml?MilestoneId=" + m_iMilestoneId), "ktButtonDoSimpleSearch");
		form.setParameter("SearchText", sWord);
		// The search result page holds the form with the add-selected button; its ktSel checkbox
		// whose value is the issue id is ticked.
		form = PageForms.formWithButton(PageForms.submit(form, "ktButtonDoSimpleSearch"), "ktButtonAddSelectedIssues");
		form.setCheckbox("ktSel", sIssueId, true);
		// A successful add leaves the browser on the milestone page.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonAddSelectedIssues"), "/Milestones/MilestoneF.xml");

		final WebRequest issuesTabWebRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/MilestoneF_IssuesTab.xml"));
		issuesTabWebRequest.setParameter("MilestoneId", Integer.toString(m_iMilestoneId));
		final HashMap<String, String> recordFilter = new HashMap<String, String>(1);
		recordFilter.put("IssueId", sIssueId);
		XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(issuesTabWebRequest, Utils.WEB_CONVERSATION),
				"The selected issue should be in the milestone.", XPathUtilities.getRecordsetXPath(IssueList.class.getName(), recordFilter));
	}
}
