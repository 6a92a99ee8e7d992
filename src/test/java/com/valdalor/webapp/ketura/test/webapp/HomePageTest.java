package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.task.TasksInProgress;
import com.valdalor.webapp.ketura.xmlgen.task.TasksNonPendingPlanned;
import com.valdalor.webapp.ketura.xmlgen.task.TasksPending;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournal;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournalForOwnActivity;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

/**
 * The home page's tabs as their user works with them: the pending-tasks tab (opened from the home
 * page), its two lists and their filters, marking pending tasks in progress, the timers of the
 * pending and in-progress rows and of the work-journal entries, the in-progress tab's filter, the
 * home work journal's filters and period, and the user page's work-journal filter by project.
 * Each test logs on as a new user with tasks of its own: two topics (A and B), an active project
 * with a current and a later milestone, and in them tasks A1 and A2 (topic A, current milestone),
 * B1 (topic B, current milestone) and L (topic B, later milestone).
 */
public class HomePageTest extends TestCase
{
	private static final String PENDING_TAB = "/User/HomePageF_PendingTasksTab.xml";
	private static final String IN_PROGRESS_TAB = "/User/HomePageF_InProgressTab.xml";
	private static final String WORK_JOURNAL_TAB = "/User/HomePageF_WorkJournalTab.xml";

	private String m_sUserId;
	private String m_sTopicA;
	private String m_sTopicB;
	private String m_sProjectPlanId;
	private String m_sLaterMilestone;
	private String m_sTaskA1;
	private String m_sTaskA2;
	private String m_sTaskB1;
	private String m_sTaskL;

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		HttpUnitUtilities.setHttpUnitOptions();
		String sName = "HomePage" + System.currentTimeMillis();
		m_sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId(sName, Utils.ADMIN_GROUP);
		m_sTopicA = String.valueOf(Utils.createComponentAndReturnItsId(sName + "A", "Topic A", ""));
		m_sTopicB = String.valueOf(Utils.createComponentAndReturnItsId(sName + "B", "Topic B", ""));
		int iProjectPlanId = Utils.createProjectDeletingDefaultMilestones(sName, "24-Feb-2005", true);
		m_sProjectPlanId = String.valueOf(iProjectPlanId);
		int iCurrent = Utils.createMilestoneAndReturnItsId(iProjectPlanId, sName + "Current", "24-Feb-2005", false);
		Utils.setMilestoneAsCurrent(iProjectPlanId, iCurrent);
		int iLater = Utils.createMilestoneAndReturnItsId(iProjectPlanId, sName + "Later", "24-Feb-2006", false);
		m_sLaterMilestone = m_sProjectPlanId + "_" + iLater;
		String sIssueA = issueInMilestone(sName + "IssueA", m_sTopicA, iCurrent);
		String sIssueB = issueInMilestone(sName + "IssueB", m_sTopicB, iCurrent);
		String sIssueL = issueInMilestone(sName + "IssueL", m_sTopicB, iLater);
		m_sTaskA1 = task(sIssueA, sName + "A1");
		m_sTaskA2 = task(sIssueA, sName + "A2");
		m_sTaskB1 = task(sIssueB, sName + "B1");
		m_sTaskL = task(sIssueL, sName + "L");
		Utils.logOff(Utils.WEB_CONVERSATION);
		assertTrue(Utils.logOn(Utils.WEB_CONVERSATION, sName, Utils.WEB_APP_PASSWORD));
	}

	@Override
	protected void tearDown() throws Exception
	{
		Utils.logOff(Utils.WEB_CONVERSATION);
		Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin");
		super.tearDown();
	}

	/** Opens the pending tab with the home page's button, sees both lists and filters each by topic, one to nothing, and back to all. */
	public void testPendingTabListsAndFiltersCurrentAndLaterTasks() throws Exception
	{
		WebResponse home = PageForms.open("/User/HomePageF.xml");
		WebForm tabButton = null;
		for (WebForm form : home.getForms())
			if (form.getAction().endsWith("HomePageF_PendingTasksTab.xml"))
				tabButton = form;
		assertNotNull("The home page should have the pending tab's button", tabButton);
		PageForms.assertAtPage(Utils.WEB_CONVERSATION.getResponse(tabButton.getRequest()), PENDING_TAB);
		assertListed(PENDING_TAB, TasksPending.class, m_sTaskA1, m_sTaskA2, m_sTaskB1);
		assertListed(PENDING_TAB, TasksNonPendingPlanned.class, m_sTaskL);

		filterTasks("Pending", m_sTopicB, "");
		assertListed(PENDING_TAB, TasksPending.class, m_sTaskB1);
		assertListed(PENDING_TAB, TasksNonPendingPlanned.class, m_sTaskL);
		assertEquals("The filter in force is shown", m_sTopicB,
				PageForms.formWithParameter(PageForms.open(PENDING_TAB), "FilterPrefix", "Pending").getParameterValue("ktFilterPendingComponentId"));

		filterTasks("NonPendingPlanned", m_sTopicA, "");
		assertListed(PENDING_TAB, TasksNonPendingPlanned.class);

		filterTasks("Pending", "", "");
		filterTasks("NonPendingPlanned", "", "");
		assertListed(PENDING_TAB, TasksPending.class, m_sTaskA1, m_sTaskA2, m_sTaskB1);
		assertListed(PENDING_TAB, TasksNonPendingPlanned.class, m_sTaskL);
	}

	/** Ticks two pending tasks and marks them in progress: they leave the pending list for the in-progress tab. */
	public void testMarkTwoPendingTasksInProgress() throws Exception
	{
		markInProgress(m_sTaskA1, m_sTaskB1);
		assertListed(PENDING_TAB, TasksPending.class, m_sTaskA2);
		assertListed(IN_PROGRESS_TAB, TasksInProgress.class, m_sTaskA1, m_sTaskB1);
	}

	/**
	 * Starts a task's timer from its pending row and stops it from its in-progress row, then starts
	 * it from the in-progress row and stops it from its entry's row of the work journal: each time
	 * a work entry is made and ended.
	 */
	public void testTimersFromRowsOfEachTab() throws Exception
	{
		submitRowButton(PENDING_TAB, "ktButtonWT_Start_" + m_sTaskA1);
		assertListed(IN_PROGRESS_TAB, TasksInProgress.class, m_sTaskA1);
		assertEquals("The task is timed", "1", taskItem(m_sTaskA1, "Timed"));
		submitRowButton(IN_PROGRESS_TAB, "ktButtonWT_Stop_" + m_sTaskA1);
		assertSameIds("One ended entry", listed(WORK_JOURNAL_TAB, WorkJournalForOwnActivity.class, "Timed"), "0");
		assertEquals("The entry is the task's", m_sTaskA1, listed(WORK_JOURNAL_TAB, WorkJournalForOwnActivity.class, "TaskId"));

		submitRowButton(IN_PROGRESS_TAB, "ktButtonWT_Start_" + m_sTaskA1);
		assertSameIds("One ended entry, one timed", listed(WORK_JOURNAL_TAB, WorkJournalForOwnActivity.class, "Timed"), "0", "1");
		submitRowButton(WORK_JOURNAL_TAB, "ktButtonWT_Stop_" + m_sTaskA1);
		assertSameIds("Both entries ended", listed(WORK_JOURNAL_TAB, WorkJournalForOwnActivity.class, "Timed"), "0", "0");
		assertFalse("No stop button without a timer", PageForms.open(IN_PROGRESS_TAB).getText().contains("ktButtonWT_Stop_"));
	}

	/** Filters the in-progress tab by topic, by a state none of its tasks is in, and back to all. */
	public void testFilterInProgressTab() throws Exception
	{
		markInProgress(m_sTaskA1, m_sTaskB1);
		filterTasks("InProgress", m_sTopicB, "");
		assertListed(IN_PROGRESS_TAB, TasksInProgress.class, m_sTaskB1);
		assertEquals("The filter in force is shown", m_sTopicB,
				PageForms.formWithParameter(PageForms.open(IN_PROGRESS_TAB), "FilterPrefix", "InProgress").getParameterValue("ktFilterInProgressComponentId"));
		filterTasks("InProgress", "", "6");
		assertListed(IN_PROGRESS_TAB, TasksInProgress.class);
		filterTasks("InProgress", "", "");
		assertListed(IN_PROGRESS_TAB, TasksInProgress.class, m_sTaskA1, m_sTaskB1);
	}

	/** Narrows the home work journal by topic, milestone, state (to nothing) and period, each shown in force, and back. */
	public void testFilterHomeWorkJournalByTopicStateMilestoneAndPeriod() throws Exception
	{
		String sEntryA1 = Utils.createNewWorkEntryForATaskAndReturnsItsDetails(Integer.parseInt(m_sTaskA1), Integer.parseInt(m_sUserId)).m_sWorkEntryId;
		String sEntryL = Utils.createNewWorkEntryForATaskAndReturnsItsDetails(Integer.parseInt(m_sTaskL), Integer.parseInt(m_sUserId)).m_sWorkEntryId;
		assertEntries(WORK_JOURNAL_TAB, sEntryA1, sEntryL);

		filterWorkJournal(m_sTopicA, "", "");
		assertEntries(WORK_JOURNAL_TAB, sEntryA1);
		filterWorkJournal("", "", m_sLaterMilestone);
		assertEntries(WORK_JOURNAL_TAB, sEntryL);
		assertEquals("The filter in force is shown", m_sLaterMilestone,
				PageForms.formWithButton(PageForms.open(WORK_JOURNAL_TAB), "ktButtonFilterHomePage").getParameterValue("ktFilterMilestoneId"));
		filterWorkJournal("", "6", "");
		assertEntries(WORK_JOURNAL_TAB);
		filterWorkJournal("", "-1", "");
		assertEntries(WORK_JOURNAL_TAB, sEntryA1, sEntryL);

		WebForm range = PageForms.formWithButton(PageForms.open(WORK_JOURNAL_TAB), "ktButtonShow");
		range.setParameter("ktFilterFromDate", "01-Jan-2020");
		range.setParameter("ktFilterToDate", "31-Dec-2020");
		PageForms.assertAtPage(PageForms.submit(range, "ktButtonShow"), "/User/HomePageF.xml");
		assertEntries(WORK_JOURNAL_TAB);
		WebResponse tab = PageForms.open(WORK_JOURNAL_TAB);
		assertEquals("The range in force is shown", "01-Jan-2020", PageForms.formWithButton(tab, "ktButtonShow").getParameterValue("ktFilterFromDate"));
		WebForm period = PageForms.formWithParameter(tab, "ktDefaultButton", "Show");
		assertEquals("custom", period.getParameterValue("ktFilterDuration"));
		PageForms.pick(period, "ktFilterDuration", "alltime");
		PageForms.assertAtPage(Utils.WEB_CONVERSATION.getResponse(period.getRequest()), "/User/HomePageF.xml");
		assertEntries(WORK_JOURNAL_TAB, sEntryA1, sEntryL);
		assertEquals("alltime", PageForms.formWithParameter(PageForms.open(WORK_JOURNAL_TAB), "ktDefaultButton", "Show").getParameterValue("ktFilterDuration"));
	}

	/** Filters the user page's work journal by the project of one entry (the other's issue is in no milestone), by another project (nothing), and back. */
	public void testFilterUserPageWorkJournalByProject() throws Exception
	{
		String sEntryA1 = Utils.createNewWorkEntryForATaskAndReturnsItsDetails(Integer.parseInt(m_sTaskA1), Integer.parseInt(m_sUserId)).m_sWorkEntryId;
		String sOutside = Utils.createTaskAndReturnItsId(Utils.createIssueAndReturnItsId(Integer.parseInt(m_sTopicA)), Integer.parseInt(m_sUserId)) + "";
		String sEntryOutside = Utils.createNewWorkEntryForATaskAndReturnsItsDetails(Integer.parseInt(sOutside), Integer.parseInt(m_sUserId)).m_sWorkEntryId;
		String sUserTab = "/Users/UserF_WorkJournalTab.xml?UserId=" + m_sUserId;
		assertEntries(sUserTab, sEntryA1, sEntryOutside);

		filterUserWorkJournal(sUserTab, m_sProjectPlanId);
		assertEntries(sUserTab, sEntryA1);
		assertEquals("The filter in force is shown", m_sProjectPlanId,
				PageForms.formWithButton(PageForms.open(sUserTab), "ktButtonFilter").getParameterValue("ktFilterProjectPlanId"));
		List<String> others = new ArrayList<String>(Arrays.asList(PageForms.formWithButton(PageForms.open(sUserTab), "ktButtonFilter").getOptionValues("ktFilterProjectPlanId")));
		others.removeAll(Arrays.asList("", m_sProjectPlanId));
		filterUserWorkJournal(sUserTab, others.get(0));
		assertEntries(sUserTab);
		filterUserWorkJournal(sUserTab, "");
		assertEntries(sUserTab, sEntryA1, sEntryOutside);
	}

	/** Makes an issue of the topic in the milestone and gives its id. */
	private static String issueInMilestone(String sSummary, String sTopic, int iMilestoneId) throws Exception
	{
		int iIssueId = Utils.createIssueAndReturnItsId(sSummary, Integer.parseInt(sTopic));
		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(iMilestoneId, iIssueId);
		return String.valueOf(iIssueId);
	}

	/** Adds a task of the test's user to the issue and gives its id. */
	private String task(String sIssueId, String sSummary) throws Exception
	{
		return Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(sIssueId, m_sUserId, Utils.ISSUE_TYPE_ID_FROM_MINIMAL_DATABASE, sSummary, "1 d");
	}

	/** Submits the filter form of the list with that prefix (on the tab that shows it) with the topic and state picked and any milestone. */
	private static void filterTasks(String sPrefix, String sTopic, String sState) throws Exception
	{
		WebForm form = PageForms.formWithParameter(PageForms.open("InProgress".equals(sPrefix) ? IN_PROGRESS_TAB : PENDING_TAB), "FilterPrefix", sPrefix);
		PageForms.pick(form, "ktFilter" + sPrefix + "ComponentId", sTopic);
		PageForms.pick(form, "ktFilter" + sPrefix + "IssuesStateId", sState);
		PageForms.pick(form, "ktFilter" + sPrefix + "MilestoneId", "");
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonFilter"), "/User/HomePageF.xml");
	}

	/** Submits the home work journal's filter form with the topic, state and milestone picked. */
	private static void filterWorkJournal(String sTopic, String sState, String sMilestone) throws Exception
	{
		WebForm form = PageForms.formWithButton(PageForms.open(WORK_JOURNAL_TAB), "ktButtonFilterHomePage");
		PageForms.pick(form, "ktFilterComponentId", sTopic);
		PageForms.pick(form, "ktFilterIssueStateTypeId", sState);
		PageForms.pick(form, "ktFilterMilestoneId", sMilestone);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonFilterHomePage"), "/User/HomePageF.xml");
	}

	/** Submits the user page work journal's filter form with the project picked. */
	private static void filterUserWorkJournal(String sUserTab, String sProjectPlanId) throws Exception
	{
		WebForm form = PageForms.formWithButton(PageForms.open(sUserTab), "ktButtonFilter");
		PageForms.pick(form, "ktFilterProjectPlanId", sProjectPlanId);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonFilter"), "/Users/UserF.xml");
	}

	/** Ticks the tasks on the pending tab and marks them in progress. */
	private static void markInProgress(String... asTaskId) throws Exception
	{
		WebForm form = PageForms.formWithButton(PageForms.open(PENDING_TAB), "ktButtonMarkInProgress");
		PageForms.pick(form, "ktSelTasks", asTaskId);
		PageForms.assertAtPage(PageForms.submit(form, "ktButtonMarkInProgress"), "/User/HomePageF.xml");
	}

	/** Submits the row's button on the tab; the home page follows. */
	private static void submitRowButton(String sTab, String sButton) throws Exception
	{
		PageForms.assertAtPage(PageForms.submit(PageForms.formWithButton(PageForms.open(sTab), sButton), sButton), "/User/HomePageF.xml");
	}

	/** The item of the task on the in-progress tab. */
	private static String taskItem(String sTaskId, String sItem) throws Exception
	{
		return XPathUtilities.getNodeValueAsString(debug(IN_PROGRESS_TAB), XPathUtilities.getRecordsetXPath(TasksInProgress.class.getName(),
				Collections.singletonMap("TaskId", sTaskId), sItem));
	}

	/** The item of each record the page lists in the recordset, in order, comma-separated. */
	private static String listed(String sPage, Class<?> recordset, String sItem) throws Exception
	{
		return XPathUtilities.getNodeValueAsString(debug(sPage), "string-join(" + XPathUtilities.getRecordsetItemsXPath(recordset.getName(), sItem) + ", ',')");
	}

	/** Fails unless the page lists exactly these tasks in the recordset. */
	private static void assertListed(String sPage, Class<?> recordset, String... asTaskId) throws Exception
	{
		assertSameIds(recordset.getSimpleName() + " on " + sPage, listed(sPage, recordset, "TaskId"), asTaskId);
	}

	/** Fails unless the work-journal tab (the user page's when its address names a user) lists exactly these entries. */
	private static void assertEntries(String sTab, String... asWorkEntryId) throws Exception
	{
		Class<?> recordset = sTab.startsWith("/Users/") ? WorkJournal.class : WorkJournalForOwnActivity.class;
		assertSameIds("Entries on " + sTab, listed(sTab, recordset, "WorkEntryId"), asWorkEntryId);
	}

	/** Fails unless the comma-separated values are the expected ones, in any order. */
	private static void assertSameIds(String sMessage, String sListed, String... asExpected)
	{
		List<String> expected = new ArrayList<String>(Arrays.asList(asExpected));
		List<String> actual = new ArrayList<String>(sListed.length() == 0 ? Collections.<String>emptyList() : Arrays.asList(sListed.split(",")));
		Collections.sort(expected);
		Collections.sort(actual);
		assertEquals(sMessage, expected, actual);
	}

	/** The page as debug XML (its data), failing on the error page. */
	private static org.w3c.dom.Document debug(String sPage) throws Exception
	{
		WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL(sPage.replaceFirst("\\?.*", "")));
		if (sPage.contains("?"))
			for (String sParameter : sPage.substring(sPage.indexOf('?') + 1).split("&"))
				request.setParameter(sParameter.substring(0, sParameter.indexOf('=')), sParameter.substring(sParameter.indexOf('=') + 1));
		org.w3c.dom.Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
		Utils.assertNotErrorPage(document);
		return document;
	}
}
