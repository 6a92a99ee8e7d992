/*
 * Integration tests for comparing two milestones and moving issues between them through the web
 * application. setUp builds fresh data for every test: a unique component with one issue, a
 * project, and two milestones, with the issue placed in milestone 1. Tests drive the server either
 * with hand-built POST requests through HttpUnitUtilities or by filling in the pages' own forms
 * through PageForms. Most of them then read the project's milestones tab and check each
 * milestone's TotalIssues through assertTotalIssues. Logon happens once in suite(), and every
 * request shares Utils.WEB_CONVERSATION.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanMilestones;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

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

public class CompareMilestonePageTest extends TestCase
{
	/**
	 * JUnit 3 makes a new instance for each test method, so these ids start at 0 in every setUp;
	 * the zero checks there depend on that.
	 */
	private int m_iComponentId;
	private int m_iIssueId;
	private int m_iProjectId;
	private int m_iMilestoneId1;
	private int m_iMilestoneId2;

	public static Test suite() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException,
			TransformerException
	{
		if (!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin")) Assert.fail("Unable to log onto web application.");

		TestSuite testSuite = new TestSuite(" Compare Milestone Page Test");
		testSuite.addTest(new TestSuite(CompareMilestonePageTest.class));
		return testSuite;
	}

	protected void setUp() throws Exception
	{
		// Each id is asserted to be 0 before it is created and non-zero after, so a helper that
		// returns 0 stops the test in setUp instead of in a later request.
		super.setUp();

		// Create unique component.
		Assert.assertTrue(m_iComponentId == 0);
		m_iComponentId = Utils.createUniqueComponentAndReturnItsId();
		Assert.assertTrue(m_iComponentId != 0);

		// Create issue in the component.
		Assert.assertTrue(m_iIssueId == 0);
		m_iIssueId = Utils.createIssueAndReturnItsId(m_iComponentId);
		Assert.assertTrue(m_iIssueId != 0);

		// Create project.
		Assert.assertTrue(m_iProjectId == 0);
		m_iProjectId = Utils.createProjectDeletingDefaultMilestones(true);
		Assert.assertTrue(m_iProjectId != 0);

		// Create two milestones in the project.
		Assert.assertTrue(m_iMilestoneId1 == 0);
		m_iMilestoneId1 = Utils.createUniqueMilestoneAndReturnItsId(m_iProjectId);
		Assert.assertTrue(m_iMilestoneId1 != 0);
		Assert.assertTrue(m_iMilestoneId2 == 0);
		m_iMilestoneId2 = Utils.createUniqueMilestoneAndReturnItsId(m_iProjectId);
		Assert.assertTrue(m_iMilestoneId2 != 0);

		// Only milestone 1 holds the issue at the start, which is why the move tests expect totals
		// of 0 and 1 once the issue has moved.
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(m_iMilestoneId1, m_iIssueId);
	}

	public void testApplyButtonOfCompareMilestonesForm() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException,
			XPathExpressionException
	{
		// Submit compare milestones request.
		final WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/CompareMilestonesFR.srv"));
		HttpUnitUtilities.setReferrerInfo(request, "/Ketura/Projects/ProjectF.xml", "");
		HttpUnitUtilities.setFormAction(request, "ktButtonApply");
		// The compared milestones go as one comma-separated value; with ids 12 and 13 this sends
		// Milestones=12,13.
		request.setParameter("Milestones", Integer.toString(m_iMilestoneId1) + "," + Integer.toString(m_iMilestoneId2));
		request.setParameter("ProjectPlanId", Integer.toString(m_iProjectId));
		// The value names the source and target milestone as "from:to", so issue 7 moving from 12
		// to 13 sends Issue_7=12:13.
		request.setParameter("Issue_" + m_iIssueId, Integer.toString(m_iMilestoneId1) + ":" + Integer.toString(m_iMilestoneId2));
		request.setParameter("Priority_" + m_iIssueId, Integer.toString(100));
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION));

		// Check the milestones.
		final WebRequest request0 = HttpUnitUtilities.createPostRequest(Utils.getURL("/Projects/ProjectF_MilestonesTab.xml"));
		request0.setParameter("ProjectPlanId", Integer.toString(m_iProjectId));
		final Document doc3 = HttpUnitUtilities.getResponseAsXMLDOM(request0, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(doc3);

		// After the apply, milestone 1 must report 0 issues and milestone 2 must report 1; each
		// map lists the field values that a ProjectPlanMilestones record must carry.
		final HashMap rule1 = new HashMap(2);
		rule1.put("MilestoneId", Integer.toString(m_iMilestoneId1));
		rule1.put("TotalIssues", String.valueOf(0));
		XPathUtilities.assertXPathTrue(doc3, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(ProjectPlanMilestones.class.getName(), rule1));

		final HashMap rule2 = new HashMap(2);
		rule2.put("MilestoneId", Integer.toString(m_iMilestoneId2));
		rule2.put("TotalIssues", String.valueOf(1));
		XPathUtilities.assertXPathTrue(doc3, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(ProjectPlanMilestones.class.getName(), rule2));
	}

	public void testCompareMilestonesPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
	{
		// Only checks that the comparison page itself renders for the two milestones; nothing is
		// changed.
		final WebRequest request1 = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/CompareMilestonesF.srv"));
		request1.setParameter("ProjectPlanId", String.valueOf(m_iProjectId));
		request1.setParameter("Milestones", m_iMilestoneId1 + "," + m_iMilestoneId2);
		Utils.assertThatDocumentIsPageAtURI(HttpUnitUtilities.getResponseAsXMLDOM(request1, Utils.WEB_CONVERSATION), "/Milestones/CompareMilestonesF.srv");
	}

	/** Compare milestones from the project page, move the issue to milestone 2 with the compare page's form. */
	public void testMoveIssueWithCompareMilestonesPage() throws Exception
	{
		// The compare button's form on the milestones tab takes the chosen milestones as several
		// ktSel values. Submitting it returns the compare page, whose apply form is filled in
		// next.
		WebForm form = PageForms.formWithButton(PageForms.open("/Projects/ProjectF_MilestonesTab.xml?ProjectPlanId=" + m_iProjectId), "ktButtonCompareMilestones");
		form.setParameter("ktSel", new String[] { Integer.toString(m_iMilestoneId1), Integer.toString(m_iMilestoneId2) });
		form = PageForms.formWithButton(PageForms.submit(form, "ktButtonCompareMilestones"), "ktButtonApply");
		// Same "from:to" encoding as the hand-built request in
		// testApplyButtonOfCompareMilestonesForm, here sent through the page's real form.
		form.setParameter("Issue_" + m_iIssueId, m_iMilestoneId1 + ":" + m_iMilestoneId2);
		form.setParameter("Priority_" + m_iIssueId, "5");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Projects/ProjectF.xml");
		assertTotalIssues(0, 1);
	}

	/**
	 * Compare milestones from the project page, where milestone 2 holds an issue put in progress on its page: filtered by that
	 * state, the compare page lists that issue alone and shows the filter; with All, both issues again.
	 */
	public void testFilterComparedMilestonesByState() throws Exception {
		// A second issue in milestone 2 gives the compare page two issues, so a filter can be seen
		// to drop one of them.
		final int iIssueId2 = Utils.createIssueAndReturnItsId(m_iComponentId);
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(m_iMilestoneId2, iIssueId2);
		// This one value both sets the issue's state and serves as the filter below, so the two
		// must stay the same.
		final String sInProgress = "1";
		WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF.xml?IssueId=" + iIssueId2), "ktButtonApply");
		PageForms.pick(form, "State", sInProgress);
		// The state is changed; the page asks for a comment on the change.
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApply"), "/Issues/AddCommentF.xml");
		form = PageForms.formWithButton(PageForms.open("/Projects/ProjectF_MilestonesTab.xml?ProjectPlanId=" + m_iProjectId), "ktButtonCompareMilestones");
		form.setParameter("ktSel", new String[] { Integer.toString(m_iMilestoneId1), Integer.toString(m_iMilestoneId2) });
		WebResponse page = PageForms.submit(form, "ktButtonCompareMilestones");
		// Each row holds the filter value first, then the Issue_ field names expected on the
		// compare form, in the order Collections.sort gives. The empty value is the All choice, so
		// the second row expects both issues.
		final String[][] aasFilters = { { sInProgress, "Issue_" + iIssueId2 }, { "", "Issue_" + m_iIssueId, "Issue_" + iIssueId2 } };
		for (String[] asFilter : aasFilters)
		{
			// The filter form is taken from the latest page on each pass, so the second pass
			// filters the page that the first pass returned.
			form = PageForms.formWithButton(page, "ktButtonFilter");
			PageForms.pick(form, "ktFilterState", asFilter[0]);
			page = PageForms.submit(form, "ktButtonFilter");
			PageForms.assertAtPage(page, "/Milestones/CompareMilestonesFR.srv");
			// The filter form on the result page must still show the state that was chosen.
			Assert.assertEquals("The filter in force", asFilter[0], PageForms.formWithButton(page, "ktButtonFilter").getParameterValue("ktFilterState"));
			final WebForm compare = PageForms.formWithButton(page, "ktButtonApply");
			final java.util.List<String> listed = new java.util.ArrayList<String>();
			// Each listed issue has one field named Issue_<id> on the apply form; other fields are
			// ignored.
			for (String sName : compare.getParameterNames())
				if (sName.startsWith("Issue_"))
					listed.add(sName);
			java.util.Collections.sort(listed);
			// subList(1, ...) drops the filter value at index 0, leaving only the expected field
			// names.
			Assert.assertEquals(java.util.Arrays.asList(asFilter).subList(1, asFilter.length), listed);
		}
	}

	/** Act on the issue selected on milestone 1's page: move it to milestone 2. */
	public void testMoveIssueWithActOnIssuesPage() throws Exception
	{
		WebForm form = actOnTheIssue();
		// On this form, ktSel carries the action to perform, not the ids of the selected issues.
		form.setParameter("ktSel", "AddOrMoveIssuesToMilestone");
		form.setParameter("MilestoneId", Integer.toString(m_iMilestoneId2));
		form.setParameter("SelectedOption", "MoveToMilestone");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonModifySelectedIssues"), "/Milestones/MilestoneF.xml");
		// The move goes through the act-on-issues page, but the totals it must give are the same
		// as after a move done on the compare page.
		assertTotalIssues(0, 1);
	}

	/**
	 * Moving the topic's issues from milestone 1 to 2, where the second issue is in milestone 3: the
	 * confirmation asks about that issue alone; left there, it stays and the first one moves (back on the topic page).
	 */
	public void testMoveSelectionOfWhichOneIssueConflicts() throws Exception
	{
		// The second issue is put in a third milestone, outside milestones 1 and 2, so moving it
		// to milestone 2 needs a placement decision.
		final int iIssueId2 = Utils.createIssueAndReturnItsId(m_iComponentId);
		final int iMilestoneId3 = Utils.createUniqueMilestoneAndReturnItsId(m_iProjectId);
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(iMilestoneId3, iIssueId2);
		WebForm form = PageForms.formWithButton(PageForms.open("/Topics/TopicF.xml?ComponentId=" + m_iComponentId), "ktButtonActOnIssues");
		form.setParameter("ktSel", new String[] { Integer.toString(m_iIssueId), Integer.toString(iIssueId2) });
		form = PageForms.formWithButton(PageForms.submit(form, "ktButtonActOnIssues"), "ktButtonModifySelectedIssues");
		form.setParameter("ktSel", "AddOrMoveIssuesToMilestone");
		form.setParameter("MilestoneId", Integer.toString(m_iMilestoneId2));
		// The topic page does not say which milestone the issues come from, so milestone 1 is
		// named as the source of the move.
		form.setParameter("ContextMilestoneId", Integer.toString(m_iMilestoneId1));
		form.setParameter("SelectedOption", "MoveToMilestone");
		form.setParameter("Priority", "100");
		form = PageForms.formWithButton(PageForms.submit(form, "ktButtonModifySelectedIssues"), "ktButtonApplyIssuePlacement");
		// Only the issue already in milestone 3 gets a placement field; the fixture issue moves
		// without being asked about.
		Assert.assertFalse(form.hasParameterNamed("Issue_" + m_iIssueId));
		form.setParameter("Issue_" + iIssueId2, "Leave");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonApplyIssuePlacement"), "/Topics/TopicF.xml");
		// Milestone 3 is not counted here, so 0 and 1 show that the fixture issue moved and the
		// second issue did not enter milestone 2.
		assertTotalIssues(0, 1);
	}

	/** A state the issue's topic does not allow asks for confirmation; "change allowed states" returns to the milestone. */
	public void testChangeAllowedStatesFromActOnIssuesPage() throws Exception
	{
		// The time suffix gives a new state name on each run, so the label is unique when it is
		// looked up below.
		final String sStateName = "NotInTopicWorkflow" + System.currentTimeMillis();
		final WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AddIssueStateTypeFR.srv"));
		HttpUnitUtilities.setFormAction(request, "ktButtonApply");
		request.setParameter("Name", sStateName);
		request.setParameter("Description", sStateName);
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION));

		WebForm form = actOnTheIssue();
		form.setParameter("ktSel", "ChangeState");
		final String[] asStateNames = form.getOptions("FieldSelectedForState");
		// The option labels and option values are parallel arrays, so the label's index gives the
		// state's id. A missing label makes indexOf return -1, and the array access then throws.
		final String sStateId = form.getOptionValues("FieldSelectedForState")[java.util.Arrays.asList(asStateNames).indexOf(sStateName)];
		form.setParameter("FieldSelectedForState", sStateId);
		// A state outside the topic's workflow leads to a confirmation page, whose form is found
		// by its change-allowed-states button.
		form = PageForms.formWithButton(PageForms.submit(form, "ktButtonModifySelectedIssues"), "ktButtonChangeAllowedStates");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonChangeAllowedStates"), "/Milestones/MilestoneF.xml");

		// The state created at the start is deleted by the id read from the form.
		final WebRequest delete = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/IssueStateTypesFR.srv"));
		HttpUnitUtilities.setFormAction(delete, "ktButtonDeleteSelected");
		delete.setParameter("ktSel", sStateId);
		Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(delete, Utils.WEB_CONVERSATION));
	}

	/** The act-on-issues form for the issue selected on milestone 1's issue list. */
	private WebForm actOnTheIssue() throws Exception
	{
		// Selects the fixture issue on milestone 1's issue list and submits it, then returns the
		// modify form of the act-on-issues page that comes back.
		final WebForm form = PageForms.formWithButton(PageForms.open("/Milestones/MilestoneF_IssuesTab.xml?MilestoneId=" + m_iMilestoneId1), "ktButtonActOnIssues");
		form.setParameter("ktSel", Integer.toString(m_iIssueId));
		return PageForms.formWithButton(PageForms.submit(form, "ktButtonActOnIssues"), "ktButtonModifySelectedIssues");
	}

	/**
	 * Reads the project's milestones tab and asserts each milestone's total. For example, (0, 1)
	 * requires milestone 1 to report 0 issues and milestone 2 to report 1.
	 */
	private void assertTotalIssues(int iInMilestone1, int iInMilestone2) throws Exception
	{
		final WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Projects/ProjectF_MilestonesTab.xml"));
		request.setParameter("ProjectPlanId", Integer.toString(m_iProjectId));
		final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
		final int[] aiMilestoneIds = { m_iMilestoneId1, m_iMilestoneId2 };
		final int[] aiTotals = { iInMilestone1, iInMilestone2 };
		// The bound 2 matches the two arrays above, one entry per fixture milestone.
		for (int i = 0; i < 2; i++)
		{
			final HashMap<String, String> rule = new HashMap<String, String>(2);
			rule.put("MilestoneId", Integer.toString(aiMilestoneIds[i]));
			rule.put("TotalIssues", Integer.toString(aiTotals[i]));
			XPathUtilities.assertXPathTrue(document, "Milestone " + aiMilestoneIds[i] + " should hold " + aiTotals[i] + " issues.", XPathUtilities.getRecordsetXPath(ProjectPlanMilestones.class.getName(), rule));
		}
	}
}
