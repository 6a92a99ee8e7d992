package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.issue.Issue;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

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

/**
 * Test the Mark-As-Complete functionality on various pages.
 */
public class MarkAsCompleteTest extends TestCase 
{
	/** The request parameter name. */
	private static final String REQUEST_PARAMETER_NAME_SELECTION = "ktSelTasks";

	/** The value to be set for ComponentBuild field. */
	private static final String TEST_ISSUE_COMPONENT_BUILD_VALUE = "";

	/** The value to be set for Version field. */
	private static final String TEST_ISSUE_COMPONENT_VERSION_ID_VALUE = "1";

	/** The value to be set for a component id. */
	private static final String TEST_ISSUE_COMPONENT_ID_VALUE = "1000";

	/** The value to be set for Type field. */
	private static final String TEST_ISSUE_TYPE_VALUE = "0";

	/** The value to be set for severity type field. */
	private static final String TEST_ISSUE_SEVERITY_TYPE_VALUE = "0";


	/** The id of the issue in which we are testing. */
	private int m_iIssueId;


	/** The id of the task in which we are testing. */
	private int m_iTaskId;




	/**
	 * Creates a test suite of the tests to be run.
	 *
	 * @return A test suite of the tests to be run.
	 */
	public static Test suite() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		//logon with the administrator credentials
		boolean bLoggedOn = Utils.logOn(Utils.WEB_CONVERSATION,
						"admin",
						"admin");
		// The log-on happens once, while the suite is built, so every test shares the session held
		// in Utils.WEB_CONVERSATION. A failed log-on stops the run before any test starts.
		if(!bLoggedOn)
		{
			Assert.fail("Unable to log onto web application.");
		}

				
		TestSuite testSuite = new TestSuite("Tasks Suite Tests");



		TestSuite suite = null;

		// A suite built from the class gives each public test method its own instance, so both ids
		// start at zero for every test.
		suite = new TestSuite(MarkAsCompleteTest.class);
		testSuite.addTest(suite);


		return testSuite;
	}


	/**
	 * Ensures that an issue is available where and when needed.
	 */
	@Override
	protected void setUp() throws Exception 
	{
		super.setUp();
		HttpUnitUtilities.setHttpUnitOptions();	//ensure http unit API is configured correctly

		//no issue should exist yet
		Assert.assertTrue(m_iIssueId == 0);

		//create the issue
		String sVersionId = TEST_ISSUE_COMPONENT_VERSION_ID_VALUE;               
		// The build is the empty constant and the feature is null; both are passed to issue
		// creation unchanged.
		String sVersionBuildId = TEST_ISSUE_COMPONENT_BUILD_VALUE;  
		String sComponentId = TEST_ISSUE_COMPONENT_ID_VALUE;           
		String sFeatureId = null;              
		String sSeverityTypeId = TEST_ISSUE_SEVERITY_TYPE_VALUE;        
		String sTypeId = TEST_ISSUE_TYPE_VALUE;                 
		// The current time makes summary and description differ between runs, so the created issue
		// can be told apart from earlier ones.
		String sSummary = "Test_Summary" + System.currentTimeMillis();        
		String sDescription = "Test_Description" + System.currentTimeMillis();   

		//submit request to create the issue
		Utils.IssueAndTaskId issueAndTaskId = Utils.submitRequestToCreateIssueAndTask(
				sSummary,
				sDescription,
				sTypeId,
				sSeverityTypeId,
				sComponentId,
				sVersionId,                
				sVersionBuildId,
				sFeatureId);

		//store the issue ID
		m_iIssueId = Integer.valueOf(issueAndTaskId.getIssueId()).intValue();
		// Both ids come back as strings and are parsed here; an id that is not numeric throws, and
		// setUp fails.
		m_iTaskId = Integer.valueOf(issueAndTaskId.getTaskId()).intValue();
	}


	/**
	 * Deletes any existing issues which are not needed anymore.
	 */
	@Override
	protected void tearDown() throws Exception 
	{
		super.tearDown();

		//we should have created a task and an issue
		Assert.assertFalse(m_iIssueId == 0);
		// A zero id fails here, before any deletion is tried.
		Assert.assertFalse(m_iTaskId == 0);
		//delete the issue
		Utils.deleteIssueAndAllItsTasks(m_iIssueId,
						Integer.parseInt(TEST_ISSUE_COMPONENT_ID_VALUE));
		
		//reset the task and issue id
		m_iTaskId = 0;
		// Clearing both ids keeps the zero check in setUp valid if the same instance runs again.
		m_iIssueId = 0;
	}




	/**
	 * Tests the mark as complete on the task and issue page
	 *
	 * @throws MalformedURLException The server URL is invalid
	 * @throws IOException Cannot get response
	 * @throws SAXException Cannot parse response
	 * @throws ParserConfigurationException if a DocumentBuilder cannot be created which satisfies the configuration requested
	 */
	public void testMarkAsCompleteTaskAndSetIssueState() throws MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
                //access issue page
		final String sIssuePageURI = "/Issues/IssueF.xml";
		// Marking the task complete from the issue page is expected to lead to the change-state
		// page, not back to the issue page.
		final String sChangeIssueStatePageURI = "/Issues/ChangeIssueStateF.xml";
		WebRequest request = createWebRequestToTasksFRServlet(sIssuePageURI);
		request.setParameter("IssueId", Integer.toString(m_iIssueId));
		sendWebRequestAndAssertThatResponseIsPageWithGivenURI(request, sChangeIssueStatePageURI);

		//change the issue state
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Issues/ChangeIssueStateFR.srv"));
		// This second post changes the state. The Referer is the issue page, and the response is
		// expected to be that page.
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonChangeState");
		webRequest.setParameter("ktFormId", "Ignore");
		webRequest.setParameter("Referer", sIssuePageURI);
		webRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		webRequest.setParameter("State", "2");
		webRequest.setParameter("OriginalState", "-1");
		
		// The component id must match the one the issue was created with in setUp.
		webRequest.setParameter("ComponentId", TEST_ISSUE_COMPONENT_ID_VALUE);

		//send the request and inspect the response
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);

		Utils.assertThatDocumentIsPageAtURI(document, sIssuePageURI);
		// The issue's State item must equal the value posted as State above, so the two literals
		// change together.
		assertEquals("Should have correct issue state", "2", XPathUtilities.getNodeValueAsString(document, XPathUtilities.getRecordItemXPath(Issue.class.getName(), "State")));


	}



	/**
	 * Tests the mark as complete from multiple different issues
	 */
	public void testMarkAsCompleteTasksFromMultipleIssues() throws NumberFormatException, MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		final String sIssuePageURI = "/Issues/ChangeMultipleIssueStatesF.xml";

		//create another issue
		Utils.IssueAndTaskId issueAndTaskId = Utils.submitRequestToCreateIssueAndTask(
				"Test_Summary" + System.currentTimeMillis(),
				"Test_Description" + System.currentTimeMillis(),
				TEST_ISSUE_TYPE_VALUE,
				TEST_ISSUE_SEVERITY_TYPE_VALUE, 
				TEST_ISSUE_COMPONENT_ID_VALUE,
				TEST_ISSUE_COMPONENT_VERSION_ID_VALUE,                	
				TEST_ISSUE_COMPONENT_BUILD_VALUE,
				null);


		// Both task ids go in the one selection parameter. With tasks from two issues, the
		// expected page is the multiple-issue page rather than the single-issue one.
		WebRequest webRequest = createWebRequestToTasksFRServlet("/User/HomePageF.xml", new String[]{String.valueOf(m_iTaskId), issueAndTaskId.getTaskId()});
		//send to server and assert that the response is the ChangeMultipleIssueStateF.xml page
		sendWebRequestAndAssertThatResponseIsPageWithGivenURI(webRequest, sIssuePageURI);

	}




	/**
	 * Completes, in progress, the last tasks of two issues with the home page's in-progress tab form,
	 * then on the page that lists both issues changes the first one's state and does not change the
	 * second one's, each time back to the tab.
	 */
	public void testMarkAsCompleteLastTasksOfTwoIssuesFromInProgressTab() throws Exception
	{
		Utils.IssueAndTaskId secondIssueAndTaskId = Utils.submitRequestToCreateIssueAndTask("Test_Summary_Second" + System.currentTimeMillis(),
				"Test_Description" + System.currentTimeMillis(), TEST_ISSUE_TYPE_VALUE, TEST_ISSUE_SEVERITY_TYPE_VALUE,
				TEST_ISSUE_COMPONENT_ID_VALUE, TEST_ISSUE_COMPONENT_VERSION_ID_VALUE, TEST_ISSUE_COMPONENT_BUILD_VALUE, null);
		String[] asTaskIds = new String[]{String.valueOf(m_iTaskId), secondIssueAndTaskId.getTaskId()};
		WebRequest inProgressRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Tasks/TasksFR.srv"));
		HttpUnitUtilities.setFormAction(inProgressRequest, "ktButtonMarkInProgress");
		inProgressRequest.setParameter("Referer", "/User/HomePageF.xml");
		inProgressRequest.setParameter(REQUEST_PARAMETER_NAME_SELECTION, asTaskIds);
		inProgressRequest.setParameter("TaskId", asTaskIds);
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(inProgressRequest, Utils.WEB_CONVERSATION));

		WebForm form = PageForms.formWithButton(PageForms.open("/User/HomePageF_InProgressTab.xml"), "ktButtonMarkAsComplete");
		form.setParameter(REQUEST_PARAMETER_NAME_SELECTION, asTaskIds);
		WebResponse issuesPage = PageForms.submit(form, "ktButtonMarkAsComplete");
		PageForms.assertAtPage(issuesPage, "/Issues/ChangeMultipleIssueStatesF.xml");

		WebResponse statePage = Utils.WEB_CONVERSATION.getResponse(PageForms.formWithParameter(issuesPage, "IssueId", String.valueOf(m_iIssueId)).getRequest());
		PageForms.assertAtPage(statePage, "/Issues/ChangeIssueStateF.xml");
		form = PageForms.formWithButton(statePage, "ktButtonChangeState");
		String sNewState = form.getOptionValues("State")[0];
		form.setParameter("State", sNewState);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonChangeState"), "/User/HomePageF.xml");
		WebRequest issueRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Issues/IssueF.xml"));
		issueRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		assertEquals("The first issue's state should be changed", sNewState, XPathUtilities.getNodeValueAsString(
				HttpUnitUtilities.getResponseAsXMLDOM(issueRequest, Utils.WEB_CONVERSATION), XPathUtilities.getRecordItemXPath(Issue.class.getName(), "State")));

		statePage = Utils.WEB_CONVERSATION.getResponse(PageForms.formWithParameter(issuesPage, "IssueId", secondIssueAndTaskId.getIssueId()).getRequest());
		PageForms.assertAtPage(PageForms.submit(PageForms.formWithButton(statePage, "ktButtonDoNotChangeState"), "ktButtonDoNotChangeState"), "/User/HomePageF.xml");
		Utils.deleteIssueAndAllItsTasks(Integer.parseInt(secondIssueAndTaskId.getIssueId()), Integer.parseInt(TEST_ISSUE_COMPONENT_ID_VALUE));
	}

	/**
	 * Tests the mark as complete from HomePage
	 */
	public void testMarkAsCompleteButtonOnHomePage() throws MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		final String sIssuePageURI = "/Issues/ChangeIssueStateF.xml";

                // Only the task from setUp is selected, so the single-issue state page is
                // expected.
                WebRequest webRequest = createWebRequestToTasksFRServlet("/User/HomePageF.xml");
		//send to server and assert that the response is the ChangeIssueStateF
		sendWebRequestAndAssertThatResponseIsPageWithGivenURI(webRequest, sIssuePageURI);

	}

	/**
	 * Tests the mark as complete from user page
	 */
	public void testMarkAsCompleteButtonOnUserPage() throws MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		final String sIssuePageURI = "/Issues/ChangeIssueStateF.xml";

                WebRequest webRequest = createWebRequestToTasksFRServlet("/Users/UserF.xml");
		// The user page needs a UserId. The value is a fixed literal and is not taken from the
		// created issue.
		webRequest.setParameter("UserId", Integer.toString(1000));

		//send to server and assert that the response is the ChangeIssueStateF
		sendWebRequestAndAssertThatResponseIsPageWithGivenURI(webRequest, sIssuePageURI);

	}

	/**
	 * Tests the mark as complete from Issue Page
	 */
	public void testMarkAsCompleteButtonOnIssuePage() throws MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		final String sIssuePageURI = "/Issues/IssueF.xml";
		final String sChangeIssuePageURI = "/Issues/ChangeIssueStateF.xml";

                WebRequest webRequest = createWebRequestToTasksFRServlet(sIssuePageURI);
		webRequest.setParameter("IssueId", Integer.toString(m_iIssueId));
		//send to server and assert that the response is the ChangeIssueStateF
		sendWebRequestAndAssertThatResponseIsPageWithGivenURI(webRequest, sChangeIssuePageURI);

	}


	/**
	 * Creates web request to TasksFR.srv.
	 *
	 * @param sReferer The URI of the page the request is sent from
	 */
	private WebRequest createWebRequestToTasksFRServlet(String sReferer)
	{
		// A null referer fails here as an assertion instead of failing later inside the request.
		Assert.assertFalse(sReferer == null);

		WebRequest webRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Tasks/TasksFR.srv"));
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonMarkAsComplete");
		webRequest.setParameter("ktFormId", "Ignore");
		webRequest.setParameter("Referer", sReferer);
		// Only the task created in setUp is selected; the overload below accepts several ids.
		webRequest.setParameter(REQUEST_PARAMETER_NAME_SELECTION, Integer.toString(m_iTaskId));

		return webRequest;
	}

	/**
	 * Sends the web request and asserts that the response is the page at the given URI.
	 *
	 * @param webRequest The web request to send
	 * @param sURI The URI specifying the page to which the response should be
	 */
	private void sendWebRequestAndAssertThatResponseIsPageWithGivenURI(WebRequest webRequest, String sURI) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
	{
		//send to server and assert that the response is the page at the given URI
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		// The response is parsed as XML before the page check, so a reply that is not XML throws
		// rather than failing the assertion.
		Utils.assertThatDocumentIsPageAtURI(document, sURI);
	}


	/**
	 * Creates web request to TasksFR.srv.
	 *
	 * @param sReferer The URI of the page the request is sent from
	 * @param iIds The ids of the tasks to mark as complete
	 */
	private WebRequest createWebRequestToTasksFRServlet(String sReferer, String[] iIds)
	{
		Assert.assertFalse(sReferer == null);

		// This must post to the same servlet and form action as the single-task overload; only the
		// selection differs.
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Tasks/TasksFR.srv"));
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonMarkAsComplete");
		webRequest.setParameter("ktFormId", "Ignore");
		webRequest.setParameter("Referer", sReferer);
		webRequest.setParameter(REQUEST_PARAMETER_NAME_SELECTION, iIds);

		return webRequest;
	}




}
