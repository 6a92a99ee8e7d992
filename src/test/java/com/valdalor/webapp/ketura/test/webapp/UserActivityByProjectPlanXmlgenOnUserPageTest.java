package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.user.UserActivityByProjectPlan;
import com.meterware.httpunit.WebRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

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

public class UserActivityByProjectPlanXmlgenOnUserPageTest extends TestCase
{
    /*
     * Ensure that UserActivityByProjectPlan page generated in Xmlgen is correct i.e. we get expected values from it.
     */

    private int m_iUserId;
    private int m_iComponentId;
    private int m_iIssueId;
    private int m_iTaskId;
    private int m_iProjectId;
    private int m_iMilestoneId;

    /**
     * Logs on once before the tests. If logon fails, suite() throws and no test runs.
     */
    public static Test suite() throws MalformedURLException, TransformerConfigurationException,
            XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
    {
        if (!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin"))
        {
            Assert.fail("Unable to log onto web application.");
        }

        TestSuite suite = new TestSuite(UserActivityByProjectPlanXmlgenOnUserPageTest.class.getSimpleName());

        suite.addTest(new TestSuite(UserActivityByProjectPlanXmlgenOnUserPageTest.class));

        return suite;
    }

    // Create an issue with a task, a project with a milestone holding the issue, and work entered on the task
    protected void setUp() throws Exception
    {
        super.setUp();

        // Create issue:
        assertTrue(m_iComponentId == 0);
        // Each id is asserted 0 before and non-zero after its creation call, so a call that
        // reports 0 stops setUp at that step.
        m_iComponentId = Utils.createUniqueComponentAndReturnItsId();
        assertTrue(m_iComponentId != 0);

        assertTrue(m_iIssueId == 0);
        m_iIssueId = Utils.createIssueAndReturnItsId(m_iComponentId);
        assertTrue(m_iIssueId != 0);

        // Create task:
        assertTrue(m_iTaskId == 0);
        m_iTaskId = Utils.createTaskAndReturnItsId(m_iIssueId, 1000);
        assertTrue(m_iTaskId != 0);

        // Create project and milestone:
        assertTrue(m_iProjectId == 0);
        m_iProjectId = Utils.createProjectDeletingDefaultMilestones(true);
        assertTrue(m_iProjectId != 0);

        assertTrue(m_iMilestoneId == 0);
        m_iMilestoneId = Utils.createUniqueMilestoneAndReturnItsId(m_iProjectId);
        assertTrue(m_iMilestoneId != 0);

        // Add issue to milestone
        Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(m_iMilestoneId, m_iIssueId);

        // Now we need to add some work entered on the task:
        // Create the user
        String sUserName = "Test_user_" + System.currentTimeMillis();
        // The timestamp suffix keeps the user name unique across runs. parseInt fails if the
        // returned id is not a number.
        m_iUserId = Integer.parseInt(Utils.submitRequestToCreateANewUserAndReturnTheUserId(sUserName, "-1"));

        // Get generic properties for a new work entry, recording start and end dates and duration.
        Utils.WorkEntryProperties properties = Utils.createNewWorkEntryForATaskAndReturnsItsDetails(m_iTaskId, m_iUserId);
        assertTrue(properties != null);

        // Resubmits the new entry with its own values except the duration, set to "8 h". The test
        // expects exactly that as WorkDone "8" with units "h".
        Utils.updateWorkEntryAndReturnResponseAsDocument(Integer.parseInt(properties.m_sWorkEntryId),
                m_iUserId, Integer.valueOf(properties.m_sTaskId), Integer.valueOf(properties.m_sTaskId),
                properties.m_sStartTimestampOrig, properties.m_sEndTimestampOrig, properties.m_sHiddenEndDate,
                properties.m_sStartDate, properties.m_sOriginalStartDate, properties.m_sStartTime,
                properties.m_sOriginalStartTime, properties.m_sEndTime, properties.m_sEndTimestampOrig,
                properties.m_sDurationSeconds, "8 h", properties.m_sOriginalDuration);
    }

    // Check that the work entered on the task is reported against the project on the user page
    public void testUserActivityByProjectPlanXmlGenOnUserPage() throws MalformedURLException, IOException, SAXException,
            ParserConfigurationException, TransformerException, XPathExpressionException
    {
        WebRequest req = HttpUnitUtilities.createGetRequest(Utils
                .getURL("/Users/UserF_UserActivityByProjectTab.xml"));

        req.setParameter("UserId", Integer.toString(m_iUserId));

        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
        // Map containing properties of the object in this row in the recordset: 
        Map<String, String> map = new HashMap<String, String>(3);
        // Matches on the project, not the milestone. The work reaches the project through the
        // milestone holding the issue whose task it was entered on.
        map.put("ProjectPlanId", Integer.toString(m_iProjectId));
        // WorkDone and WorkDoneUnits are expected as separate fields: "8 h" yields "8" and "h".
        map.put("WorkDone", "8");
        map.put("WorkDoneUnits", "h");
        XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.", XPathUtilities
                .getRecordsetXPath(UserActivityByProjectPlan.class.getName(), map));
    }
}
