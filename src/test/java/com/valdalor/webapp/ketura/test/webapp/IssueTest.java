/*
 * Integration tests for the issue pages of the running web application, driven through HttpUnit.
 * Before each test, setUp creates a fresh component and an issue in it. Each test builds requests
 * or fills parsed forms, sends them through the shared Utils.WEB_CONVERSATION, and checks the
 * returned XML with XPath or the forms HttpUnit parses from the page. Because every request goes
 * through that one conversation, state the server keeps for it, such as list filters, carries from
 * one request to the next. The private helpers at the end open, submit and read pages of the issue
 * setUp created.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.test.constants.IssueStateTypes;
import com.valdalor.webapp.ketura.xmlgen.component.Component;
import com.valdalor.webapp.ketura.xmlgen.issue.Issue;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueAttachments;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueContacts;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueProjectPlanMilestoneList;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueTasks;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueTasksTotals;
import com.valdalor.webapp.ketura.xmlgen.issue.RelatedIssues;
import com.valdalor.webapp.ketura.xmlgen.search.SearchResults;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournalForOwnActivity;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;
import com.meterware.httpunit.protocol.UploadFileSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The class for testing the issue pages.
 */
public class IssueTest extends TestCase {
	/**
	 * Id of the component setUp creates before every test; the related-issue, version and
	 * configuration tests create issues in it or change its settings.
	 */
	private int	m_iComponentId;
	/**
	 * Id of the issue setUp creates in m_iComponentId before every test; the private helpers at
	 * the end of the class all act on this issue.
	 */
	private int	m_iIssueId;
	
	public static final String	GROUP_ID_FOR_USERS	= "0";
	/**
	 * User id used as the assignee when tests create tasks and as the user whose allocation is
	 * distributed; it is parsed with Integer.parseInt wherever an int is needed.
	 */
	public static final String	ADMIN_USER_ID		= "1000";
	
	/**
	 * JUnit 3 runs this before every test method, so each test starts with a new component and
	 * issue rather than sharing records with earlier tests.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// HttpUnit options are set before any request is sent, including the requests the two
		// creation helpers below make.
		HttpUnitUtilities.setHttpUnitOptions();
		
		m_iComponentId = Utils.createUniqueComponentAndReturnItsId();
		// The issue needs the component's id, so the component must be created first.
		m_iIssueId = Utils.createIssueAndReturnItsId(m_iComponentId);
	}
	
	/**
	 * Works the tasks page's completed-state filter and checks the issue task tab's totals after
	 * each change. It uses its own component and issue, not the ones setUp made.
	 */
	public void testFilterOnTaskTabOfIssuePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
		int iComponentId = Utils.createUniqueComponentAndReturnItsId();
		int iIssueId = Utils.createIssueAndReturnItsId(iComponentId);
		
		// This filter request is built once and sent again after each change to its parameters, so
		// each send stores the value then in force for the conversation.
		final String PAGE = Utils.getURL("/Tasks/TasksFR.srv");
		WebRequest webRequest = HttpUnitUtilities.createGetRequest(PAGE);
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonFilter");
		webRequest.setParameter("Referer", "/Issues/IssueF.xml");
		webRequest.setParameter("IssueId", String.valueOf(iIssueId));
		// The filter starts with an empty value; later steps set 0 for incomplete tasks and 1 for
		// completed ones.
		webRequest.setParameter("ktFilterCompletedState", "");
		
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION));
		
		// The tab request is also built once and fetched again after each filter send, so every
		// fetch shows the totals under the filter stored last.
		final String ISSUE_TASK_TAB_PAGE = Utils.getURL("/Issues/IssueF_TasksTab.xml");
		WebRequest issueTaskTabWebRequest = HttpUnitUtilities.createGetRequest(ISSUE_TASK_TAB_PAGE);
		issueTaskTabWebRequest.setParameter("IssueId", String.valueOf(iIssueId));
		
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(issueTaskTabWebRequest, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(document);
		
		// Assert that there are no totals as no issue tasks have been specified.
		XPathUtilities.assertXPathFalse(document,
				"There should not be any issue task total items.",
				XPathUtilities.getRecordItemXPath(IssueTasksTotals.class.getName(), "TotalWorkPlanned"));
		// The second check looks for a first row in the IssueTasks recordset, so the tab must hold
		// neither a totals record nor any task row before a task exists.
		XPathUtilities.assertXPathFalse(document,
				"There should not be any issue task total items.",
				XPathUtilities.getRecordsetRecordItemXPath(IssueTasks.class.getName(), 1, "TotalWorkPlanned"));
		
		// The task is created only after the empty-state checks, assigned to the administrator;
		// the totals expected below assume it starts with 8 planned and 0 done.
		int iTaskId = Utils.createTaskAndReturnItsId(iIssueId, Integer.parseInt(ADMIN_USER_ID));
		
		// Resending the filter before reading the tab again makes the new task count under the
		// stored filter.
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION));
		
		document = HttpUnitUtilities.getResponseAsXMLDOM(issueTaskTabWebRequest, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(document);
		
		// getRecordXPath matches one IssueTasksTotals record holding all these items at once, for
		// example remaining 8 = planned 8 minus done 0.
		HashMap<String, String> mapItems = new HashMap<String, String>();
		mapItems.put("TotalWorkPlanned", "8");
		mapItems.put("TotalWorkDone", "0");
		mapItems.put("TotalWorkRemaining", "8");
		mapItems.put("IssueHasTasksWithNoWorkPlanned", "false");
		mapItems.put("IssueHasUnassignedTasks", "false");
		// All five items must sit in the same record for the assertion to pass.
		XPathUtilities.assertXPathTrue(document, "A record with appropriate items and values should exist.", XPathUtilities.getRecordXPath(IssueTasksTotals.class.getName(), mapItems));
		
		// Filter for incomplete tasks:
		
		webRequest.setParameter("ktFilterCompletedState", "0");
		
		// The filter now selects incomplete tasks; the task is still incomplete, so the same
		// totals are expected.
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION));
		
		document = HttpUnitUtilities.getResponseAsXMLDOM(issueTaskTabWebRequest, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(document);
		
		// The issue task tab totals should still show the allocations as the issue page has not
		// been reloaded.
		XPathUtilities.assertXPathTrue(document, "A record with appropriate items and values should exist.", XPathUtilities.getRecordXPath(IssueTasksTotals.class.getName(), mapItems));
		
		// Mark the task as complete:
		
		final String ISSUE_TASKS_PAGE = Utils.getURL("/Tasks/TasksFR.srv");
		// Marking complete is a POST naming the task in ktSelTasks; the Referer and IssueId tie
		// the action to the issue page.
		WebRequest tasksPageWebRequest = HttpUnitUtilities.createPostRequest(ISSUE_TASKS_PAGE);
		HttpUnitUtilities.setFormAction(tasksPageWebRequest, "ktButtonMarkAsComplete");
		tasksPageWebRequest.setParameter("ktFormId", "Ignore");
		tasksPageWebRequest.setParameter("Referer", "/Issues/IssueF.xml");
		tasksPageWebRequest.setParameter("IssueId", String.valueOf(iIssueId));
		tasksPageWebRequest.setParameter("ktSelTasks", Integer.toString(iTaskId));
		
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(tasksPageWebRequest, Utils.WEB_CONVERSATION));
		
		// The appropriate task should now be showing in the tasks page.
		
		tasksPageWebRequest = HttpUnitUtilities.createGetRequest(ISSUE_TASKS_PAGE);
		// A fresh GET with the filter on incomplete tasks, sent after the task has been completed.
		HttpUnitUtilities.setFormAction(tasksPageWebRequest, "ktButtonFilter");
		tasksPageWebRequest.setParameter("Referer", "/Issues/IssueF.xml");
		tasksPageWebRequest.setParameter("IssueId", String.valueOf(iIssueId));
		tasksPageWebRequest.setParameter("ktFilterCompletedState", "0");
		
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(tasksPageWebRequest, Utils.WEB_CONVERSATION));
		
		// Now there should be no issue task totals as the only task has been completed.
		
		document = HttpUnitUtilities.getResponseAsXMLDOM(issueTaskTabWebRequest, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(document);
		
		// With the only task completed and the filter on incomplete tasks, both the totals record
		// and the first task row must be gone.
		XPathUtilities.assertXPathFalse(document,
				"There should not be any issue task total items.",
				XPathUtilities.getRecordItemXPath(IssueTasksTotals.class.getName(), "TotalWorkPlanned"));
		XPathUtilities.assertXPathFalse(document,
				"There should not be any issue task total items.",
				XPathUtilities.getRecordsetRecordItemXPath(IssueTasks.class.getName(), 1, "TotalWorkPlanned"));
		
		// Now there should be totals showing on the issue page:
		
		tasksPageWebRequest = HttpUnitUtilities.createGetRequest(ISSUE_TASKS_PAGE);
		// Switching the filter to completed tasks brings the completed task back into the totals.
		HttpUnitUtilities.setFormAction(tasksPageWebRequest, "ktButtonFilter");
		tasksPageWebRequest.setParameter("Referer", "/Issues/IssueF.xml");
		tasksPageWebRequest.setParameter("IssueId", String.valueOf(iIssueId));
		tasksPageWebRequest.setParameter("ktFilterCompletedState", "1");
		
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(tasksPageWebRequest, Utils.WEB_CONVERSATION));
		
		// Now the totals should be of the completed tasks.
		
		document = HttpUnitUtilities.getResponseAsXMLDOM(issueTaskTabWebRequest, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(document);
		
		// Only the remaining work changes in the reused map: planned stays 8 and done stays 0, so
		// remaining is now expected as 0.
		mapItems.put("TotalWorkRemaining", "0");
		XPathUtilities.assertXPathTrue(document, "A record with appropriate items and values should exist.", XPathUtilities.getRecordXPath(IssueTasksTotals.class.getName(), mapItems));
		
		// Reset the filter for incomplete tasks:
		
		tasksPageWebRequest = HttpUnitUtilities.createGetRequest(ISSUE_TASKS_PAGE);
		// Sets the stored filter back to incomplete tasks, then checks that the tab still loads
		// without an error page.
		HttpUnitUtilities.setFormAction(tasksPageWebRequest, "ktButtonFilter");
		tasksPageWebRequest.setParameter("Referer", "/Issues/IssueF.xml");
		tasksPageWebRequest.setParameter("IssueId", String.valueOf(iIssueId));
		tasksPageWebRequest.setParameter("ktFilterCompletedState", "0");
		
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(tasksPageWebRequest, Utils.WEB_CONVERSATION));
		
		// The issue task tab should still load without errors.
		
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(issueTaskTabWebRequest, Utils.WEB_CONVERSATION));
	}
	
	/**
	 * Tests that the desired date warnings are shown for an open issue and change once the issue is resolved.
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 */
	public void testMeetingDesiredDatesWarningsAndActiveState() throws NumberFormatException, MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
		// Checks the desired-date flags on the issue schedule tab and the milestone issues tab,
		// first while the issue is open and again after it is resolved.
		String strOrigComponentId = Integer.valueOf(Utils.createUniqueComponentAndReturnItsId()).toString();
		
		// These strings hold the issue's fields as original and new values; updateIssue takes both
		// for every field, and all pairs stay equal except the state.
		String strComponentId = strOrigComponentId;
		String strSummary = "testMeetingDesiredDatesWarningsAndActiveState";
		String strOrigSummary = strSummary;
		String strDescription = "";
		String strNotes = "";
		String strOwnerId = "";
		String strReference = "";
		String strExtra8 = "";
		String strExtra9 = "";
		String strExtra10 = "";
		String strExtra11 = "";
		// The state starts as OPEN; strState, set to RESOLVED further down, is the only value that
		// differs from its original in the update.
		String strOrigState = IssueStateTypes.OPEN.toString();
		String strOrigPriority = "0";
		String strPriority = strOrigPriority;
		String strOrigOwnerId = "0";
		String strOrigExtra1 = strOrigOwnerId;
		String strExtra1 = strSummary;
		String strOrigExtra2 = strSummary;
		
		// The helper returns the new issue's id as text, and Integer.valueOf parses it; the
		// priority slot receives strOrigOwnerId, whose value "0" equals strOrigPriority.
		Integer integerId = Integer.valueOf(Utils.submitRequestToCreateIssueOrTaskSet(strSummary,
				strExtra1,
				strOrigPriority,
				/* strPriority => */strOrigOwnerId,
				strOrigComponentId, strDescription, strOwnerId, Utils.NO_CATAGORY));
		
		// Create a new task:
		
		Utils.createTaskAndReturnItsId(integerId.intValue(), Integer.parseInt(ADMIN_USER_ID));
		
		// Create the project:
		
		Integer integerProjectId = Utils.createProjectDeletingDefaultMilestones(true);
		
		// Create a new milestone:
		
		int iMilestoneId = Utils.createUniqueMilestoneAndReturnItsId(integerProjectId);
		
		// Add the issue to the milestone:
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(iMilestoneId, integerId);
		
		// Allocate work to the administrator:
		
		GregorianCalendar gregorianCalendar = DateUtils.getNewApplicationGregorianCalendar();
		// One day after the application's current date; this day is used when distributing the
		// administrator's unallocated allocation in the new project.
		gregorianCalendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
		Utils.distributeUnallocatedAllocation(ADMIN_USER_ID, gregorianCalendar, integerProjectId.toString());
		
		// Set the desired dates for the task to be well before the milestone start date:
		
		gregorianCalendar.add(GregorianCalendar.MONTH, -1);
		
		// After the calendar was moved back a month, dates are formatted as day, three-letter
		// month and four-digit year for the desired-date fields.
		SimpleDateFormat simpleDateFormat = DateUtils.getApplicationSimpleDateFormat("dd-MMM-yyyy");
		// The desired start and end dates both get the same day, about a month before the
		// allocation day, so the flags read below are expected to be false.
		String strTaskActualStartDate = simpleDateFormat.format(gregorianCalendar.getTime());
		String strTaskActualEndDate = "";
		String strDesiredEndDate = simpleDateFormat.format(gregorianCalendar.getTime());
		
		// The empty strings leave the flag and specified-date slots blank; the milestone id is
		// passed as the active milestone.
		Utils.setIssueDesiredDates(integerId.toString(),
				/* Desired start date: => */strTaskActualStartDate,
				/* Desired start date can be met flag => */strTaskActualEndDate,
				/* Desired end date: => */strDesiredEndDate,
				/* Desired end date can be met flag: => */"",
				/* Specified desired start date: => */"",
				/* Specified desired end date: => */"",
				/* Active milestone Id => */iMilestoneId);
		
		// The schedule tab is the part of the issue page that carries the IssueStartAndEndDates
		// record read below.
		final String URI = "/Issues/IssueF_ScheduleTab.xml";
		WebRequest webRequest = HttpUnitUtilities.createGetRequest(Utils.getURL(URI));
		webRequest.setParameter("IssueId", integerId.toString());
		
		// Get the issue page:
		
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		
		// Assert that there are the warnings:
		
		XPathUtilities.assertXPathValueEquals(document,
				"Desired start date can be met flag should be false",
				"false",
				XPathUtilities.getRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.issue.IssueStartAndEndDates", "fDesiredStartDateCanBeMet"));
		// Both the start and the end flag must read false while the issue is open.
		XPathUtilities.assertXPathValueEquals(document,
				"Desired end date can be met flag should be false",
				"false",
				XPathUtilities.getRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.issue.IssueStartAndEndDates", "fDesiredEndDateCanBeMet"));
		
		// Get the milestone page:
		
		final String URI2 = "/Milestones/MilestoneF_IssuesTab.xml";
		WebRequest webRequest2 = HttpUnitUtilities.createGetRequest(Utils.getURL(URI2));
		// The milestone's issues tab lists the issue in its IssueList recordset; as the only issue
		// in this new milestone, it is row 1.
		webRequest2.setParameter("MilestoneId", String.valueOf(iMilestoneId));
		
		Document document2 = HttpUnitUtilities.getResponseAsXMLDOM(webRequest2, Utils.WEB_CONVERSATION);
		
		// Assert that there are the warnings:
		
		XPathUtilities.assertXPathValueEquals(document2,
				"Desired start date can be met flag should be false",
				"false",
				XPathUtilities.getRecordsetRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.milestone.IssueList", 1, "DesiredStartDateCanBeMetByScheduler"));
		// The milestone page uses its own item names ending in ByScheduler, and both must be false
		// here.
		XPathUtilities.assertXPathValueEquals(document2,
				"Desired end date can be met flag should be false",
				"false",
				XPathUtilities.getRecordsetRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.milestone.IssueList", 1, "DesiredEndDateCanBeMetByScheduler"));
		
		// Now set the issue to resolved so that the warnings disappear:
		
		String strState = IssueStateTypes.RESOLVED.toString();
		
		// Every field is passed unchanged except the state, so only the move to RESOLVED can
		// explain the changes asserted below.
		Utils.updateIssue(integerId.toString(),
				/* Orig component Id => */strOrigComponentId,
				/* Component Id => */strComponentId,
				/* Summary; => */strSummary,
				/* OrigSummary => */strOrigSummary,
				/* Description => */strDescription,
				/* strNotes, => */strNotes,
				/* Assigned to: => */strOwnerId,
				/* Reference: => */strReference,
				
				/* ExtraVariable8: */strExtra8,
				/* ExtraVariable9: */strExtra9,
				/* ExtraVariable10: */strExtra10,
				/* ExtraVariable11: */strExtra11,
				
				/* State: => */strState,
				/* OrigState => */strOrigState,
				/* Priority: => */strPriority,
				/* strOrigPriority => */strOrigPriority,
				/* OwnerId => */strOrigOwnerId,
				/* OrigOwnerId => */strOrigExtra1,
				/* OwnerName => */strExtra1,
				/* OrigOwnerName => */strOrigExtra2
				);
		
		// Get the issue page again:
		
		webRequest = HttpUnitUtilities.createGetRequest(Utils.getURL(URI));
		webRequest.setParameter("IssueId", integerId.toString());
		
		// The schedule tab is fetched again with a new request after the update.
		document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		
		// Assert that there are no warnings:
		
		XPathUtilities.assertXPathFalse(document,
				"Desired start date can be met flag should not exist",
				XPathUtilities.getRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.issue.IssueStartAndEndDates", "fDesiredStartDateCanBeMet"));
		// Once the issue is resolved, the issue page no longer includes either flag item, while
		// the milestone page below still lists both.
		XPathUtilities.assertXPathFalse(document,
				"Desired end date can be met flag should not exist",
				XPathUtilities.getRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.issue.IssueStartAndEndDates", "fDesiredEndDateCanBeMet"));
		
		// Get the milestone page again:
		
		webRequest2 = HttpUnitUtilities.createGetRequest(Utils.getURL(URI2));
		webRequest2.setParameter("MilestoneId", String.valueOf(iMilestoneId));
		
		// The milestone issues tab is fetched again after the state change.
		document2 = HttpUnitUtilities.getResponseAsXMLDOM(webRequest2, Utils.WEB_CONVERSATION);
		
		// Assert that there are no warnings:
		
		XPathUtilities.assertXPathValueEquals(document2,
				"Desired start date can be met flag should be true",
				"true",
				XPathUtilities.getRecordsetRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.milestone.IssueList", 1, "DesiredStartDateCanBeMetByScheduler"));
		// On the milestone page the same flags now read true instead of disappearing.
		XPathUtilities.assertXPathValueEquals(document2,
				"Desired end date can be met flag should be true",
				"true",
				XPathUtilities.getRecordsetRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.milestone.IssueList", 1, "DesiredEndDateCanBeMetByScheduler"));
	}
	
	/**
	 * Creates a contact, then filters the add-contact-to-issue page by several name strings and
	 * checks whether the ContactsToAdd recordset has any row.
	 */
	public void testAddContactToIssueFiltering() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
		// The time in milliseconds makes the component name differ from run to run.
		int iComponentId = Utils.createComponentAndReturnItsId("Test_" + System.currentTimeMillis(), "Used by the testWorkEntryRequiredFields unit test", "");
		int iIssueId = Utils.createIssueAndReturnItsId(iComponentId);
		
		final String CONTACTS_PAGE = Utils.getURL("/Contacts/AddContactFR.srv");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(CONTACTS_PAGE);
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonApply");
		webRequest.setParameter("Name", "TestName");
		webRequest.setParameter("Description", "TestDescription");
		// The contact type is sent as -1, with the optional fields blank.
		webRequest.setParameter("ContactType", "-1");
		webRequest.setParameter("FirstName", "John");
		webRequest.setParameter("LastName", "Smith");
		webRequest.setParameter("Email", "john.smith@abc.zzz");
		webRequest.setParameter("JobTitle", "");
		webRequest.setParameter("Company", "");
		webRequest.setParameter("BusinessPhone", "");
		webRequest.setParameter("BusinessFax", "");
		webRequest.setParameter("Address1", "");
		webRequest.setParameter("Address2", "");
		webRequest.setParameter("City", "");
		webRequest.setParameter("State", "");
		webRequest.setParameter("PostCode", "");
		webRequest.setParameter("CountryId", "");
		webRequest.setParameter("Notes", "");
		
		// Only the contact's creation is wanted here; the response is not checked.
		HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		
		final String ADD_CONTACT_TO_ISSUE_PAGE = Utils.getURL("/Issues/AddContactToIssueF.xml");
		// One request is reused, and only ktFilterName changes before each send.
		WebRequest addContactToIssuePage = HttpUnitUtilities.createPostRequest(ADD_CONTACT_TO_ISSUE_PAGE);
		HttpUnitUtilities.setFormAction(addContactToIssuePage, "ktButtonFilter");
		addContactToIssuePage.setParameter("IssueId", String.valueOf(iIssueId));
		
		addContactToIssuePage.setParameter("ktFilterName", "John");
		// Each positive check passes when any contact row exists, not only the one created above.
		XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(addContactToIssuePage, Utils.WEB_CONVERSATION),
				"A kt:item should exist",
				XPathUtilities.getRecordsetIdXPath("com.valdalor.webapp.ketura.xmlgen.issue.ContactsToAdd") + "/kt:record/kt:item");
		
		addContactToIssuePage.setParameter("ktFilterName", "Smith");
		XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(addContactToIssuePage, Utils.WEB_CONVERSATION),
				"A kt:item should exist",
				XPathUtilities.getRecordsetIdXPath("com.valdalor.webapp.ketura.xmlgen.issue.ContactsToAdd") + "/kt:record/kt:item");
		
		// The first and last name together are expected to match, as is the reversed order sent
		// next.
		addContactToIssuePage.setParameter("ktFilterName", "John Smith");
		XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(addContactToIssuePage, Utils.WEB_CONVERSATION),
				"A kt:item should exist",
				XPathUtilities.getRecordsetIdXPath("com.valdalor.webapp.ketura.xmlgen.issue.ContactsToAdd") + "/kt:record/kt:item");
		
		addContactToIssuePage.setParameter("ktFilterName", "Smith John");
		XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(addContactToIssuePage, Utils.WEB_CONVERSATION),
				"A kt:item should exist",
				XPathUtilities.getRecordsetIdXPath("com.valdalor.webapp.ketura.xmlgen.issue.ContactsToAdd") + "/kt:record/kt:item");
		
		// A fragment of the new contact's e-mail domain is also expected to match.
		addContactToIssuePage.setParameter("ktFilterName", "abc");
		XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(addContactToIssuePage, Utils.WEB_CONVERSATION),
				"A kt:item should exist",
				XPathUtilities.getRecordsetIdXPath("com.valdalor.webapp.ketura.xmlgen.issue.ContactsToAdd") + "/kt:record/kt:item");
		
		addContactToIssuePage.setParameter("ktFilterName", "Peter Piper");
		// A name matching no contact must leave the recordset without rows.
		XPathUtilities.assertXPathFalse(HttpUnitUtilities.getResponseAsXMLDOM(addContactToIssuePage, Utils.WEB_CONVERSATION),
				"A kt:item should not exist",
				XPathUtilities.getRecordsetIdXPath("com.valdalor.webapp.ketura.xmlgen.issue.ContactsToAdd") + "/kt:record/kt:item");
	}
	
	/**
	 * Creates a task and a work entry for user 1000, then reads the issue activity tab's
	 * IssueActivityByUser recordset.
	 */
	public void testWorkBreakdownByUser() throws NumberFormatException, MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
		int iComponentId = Utils.createComponentAndReturnItsId("Test_" + System.currentTimeMillis(), "Used by the testWorkEntryRequiredFields unit test", "");
		int iIssueId = Utils.createIssueAndReturnItsId(iComponentId);
		
		// The id parsed here has the same value as ADMIN_USER_ID.
		int iUserId = Integer.parseInt("1000");
		Utils.createTaskAndReturnItsId(iIssueId, iUserId);
		
		// Enter some work:
		
		WorkEntryTest.createNewWorkEntry(String.valueOf(iUserId), "/Ketura/User/HomePageF.xml");
		
		// Get the work entry id:
		
		final String WORK_JOURNAL_PAGE = Utils.getURL("/User/HomePageF_WorkJournalTab.xml");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(WORK_JOURNAL_PAGE);
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		// Reads the maximum work entry id from the own-activity recordset of the work journal page
		// fetched above.
		Utils.getMaxWorkEntryId(resultDocument, WorkJournalForOwnActivity.class.getName());
		
		// Get the issue activity tab:
		
		final String ISSUE_PAGE = Utils.getURL("/Issues/IssueF_ActivityTab.xml");
		webRequest = HttpUnitUtilities.createGetRequest(ISSUE_PAGE);
		webRequest.setParameter("IssueId", String.valueOf(iIssueId));
		
		resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		
		// Assert that there are no activity by user items:
		
		XPathUtilities.assertXPathFalse(resultDocument, "A kt:item should exist",
				XPathUtilities.getRecordsetIdXPath("com.valdalor.webapp.ketura.xmlgen.issue.IssueActivityByUser") + "/kt:record/kt:item");
	}
	
	/**
	 * We test that the add attachment form is shown properly.
	 */
	public void testAddAttachmenentToIssuePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		final String ADD_ATTACHMENT_PAGE = Utils.getURL("/Issues/AddAttachmentF.xml");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ADD_ATTACHMENT_PAGE);
		webRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		
		// Page-display tests like this one POST the setUp issue's id to a form page and pass only
		// when the returned document is that same page.
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(resultDocument, "/Issues/AddAttachmentF.xml");
	}
	
	/**
	 * We test that the add comment form is shown properly.
	 */
	public void testAddCommentToIssuePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		final String ADD_COMMENT_PAGE = Utils.getURL("/Issues/AddCommentF.xml");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ADD_COMMENT_PAGE);
		webRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(resultDocument, "/Issues/AddCommentF.xml");
	}
	
	/**
	 * We test that the add contact form is shown properly.
	 */
	public void testAddContactToIssuePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		// The add-contact page lives under Contacts but still receives the issue's id.
		final String ADD_CONTACT_PAGE = Utils.getURL("/Contacts/AddContactF.xml");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ADD_CONTACT_PAGE);
		webRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(resultDocument, "/Contacts/AddContactF.xml");
	}
	
	/**
	 * We test that the add issue from task set form is shown properly.
	 */
	public void testAddFromTaskSetToIssuePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		final String ADD_FROM_TASK_SET_TO_ISSUE_PAGE = Utils.getURL("/Issues/AddFromTaskSetToIssueF.xml");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ADD_FROM_TASK_SET_TO_ISSUE_PAGE);
		webRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(resultDocument, "/Issues/AddFromTaskSetToIssueF.xml");
	}
	
	/**
	 * We test that the add task from task set to task set form is shown properly.
	 */
	public void testAddFromTaskSetToTaskSetPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		final String ADD_FROM_TASK_SET_PAGE = Utils.getURL("/Issues/AddFromTaskSetF.xml");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ADD_FROM_TASK_SET_PAGE);
		webRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(resultDocument, "/Issues/AddFromTaskSetF.xml");
	}
	
	/**
	 * We test that the add related issue form is shown properly and that related issues can be added.
	 */
	public void testAddRelatedIssueToIssuePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
		// Create another issue to relate to:
		
		int iIssueId1 = Utils.createIssueAndReturnItsId(m_iComponentId);
		
		// Create another issue to relate to:
		
		int iIssueId2 = Utils.createIssueAndReturnItsId(m_iComponentId);
		
		// Get the Add Related Issue to Issue form page:
		
		final String ADD_RELATED_ISSUE_PAGE = Utils.getURL("/Issues/AddRelatedIssueF.xml");
		// Before submitting, the test checks that the add-related-issue form itself is served for
		// the setUp issue.
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ADD_RELATED_ISSUE_PAGE);
		webRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(resultDocument, "/Issues/AddRelatedIssueF.xml");
		
		// Add two related issues:
		
		final String SUBMIT_RELATED_ISSUE_PAGE = Utils.getURL("/Issues/AddRelatedIssueFR.srv");
		WebRequest webRequest2 = HttpUnitUtilities.createPostRequest(SUBMIT_RELATED_ISSUE_PAGE);
		HttpUnitUtilities.setFormAction(webRequest2, "ktButtonAdd");
		webRequest2.setParameter("IssueId", String.valueOf(m_iIssueId));
		// The value is an i followed by comma-separated issue ids; for ids 12 and 13 it reads
		// i12,13.
		webRequest2.setParameter("RelatedIssueId", "i" + String.valueOf(iIssueId1) + "," + String.valueOf(iIssueId2));
		
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(webRequest2, Utils.WEB_CONVERSATION));
		
		final String ISSUE_PAGE = Utils.getURL("/Issues/IssueF_RelatedTab.xml");
		WebRequest webRequest3 = HttpUnitUtilities.createPostRequest(ISSUE_PAGE);
		webRequest3.setParameter("IssueId", String.valueOf(m_iIssueId));
		// The related tab is read afterwards to confirm both relations were stored.
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest3, Utils.WEB_CONVERSATION);
		
		// A one-entry map is reused and cleared between checks, so each XPath looks for a single
		// related issue id.
		HashMap<String, String> mapItems = new HashMap<String, String>(1);
		
		mapItems.put("IssueId", String.valueOf(iIssueId1));
		XPathUtilities.assertXPathTrue(document, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(RelatedIssues.class.getName(), mapItems));
		
		mapItems.clear();
		mapItems.put("IssueId", String.valueOf(iIssueId2));
		XPathUtilities.assertXPathTrue(document, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(RelatedIssues.class.getName(), mapItems));
	}
	
	/**
	 * Test that an issue cannot be related to itself.
	 */
	public void testAddIssueRelatedToItself() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
		// Create another issue to relate:
		
		int iIssueId1 = Utils.createIssueAndReturnItsId(m_iComponentId);
		
		// Create another issue to relate:
		
		int iIssueId2 = Utils.createIssueAndReturnItsId(m_iComponentId);
		
		// Get the related issue page:
		
		final String ADD_RELATED_ISSUE_PAGE = Utils.getURL("/Issues/AddRelatedIssueF.xml");
		// Same path as the previous test, but the submitted list includes the setUp issue itself.
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ADD_RELATED_ISSUE_PAGE);
		webRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(resultDocument, "/Issues/AddRelatedIssueF.xml");
		
		// Try and add two other issues and this issue as a related issue to the current issue:
		
		final String SUBMIT_RELATED_ISSUE_PAGE = Utils.getURL("/Issues/AddRelatedIssueFR.srv");
		WebRequest webRequest2 = HttpUnitUtilities.createPostRequest(SUBMIT_RELATED_ISSUE_PAGE);
		HttpUnitUtilities.setFormAction(webRequest2, "ktButtonAdd");
		webRequest2.setParameter("IssueId", String.valueOf(m_iIssueId));
		// The setUp issue sits between the other two; with ids 10, 11 and 12 the value reads
		// i11,10,12.
		webRequest2.setParameter("RelatedIssueId", "i" + String.valueOf(iIssueId1) + "," + String.valueOf(m_iIssueId) + "," + String.valueOf(iIssueId2));
		
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest2, Utils.WEB_CONVERSATION);
		// The response must hold the error record with this id, instead of the page that follows a
		// successful add.
		XPathUtilities.assertXPathTrue(document, "A recordset with appropriate items and values should exist.", "/dx:article/kt:data/kt:record[@id='Error-11029']");
	}
	
	/**
	 * We test that the add issue form is shown properly.
	 */
	public void testAddIssuePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		// The add-issue page is requested without an issue id.
		final String ADD_ISSUE_PAGE = Utils.getURL("/Issues/AddIssueF.xml");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ADD_ISSUE_PAGE);
		
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(resultDocument, "/Issues/AddIssueF.xml");
	}
	
	/**
	 * Adds the contact with id -1 by posting straight to the servlet, then reads the related tab's
	 * IssueContacts recordset.
	 */
	public void testAddIssueContact() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
		int iIssueId = Utils.createIssueAndReturnItsId(Utils.createUniqueComponentAndReturnItsId());
		
		final String ADD_CONTACT_PAGE = Utils.getURL("/Issues/AddContactToIssueFR.srv");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ADD_CONTACT_PAGE);
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonAddSelectedContacts");
		webRequest.setParameter("IssueId", String.valueOf(iIssueId));
		
		// Select the contact with id -1:
		
		webRequest.setParameter("ktSel", String.valueOf(-1));
		
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION));
		
		// Get the issue page:
		
		final String ISSUE_PAGE = Utils.getURL("/Issues/IssueF_RelatedTab.xml");
		WebRequest webRequest3 = HttpUnitUtilities.createPostRequest(ISSUE_PAGE);
		webRequest3.setParameter("IssueId", String.valueOf(iIssueId));
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest3, Utils.WEB_CONVERSATION);
		
		HashMap<String, String> mapItems = new HashMap<String, String>();

		mapItems.put("ContactId", String.valueOf(-1));
		XPathUtilities.assertXPathTrue(document, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(IssueContacts.class.getName(), mapItems));
	}
	
	/**
	 * Searches for an issue by its summary while a sort on the summary column is requested for the
	 * results.
	 */
	public void testSummarySortableColumnOnSearchPage() throws NumberFormatException, MalformedURLException, TransformerException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
		String strIssueSummary = "TestSearch";
		// This overload takes a summary rather than a component id.
		int iIssueId = Utils.createIssueAndReturnItsId(strIssueSummary);
		
		final String SEARCH_PAGE = Utils.getURL("/Search/SearchFR.xml");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(SEARCH_PAGE);
		// The sort parameter's name is ktSort followed by the recordset's class name, and its
		// value is the column to sort by.
		webRequest.setParameter("ktSortcom.valdalor.webapp.ketura.xmlgen.search.SearchResults", "tblIssues.Summary");
		webRequest.setParameter("SearchType", "simple");
		webRequest.setParameter("SearchText", strIssueSummary);
		
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		
		HashMap<String, String> mapItems = new HashMap<String, String>();
		mapItems.put("IssueId", String.valueOf(iIssueId));
		mapItems.put("Summary", strIssueSummary);

		// A result row must hold both the issue's id and its summary.
		XPathUtilities.assertXPathTrue(document, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(SearchResults.class.getName(), mapItems));
	}
	
	/**
	 * Tests that searching for an issue id surrounded by whitespace finds the issue.
	 * 
	 * @throws TransformerException 
	 * @throws XPathExpressionException 
	 */
	public void testSearchIssueWithLeadingOrTrailingWhitespaces() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
		// Searches for a new issue by its id padded with spaces.
		int iComponentId = Utils.createUniqueComponentAndReturnItsId();
		
		int iIssueId = Utils.createIssueAndReturnItsId(iComponentId);
		
		final String SEARCH_PAGE = Utils.getURL("/Search/SearchFR.srv");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(SEARCH_PAGE);
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonSearch");
		// The id is padded with three leading and four trailing spaces.
		webRequest.setParameter("SearchText", "   " + iIssueId + "    ");
		webRequest.setParameter("SearchType", "simple");
		
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		HashMap<String, String> mapItems = new HashMap<String, String>();
		
		mapItems.put("IssueId", String.valueOf(iIssueId));
		// The response is expected to carry the issue's own Issue record with that id, not a row
		// of search results.
		XPathUtilities.assertXPathTrue(document, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordXPath(Issue.class.getName(), mapItems));
	}
	
	/**
	 * Tests that modifying selected issues returns to the component page.
	 * @throws XPathExpressionException 
	 * @throws TransformerException 
	 * @throws TransformerConfigurationException 
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException 
	 */
	public void testModifyIssuesPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
		// Modifies two issues of one component through the issues servlet and checks the page
		// returned.
		int	iComponentId = Utils.createUniqueComponentAndReturnItsId();
		int iIssueId1 = Utils.createIssueAndReturnItsId(iComponentId);
		int iIssueId2 = Utils.createIssueAndReturnItsId(iComponentId);
		
		final String ISSUES_PAGE = Utils.getURL("/Issues/IssuesFR.srv");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ISSUES_PAGE);
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonModifySelectedIssues");
		// ktSel names the action chosen, and SelectedIssues lists the issue ids joined by a comma.
		webRequest.setParameter("ktSel", "UpdatePlannedWork");
		webRequest.setParameter("SelectedIssues", iIssueId1 + "," + iIssueId2);
		webRequest.setParameter("Referer", "/Topics/TopicF.xml");
		webRequest.setParameter("ComponentId", String.valueOf(iComponentId));
		webRequest.setParameter("ktFormId", "");
		
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		
		HashMap<String, String> mapItems = new HashMap<String, String>();
		
		mapItems.put("ComponentId", String.valueOf(iComponentId));
		// The returned page must contain the Component record of the component the issues belong
		// to.
		XPathUtilities.assertXPathTrue(resultDocument, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordXPath(Component.class.getName(), mapItems));
	}
	
	public void testPrintIssuePage() throws NumberFormatException, MalformedURLException, XPathExpressionException, TransformerException, IOException, SAXException, ParserConfigurationException {
		// The request is built before the issue exists; its IssueId is set once the issue has been
		// created.
		final String ISSUE_PAGE = Utils.getURL("/Issues/IssueForPrintingF.xml");
		WebRequest webRequest = HttpUnitUtilities.createPostRequest(ISSUE_PAGE);
		
		// Create an issue:
		
		int iIssueId = Utils.createIssueAndReturnItsId("Test print issue");
		webRequest.setParameter("IssueId", String.valueOf(iIssueId));
		
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(document, "/Issues/IssueForPrintingF.xml");
	}
	
	/**
	 * We test that an invalid issue priority is rejected.
	 */
	public void testIssuePriorityWithInvalidValue() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
		// Create an issue:
		
		int iIssueId = Utils.createIssueAndReturnItsId("Test for issue priority");
		
		// Create a milestone:
		
		int iProjectId = Utils.createProjectDeletingDefaultMilestones(true);
		// The project and milestone supply the MilestoneId that the priority request below
		// carries.
		int iMilestoneId = Utils.createUniqueMilestoneAndReturnItsId(iProjectId);
		
		// Edit and apply the issue priority:
		
		final String ISSUES_PAGE = Utils.getURL("/Issues/IssueFR.srv");
		WebRequest webRequest = HttpUnitUtilities.createGetRequest(ISSUES_PAGE);
		HttpUnitUtilities.setFormAction(webRequest, "ktButtonApplyIssuePriority");
		// The priority sent is 99999, with 100 given as the original value.
		webRequest.setParameter("Priority", "99999");
		webRequest.setParameter("MilestoneId", String.valueOf(iMilestoneId));
		webRequest.setParameter("IssueId", String.valueOf(iIssueId));
		webRequest.setParameter("ktOrigPriority", "100");
		webRequest.setParameter("ktFormId", "");
		
		// The response must contain the error record asserted on the next line.
		Document resultDocument = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
		
		// Assert that an invalid priority error has been generated:
		
		XPathUtilities.assertXPathTrue(resultDocument, "A recordset with appropriate items and values should exist.", "/dx:article/kt:data/kt:record[@id='Error-12043']");
	}

	/** Changes the severity of the setUp issue with the act-on-issues page's form. */
	public void testActOnIssuesChangeSeverity() throws Exception {
		// Opens the act-on-issues page with the setUp issue chosen, then changes its severity
		// through the modify form.
		WebForm form = PageForms.formWithButton(openActOnIssuesPage(), "ktButtonModifySelectedIssues");
		// Index 1 takes the second option value, so the form must offer at least two severity
		// options.
		String sSeverity = form.getOptionValues("FieldSelectedForSeverity")[1];
		// The form comes to this page already carrying the issue picked on the topic page.
		assertEquals("The page sends the issues selected on the topic page", String.valueOf(m_iIssueId), form.getParameterValue("SelectedIssues"));
		form.setParameter("ktSel", "ChangeSeverity");
		form.setParameter("FieldSelectedForSeverity", sSeverity);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonModifySelectedIssues"), "/Topics/TopicF.xml");
		// The Severity item read from the issue page must equal the option that was submitted.
		assertEquals(sSeverity, getIssueItem("Severity"));
	}

	/** Prints the issue chosen in the act-on-issues page's print form. */
	public void testPrintSelectedOnActOnIssuesPage() throws Exception {
		// Picks the setUp issue in the print form and checks the printed output.
		WebForm form = PageForms.formWithButton(openActOnIssuesPage(), "ktButtonPrintSelected");
		form.setParameter("ktSel", String.valueOf(m_iIssueId));
		WebResponse printed = PageForms.submit(form, "ktButtonPrintSelected");
		// The printed response stays at the issues servlet's URI rather than returning to the
		// topic page.
		PageForms.assertAtPage(printed, "/Issues/IssuesFR.srv");
		// The summary is read from the issue page and must appear in the printed text.
		assertTrue("The printed issues should hold the issue.", printed.getText().contains(getIssueItem("Summary")));
	}

	/** Changes the priority of the setUp issue in its milestone with the act-on-issues page's form. */
	public void testActOnIssuesChangePriorities() throws Exception {
		// The issue must be in a milestone before its priority there can be changed; the helper
		// returns that milestone's id.
		int iMilestoneId = addIssueToNewMilestone();
		WebForm form = PageForms.formWithButton(openActOnIssuesPage(), "ktButtonModifySelectedIssues");
		form.setParameter("SelectedIssues", String.valueOf(m_iIssueId));
		form.setParameter("ktSel", "ChangeIssuesPriorities");
		// ContextMilestoneId says which milestone the new priority of 7 applies to.
		form.setParameter("ContextMilestoneId", String.valueOf(iMilestoneId));
		form.setParameter("IssuePriority", "7");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonModifySelectedIssues"), "/Topics/TopicF.xml");
		// The priority is read back from the schedule tab's milestone list.
		assertPriorityInMilestone(iMilestoneId, "7");
	}

	/** Sets the start date of the setUp issue, in a milestone of an active plan, with the schedule tab's form. */
	public void testIssueDatesOnScheduleTab() throws Exception {
		// The milestone gives the issue a plan, which the schedule tab's date form needs.
		addIssueToNewMilestone();
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_ScheduleTab.xml?IssueId=" + m_iIssueId), "ktButtonIssueStartAndEndDate");
		form.setParameter("StartDate", "15-Jan-2030");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonIssueStartAndEndDate"), "/Issues/IssueF.xml");
		// The start date is read back in the same day-month-year text that was submitted.
		assertEquals("15-Jan-2030", getIssueItem("StartDateTimeDatePart"));
	}

	/** Sets the priority of the setUp issue in its milestone with that milestone's row form on the schedule tab. */
	public void testPriorityInMilestoneOnScheduleTab() throws Exception {
		// Finds the schedule tab form for the new milestone's row and sets the issue's priority
		// there.
		int iMilestoneId = addIssueToNewMilestone();
		WebForm rowForm = null;
		// A form is kept only when its milestone id matches and it has a priority field; with
		// several matches the last one wins.
		for (WebForm form : PageForms.open("/Issues/IssueF_ScheduleTab.xml?IssueId=" + m_iIssueId).getForms())
			if (String.valueOf(iMilestoneId).equals(form.getParameterValue("MilestoneIdInScheduleTable")) && form.hasParameterNamed("PriorityInScheduleTable"))
				rowForm = form;
		// If no form matches, rowForm stays null and this line throws, which fails the test.
		rowForm.setParameter("PriorityInScheduleTable", "8");
		// The row form is submitted with the same button as the date form.
		PageForms.assertAtPage(PageForms.submit(rowForm, "ktButtonIssueStartAndEndDate"), "/Issues/IssueF.xml");
		assertPriorityInMilestone(iMilestoneId, "8");
	}

	/**
	 * The activity tab's dates form shows the issue's work of a custom range, its period form that of the period chosen (this
	 * month, all time); a bad date gives -112. One hour is worked today, two hours on 10-Jan-2020. It ends on all time, so
	 * that the issue page's SCM changes, read with the same range, list today's changes for the tests after it.
	 */
	public void testPeriodChosenOnActivityTab() throws Exception {
		// A new user in the administrators' group, named uniquely by the time in milliseconds,
		// gets a task on the setUp issue.
		String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId("Activity" + System.currentTimeMillis(), Utils.ADMIN_GROUP);
		int iTaskId = Utils.createTaskAndReturnItsId(m_iIssueId, Integer.parseInt(sUserId));
		// The lock date is set before the entries are made, and the second entry is dated in the
		// past.
		Utils.setWorkJournalLockDateToYear2000(Integer.parseInt(sUserId));
		Utils.createWorkEntry(iTaskId, Integer.parseInt(sUserId), null, "1 h");
		Utils.createWorkEntry(iTaskId, Integer.parseInt(sUserId), "10-Jan-2020", "2 h");
		String sTab = "/Issues/IssueF_ActivityTab.xml?IssueId=" + m_iIssueId;
		WebForm form = PageForms.formWithButton(PageForms.open(sTab), "ktButtonShow");
		form.setParameter("ktFilterFromDate", "01-Jan-2020");
		form.setParameter("ktFilterToDate", "31-Dec-2020");
		// The custom range is submitted through the dates form's Show button.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonShow"), "/Issues/IssueF.xml");
		// Only the past entry falls in the custom range, so the total is 2.
		assertActivityShown(sTab, "custom", "2");
		// Opening the tab again must show the submitted from-date, so the range is kept.
		assertEquals("01-Jan-2020", PageForms.formWithButton(PageForms.open(sTab), "ktButtonShow").getParameterValue("ktFilterFromDate"));
		// This month covers only today's 1 hour; all time covers 1 + 2 = 3 hours. All time comes
		// last, so it is the period left in force.
		for (String[] asPeriodAndWork : new String[][] { { "thismonth", "1" }, { "alltime", "3" } }) {
			// The period form is found by its hidden default-button value and sent directly with
			// getRequest, without a button press.
			form = PageForms.formWithParameter(PageForms.open(sTab), "ktDefaultButton", "Show");
			PageForms.pick(form, "ktFilterDuration", asPeriodAndWork[0]);
			PageForms.assertAtPage(Utils.WEB_CONVERSATION.getResponse(form.getRequest()), "/Issues/IssueF.xml");
			assertActivityShown(sTab, asPeriodAndWork[0], asPeriodAndWork[1]);
		}
		form = PageForms.formWithButton(PageForms.open(sTab), "ktButtonShow");
		// Only the to-date is made invalid; the response text must contain the expected error
		// code.
		form.setParameter("ktFilterToDate", "not a date");
		assertTrue(PageForms.submit(form, "ktButtonShow").getText().contains("-112"));
	}

	/** Fails unless the tab's period form shows the period in force and the tab's total is that work done. */
	private void assertActivityShown(String sTab, String sPeriod, String sWorkDone) throws Exception {
		// The first check reads the period form's value. The second reads TotalWorkDone from the
		// debug XML, with sPeriod as the failure message.
		assertEquals(sPeriod, PageForms.formWithParameter(PageForms.open(sTab), "ktDefaultButton", "Show").getParameterValue("ktFilterDuration"));
		// sTab already ends in ?IssueId=n, so the flag is added with &; for issue 5 the result
		// ends in ?IssueId=5&debug=true.
		assertEquals(sPeriod, sWorkDone, XPathUtilities.getNodeValueAsString(XPathUtilities.stringToDOM(PageForms.open(sTab + "&debug=true").getText()),
				XPathUtilities.getRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.issue.IssueActivityByUserTotal", "TotalWorkDone")));
	}

	/** A rejected sort key is refused once; the page opened again without it is served. */
	public void testRejectedSortKeyIsNotKept() throws Exception {
		// The sort parameter is named after the IssueAttachments recordset but names a column that
		// does not exist.
		String sPage = "/Issues/IssueF_RelatedTab.xml?IssueId=" + m_iIssueId;
		assertTrue(PageForms.open(sPage + "&ktSort" + IssueAttachments.class.getName() + "=NoSuchColumn").getText().contains("-10002"));
		// After the refused request, opening the tab without the sort key must serve it normally,
		// so the bad key was not stored.
		PageForms.assertAtPage(PageForms.open(sPage), "/Issues/IssueF_RelatedTab.xml");
	}

	/** Relates an issue found by a search on the add-related-issue page, picked from the results. */
	public void testAddSelectedIssueFromSearchOnAddRelatedIssuePage() throws Exception {
		// Creates an issue with a unique summary in the setUp component, then finds it by a simple
		// search on the add-related page.
		String sSummary = "IssueTestRelated" + System.currentTimeMillis();
		int iRelatedIssueId = Utils.createIssueAndReturnItsId(sSummary, m_iComponentId);
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/AddRelatedIssueF.xml?IssueId=" + m_iIssueId), "ktButtonDoSimpleSearch");
		form.setParameter("SearchText", sSummary);
		// The search response stays on the add-related page, and the add form is taken from this
		// response so the results are on it.
		WebResponse page = PageForms.submit(form, "ktButtonDoSimpleSearch");
		PageForms.assertAtPage(page, "/Issues/AddRelatedIssueF.xml");
		form = PageForms.formWithButton(page, "ktButtonAddSelectedIssues");
		// The search result is chosen by its issue id among the ktSel options.
		PageForms.pick(form, "ktSel", String.valueOf(iRelatedIssueId));
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonAddSelectedIssues"), "/Issues/IssueF.xml");
		// The new relation must appear in the RelatedIssues recordset of the setUp issue's related
		// tab.
		assertRelatedTabLists(RelatedIssues.class, "IssueId", String.valueOf(iRelatedIssueId), true);
	}

	/** Removes a related issue picked on the related tab. */
	public void testDeleteSelectedRelatedIssueOnRelatedTab() throws Exception {
		// Relates a fresh issue through the page form, then deletes that relation from the related
		// tab.
		String sRelatedIssueId = String.valueOf(Utils.createIssueAndReturnItsId(m_iComponentId));
		relateWithPageForm(m_iIssueId, sRelatedIssueId);
		deleteSelectedOnRelatedTab("ktButtonDeleteSelectedRelatedIssues", sRelatedIssueId);
		assertRelatedTabLists(RelatedIssues.class, "IssueId", sRelatedIssueId, false);
	}

	/** Adds a contact picked on the add-contact page, which then no longer offers it. */
	public void testAddSelectedContactOnAddContactPage() throws Exception {
		// The contact is added through the page form; opening the page again shows whether -1 is
		// still offered.
		addContactWithPageForm("-1");
		assertRelatedTabLists(IssueContacts.class, "ContactId", "-1", true);
		// The empty ktFilterName in the URL keeps a stored name filter from narrowing the list.
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/AddContactToIssueF.xml?ktFilterName=&IssueId=" + m_iIssueId), "ktButtonAddSelectedContacts");
		assertFalse("A contact of the issue is not offered", java.util.Arrays.asList(form.getOptionValues("ktSel")).contains("-1"));
	}

	/** Removes a contact picked on the related tab. */
	public void testDeleteSelectedContactOnRelatedTab() throws Exception {
		// Adds contact -1, deletes it on the related tab, then checks that it is no longer listed.
		addContactWithPageForm("-1");
		deleteSelectedOnRelatedTab("ktButtonDeleteSelectedContacts", "-1");
		assertRelatedTabLists(IssueContacts.class, "ContactId", "-1", false);
	}

	/** Deletes an attachment, uploaded with the add-attachment page, picked on the related tab. */
	public void testDeleteSelectedAttachmentOnRelatedTab() throws Exception {
		// The fresh setUp issue has only this attachment, so the first ktSel option value is its
		// id.
		uploadAttachmentWithPageForm("IssueTest.txt", "attached");
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_RelatedTab.xml?IssueId=" + m_iIssueId), "ktButtonDeleteSelectedAttachments");
		String sAttachmentId = form.getOptionValues("ktSel")[0];
		deleteSelectedOnRelatedTab("ktButtonDeleteSelectedAttachments", sAttachmentId);
		assertRelatedTabLists(IssueAttachments.class, "AttachmentId", sAttachmentId, false);
	}

	/** Two contacts added to the setUp issue with the new-contact page: the related tab's e-mail link holds both addresses. */
	public void testEmailContactsLinkOnRelatedTab() throws Exception {
		// Both addresses include the time in milliseconds and start with different words, so they
		// differ from each other and from earlier runs.
		String[] asEmails = { "first" + System.currentTimeMillis() + "@example.com", "second" + System.currentTimeMillis() + "@example.com" };
		for (String sEmail : asEmails) {
			WebForm form = PageForms.formWithButton(PageForms.open("/Contacts/AddContactF.xml?IssueId=" + m_iIssueId), "ktButtonApply");
			form.setParameter("FirstName", "Mailed");
			// The last name is set to the address so each contact's name is unique.
			form.setParameter("LastName", sEmail);
			form.setParameter("Email", sEmail);
			PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Issues/IssueF.xml");
		}
		// The link is found by its text; its URL must start with mailto: and contain each address.
		String sMailTo = PageForms.open("/Issues/IssueF_RelatedTab.xml?IssueId=" + m_iIssueId).getLinkWith("E-mail the contacts").getURLString();
		assertTrue(sMailTo, sMailTo.startsWith("mailto:"));
		for (String sEmail : asEmails)
			assertTrue(sMailTo, sMailTo.contains(java.net.URLEncoder.encode(sEmail, "UTF-8")));
	}

	/** Downloads the second of two uploaded attachments, picked by its file name on the related tab. */
	public void testDownloadAttachmentPickedOnRelatedTab() throws Exception {
		// Two attachments are uploaded so that the one downloaded must be picked by name.
		uploadAttachmentWithPageForm("First.txt", "first attachment");
		uploadAttachmentWithPageForm("Second.txt", "second attachment");
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_RelatedTab.xml?IssueId=" + m_iIssueId), "ktButtonDownload");
		// getOptions gives the shown labels and getOptionValues the values in the same order, so
		// the label's index gives the attachment's id.
		form.setParameter("AttachmentId", form.getOptionValues("AttachmentId")[java.util.Arrays.asList(form.getOptions("AttachmentId")).indexOf("Second.txt")]);
		// The download response must equal the uploaded content exactly.
		assertEquals("second attachment", PageForms.submit(form, "ktButtonDownload").getText());
	}

	/** The related tab lists an issue related through another one, but offers only the direct relation for deletion. */
	public void testOnlyDirectRelationsOfferedForDeletionOnRelatedTab() throws Exception {
		// Builds a chain: setUp issue to the direct issue, then the direct issue to the indirect
		// one.
		String sDirectId = String.valueOf(Utils.createIssueAndReturnItsId(m_iComponentId));
		String sIndirectId = String.valueOf(Utils.createIssueAndReturnItsId(m_iComponentId));
		relateWithPageForm(m_iIssueId, sDirectId);
		// The second relation starts from the direct issue, not from the setUp issue.
		relateWithPageForm(Integer.parseInt(sDirectId), sIndirectId);
		assertRelatedTabLists(RelatedIssues.class, "IssueId", sIndirectId, true);
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_RelatedTab.xml?IssueId=" + m_iIssueId), "ktButtonDeleteSelectedRelatedIssues");
		// Comparing whole lists requires exactly one deletion option, the direct issue.
		assertEquals(java.util.Arrays.asList(sDirectId), java.util.Arrays.asList(form.getOptionValues("ktSel")));
	}

	/** A topic with a version that hides the fixed-in fields: the issue page shows the reported-in ones only, and Apply works. */
	public void testFixedInFieldsHiddenForTopicThatHidesThem() throws Exception {
		// Adds a version to the setUp topic, then turns off its fixed-in display in the topic
		// configuration.
		WebForm form = PageForms.formWithButton(PageForms.open("/Topics/AddVersionF.xml?ComponentId=" + m_iComponentId), "ktButtonApply");
		form.setParameter("Version", "1.0");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Topics/TopicF.xml");
		form = PageForms.formWithButton(PageForms.open("/Topics/ConfigureF.xml?ComponentId=" + m_iComponentId), "ktButtonDisplayReportedFixedIn");
		form.setCheckbox("DisplayFixedIn", false);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonDisplayReportedFixedIn"), "/Topics/TopicF.xml");

		form = PageForms.formWithButton(PageForms.open("/Issues/IssueF.xml?IssueId=" + m_iIssueId), "ktButtonApply");
		// The issue form must still carry both reported-in fields and neither fixed-in field.
		assertTrue("Reported-in shown", form.hasParameterNamed("ComponentVersionId") && form.hasParameterNamed("ComponentBuild"));
		assertFalse("Fixed-in hidden", form.hasParameterNamed("FixedInComponentVersionId") || form.hasParameterNamed("FixedInComponentBuild"));
		form.setParameter("ComponentBuild", "Build 7");
		// Apply must still work with the fixed-in fields absent, and the build is read back from
		// the issue record.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Issues/IssueF.xml");
		assertEquals("Build 7", getIssueItem("ComponentBuild"));
	}

	/** Moving the issue to another topic and into a state in one Apply asks for a comment when the new topic's state prompts for one, though the old topic's does not. */
	public void testTopicAndStateChangedTogetherPromptForCommentOfNewTopic() throws Exception {
		// A second component is the topic the issue moves to; its configuration is left as
		// created.
		int iOtherComponentId = Utils.createUniqueComponentAndReturnItsId();
		WebForm form = PageForms.formWithButton(PageForms.open("/Topics/ConfigureF.xml?ComponentId=" + m_iComponentId), "ktButtonAutomaticIssueTaskSetAddition");
		// PromptForComment_1 is unchecked on the setUp topic's configuration, and state 1 is
		// picked below.
		form.setCheckbox("PromptForComment_1", false);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonAutomaticIssueTaskSetAddition"), "/Topics/ConfigureF.xml");

		form = PageForms.formWithButton(PageForms.open("/Issues/IssueF.xml?IssueId=" + m_iIssueId), "ktButtonApply");
		PageForms.pick(form, "ComponentId", String.valueOf(iOtherComponentId));
		PageForms.pick(form, "State", "1");
		// Changing topic and state in one Apply must lead to the add-comment page.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Issues/AddCommentF.xml");
	}

	/** With a name filter in force, the add-contact page offers the matching contact that is not on the issue, not the one that is. */
	public void testAddContactPageFilteredByNameOffersNoContactOfTheIssue() throws Exception {
		// Both contacts share one unique first name. The first is created from the issue, so it is
		// attached; the second comes from the plain contacts page.
		String sName = "Filtered" + System.currentTimeMillis();
		WebForm form = PageForms.formWithButton(PageForms.open("/Contacts/AddContactF.xml?IssueId=" + m_iIssueId), "ktButtonApply");
		form.setParameter("FirstName", sName);
		form.setParameter("LastName", "OnIssue");
		// Creating a contact with an IssueId returns to the issue page; without one, the next
		// creation returns to the contacts list.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Issues/IssueF.xml");
		form = PageForms.formWithButton(PageForms.open("/Contacts/AddContactF.xml"), "ktButtonApply");
		form.setParameter("FirstName", sName);
		form.setParameter("LastName", "NotOnIssue");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Contacts/ContactsF.xml");

		form = PageForms.formWithButton(PageForms.open("/Issues/AddContactToIssueF.xml?IssueId=" + m_iIssueId), "ktButtonFilter");
		form.setParameter("ktFilterName", sName);
		WebResponse page = PageForms.submit(form, "ktButtonFilter");
		PageForms.assertAtPage(page, "/Issues/AddContactToIssueF.xml");
		form = PageForms.formWithButton(page, "ktButtonAddSelectedContacts");
		// The option labels are first and last name joined by a space, and only the contact not on
		// the issue may appear.
		assertEquals(java.util.Arrays.asList(sName + " NotOnIssue"), java.util.Arrays.asList(form.getOptions("ktSel")));
		// Clears the stored name filter after the check.
		form.setParameter("ktFilterName", "");
		PageForms.submit(form, "ktButtonFilter");
	}

	/** Uploads a text file to the setUp issue with the add-attachment page's form. */
	private void uploadAttachmentWithPageForm(String sFileName, String sContent) throws Exception {
		// Uploads the text through HttpUnit's file spec, as text/plain, with the bytes from
		// getBytes in the platform's default charset.
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/AddAttachmentF.xml?IssueId=" + m_iIssueId), "ktButtonApply");
		form.setParameter("File", new UploadFileSpec[] { new UploadFileSpec(sFileName, new ByteArrayInputStream(sContent.getBytes()), "text/plain") });
		form.setParameter("Description", "IssueTest attachment");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Issues/IssueF.xml");
	}

	/** Relates the issue to another one with the add-related-issue page's form. */
	private void relateWithPageForm(int iIssueId, String sRelatedIssueId) throws Exception {
		// Sends a single related id with the i prefix that the add-related form expects.
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/AddRelatedIssueF.xml?IssueId=" + iIssueId), "ktButtonAdd");
		form.setParameter("RelatedIssueId", "i" + sRelatedIssueId);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonAdd"), "/Issues/IssueF.xml");
	}

	/**
	 * The tasks tab's completed-state filter and the add-contact and contacts pages' name filters show the filter in
	 * force, opened again after Filter and after a new log-on.
	 */
	public void testFiltersShownOnTasksTabAndContactPages() throws Exception {
		// Each row gives a page, its filter field and the value to set.
		final String[][] asFilters = {
			{ "/Issues/IssueF_TasksTab.xml?IssueId=" + m_iIssueId, "ktFilterCompletedState", "0" },
			{ "/Issues/AddContactToIssueF.xml?IssueId=" + m_iIssueId, "ktFilterName", "Smith" },
			{ "/Contacts/ContactsF.xml", "ktFilterName", "Smith" } };
		// The finally block empties every filter even when an assertion fails.
		try {
			for (String[] asFilter : asFilters) {
				filterWithPageForm(asFilter[0], asFilter[1], asFilter[2]);
				// Each filter must be shown again when its page is reopened after Filter.
				assertEquals(asFilter[0], asFilter[2], PageForms.formWithButton(PageForms.open(asFilter[0]), "ktButtonFilter").getParameterValue(asFilter[1]));
			}
			// Logs the shared conversation off and on again as the admin account; the filters must
			// survive this.
			Utils.logOff(Utils.WEB_CONVERSATION);
			assertTrue(Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin"));
			for (String[] asFilter : asFilters)
				assertEquals(asFilter[0], asFilter[2], PageForms.formWithButton(PageForms.open(asFilter[0]), "ktButtonFilter").getParameterValue(asFilter[1]));
		} finally {
			for (String[] asFilter : asFilters)
				filterWithPageForm(asFilter[0], asFilter[1], "");
		}
	}

	/** Submits the page's Filter form with the value. */
	private void filterWithPageForm(String sPage, String sName, String sValue) throws Exception {
		// Finds the form holding the Filter button on the page, sets one field and submits it,
		// without checking the page returned.
		WebForm form = PageForms.formWithButton(PageForms.open(sPage), "ktButtonFilter");
		form.setParameter(sName, sValue);
		PageForms.submit(form, "ktButtonFilter");
	}

	/** Adds the contact to the setUp issue, picked on the add-contact page (opened with its name filter, kept per user, emptied). */
	private void addContactWithPageForm(String sContactId) throws Exception {
		// The page is opened with an empty name filter so the contact can be picked even if an
		// earlier filter would hide it.
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/AddContactToIssueF.xml?ktFilterName=&IssueId=" + m_iIssueId), "ktButtonAddSelectedContacts");
		PageForms.pick(form, "ktSel", sContactId);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonAddSelectedContacts"), "/Issues/IssueF.xml");
	}

	/** Picks the id in the related tab's form with the button and submits it. */
	private void deleteSelectedOnRelatedTab(String sButton, String sId) throws Exception {
		// Picks the id in the ktSel field of the form holding the given button, then expects a
		// return to the issue page.
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_RelatedTab.xml?IssueId=" + m_iIssueId), sButton);
		PageForms.pick(form, "ktSel", sId);
		PageForms.assertAtPage(PageForms.submit(form, sButton), "/Issues/IssueF.xml");
	}

	/** Asserts whether the setUp issue's related tab lists the id in the recordset. */
	private void assertRelatedTabLists(Class<?> recordset, String sItem, String sId, boolean bListed) throws Exception {
		// The XPath matches a row holding the single item with that value, for example ContactId
		// -1.
		String sXPath = XPathUtilities.getRecordsetXPath(recordset.getName(), java.util.Collections.singletonMap(sItem, sId));
		if (bListed)
			XPathUtilities.assertXPathTrue(getIssuePage("/Issues/IssueF_RelatedTab.xml"), sItem + " " + sId + " should be listed", sXPath);
		else
			XPathUtilities.assertXPathFalse(getIssuePage("/Issues/IssueF_RelatedTab.xml"), sItem + " " + sId + " should not be listed", sXPath);
	}

	/** Opens the act-on-issues page for the setUp issue with the "Act on issues" button of its topic page. */
	private WebResponse openActOnIssuesPage() throws Exception {
		// The setUp issue is picked on its topic page, whose Act on issues button leads to the
		// act-on-issues page.
		WebForm form = PageForms.formWithButton(PageForms.open("/Topics/TopicF.xml?ComponentId=" + m_iComponentId), "ktButtonActOnIssues");
		form.setParameter("ktSel", String.valueOf(m_iIssueId));
		WebResponse page = PageForms.submit(form, "ktButtonActOnIssues");
		PageForms.assertAtPage(page, "/Issues/ActOnIssuesF.xml");
		return page;
	}

	/** Adds the setUp issue to a new milestone of a new active project and gives the milestone's id. */
	private int addIssueToNewMilestone() throws Exception {
		// A new project with its default milestones removed gets one new milestone, and the setUp
		// issue is added to it.
		int iMilestoneId = Utils.createUniqueMilestoneAndReturnItsId(Utils.createProjectDeletingDefaultMilestones(true));
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(iMilestoneId, m_iIssueId);
		return iMilestoneId;
	}

	/** Asserts the setUp issue's priority in the milestone, as its schedule tab lists it. */
	private void assertPriorityInMilestone(int iMilestoneId, String sPriority) throws Exception {
		// Both items must appear in one row of the schedule tab's IssueProjectPlanMilestoneList
		// recordset.
		HashMap<String, String> mapItems = new HashMap<String, String>();
		mapItems.put("MilestoneId", String.valueOf(iMilestoneId));
		mapItems.put("IssuePriorityInMilestone", sPriority);
		XPathUtilities.assertXPathTrue(getIssuePage("/Issues/IssueF_ScheduleTab.xml"), "The issue should have the priority in the milestone.",
				XPathUtilities.getRecordsetXPath(IssueProjectPlanMilestoneList.class.getName(), mapItems));
	}

	/** The page (debug XML) of the setUp issue. */
	private Document getIssuePage(String sPath) throws Exception {
		// Sends a GET for the given page with the setUp issue's id and parses the response into a
		// DOM.
		WebRequest webRequest = HttpUnitUtilities.createGetRequest(Utils.getURL(sPath));
		webRequest.setParameter("IssueId", String.valueOf(m_iIssueId));
		return HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);
	}

	/** An item of the setUp issue's Issue record. */
	private String getIssueItem(String sItemName) throws Exception {
		// Reads the named item from the Issue record on the issue page.
		return XPathUtilities.getNodeValueAsString(getIssuePage("/Issues/IssueF.xml"), XPathUtilities.getRecordItemXPath(Issue.class.getName(), sItemName));
	}
}
