/*
 * Checks that renaming a project on its general tab keeps its start date when the application's
 * time zone changes. suite logs the shared conversation on as admin, failing if that is refused,
 * and bundles WorkEntryTest with this class. The test switches the application to GMT-5 and then
 * GMT+8, creating and renaming a fresh project in each zone, and restores the original zone in a
 * finally block. Each pass asserts that the saved name, start date and active flag come back from
 * the same apply request.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlan;
import com.meterware.httpunit.WebRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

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

/*
 * Suite of tests on updating projects on the general tab and then testing the results for applications with differing time zones
 */
public class UpdateProjectGeneralTabInDifferentApplicationTimeZones  extends TestCase {

    /**
     * Logging on here, before any test runs, is what makes the shared conversation usable by both
     * test classes added below.
     */
    public static Test suite() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException 
    {
	    if(!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin"))
	    {
	        Assert.fail("Unable to log onto web application.");
	    }
	    
        TestSuite suite = new TestSuite("UpdateProjectGeneralTabInDifferentApplicationTimeZones Suite Tests");
        
        suite.addTest(new TestSuite(WorkEntryTest.class));
        suite.addTest(new TestSuite(UpdateProjectGeneralTabInDifferentApplicationTimeZones.class));
        
        return suite;
    }
    
    
    public void testProjectPageGeneralTab() throws NumberFormatException, MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        
        // The update returns the zone that was set before, as an id string, which the finally
        // block turns back into a TimeZone.
        String defaultTimeZone = Utils.updateApplicationTimeZone(TimeZone.getTimeZone("GMT-5"));
        try {
            doUpdateProjectGeneralTab();
            Utils.updateApplicationTimeZone(TimeZone.getTimeZone("GMT+8"));
            doUpdateProjectGeneralTab();
        } finally {
            // Restores the earlier zone even when an assertion fails, so tests run after this one
            // see the original setting.
            Utils.updateApplicationTimeZone(TimeZone.getTimeZone(defaultTimeZone));
        }
    }

    private void doUpdateProjectGeneralTab() throws MalformedURLException,
            IOException, SAXException, ParserConfigurationException,
            TransformerException, XPathExpressionException {
        // The current time keeps each project name unique, so the two passes and earlier runs
        // cannot collide.
        String originalProjectName = "Test_project_" + System.currentTimeMillis();
        // Creates the project with start date 23-Sep-2005 and returns the id sent below as
        // ProjectPlanId.
        int defaultProjectPlanId = Utils.createProjectDeletingDefaultMilestones(originalProjectName, "23-Sep-2005", true);

        String updatedProjectName = "Update_" + originalProjectName; 
        WebRequest req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Projects/ProjectFR.srv"));
        HttpUnitUtilities.setFormAction(req, "ktButtonApply");
        
        req.setParameter("ProjectPlanId", Integer.toString(defaultProjectPlanId));
        req.setParameter("CurrentMilestoneId", "");
        req.setParameter("Name", updatedProjectName);
        req.setParameter("ktOrigName", originalProjectName);
        // Start date and its ktOrig value are the same, so only the name changes and the date must
        // come back unchanged in either zone.
        req.setParameter("StartDate", "23-Sep-2005");
        req.setParameter("ktOrigStartDate", "23-Sep-2005");
        req.setParameter("ktOrigAlternativeForProjectPlanId", "");
        // Active is sent as "1" against an original of "true", and the record is expected to read
        // "true".
        req.setParameter("Active", "1");
        req.setParameter("ktOrigActive", "true");
        req.setParameter("ktDefaultButton", "Apply");
        req.setParameter("ktFormId", "");
        req.setParameter("ktJavaScriptEnabled", "true");
        // Sets the referrer to the project page with the plan id as its query, in the form the
        // browser would send.
        HttpUnitUtilities.setReferrerInfo(req, "/Ketura/Projects/ProjectF.xml",  "ProjectPlanId=" + defaultProjectPlanId);

        Document document = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(document);
        
        Map<String, String> projectPlanEntries = new HashMap<String, String>();
        projectPlanEntries.put("Name", updatedProjectName);
        // Only the date part of the start timestamp is checked, because a shift across a day
        // boundary would show up there.
        projectPlanEntries.put("StartDateTimeDatePart", "23-Sep-2005");
        projectPlanEntries.put("Active", "true");
        XPathUtilities.assertXPathTrue(document, "A recordset with appropriate items and values should exist.",
                XPathUtilities.getRecordXPath(ProjectPlan.class.getName(), projectPlanEntries));
    }
}
