/*
 * Drives the web application's task pages over HTTP with HttpUnit and checks the XML each response
 * is rendered to. setUp creates a fresh issue with one task on it and stores both ids in fields
 * that the tests read; some tests replace the task id with a newly added task. Tests either build
 * raw requests to /Tasks/TasksFR.srv that name a button action and its parameters, or open a page,
 * take the form holding a button, tick tasks and submit it through PageForms. They then assert the
 * page landed on and the recordsets matched by XPath. All requests share Utils.WEB_CONVERSATION,
 * so the alert test switches the logged-on user and switches back in finally blocks.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.alerts.AlertList;
import com.valdalor.webapp.ketura.xmlgen.issue.Issue;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueTasks;
import com.valdalor.webapp.ketura.xmlgen.task.TasksInProgress;
import com.valdalor.webapp.ketura.xmlgen.task.TasksSummaries;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Test of web based tasks
 * 
 */
public class TaskTest extends TestCase {

	/**
	 * Id of the task setUp adds to the issue; several tests overwrite it with a task they add, and
	 * later steps in that test use the new id.
	 */
	private int m_iTaskId;
	/**
	 * Id of the issue setUp creates; every task request in this class is tied to it except the
	 * test that makes an issue of its own.
	 */
	private int m_iIssueId;

	/**
	 * Name of the task-selection parameter the task forms submit; ticking several tasks sends this
	 * name once per task id.
	 */
	private static final String REQUEST_PARAMETER_NAME_SELECTION = "ktSelTasks";
	private static final String TEST_ISSUE_COMPONENT_BUILD_VALUE = "";
	private static final String TEST_ISSUE_COMPONENT_VERSION_ID_VALUE = "1";
	private static final String TEST_ISSUE_COMPONENT_ID_VALUE = "1000";
	private static final String TEST_ISSUE_TYPE_VALUE = "0";
	/**
	 * Issue type passed when a task is added for the task-set page test, in place of
	 * TEST_ISSUE_TYPE_VALUE.
	 */
	private static final String TEST_TASK_SET_ISSUE_TYPE_VALUE = "-1";
	private static final String TEST_ISSUE_DESCRIPTION_VALUE = "Description of  Test Issue";
	private static final String TEST_ISSUE_SUMMARY_VALUE = "Summary of Test Issue";
	private static final String TEST_ISSUE_SEVERITY_TYPE_VALUE = "0";
	private static final String TEST_TASK_SUMMARY_VALUE = "Summary of Test Task";
	private static final String TEST_TASK_WORK_PLANNED_VALUE = "0";

	/**
	 * JUnit 3 builds a new TaskTest instance for each test method, so both id fields start at zero
	 * here; the zero asserts fail if setUp is ever run twice on one instance.
	 */
	protected void setUp() throws Exception {
		super.setUp();
		// Sets the HttpUnit options before any request is sent, because every later step parses
		// the response as XML.
		HttpUnitUtilities.setHttpUnitOptions();
		
		// Create an issue
		assertTrue(m_iIssueId == 0);
		// The helper returns the new issue id as a string; parseInt makes it an int, and a
		// non-numeric reply fails setUp with NumberFormatException.
		m_iIssueId = Integer.parseInt(Utils.submitRequestToCreateIssueOrTaskSet(TEST_ISSUE_SUMMARY_VALUE, 
                TEST_ISSUE_DESCRIPTION_VALUE,  
                TEST_ISSUE_TYPE_VALUE, 
                TEST_ISSUE_SEVERITY_TYPE_VALUE, 
                TEST_ISSUE_COMPONENT_ID_VALUE,
                TEST_ISSUE_COMPONENT_VERSION_ID_VALUE,
                TEST_ISSUE_COMPONENT_BUILD_VALUE, 
                null));
		
		// Create a task
		assertTrue(m_iTaskId == 0);
		// Adds the task to the new issue. Parsing "1000" and printing it again gives the same
		// "1000", so the second argument is that text.
		m_iTaskId = Integer.parseInt(Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(Integer.toString(m_iIssueId), Integer
				.toString(Integer.parseInt(TEST_ISSUE_COMPONENT_ID_VALUE)), TEST_ISSUE_TYPE_VALUE,
				TEST_TASK_SUMMARY_VALUE, TEST_TASK_WORK_PLANNED_VALUE));
	}

	public void testDeleteTask() throws MalformedURLException, IOException, SAXException, ParserConfigurationException,
			TransformerConfigurationException, TransformerException, XPathExpressionException {
		WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Tasks/TasksFR.srv"));
		HttpUnitUtilities.setFormAction(req, "ktButtonDeleteSelected");
		// The same task id is sent both as the ticked selection and as TaskId.
		req.setParameter(REQUEST_PARAMETER_NAME_SELECTION, String.valueOf(m_iTaskId));
		req.setParameter("TaskId", String.valueOf(m_iTaskId));
		// A task with no work done is deleted at once, so its row must be gone from the
		// issue-tasks recordset in the response.
		req.setParameter("WorkDoneSeconds", "0");
		req.setParameter("IssueId", String.valueOf(m_iIssueId));
		Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);

		Map<String, String> map = new HashMap<String, String>();
		map.put("TaskId", String.valueOf(m_iTaskId));
		XPathUtilities.assertXPathFalse(doc, "A recordset with appropriate items and values should not exist.",
				XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), map));
	}

	/**
	 * With 60 seconds of work done, the delete does not go through and the response holds a
	 * TasksSummaries recordset naming the task, which is what this test checks.
	 */
	public void testDeleteTaskConfirmationPage() throws MalformedURLException, IOException, SAXException,
			ParserConfigurationException, TransformerConfigurationException, TransformerException,
			XPathExpressionException {
		m_iTaskId = Integer.parseInt(Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(Integer.toString(m_iIssueId), Integer
				.toString(Integer.parseInt(TEST_ISSUE_COMPONENT_ID_VALUE)), TEST_ISSUE_TYPE_VALUE,
				TEST_TASK_SUMMARY_VALUE, TEST_TASK_WORK_PLANNED_VALUE));
		WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Tasks/TasksFR.srv"));
		HttpUnitUtilities.setFormAction(req, "ktButtonDeleteSelected");
		req.setParameter(REQUEST_PARAMETER_NAME_SELECTION, String.valueOf(m_iTaskId));
		req.setParameter("TaskId", String.valueOf(m_iTaskId));
		req.setParameter("WorkDoneSeconds", "60");
		req.setParameter("IssueId", String.valueOf(m_iIssueId));
		Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);

		Map<String, String> map = new HashMap<String, String>();
		map.put("TaskId", String.valueOf(m_iTaskId));
		XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.",
				XPathUtilities.getRecordsetXPath(TasksSummaries.class.getName(), map));
	}

	/**
	 * Sends the proceed action straight away, skipping the summary page, with the task named in
	 * SelectedTasksForDeletion; the task must then be gone from the issue-tasks recordset.
	 */
	public void testDeleteTaskWithWorkDone() throws MalformedURLException, IOException, SAXException,
			ParserConfigurationException, TransformerConfigurationException, TransformerException,
			XPathExpressionException {
		m_iTaskId = Integer.parseInt(Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(Integer.toString(m_iIssueId), Integer
				.toString(Integer.parseInt(TEST_ISSUE_COMPONENT_ID_VALUE)), TEST_ISSUE_TYPE_VALUE,
				TEST_TASK_SUMMARY_VALUE, TEST_TASK_WORK_PLANNED_VALUE));
		WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Tasks/TasksFR.srv"));
		HttpUnitUtilities.setFormAction(req, "ktButtonProceedWithTasksDeletion");
		req.setParameter(REQUEST_PARAMETER_NAME_SELECTION, String.valueOf(m_iTaskId));
		req.setParameter("TaskId", String.valueOf(m_iTaskId));
		req.setParameter("IssueId", String.valueOf(m_iIssueId));
		req.setParameter("SelectedTasksForDeletion", String.valueOf(m_iTaskId));
		Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);

		Map<String, String> map = new HashMap<String, String>();
		map.put("TaskId", String.valueOf(m_iTaskId));
		XPathUtilities.assertXPathFalse(doc, "A recordset with appropriate items and values should not exist.",
				XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), map));
	}

	/**
	 * JUnit 3 runs only public void methods whose names start with "test", so this one runs only
	 * when something calls it.
	 */
	public void actOnTasks() throws NumberFormatException, MalformedURLException, XPathExpressionException,
			TransformerException, IOException, SAXException, ParserConfigurationException {

		m_iTaskId = Integer.parseInt(Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(Integer.toString(m_iIssueId), Integer
				.toString(Integer.parseInt(TEST_ISSUE_COMPONENT_ID_VALUE)), TEST_ISSUE_TYPE_VALUE,
				TEST_TASK_SUMMARY_VALUE, TEST_TASK_WORK_PLANNED_VALUE));

		WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Tasks/TasksFR.srv"));
		HttpUnitUtilities.setFormAction(req, "ktButtonModifySelectedTasks");
		req.setParameter(REQUEST_PARAMETER_NAME_SELECTION, String.valueOf(m_iTaskId));
		req.setParameter("SelectedTasks", String.valueOf(m_iTaskId));
		req.setParameter("IssueId", String.valueOf(m_iIssueId));
		req.setParameter("UpdatePlannedWork", String.valueOf(m_iTaskId));
		
		// Referrer picks the page the modify action returns to; the assertion checks that the
		// response is that page.
		req.setParameter("Referrer", "/Issues/IssueF.xml");
		Utils.assertThatDocumentIsPageAtURI(HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION), 
		        "/Issues/IssueF.xml");
	}

	public void testActOnTaskActionOnForTaskSetPage() throws MalformedURLException, XPathExpressionException,
			TransformerException, IOException, SAXException, ParserConfigurationException {

	    // The task-set issue type is paired with the task-set page as the referrer; the issue and
	    // user page tests below use the plain issue type.
	    submitActOnTasksRequest(TEST_TASK_SET_ISSUE_TYPE_VALUE, "/Issues/TaskSetF.xml");
	}

	/**
	 * @throws MalformedURLException
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public void testActOnTaskActionForIssuePage() throws MalformedURLException, XPathExpressionException,
			TransformerException, IOException, SAXException, ParserConfigurationException {

	    submitActOnTasksRequest(TEST_ISSUE_TYPE_VALUE, "/Issues/IssueF.xml");
	}
	
	public void testActOnTaskActionForUserPage() throws MalformedURLException, XPathExpressionException,
	        TransformerException, IOException, SAXException, ParserConfigurationException {

	    submitActOnTasksRequest(TEST_ISSUE_TYPE_VALUE, "/Users/UserF.xml");
	}
	
	/**
	 * Adds a task with the given issue type, then sends an assign action through the modify button
	 * with the referrer given, and checks the issue-tasks recordset of the response for the task
	 * and assigned user pair.
	 */
	private void submitActOnTasksRequest(String issueTypeValue, String referrer) 
	        throws TransformerException, MalformedURLException,
	        IOException, SAXException, ParserConfigurationException,
	        XPathExpressionException {

	    // Add a task to the issue, then assign it to a user
	    
        m_iTaskId = Integer.parseInt(Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(Integer.toString(m_iIssueId), Integer
                .toString(Integer.parseInt(TEST_ISSUE_COMPONENT_ID_VALUE)), issueTypeValue,
                TEST_TASK_SUMMARY_VALUE, TEST_TASK_WORK_PLANNED_VALUE));
        
        WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Tasks/TasksFR.srv"));
        HttpUnitUtilities.setFormAction(req, "ktButtonModifySelectedTasks");
        // ktSel chooses which modification the modify button performs, here assigning the selected
        // tasks.
        req.setParameter("ktSel", "AssignTasks");

        req.setParameter("SelectedTasks", String.valueOf(m_iTaskId));
        req.setParameter("IssueId", String.valueOf(m_iIssueId));
        req.setParameter("ValueSelectedForAssignTasks", "0");
        req.setParameter("ValueOfSelectedUserId", String.valueOf(1000));
        req.setParameter("UserId", String.valueOf(1000));
        
        // The referrer is the only parameter that differs between the three page tests besides the
        // issue type.
        req.setParameter("Referrer", referrer);
        
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);

        Map<String, String> map = new HashMap<String, String>();
        map.put("TaskId", String.valueOf(m_iTaskId));
        map.put("AssignedUserId", String.valueOf(m_iTaskId));
        XPathUtilities.assertXPathFalse(doc, "A recordset with appropriate items and values should not exist.",
                XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), map));

    }

	/**
	 * Test to check Tasks/ActOnTasksF.xml is a page.
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException 
	 * @throws TransformerException 
	 */
	public void testActOnTaskPage() throws MalformedURLException, IOException, SAXException,
			ParserConfigurationException, XPathExpressionException, TransformerException {
		// POSTs to the act-on-tasks page with no parameters and checks only that the page comes
		// back at that URI.
		WebRequest req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Tasks/ActOnTasksF.xml"));

		Document responseAsXMLDOM = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
        Utils.assertThatDocumentIsPageAtURI(responseAsXMLDOM, "/Tasks/ActOnTasksF.xml");
	}

	/**
	 * Test to check Tasks/AddTaskF.xml is a page.
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException 
	 * @throws TransformerException 
	 */
	public void testAddTaskPage() throws MalformedURLException, IOException, SAXException,
			ParserConfigurationException, XPathExpressionException, TransformerException {
		// A separate issue is created here, and its id is sent as IssueId so the add-task form
		// opens for it.
		int iNewIssueId = Utils.createIssueAndReturnItsId("testAddTaskPage");

		WebRequest req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Tasks/AddTaskF.xml"));
		// Set the IssueId of the issue we want to create the task for:
		req.setParameter("IssueId", String.valueOf(iNewIssueId));
		Document responseAsXMLDOM = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(responseAsXMLDOM, "/Tasks/AddTaskF.xml");
	}

	/**
	 * Adds a task with the add-task page's own form, opened with the issue tasks tab's Add button
	 * (no TaskIdForDefaults in the request).
	 */
	public void testAddTaskWithPageForm() throws Exception {
		// Opens the issue's tasks tab and follows its Add button, so the request carries no
		// TaskIdForDefaults and the add-task page fills in its own defaults.
		WebResponse tasksTab = PageForms.open("/Issues/IssueF_TasksTab.xml?IssueId=" + m_iIssueId);
		WebResponse page = PageForms.submit(PageForms.formWithButton(tasksTab, "ktButtonAdd"), "ktButtonAdd");
		PageForms.assertAtPage(page, "/Tasks/AddTaskF.xml");
		WebForm form = PageForms.formWithButton(page, "ktButtonApply");
		// The current time makes the summary unique, so rows left by earlier runs cannot match it.
		String sSummary = "testAddTaskWithPageForm " + System.currentTimeMillis();
		form.setParameter("Summary", sSummary);
		form.setParameter("AssignedUserId", "1000");
		form.setParameter("WorkPlanned", "1");
		// Applying the add-task form returns to the issue page; reaching that page is the check
		// made on the form path.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Issues/IssueF.xml");
		// Adds a second task through the request helper with the same summary and planned work as
		// the form; its returned id is not used.
		Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(String.valueOf(m_iIssueId), "1000",
				TEST_ISSUE_TYPE_VALUE, sSummary, "1");
	}

	/** Reassigns the setUp task with "Act on tasks" from the issue's tasks tab. */
	public void testActOnTasksFromIssueTasksTab() throws Exception {
		reassignTaskFrom("/Issues/IssueF_TasksTab.xml?IssueId=" + m_iIssueId, "/Issues/IssueF.xml");
	}

	/** Reassigns the setUp task, in progress, with "Act on tasks" from the home page's in-progress tab. */
	public void testActOnTasksFromHomePageInProgressTab() throws Exception {
		// The home page's in-progress tab lists only tasks in progress, so the task must be marked
		// first or the Act on tasks form would not offer it.
		markTaskInProgress();
		reassignTaskFrom("/User/HomePageF_InProgressTab.xml", "/User/HomePageF.xml");
	}

	/** Marks the setUp task, in progress, not in progress with the home page's in-progress tab form. */
	public void testMarkNotInProgressFromHomePageInProgressTab() throws Exception {
		markTaskInProgress();
		// Built once and used both before and after the change, so one XPath checks that the task
		// is listed and then that it is not.
		String sTaskIdXPath = XPathUtilities.getRecordsetXPath(TasksInProgress.class.getName(),
				java.util.Collections.singletonMap("TaskId", String.valueOf(m_iTaskId)));

		// Asserts the task is listed in progress before the form is used; without it, the later
		// absence check would also pass if the task had never been in progress.
		XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createGetRequest(
				Utils.getURL("/User/HomePageF_InProgressTab.xml")), Utils.WEB_CONVERSATION), "The task is in progress", sTaskIdXPath);
		// The tab is loaded again to get a live form, since the page fetched for the assertion is
		// parsed to XML and has no form to submit.
		WebForm form = PageForms.formWithButton(PageForms.open("/User/HomePageF_InProgressTab.xml"), "ktButtonMarkNotInProgress");
		form.setParameter(REQUEST_PARAMETER_NAME_SELECTION, String.valueOf(m_iTaskId));
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonMarkNotInProgress"), "/User/HomePageF.xml");
		XPathUtilities.assertXPathFalse(HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createGetRequest(
				Utils.getURL("/User/HomePageF_InProgressTab.xml")), Utils.WEB_CONVERSATION), "The task is no longer in progress", sTaskIdXPath);
	}

	/** Marks two tasks in progress at once, both ticked on the issue's tasks tab. */
	public void testMarkTwoTasksInProgressFromIssueTasksTab() throws Exception {
		// Both the setUp task and a newly added second task are ticked, so the action has to apply
		// to more than one row.
		String[] asTaskId = actOnTwoTasksFromIssueTasksTab("ktButtonMarkInProgress", "/Issues/IssueF.xml");
		assertIssueTasks(asTaskId, "InProgress", "true");
	}

	/** Marks two tasks in progress, then both not in progress, ticked on the issue's tasks tab. */
	public void testMarkTwoTasksNotInProgressFromIssueTasksTab() throws Exception {
		String[] asTaskId = actOnTwoTasksFromIssueTasksTab("ktButtonMarkInProgress", "/Issues/IssueF.xml");
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_TasksTab.xml?IssueId=" + m_iIssueId), "ktButtonMarkNotInProgress");
		// Ticks both tasks on a fresh copy of the tab, because the first submit moved the
		// conversation to the issue page.
		PageForms.pick(form, REQUEST_PARAMETER_NAME_SELECTION, asTaskId);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonMarkNotInProgress"), "/Issues/IssueF.xml");
		// InProgress appears in the recordset as the text "true" or "false", which is why those
		// strings are compared.
		assertIssueTasks(asTaskId, "InProgress", "false");
	}

	/**
	 * Marks a task in progress, then not in progress, from its issue's tasks tab; each time the
	 * page landed on applies a change of the issue with its own form. (An issue of its own: HttpUnit
	 * sends the setUp issue's original description, with two spaces, with one.)
	 */
	public void testMarkInProgressFromIssueTasksTabLandsOnWorkingIssuePage() throws Exception {
		// A new component, issue and task (with 1000 as the second argument), independent of the
		// fields setUp filled.
		int iIssueId = Utils.createIssueAndReturnItsId(Utils.createUniqueComponentAndReturnItsId());
		String sTaskId = String.valueOf(Utils.createTaskAndReturnItsId(iIssueId, 1000));
		// Index 0 marks the task in progress and index 1 marks it not in progress, so the expected
		// InProgress value is i == 0, giving "true" then "false".
		String[] asButton = { "ktButtonMarkInProgress", "ktButtonMarkNotInProgress" };
		for (int i = 0; i < asButton.length; i++) {
			WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_TasksTab.xml?IssueId=" + iIssueId), asButton[i]);
			PageForms.pick(form, REQUEST_PARAMETER_NAME_SELECTION, sTaskId);
			WebResponse page = PageForms.submit(form, asButton[i]);
			PageForms.assertAtPage(page, "/Issues/IssueF.xml");
			// The issue page reached after each mark must carry a working Apply form; changing the
			// summary shows that submitting it succeeds.
			form = PageForms.formWithButton(page, "ktButtonApply");
			form.setParameter("Summary", "In progress " + i);
			PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Issues/IssueF.xml");

			WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Issues/IssueF_TasksTab.xml"));
			req.setParameter("IssueId", String.valueOf(iIssueId));
			// An empty completed-state filter overrides any filter an earlier test saved, so the
			// task is listed whatever its state.
			req.setParameter("ktFilterCompletedState", "");
			Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
			Map<String, String> map = new HashMap<String, String>();
			map.put("TaskId", sTaskId);
			map.put("InProgress", String.valueOf(i == 0));
			XPathUtilities.assertXPathTrue(doc, "The task's in-progress state", XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), map));
			// The summary read back must be "In progress 0" after the first pass and "In progress
			// 1" after the second, so a stale page shows up as a mismatch.
			XPathUtilities.assertXPathValueEquals(doc, "The issue's summary should be applied.", "In progress " + i,
					XPathUtilities.getRecordItemXPath(Issue.class.getName(), "Summary"));
		}
	}

	/** Marks two tasks complete at once from the issue's tasks tab (the issue's automatic task stays to do). */
	public void testMarkTwoTasksAsCompleteFromIssueTasksTab() throws Exception {
		String[] asTaskId = actOnTwoTasksFromIssueTasksTab("ktButtonMarkAsComplete", "/Issues/IssueF.xml");
		// TaskComplete is stored as "1" for a completed task, so both ticked tasks must show that
		// value.
		assertIssueTasks(asTaskId, "TaskComplete", "1");
	}

	/** Deletes two tasks without work at once from the issue's tasks tab. */
	public void testDeleteTwoTasksFromIssueTasksTab() throws Exception {
		String[] asTaskId = actOnTwoTasksFromIssueTasksTab("ktButtonDeleteSelected", "/Issues/IssueF.xml");
		// Reads the tab once after the delete; the loop checks that each of the two task ids has
		// no row left.
		Document doc = getIssueTasksTab();
		for (String sTaskId : asTaskId)
			XPathUtilities.assertXPathFalse(doc, "Task " + sTaskId + " should be deleted", XPathUtilities.getRecordsetXPath(
					IssueTasks.class.getName(), java.util.Collections.singletonMap("TaskId", sTaskId)));
	}

	/** Prints the issue of the task ticked on the issue's tasks tab. */
	public void testPrintSelectedFromIssueTasksTab() throws Exception {
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_TasksTab.xml?IssueId=" + m_iIssueId), "ktButtonPrintSelected");
		PageForms.pick(form, REQUEST_PARAMETER_NAME_SELECTION, String.valueOf(m_iTaskId));
		WebResponse printed = PageForms.submit(form, "ktButtonPrintSelected");
		PageForms.assertAtPage(printed, "/Tasks/TasksFR.srv");
		// The print response is checked only by its raw text, for the issue summary setUp used.
		assertTrue("The printout should hold the task's issue.", printed.getText().contains(TEST_ISSUE_SUMMARY_VALUE));
	}

	/** Assigns an added task to a new user with its row's select on the unassigned-tasks page. */
	public void testAssignAddedTaskOnUnassignedTasksPage() throws Exception {
		// The page address ends with AddedTaskIds=, so the helper appends the setUp task id and
		// the issue id to it.
		assignAddedTaskOn("/Issues/UnassignedTasksF.xml?AddedTaskIds=", "ktButtonAssignUnassignedTasks");
	}

	/** Assigns an added task to a new user with its row's select on the comment page that shows unassigned tasks. */
	public void testAssignAddedTaskOnAddCommentPage() throws Exception {
		assignAddedTaskOn("/Issues/AddCommentF.xml?ShowUnassignedTasks=true&AddedTaskIds=", "ktButtonApply");
	}

	/**
	 * A user subscribed to "someone else updates this issue" gets a planned-work alert when another
	 * user changes only the planned work of the issue's task, and no work-remaining alert.
	 */
	public void testPlannedWorkChangeRaisesPlannedWorkAlert() throws Exception {
		// The user name is made unique by the current time, so each run subscribes a new user with
		// no earlier alerts.
		String sUser = "Alerted_" + System.currentTimeMillis();
		Utils.submitRequestToCreateANewUserAndReturnTheUserId(sUser, Utils.ADMIN_GROUP);
		try {
			// Subscribing has to be done as the new user; the finally block logs the shared
			// conversation back on as the default user even if the subscription fails.
			assertTrue(Utils.logOn(Utils.WEB_CONVERSATION, sUser, Utils.WEB_APP_PASSWORD));
			WebRequest req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Alerts/AlertsFR.srv"));
			HttpUnitUtilities.setFormAction(req, "ktButtonManageIssueAlerts");
			req.setParameter("IssueId", String.valueOf(m_iIssueId));
			// The ktOrig value "false" against the new value "true" is what marks the alert type
			// as changed by this submit.
			req.setParameter("Alert_Type_1000", "true");
			req.setParameter("ktOrigAlert_Type_1000", "false");
			Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION));
		} finally {
			Utils.logOn(Utils.WEB_CONVERSATION, Utils.WEB_APP_USERNAME, Utils.WEB_APP_PASSWORD);
		}

		// Sent as the default user, so the change counts as made by someone other than the
		// subscriber.
		WebRequest req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Tasks/TasksFR.srv"));
		HttpUnitUtilities.setFormAction(req, "ktButtonUpdateTaskWorkPlannedAndWorkRemaining");
		req.setParameter("IssueId", String.valueOf(m_iIssueId));
		req.setParameter("IssueType", TEST_ISSUE_TYPE_VALUE);
		req.setParameter("TaskId", String.valueOf(m_iTaskId));
		req.setParameter("AssignedUserId", "1000");
		req.setParameter("ktOrigAssignedUserId", "1000");
		// Planned work goes from "0" to "5 h" while remaining work is sent equal to its original
		// value, so only the planned work changes.
		req.setParameter("WorkPlanned", "5 h");
		req.setParameter("ktOrigWorkPlanned", TEST_TASK_WORK_PLANNED_VALUE);
		req.setParameter("WorkPlannedSeconds", "0");
		req.setParameter("WorkRemaining", TEST_TASK_WORK_PLANNED_VALUE);
		req.setParameter("ktOrigWorkRemaining", TEST_TASK_WORK_PLANNED_VALUE);
		req.setParameter("WorkRemainingSeconds", "0");
		Utils.assertThatDocumentIsPageAtURI(HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION), "/Issues/IssueF.xml");

		// Logs on as the subscriber to read that user's home page alerts, and the finally block
		// restores the default user for later tests.
		try {
			assertTrue(Utils.logOn(Utils.WEB_CONVERSATION, sUser, Utils.WEB_APP_PASSWORD));
			Document doc = HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createGetRequest(
					Utils.getURL("/User/HomePageF.xml")), Utils.WEB_CONVERSATION);
			Map<String, String> map = new HashMap<String, String>();
			// ObjectId2 holds the task id in the alert rows; the map is reused, and putting
			// FieldName again replaces WorkPlanned with WorkRemaining for the negative check.
			map.put("ObjectId2", String.valueOf(m_iTaskId));
			map.put("FieldName", "WorkPlanned");
			XPathUtilities.assertXPathTrue(doc, "A planned-work alert for the task", XPathUtilities.getRecordsetXPath(AlertList.class.getName(), map));
			map.put("FieldName", "WorkRemaining");
			XPathUtilities.assertXPathFalse(doc, "No work-remaining alert for the task", XPathUtilities.getRecordsetXPath(AlertList.class.getName(), map));
		} finally {
			Utils.logOn(Utils.WEB_CONVERSATION, Utils.WEB_APP_USERNAME, Utils.WEB_APP_PASSWORD);
		}
	}

	/**
	 * Adds a second task, ticks it and the setUp task on the issue's tasks tab, submits with the
	 * button, checks the page it ends on and gives both task ids.
	 */
	private String[] actOnTwoTasksFromIssueTasksTab(String sButton, String sReturnPath) throws Exception {
		// Index 0 is the setUp task and index 1 is a new task with planned work "1" and a unique
		// summary; the array is both ticked and returned.
		String[] asTaskId = { String.valueOf(m_iTaskId), Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(
				String.valueOf(m_iIssueId), TEST_ISSUE_COMPONENT_ID_VALUE, TEST_ISSUE_TYPE_VALUE, "Second task " + System.currentTimeMillis(), "1") };
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_TasksTab.xml?IssueId=" + m_iIssueId), sButton);
		// Ticks every id in the array on the selection parameter, so the submit sends both tasks.
		PageForms.pick(form, REQUEST_PARAMETER_NAME_SELECTION, asTaskId);
		PageForms.assertAtPage(PageForms.submit(form, sButton), sReturnPath);
		return asTaskId;
	}

	/** Fails unless each task is listed on the issue's tasks tab with the item's value. */
	private void assertIssueTasks(String[] asTaskId, String sItem, String sValue) throws Exception {
		Document doc = getIssueTasksTab();
		for (String sTaskId : asTaskId) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("TaskId", sTaskId);
			// The item name and value vary by caller, for example InProgress "true" or
			// TaskComplete "1", and each task must have a row matching both TaskId and that item.
			map.put(sItem, sValue);
			XPathUtilities.assertXPathTrue(doc, "Task " + sTaskId + " should have " + sItem + " " + sValue,
					XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), map));
		}
	}

	/** The setUp issue's tasks tab (debug XML), with every task whatever completed-state filter an earlier test saved. */
	private Document getIssueTasksTab() throws Exception {
		WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Issues/IssueF_TasksTab.xml"));
		req.setParameter("IssueId", String.valueOf(m_iIssueId));
		// Clearing the completed-state filter keeps completed tasks listed, which the
		// mark-as-complete test depends on.
		req.setParameter("ktFilterCompletedState", "");
		return HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
	}

	/**
	 * Opens the page (its address up to the added task ids) for the setUp task, picks a new user in
	 * the task's row, submits with the button and checks the task's new user.
	 */
	private void assignAddedTaskOn(String sPageUpToTaskIds, String sButton) throws Exception {
		String sNewUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId("TaskTest" + System.currentTimeMillis(), Utils.ADMIN_GROUP);
		// The page is opened for the setUp task: the address prefix, then the task id, then the
		// issue id.
		WebForm form = PageForms.formWithButton(PageForms.open(sPageUpToTaskIds + m_iTaskId + "&IssueId=" + m_iIssueId), sButton);
		PageForms.pick(form, "AssignedUserId", sNewUserId);
		PageForms.assertAtPage(PageForms.submit(form, sButton), "/Issues/IssueF.xml");
		// Reuses assertIssueTasks with a one-element array to check that the task now carries the
		// new user's id.
		assertIssueTasks(new String[] { String.valueOf(m_iTaskId) }, "AssignedUserId", sNewUserId);
	}

	/** Marks the setUp task in progress, as the home page's timer does. */
	private void markTaskInProgress() throws Exception {
		WebRequest req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Tasks/TasksFR.srv"));
		HttpUnitUtilities.setFormAction(req, "ktButtonMarkInProgress");
		req.setParameter(REQUEST_PARAMETER_NAME_SELECTION, String.valueOf(m_iTaskId));
		req.setParameter("TaskId", String.valueOf(m_iTaskId));
		// The referer names the home page, as a request sent from the home page would, and the
		// response must not be an error page.
		req.setParameter("Referer", "/User/HomePageF.xml");
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION));
	}

	/**
	 * Selects the setUp task on the page's tasks form, acts on it, changes its user from admin to
	 * a new user on the act-on-tasks page and checks the page returned to and the new assignment.
	 */
	private void reassignTaskFrom(String sPage, String sReturnPath) throws Exception {
		String sNewUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId("TaskTest" + System.currentTimeMillis(), Utils.ADMIN_GROUP);
		WebForm form = PageForms.formWithButton(PageForms.open(sPage), "ktButtonActOnTasks");
		// Ticks only the setUp task on the page's form before following Act on tasks.
		form.setParameter(REQUEST_PARAMETER_NAME_SELECTION, String.valueOf(m_iTaskId));
		WebResponse page = PageForms.submit(form, "ktButtonActOnTasks");
		PageForms.assertAtPage(page, "/Tasks/ActOnTasksF.xml");
		form = PageForms.formWithButton(page, "ktButtonModifySelectedTasks");
		// The change-user option moves tasks from the old user id to the new one; 1000 is given as
		// the old user.
		form.setParameter("ktSel", "ChangeAssignedUserIdForTasks");
		form.setParameter("ValueOfOldUserId", "1000");
		form.setParameter("ValueOfNewUserId", sNewUserId);
		// The act-on-tasks page must return to the page the caller names, which differs between
		// the issue tab and the home page tab.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonModifySelectedTasks"), sReturnPath);

		WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Issues/IssueF_TasksTab.xml"));
		// Reads the setUp issue's tasks tab and checks that the task's row now carries the new
		// user's id.
		req.setParameter("IssueId", String.valueOf(m_iIssueId));
		Map<String, String> map = new HashMap<String, String>();
		map.put("TaskId", String.valueOf(m_iTaskId));
		map.put("AssignedUserId", sNewUserId);
		XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION),
				"The task should be assigned to the new user.", XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), map));
	}
}
