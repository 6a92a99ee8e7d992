/*
 * Exercises the project plan, milestone and issue placement pages of the web application over
 * HTTP, using the session that suite() opens on the shared Utils.WEB_CONVERSATION. setUp builds
 * fresh data for each test: a component with one issue, a project with three milestones whose
 * first holds that issue, and a second project with one milestone. Each test drives pages either
 * with hand-built requests that carry the form's kt parameters, or with the real page forms found
 * through PageForms. It then checks the outcome by reading page XML with XPath, or by reading form
 * values from a reopened page. The private helpers hold the steps several tests share, such as
 * filtering milestone 1's issue list or checking which milestone holds the setUp issue.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.xmlgen.component.Component;
import com.valdalor.webapp.ketura.xmlgen.milestone.IssueList;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanCurrentMilestone;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanList;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanUserActivityTotal;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.GregorianCalendar;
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

public class ProjectPlanTest extends TestCase {

	/**
	 * Ids created in setUp. JUnit 3 builds a new instance for each test method, so each field
	 * starts at 0, which setUp asserts before assigning it.
	 */
	private int m_iComponentId;
	private int m_iIssueId;
	/**
	 * Project 1 owns milestones 1 to 3, and milestone 1 holds the setUp issue.
	 */
	private int m_iProjectId;
	private int m_iMilestoneId1;
	private int m_iMilestoneId2;
	private int m_iMilestoneId3;
	/**
	 * Project 2 owns only milestone 4, so deleting it in testUpdateMilestoneForNewIssues leaves
	 * project 1 untouched.
	 */
	private int m_iProjectId2;
	private int m_iMilestoneId4;

	/**
	 * Logs on once, before any test runs, so every request made through Utils.WEB_CONVERSATION
	 * carries that session. A failed log-on fails here instead of in each test. The TestSuite
	 * built from the class gives one instance per test method, and setUp runs for each.
	 */
	public static Test suite() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
		
		// Log on to the web application to get a session ID
		if(Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin") == false)
			Assert.fail("Unable to log onto web application.");

		// Run all the tests
		final TestSuite test = new TestSuite("ProjectPlanTest");
		test.addTest(new TestSuite(ProjectPlanTest.class));
		return test;
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		// Create a component and issue for testing
		Assert.assertTrue(this.m_iComponentId == 0);
		// Each helper must return a nonzero id, which the next assertion checks; zero is only what
		// an unset field holds.
		this.m_iComponentId = Utils.createUniqueComponentAndReturnItsId();
		Assert.assertTrue(this.m_iComponentId != 0);
		Assert.assertTrue(this.m_iIssueId == 0);
		this.m_iIssueId = Utils.createIssueAndReturnItsId(this.m_iComponentId);
		Assert.assertTrue(this.m_iIssueId != 0);

		// Project setup: Create a project without its default milestones, and three
		// milestones in that project.
		Assert.assertTrue(this.m_iProjectId == 0);
		// true here, against the false that createInactiveProjectWithTheIssue passes for its
		// inactive project; the placement tests treat this project as the active one.
		this.m_iProjectId = Utils.createProjectDeletingDefaultMilestones(true);
		Assert.assertTrue(this.m_iProjectId != 0);
		Assert.assertTrue(this.m_iMilestoneId1 == 0);
		// Milestones are created in the order 1, 2, 3. testMoveMilestonesDown and
		// testDeleteMilestone rely on that order for their expected results.
		this.m_iMilestoneId1 = Utils.createUniqueMilestoneAndReturnItsId(this.m_iProjectId);
		Assert.assertTrue(this.m_iMilestoneId1 != 0);
		Assert.assertTrue(this.m_iMilestoneId2 == 0);
		this.m_iMilestoneId2 = Utils.createUniqueMilestoneAndReturnItsId(this.m_iProjectId);
		Assert.assertTrue(this.m_iMilestoneId2 != 0);
		Assert.assertTrue(this.m_iMilestoneId3 == 0);
		this.m_iMilestoneId3 = Utils.createUniqueMilestoneAndReturnItsId(this.m_iProjectId);
		Assert.assertTrue(this.m_iMilestoneId3 != 0);

		// Add issue to Milestone 1.
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(this.m_iMilestoneId1, this.m_iIssueId);

		// Create another project and a milestone for that project
		Assert.assertTrue(this.m_iProjectId2 == 0);
		// A second project whose only milestone, 4, becomes the target for a topic's new issues in
		// testUpdateMilestoneForNewIssues before this project is deleted.
		this.m_iProjectId2 = Utils.createProjectDeletingDefaultMilestones(true);
		Assert.assertTrue(this.m_iProjectId2 != 0);
		Assert.assertTrue(this.m_iMilestoneId4 == 0);
		this.m_iMilestoneId4 = Utils.createUniqueMilestoneAndReturnItsId(this.m_iProjectId2);
		Assert.assertTrue(this.m_iMilestoneId4 != 0);
	}

	/**
	 * Sets a new topic to add its new issues to milestone 4, then deletes project 2, which owns
	 * that milestone. It then requires the topic's configuration page to still serve the component
	 * record, so a topic pointing at a deleted project's milestone must not break its page.
	 */
	public void testUpdateMilestoneForNewIssues() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
		// The timestamp suffix keeps the component's name and description unique between runs.
		String iUniqueIndex = String.valueOf(System.currentTimeMillis());
		
		// Create a page request to create the initial topic, assigning new issues to "Milestone 4"
		int iTestComponentId = Utils.createComponentAndReturnItsId("Test_Name_"+iUniqueIndex, "Test_Description_"+iUniqueIndex, "");
		WebRequest ncSaveTopic = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/ConfigureTopicFR.srv"));
		HttpUnitUtilities.setFormAction(ncSaveTopic, "ktButtonApply");
		ncSaveTopic.setParameter("ComponentId", String.valueOf(iTestComponentId));
		ncSaveTopic.setParameter("Name", "Test_Name_"+iUniqueIndex);
		ncSaveTopic.setParameter("Description", "Test_Description_"+iUniqueIndex);
		ncSaveTopic.setParameter("ktOrigName", "Test_Name_"+iUniqueIndex);
		ncSaveTopic.setParameter("ktOrigDescription", "Test_Description_"+iUniqueIndex);
		ncSaveTopic.setParameter("AddNewIssuesToMilestone", String.valueOf(this.m_iMilestoneId4));
		// The ktOrig parameters carry the values the form was shown with. An empty original
		// against milestone 4 sends the milestone setting as a change.
		ncSaveTopic.setParameter("ktOrigAddNewIssuesToMilestone", "");
		ncSaveTopic.setParameter("ktFormId", "");
		// This response is not checked; only the page fetched after the deletion is.
		HttpUnitUtilities.getResponseAsXMLDOM(ncSaveTopic, Utils.WEB_CONVERSATION);

		// Delete the project that owns "Milestone 4"
		WebRequest ncDeleteProject = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectsFR.srv"));
		HttpUnitUtilities.setFormAction(ncDeleteProject, "ktButtonDeleteSelected");
		ncDeleteProject.setParameter("ktFormId", "");
		// ktSel holds the ids of the selected rows; only project 2 is selected.
		ncDeleteProject.setParameter("ktSel", new String[] { Integer.toString(this.m_iProjectId2) });
		HttpUnitUtilities.getResponseAsXMLDOM(ncDeleteProject, Utils.WEB_CONVERSATION);

		// Check that the topic configuration page still shows the component
		WebRequest ncQueryProjectPlan = HttpUnitUtilities.createPostRequest(Utils.getURL("/Topics/ConfigureF.xml"));
		ncQueryProjectPlan.setParameter("ComponentId", Integer.toString(iTestComponentId));
		Document xdResponse = HttpUnitUtilities.getResponseAsXMLDOM(ncQueryProjectPlan, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(xdResponse);
		HashMap htParams = new HashMap(2);
		htParams.put("ComponentId", Integer.toString(iTestComponentId));
		// The XPath built from the map requires a Component record whose ComponentId item equals
		// the new topic's id.
		XPathUtilities.assertXPathTrue(xdResponse, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordXPath(Component.class.getName(), htParams));

	}
	
	/**
	 * Duplicates project 1 through the projects list's selection. It then requires the projects
	 * tab to list a ProjectPlanList record with project 1's id.
	 */
	public void testDuplicateProjectPlan() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
		// Set up the request parameters, a duplicate request, and the search parameters
		WebRequest duplicateProjectRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectsFR.srv"));
		HttpUnitUtilities.setFormAction(duplicateProjectRequest, "ktButtonDuplicateSelected");
		duplicateProjectRequest.setParameter("ktSel", Integer.toString(this.m_iProjectId));
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(duplicateProjectRequest, Utils.WEB_CONVERSATION));

		Document xdProjects = HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectsF_ProjectsTab.xml")), Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(xdProjects);
		HashMap htParams = new HashMap(2);
		htParams.put("ProjectPlanId", Integer.toString(this.m_iProjectId));
		XPathUtilities.assertXPathTrue(xdProjects, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(ProjectPlanList.class.getName(), htParams));
	}
	
	/**
	 * Creates an active project with a timestamped name, then finds it on the projects tab by its
	 * name and its activity.
	 */
	public void testCreateProjectPlan() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
		// Set up the request parameters and the search parameters
		WebRequest createProjectRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Projects/AddProjectFR.srv"));
		HttpUnitUtilities.setFormAction(createProjectRequest, "ktButtonApply");
		String sProjectName = "Test_project_" + System.currentTimeMillis();
		createProjectRequest.setParameter("Name", sProjectName);
		createProjectRequest.setParameter("StartDate", "24-Feb-2005");
		// The form sends Active as 1, while the list reports it as the text true, which is the
		// value the search map expects.
		createProjectRequest.setParameter("Active", "1");
		createProjectRequest.setParameter("ktFormId", "");
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(createProjectRequest, Utils.WEB_CONVERSATION));

		Document xdProjects = HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createPostRequest(Utils.getURL("/Projects/ProjectsF_ProjectsTab.xml")), Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(xdProjects);
		HashMap htParams = new HashMap(1);
		htParams.put("Name", sProjectName);
		htParams.put("Active", "true");
		XPathUtilities.assertXPathTrue(xdProjects, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(ProjectPlanList.class.getName(), htParams));
	}

	/**
	 * Moves milestones 1 and 2 down one place each. From the setUp order 1, 2, 3 this gives 3, 1,
	 * 2, so the first ProjectPlanMilestones record must be milestone 3. Only that first record is
	 * checked.
	 */
	public void testMoveMilestonesDown() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
		WebRequest moveMilestoneDownRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectFR.srv"));
		HttpUnitUtilities.setFormAction(moveMilestoneDownRequest, "ktButtonMoveDown");
		moveMilestoneDownRequest.setParameter("ktSel", new String[] {Integer.toString(this.m_iMilestoneId1), Integer.toString(this.m_iMilestoneId2)});
		moveMilestoneDownRequest.setParameter("ProjectPlanId", String.valueOf(this.m_iProjectId));
		moveMilestoneDownRequest.setParameter("ktFormId", "");
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(moveMilestoneDownRequest, Utils.WEB_CONVERSATION));

		WebRequest milestonesTabRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectF_MilestonesTab.xml"));
		milestonesTabRequest.setParameter("ProjectPlanId", String.valueOf(this.m_iProjectId));
		Document xdMilestones = HttpUnitUtilities.getResponseAsXMLDOM(milestonesTabRequest, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(xdMilestones);

		XPathUtilities.assertXPathTrue(xdMilestones, "A recordset with appropriate items and values should exist.", "/dx:article/kt:data/kt:recordset[@id='com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanMilestones']/kt:record[1]/kt:item[@name='MilestoneId'][text()='" + Integer.toString(this.m_iMilestoneId3) + "']");
	}

	/**
	 * Makes milestone 1 current, then submits Set as current with an empty
	 * CurrentMilestoneIdForProject against an original of milestone 1, which clears the project's
	 * current milestone. The milestones tab must then show the CurrentMilestoneId item with no
	 * text.
	 */
	public void testUnsetMilestonesAsCurrent() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
		// Set the current milestone to Milestone 1.
		Utils.setMilestoneAsCurrent(this.m_iProjectId, this.m_iMilestoneId1);
		
		WebRequest unsetCurrentMilestoneRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectFR.srv"));
		HttpUnitUtilities.setFormAction(unsetCurrentMilestoneRequest, "ktButtonSetAsCurrent");
		unsetCurrentMilestoneRequest.setParameter("ktOrigCurrentMilestoneIdForProject", String.valueOf(this.m_iMilestoneId1));
		unsetCurrentMilestoneRequest.setParameter("ProjectPlanId", String.valueOf(this.m_iProjectId));
		unsetCurrentMilestoneRequest.setParameter("ktFormId", "");
		unsetCurrentMilestoneRequest.setParameter("CurrentMilestoneIdForProject", "");
		unsetCurrentMilestoneRequest.setParameter("ReferrerURI", "/Ketura/Projects/ProjectF.xml");
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(unsetCurrentMilestoneRequest, Utils.WEB_CONVERSATION));
		
		WebRequest milestonesTabRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectF_MilestonesTab.xml"));
		milestonesTabRequest.setParameter("ProjectPlanId", String.valueOf(this.m_iProjectId));
		Document xdMilestones = HttpUnitUtilities.getResponseAsXMLDOM(milestonesTabRequest, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(xdMilestones);

		XPathUtilities.assertXPathIsNotTextNode(xdMilestones, "A text node should not exist for the current milestone id", XPathUtilities.getRecordItemXPath(ProjectPlanCurrentMilestone.class.getName(), "CurrentMilestoneId"));
	}

	/**
	 * Makes milestone 3 current and deletes it. The project's current milestone is then expected
	 * to be milestone 2, the milestone created just before it.
	 */
	public void testDeleteMilestone() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
		// Set the current milestone to Milestone 3.
		Utils.setMilestoneAsCurrent(this.m_iProjectId, this.m_iMilestoneId3);
		
		WebRequest deleteMilestoneRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectFR.srv"));
		HttpUnitUtilities.setFormAction(deleteMilestoneRequest, "ktButtonDeleteSelected");
		deleteMilestoneRequest.setParameter("ktSel", new String[] { Integer.toString(this.m_iMilestoneId3) });
		deleteMilestoneRequest.setParameter("CurrentMilestoneIdOrig", String.valueOf(this.m_iMilestoneId1));
		deleteMilestoneRequest.setParameter("ProjectPlanId", String.valueOf(this.m_iProjectId));
		deleteMilestoneRequest.setParameter("ktFormId", "");
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(deleteMilestoneRequest, Utils.WEB_CONVERSATION));
		
		WebRequest milestonesRequest = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectF_MilestonesTab.xml"));
		milestonesRequest.setParameter("ProjectPlanId", String.valueOf(this.m_iProjectId));
		Document xdMilestones = HttpUnitUtilities.getResponseAsXMLDOM(milestonesRequest, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(xdMilestones);

		HashMap htParams = new HashMap();
		htParams.put("CurrentMilestoneId", String.valueOf(this.m_iMilestoneId2));
		XPathUtilities.assertXPathTrue(xdMilestones, "A record with appropriate items and values should exist.", XPathUtilities.getRecordXPath(ProjectPlanCurrentMilestone.class.getName(), htParams));
	}

	/**
	 * Only checks that the page for adding an issue to milestone 2 is served at its own URI.
	 */
	public void testAddIssueToMilestonePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		WebRequest addIssueToMilestoneRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/AddIssueF.xml"));
		addIssueToMilestoneRequest.setParameter("MilestoneId", String.valueOf(this.m_iMilestoneId2));

		Document xdAddIssueToMilestoneResponse = HttpUnitUtilities.getResponseAsXMLDOM(addIssueToMilestoneRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(xdAddIssueToMilestoneResponse, "/Milestones/AddIssueF.xml");
	}

	/**
	 * Only checks that the page for adding a milestone to project 1 is served at its own URI.
	 */
	public void testAddMilestonePage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		WebRequest addMilestoneRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/AddMilestoneF.xml"));
		addMilestoneRequest.setParameter("ProjectPlanId", String.valueOf(this.m_iProjectId));

		Document xdAddMilestoneResponse = HttpUnitUtilities.getResponseAsXMLDOM(addMilestoneRequest, Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(xdAddMilestoneResponse, "/Milestones/AddMilestoneF.xml");
	}

	/**
	 * Only checks that the add project page is served at its own URI.
	 */
	public void testAddProjectPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		Document xdAddMilestoneResponse = HttpUnitUtilities.getResponseAsXMLDOM(HttpUnitUtilities.createPostRequest(Utils.getURL("/Projects/AddProjectF.xml")), Utils.WEB_CONVERSATION);
		Utils.assertThatDocumentIsPageAtURI(xdAddMilestoneResponse, "/Projects/AddProjectF.xml");
	}

	/**
	 * Making a project active whose issue is in another active project: the resolution page asks per
	 * issue; "move to this project" takes the issue out of the other project.
	 */
	public void testMakeProjectActiveMovingConflictingIssueIntoIt() throws Exception {
		// The issue now sits in milestone 1 of the active project and in a milestone of an
		// inactive one, so activating the latter raises a placement conflict.
		int iMilestoneId = createInactiveProjectWithTheIssue();
		WebForm form = PageForms.formWithButton(makeProjectOfMilestoneActive(iMilestoneId), "ktButtonApplyIssuePlacement");
		// Each conflicting issue has a field named Issue_ followed by its id. MoveToThisProject
		// takes the issue out of milestone 1.
		form.setParameter("Issue_" + this.m_iIssueId, "MoveToThisProject");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApplyIssuePlacement"), "/Projects/ProjectF.xml");
		// The issue must end in the newly activated project's milestone and no longer in milestone
		// 1.
		assertIssueInMilestone(true, iMilestoneId);
		assertIssueInMilestone(false, this.m_iMilestoneId1);
	}

	/** The same with the issue kept in the active project, so no issue leaves an active project. */
	public void testMakeProjectActiveKeepingConflictingIssueInActiveProject() throws Exception {
		int iMilestoneId = createInactiveProjectWithTheIssue();
		WebForm form = PageForms.formWithButton(makeProjectOfMilestoneActive(iMilestoneId), "ktButtonApplyIssuePlacement");
		// KeepWithinActiveProject leaves the issue in milestone 1 and takes it out of the newly
		// activated project's milestone, as the two checks below require.
		form.setParameter("Issue_" + this.m_iIssueId, "KeepWithinActiveProject");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApplyIssuePlacement"), "/Projects/ProjectF.xml");
		assertIssueInMilestone(true, this.m_iMilestoneId1);
		assertIssueInMilestone(false, iMilestoneId);
	}

	/** Adding an issue of milestone 1 to milestone 2 asks per issue; "leave" leaves it where it is. */
	public void testAddIssueInAnotherMilestoneLeavingItThere() throws Exception {
		// Milestone 2's add page. Adding the setUp issue, which milestone 1 already holds, leads
		// to the placement page instead of adding it straight away.
		WebForm form = PageForms.formWithButton(PageForms.open("/Milestones/AddIssueF.xml?MilestoneId=" + this.m_iMilestoneId2), "ktButtonAdd");
		form.setParameter("IssueIdsString", Integer.toString(this.m_iIssueId));
		form = PageForms.formWithButton(PageForms.submit(form, "ktButtonAdd"), "ktButtonApplyIssuePlacement");
		form.setParameter("Issue_" + this.m_iIssueId, "Leave");
		// Leave lands on the milestone page, with the issue still in milestone 1 and not in
		// milestone 2.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApplyIssuePlacement"), "/Milestones/MilestoneF.xml");
		assertIssueInMilestone(true, this.m_iMilestoneId1);
		assertIssueInMilestone(false, this.m_iMilestoneId2);
	}

	/** A milestone whose work is scheduled (a task and the next working day's allocation) takes its calculated date as desired date. */
	public void testSetDesiredDateToCalculatedDate() throws Exception {
		// A one-hour task on the setUp issue, which milestone 1 holds; the same 1000 is passed to
		// distributeUnallocatedAllocation below.
		Utils.createTaskAndReturnItsId(this.m_iIssueId, 1000, "1h");
		GregorianCalendar nextWorkingDay = DateUtils.getNewApplicationGregorianCalendar();
		// The do-while always moves at least one day, so today is never chosen, and then steps
		// past Saturday and Sunday. From a Friday it goes to Saturday, then Sunday, and stops on
		// Monday; from a Tuesday it stops on Wednesday.
		do {
			nextWorkingDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
		} while (nextWorkingDay.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY
				|| nextWorkingDay.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY);
		// Places the task's unallocated work in project 1 on that day, which gives milestone 1 a
		// calculated date the test expects to be that day.
		Utils.distributeUnallocatedAllocation("1000", nextWorkingDay, Integer.toString(this.m_iProjectId));
		WebForm form = PageForms.formWithButton(PageForms.open("/Projects/ProjectF_MilestonesTab.xml?ProjectPlanId=" + this.m_iProjectId), "ktButtonSetDesiredDateToCalculatedDate");
		// Only milestone 1 is selected, so only its desired date should take its calculated date.
		form.setParameter("ktSel", Integer.toString(this.m_iMilestoneId1));
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonSetDesiredDateToCalculatedDate"), "/Projects/ProjectF.xml");

		WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectF_MilestonesTab.xml"));
		request.setParameter("ProjectPlanId", String.valueOf(this.m_iProjectId));
		Document xdMilestones = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
		// Selects the ProjectPlanMilestones record whose MilestoneId item equals milestone 1
		// rather than a fixed position, because the test does not depend on the row order.
		String sMilestone = "/dx:article/kt:data/kt:recordset[@id='com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanMilestones']/kt:record[kt:item[@name='MilestoneId'] = '" + this.m_iMilestoneId1 + "']";
		// Both sides are compared as text in the application's dd-MMM-yyyy form, so the chosen day
		// must match the day part of the desired date exactly.
		Assert.assertEquals(DateUtils.getApplicationSimpleDateFormat("dd-MMM-yyyy").format(nextWorkingDay.getTime()),
				XPathUtilities.getNodeValueAsString(xdMilestones, sMilestone + "/kt:item[@name='CompletionDateDesiredDatePart']"));
	}

	/** Milestone 2, added with commence work Yes and not the current one, shows Yes on its page and is renamed there. */
	public void testRenameMilestoneThatCommencesWorkFromPage() throws Exception {
		// Milestone 2 is not current, and the form is expected to show its CommenceWork as 1, as
		// set when setUp created it.
		String sPage = "/Milestones/MilestoneF.xml?MilestoneId=" + this.m_iMilestoneId2;
		WebForm form = PageForms.formWithButton(PageForms.open(sPage), "ktButtonApply");
		Assert.assertEquals("1", form.getParameterValue("CommenceWork"));
		String sName = "Renamed_milestone_" + System.currentTimeMillis();
		form.setParameter("Name", sName);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Milestones/MilestoneF.xml");
		// Reopens the page, so the name is read from what was stored and not from the submitted
		// form.
		Assert.assertEquals(sName, PageForms.formWithButton(PageForms.open(sPage), "ktButtonApply").getParameterValue("Name"));
	}

	/** The issues tab has a priority per listed issue; one Apply changes the priorities of two issues. */
	public void testApplyPrioritiesOfTwoIssuesFromPage() throws Exception {
		// A second issue in milestone 1, so the issues tab lists two rows, each with an IssueId
		// field and a Priority field.
		int iIssueId2 = Utils.createIssueAndReturnItsId(this.m_iComponentId);
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(this.m_iMilestoneId1, iIssueId2);
		WebForm form = PageForms.formWithButton(PageForms.open("/Milestones/MilestoneF_IssuesTab.xml?MilestoneId=" + this.m_iMilestoneId1), "ktButtonApply");
		// The IssueId values come in the form's row order. Setting Priority as an array assigns 7
		// and 8 in that same order, so row i's issue gets 7 + i, which the loop checks. With fewer
		// than two rows, asIssueIds[1] would throw.
		String[] asIssueIds = form.getParameterValues("IssueId");
		form.setParameter("Priority", new String[] { "7", "8" });
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Milestones/MilestoneF.xml");
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/MilestoneF_IssuesTab.xml"));
		request.setParameter("MilestoneId", Integer.toString(this.m_iMilestoneId1));
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
		// Each check requires an IssueList record that holds both that issue's id and its new
		// priority, for example the first row's issue with priority 7.
		for (int i = 0; i < 2; i++) {
			HashMap<String, String> issue = new HashMap<String, String>(2);
			issue.put("IssueId", asIssueIds[i]);
			issue.put("Priority", Integer.toString(7 + i));
			XPathUtilities.assertXPathTrue(document, "Issue " + asIssueIds[i] + " should have its new priority.", XPathUtilities.getRecordsetXPath(IssueList.class.getName(), issue));
		}
	}

	/** Cancel on the confirmation of an add by id and of an add from the search results returns to the add page; the issues stay where they are. */
	public void testCancelAddIssueConfirmationFromBothAddPaths() throws Exception {
		// Milestone 2's add page, used for both paths. Both added issues sit in milestone 1, so
		// each add asks for confirmation.
		String sAddPage = "/Milestones/AddIssueF.xml?MilestoneId=" + this.m_iMilestoneId2;
		WebForm form = PageForms.formWithButton(PageForms.open(sAddPage), "ktButtonAdd");
		form.setParameter("IssueIdsString", "I" + this.m_iIssueId);
		WebResponse page = cancelAddIssueConfirmation(form, "ktButtonAdd");
		Assert.assertEquals("I" + this.m_iIssueId, PageForms.formWithButton(page, "ktButtonAdd").getParameterValue("IssueIdsString"));
		// A unique word, used for both text arguments of a new issue, so the simple search below
		// can find that issue by it.
		String sWord = "Numbat" + System.currentTimeMillis();
		String sIssueId = Utils.submitRequestToCreateIssueOrTaskSet(sWord, sWord, "0", "0", String.valueOf(this.m_iComponentId), "", "", Utils.NO_CATAGORY);
		// Placing the new issue in milestone 1 makes adding it to milestone 2 a placement
		// conflict, as with the first path.
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(this.m_iMilestoneId1, Integer.parseInt(sIssueId));
		form = PageForms.formWithButton(PageForms.open(sAddPage), "ktButtonDoSimpleSearch");
		form.setParameter("SearchText", sWord);
		form = PageForms.formWithButton(PageForms.submit(form, "ktButtonDoSimpleSearch"), "ktButtonAddSelectedIssues");
		// The ktSel checkboxes carry issue ids as values; only the new issue is ticked.
		form.setCheckbox("ktSel", sIssueId, true);
		cancelAddIssueConfirmation(form, "ktButtonAddSelectedIssues");
		// Neither cancelled add may have moved an issue: the setUp issue and the searched issue
		// must both be absent from milestone 2.
		assertIssueInMilestone(false, this.m_iMilestoneId2);
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/MilestoneF_IssuesTab.xml"));
		request.setParameter("MilestoneId", Integer.toString(this.m_iMilestoneId2));
		HashMap<String, String> issue = new HashMap<String, String>(1);
		issue.put("IssueId", sIssueId);
		XPathUtilities.assertXPathFalse(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), "The searched issue should not be in milestone 2.",
				XPathUtilities.getRecordsetXPath(IssueList.class.getName(), issue));
	}

	/**
	 * Milestone 1 holds the setUp issue (severity 0, its topic) and a second one (severity 1, another topic, a task of a new
	 * user): its issue list is filtered by severity, topic and user and back to all from the milestone page and from its issues
	 * tab; the filter form shows the filter in force, also when the page is opened again.
	 */
	public void testFilterIssueListFromBothMilestonePages() throws Exception {
		// Issue 1 is the setUp issue in the setUp component. Issue 2 is made in a fresh component
		// with a different severity and given a task for a new user, so each filter below
		// separates the two issues.
		String sIssueId1 = Integer.toString(this.m_iIssueId);
		String sIssueId2 = Utils.submitRequestToCreateIssueOrTaskSet("Filtered_" + System.currentTimeMillis(), "Severity 1", "0", "1", String.valueOf(Utils.createUniqueComponentAndReturnItsId()), "", "", Utils.NO_CATAGORY);
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(this.m_iMilestoneId1, Integer.parseInt(sIssueId2));
		String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId("Filter" + System.currentTimeMillis(), Utils.ADMIN_GROUP);
		Utils.createTaskAndReturnItsId(Integer.parseInt(sIssueId2), Integer.parseInt(sUserId));
		try {
			// Each filter is set alone. Severity 1 and the new user keep only issue 2, the setUp
			// component keeps only issue 1, and clearing the user filter brings both back.
			for (String sPage : new String[] { "/Milestones/MilestoneF.xml", "/Milestones/MilestoneF_IssuesTab.xml" }) {
				filterIssueList(sPage, "ktFilterSeverity", "1", sIssueId2);
				filterIssueList(sPage, "ktFilterComponentId", String.valueOf(this.m_iComponentId), sIssueId1);
				filterIssueList(sPage, "ktFilterUserId", sUserId, sIssueId2);
				// An empty value means All for that filter. The listed ids are sorted before the
				// comparison, so both expected ids are given in that sorted order.
				filterIssueList(sPage, "ktFilterUserId", "", sIssueId1, sIssueId2);
			}
		} finally {
			// The page keeps the filter in force on later visits. This call therefore submits the
			// filter form with every field set to All, whether or not an assertion failed, and
			// leaves milestone 1's list unfiltered for the rest of the session.
			filterIssueList("/Milestones/MilestoneF.xml", "ktFilterUserId", "");
		}
	}

	/**
	 * Filters milestone 1's issue list with the filter form of the page by that filter alone (the others set to All): the
	 * milestone page, whose filter form shows the value and whose issue list, also on the page opened again, holds the issues.
	 */
	private void filterIssueList(String sPage, String sFilter, String sValue, String... asIssueIds) throws Exception {
		String sPageOfMilestone = sPage + "?MilestoneId=" + this.m_iMilestoneId1;
		WebForm form = PageForms.formWithButton(PageForms.open(sPageOfMilestone), "ktButtonFilter");
		// Every filter is first set to All, so only the one picked next narrows the list.
		for (String sName : new String[] { "ktFilterState", "ktFilterSeverity", "ktFilterType", "ktFilterComponentId", "ktFilterUserId" })
			form.setParameter(sName, "");
		PageForms.pick(form, sFilter, sValue);
		WebResponse page = PageForms.submit(form, "ktButtonFilter");
		// Both pages post back to the milestone page, which is where filtering lands.
		PageForms.assertAtPage(page, "/Milestones/MilestoneF.xml");
		// With no expected ids, only the submit is made; the final reset in
		// testFilterIssueListFromBothMilestonePages relies on this.
		if (asIssueIds.length == 0)
			return;
		// Checks both the response to the filter and a fresh load of the same page, so the filter
		// must be kept and not only echoed back.
		for (WebResponse shown : new WebResponse[] { page, PageForms.open(sPageOfMilestone) }) {
			Assert.assertEquals("The filter in force", sValue, PageForms.formWithButton(shown, "ktButtonFilter").getParameterValue(sFilter));
			// The issue rows are read as the ktSel options of the form that has Remove selected.
			// They are sorted as strings and compared with the expected ids as lists.
			String[] asListed = PageForms.formWithButton(shown, "ktButtonRemoveSelected").getOptionValues("ktSel");
			java.util.Arrays.sort(asListed);
			Assert.assertEquals(sFilter + "=" + sValue, java.util.Arrays.asList(asIssueIds), java.util.Arrays.asList(asListed));
		}
	}

	/**
	 * The project page's activity is the work done in the range of its activity's dates form (2020: 3 h), or in the period
	 * chosen in the period form of its activity (this month: 2 h) or of its allocation chart (all time: 5 h, where it is left);
	 * a date that is not one in the allocation chart's dates form gives -112.
	 */
	public void testActivityPeriodAppliedOnProjectPage() throws Exception {
		// The work entries below are booked against this task on the setUp issue.
		int iTaskId = Utils.createTaskAndReturnItsId(this.m_iIssueId, 1000);
		Utils.setWorkJournalLockDateToYear2000(1000);
		// The undated entry is the 2 h expected under this month, and the dated one is the 3 h
		// expected within the dates form's range. All time counts both: 2 + 3 = 5.
		Utils.createWorkEntry(iTaskId, 1000, null, "2 h");
		Utils.createWorkEntry(iTaskId, 1000, "15-Jun-2020", "3 h");
		// The activity section's dates form, told apart from its period form by lacking
		// ktDefaultButton.
		WebForm form = projectPageForm("ProjectPlanUserActivityFR.srv", false);
		form.setParameter("ktFilterFromDate", "01-Jan-2020");
		form.setParameter("ktFilterToDate", "31-Dec-2020");
		// A range from the dates form is then shown as the period custom in the activity period
		// form.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonShow"), "/Projects/ProjectF.xml");
		assertActivityTotal("custom", "3");
		form = projectPageForm("ProjectPlanUserActivityFR.srv", true);
		PageForms.pick(form, "ktFilterDuration", "thismonth");
		// The period form is sent through its own request without pressing a button, after its
		// period is picked.
		PageForms.assertAtPage(Utils.WEB_CONVERSATION.getResponse(form.getRequest()), "/Projects/ProjectF.xml");
		assertActivityTotal("thismonth", "2");
		form = projectPageForm("ProjectPlanAllocationChartFR.srv", true);
		PageForms.pick(form, "ktFilterUserId", "1000");
		PageForms.pick(form, "ktFilterDuration", "alltime");
		PageForms.assertAtPage(Utils.WEB_CONVERSATION.getResponse(form.getRequest()), "/Projects/ProjectF.xml");
		// The period picked in the allocation chart's form is expected to show in the activity
		// section too, where all time gives 5.
		assertActivityTotal("alltime", "5");
		form = projectPageForm("ProjectPlanAllocationChartFR.srv", false);
		// A month name that fits no date gives the handler's error page, which must hold -112 as
		// an element's text.
		form.setParameter("ktFilterFromDate", "01-Foo-2020");
		String sError = PageForms.submit(form, "ktButtonShow").getText();
		// The page text is the failure message, so a failing run shows what was served.
		Assert.assertTrue(sError, sError.contains("<h1>Error</h1>") && sError.contains(">-112<"));
	}

	/** The project page's form that posts to the handler: its period form, else its dates form. */
	private WebForm projectPageForm(String sHandler, boolean bPeriodForm) throws Exception {
		// Reloads the project page on each call. Forms are told apart by the handler their action
		// ends with, and by whether they carry ktDefaultButton, which period forms have and dates
		// forms lack.
		for (WebForm form : PageForms.open("/Projects/ProjectF.xml?ProjectPlanId=" + this.m_iProjectId).getForms())
			if (form.getAction().endsWith(sHandler) && form.hasParameterNamed("ktDefaultButton") == bPeriodForm)
				return form;
		// Assert.fail throws, so the return after it only completes the method for Java's
		// definite-return rule.
		Assert.fail("No form posts to " + sHandler);
		return null;
	}

	/** Fails unless the project page's activity period form shows the period and its activity the total work done (hours). */
	private void assertActivityTotal(String sPeriod, String sTotal) throws Exception {
		// The period form must show the period in force, which is custom after a dates form was
		// used.
		Assert.assertEquals(sPeriod, projectPageForm("ProjectPlanUserActivityFR.srv", true).getParameterValue("ktFilterDuration"));
		WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Projects/ProjectF.xml"));
		request.setParameter("ProjectPlanId", String.valueOf(this.m_iProjectId));
		// The TotalUserWorkDone item must equal the total as text, for example 5 after all time.
		XPathUtilities.assertXPathValueEquals(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), "Work done in " + sPeriod, sTotal,
				XPathUtilities.getRecordItemXPath(ProjectPlanUserActivityTotal.class.getName(), "TotalUserWorkDone"));
	}

	/** Submits the add form with that button, which asks for confirmation, and cancels there: the add page. */
	private WebResponse cancelAddIssueConfirmation(WebForm addForm, String sAddButton) throws Exception {
		// The add must answer with the placement page, whose form has the Cancel button. Cancel
		// must then return to the add page, which is returned so callers can check what it shows.
		WebForm form = PageForms.formWithButton(PageForms.submit(addForm, sAddButton), "ktButtonCancelIssuePlacement");
		WebResponse page = PageForms.submit(form, "ktButtonCancelIssuePlacement");
		PageForms.assertAtPage(page, "/Milestones/AddIssueF.xml");
		return page;
	}

	/** An inactive project with a milestone holding the issue (also in milestone 1 of the active project); returns the milestone. */
	private int createInactiveProjectWithTheIssue() throws Exception {
		// false gives a project that is not active, unlike the ones setUp makes. Its new milestone
		// then also holds the setUp issue, which milestone 1 still holds.
		int iMilestoneId = Utils.createUniqueMilestoneAndReturnItsId(Utils.createProjectDeletingDefaultMilestones(false));
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(iMilestoneId, this.m_iIssueId);
		return iMilestoneId;
	}

	/** Ticks Active on the project page of the milestone's project and applies: the conflict resolution page. */
	private WebResponse makeProjectOfMilestoneActive(int iMilestoneId) throws Exception {
		// Reads the milestone's ProjectPlanId from the Milestone record on the milestone page,
		// then opens that project's page and ticks Active. Callers expect the response to be the
		// conflict page and look in it for the placement form.
		WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Milestones/MilestoneF.xml"));
		request.setParameter("MilestoneId", String.valueOf(iMilestoneId));
		String sProjectPlanId = XPathUtilities.getNodeValueAsString(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION),
				XPathUtilities.getRecordItemXPath(com.valdalor.webapp.ketura.xmlgen.milestone.Milestone.class.getName(), "ProjectPlanId"));
		WebForm form = PageForms.formWithButton(PageForms.open("/Projects/ProjectF.xml?ProjectPlanId=" + sProjectPlanId), "ktButtonApply");
		form.setCheckbox("Active", true);
		return PageForms.submit(form, "ktButtonApply");
	}

	/**
	 * Looks for the setUp issue on the milestone's issues tab. With true, an IssueList record with
	 * its id must exist; with false, none may. Only m_iIssueId is checked, never other issues.
	 */
	private void assertIssueInMilestone(boolean bExpected, int iMilestoneId) throws Exception {
		WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/MilestoneF_IssuesTab.xml"));
		request.setParameter("MilestoneId", Integer.toString(iMilestoneId));
		HashMap<String, String> issue = new HashMap<String, String>(1);
		issue.put("IssueId", Integer.toString(this.m_iIssueId));
		String sXPath = XPathUtilities.getRecordsetXPath(IssueList.class.getName(), issue);
		Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
		if (bExpected)
			XPathUtilities.assertXPathTrue(document, "The issue should be in milestone " + iMilestoneId, sXPath);
		else
			XPathUtilities.assertXPathFalse(document, "The issue should not be in milestone " + iMilestoneId, sXPath);
	}
}
