/*
 * Runs the Ketura web tests as one suite. suite() logs on as admin once through the shared
 * Utils.WEB_CONVERSATION and sets the table page size. It then adds each test class as its own
 * TestSuite, and the classes run in the order they are added, all in that one session.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.webapp.ketura.test.webapp.rest.IssuesResourceTest;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestSuite;

import org.xml.sax.SAXException;

public class AllTests
{
	/**
	 * Every exception here comes from the log-on and page-size requests made before the suite is
	 * built.
	 */
	public static Test suite()
		throws MalformedURLException, TransformerConfigurationException,
		       XPathExpressionException, IOException, SAXException,
		       ParserConfigurationException, TransformerException
	{
		// Log on before any test is run.
		if (!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin")) //$NON-NLS-1$ //$NON-NLS-2$
			Assert.fail("Unable to log onto web application.");

		Utils.setRowsPerTablePageSizeHeight();

		// Each TestSuite(Class) below builds one instance per test method of that class.
		TestSuite suite = new TestSuite("All Ketura Tests");
		suite.addTest(new TestSuite(UpdateProjectGeneralTabInDifferentApplicationTimeZones.class));
		suite.addTest(new TestSuite(ContactTypesTest.class));
		suite.addTest(new TestSuite(CountryTest.class));
		suite.addTest(new TestSuite(ComponentTest.class));
		suite.addTest(new TestSuite(GroupTest.class));
		suite.addTest(new TestSuite(IssueSeverityTypesTest.class));
		suite.addTest(new TestSuite(IssueTypesTest.class));
		suite.addTest(new TestSuite(IssueStateTypesTest.class));
		suite.addTest(new TestSuite(TaskSetTest.class));
		suite.addTest(new TestSuite(TaskSetTasksTest.class));
		suite.addTest(new TestSuite(WorkEntryTest.class));
		suite.addTest(new TestSuite(MarkAsCompleteTest.class));
		suite.addTest(new TestSuite(AddIssuesToMilestoneFromIssueSearchResultsTest.class));
		suite.addTest(new TestSuite(UserActivityByProjectPlanXmlgenOnUserPageTest.class));
		suite.addTest(new TestSuite(IssueTest.class));
		suite.addTest(new TestSuite(CompareMilestonePageTest.class));
		suite.addTest(new TestSuite(CreateWorkEntryAfterWorkEntryDeleteTest.class));
		suite.addTest(new TestSuite(ViewMilestoneAndProjectPlanWhenZeroWorkBaseline.class));
		// BackupAndRestoreDatabaseTest restores the database, which logs the session off; its test
		// logs back on, so the classes after it still run as admin.
		suite.addTest(new TestSuite(BackupAndRestoreDatabaseTest.class));
		suite.addTest(new TestSuite(PermissionTest.class));
		suite.addTest(new TestSuite(UserTest.class));
		suite.addTest(new TestSuite(ProjectPlanTest.class));
		suite.addTest(new TestSuite(TaskTest.class));
		suite.addTest(new TestSuite(HomePageTest.class));
		suite.addTest(new TestSuite(UserAvailabilityTest.class));
		suite.addTest(new TestSuite(AuditTrailTest.class));
		suite.addTest(new TestSuite(SystemSettingsTest.class));
		suite.addTest(new TestSuite(SCMChangesTest.class));
		suite.addTest(new TestSuite(SearchTest.class));
		suite.addTest(new TestSuite(ProjectAndMilestoneDetailTabsTest.class));
		suite.addTest(new TestSuite(EventNotificationEmailTest.class));
		suite.addTest(new TestSuite(ChangeLicenceTest.class));
		// The REST resource tests come from the rest subpackage and run last.
		suite.addTest(new TestSuite(IssuesResourceTest.class));
		return suite;
	}
}
