/*
 * Checks that a milestone page and a project plan page open and report a WorkBaseline of 0 when
 * the milestone's only task has zero work. suite() logs admin on once, before any test runs. setUp
 * builds a component, an issue, a task of "0d" for user 1000, a project and a milestone holding
 * the issue, then updates the snapshot tables. The test reads both summary records. JUnit 3 makes
 * a new instance for each test method, so the id fields start at 0 in every setUp.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneSummaryData;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanSummaryData;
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

public class ViewMilestoneAndProjectPlanWhenZeroWorkBaseline extends TestCase
{
   /**
    * Logs on before the suite is built, and stops the suite with a failure if the log-on does not
    * succeed.
    */
   public static Test suite() throws MalformedURLException, TransformerConfigurationException,
                                             XPathExpressionException, IOException, SAXException,
                                             ParserConfigurationException, TransformerException
   {
      // Log on once and for all.
      if (!Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin"))
      {
         Assert.fail("Unable to log onto web application.");
      }
      TestSuite oSuite = new TestSuite("ViewMilestoneAndProjectPlanWhenZeroWorkBaseline Suite Tests");
      oSuite.addTest(new TestSuite(ViewMilestoneAndProjectPlanWhenZeroWorkBaseline.class));
      return oSuite;
   }
   
   @Override
   protected void setUp() throws Exception {
      super.setUp();
      // Each id must be 0 before it is set and nonzero after, so a helper that returns 0 stops the
      // test in setUp.
      Assert.assertTrue(m_iComponentId == 0);
      m_iComponentId = Utils.createUniqueComponentAndReturnItsId(); 
      Assert.assertTrue(m_iComponentId != 0);
      Assert.assertTrue(m_iIssueId == 0);
      m_iIssueId = Utils.createIssueAndReturnItsId(m_iComponentId);
      Assert.assertTrue(m_iIssueId != 0);
      Assert.assertTrue(m_iTaskId == 0);
      m_iTaskId = Utils.createTaskAndReturnItsId(m_iIssueId, 1000, "0d");
      Assert.assertTrue(m_iTaskId != 0);
      Assert.assertTrue(m_iProjectId == 0);
      m_iProjectId = Utils.createProjectDeletingDefaultMilestones(true);
      Assert.assertTrue(m_iProjectId != 0);
      Assert.assertTrue(m_iMilestoneId == 0);
      m_iMilestoneId = Utils.createUniqueMilestoneAndReturnItsId(m_iProjectId);
      Assert.assertTrue(m_iMilestoneId != 0);
      Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(m_iMilestoneId, m_iIssueId);
      // This is called last, once the milestone holds the issue.
      Utils.updateSnapShotTables(m_iMilestoneId, m_iProjectId);
   }
   
   public void testThatMilestoneAndProjectPlanPagesCanBeReachedWhenZeroWorkBaseline() throws TransformerException, MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException
   {
      // The milestone detail tab is requested, but the answer must be MilestoneF.xml.
      WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/MilestoneF_DetailTab.xml"));
      request.setParameter("MilestoneId", Integer.toString(m_iMilestoneId));
      Document doc = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      Utils.assertThatDocumentIsPageAtURI(doc, "/Milestones/MilestoneF.xml");
      Map<String, String> map = new HashMap<String, String>(1);
      // The value is matched as the string "0", so a WorkBaseline shown as "0.0" would not match.
      map.put("WorkBaseline", "0");
      XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.",
                                     XPathUtilities.getRecordXPath(MilestoneSummaryData.class.getName(), map));      
      
      request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Projects/ProjectF_DetailTab.xml"));
      request.setParameter("ProjectPlanId", Integer.toString(m_iProjectId));
      doc = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      Utils.assertThatDocumentIsPageAtURI(doc, "/Projects/ProjectF.xml");
      map = new HashMap<String, String>(1);
      map.put("WorkBaseline", "0");
      XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.",
                                     XPathUtilities.getRecordXPath(ProjectPlanSummaryData.class.getName(), map));
   }
   
   private int m_iComponentId;
   private int m_iIssueId;
   private int m_iTaskId;
   private int m_iProjectId;
   private int m_iMilestoneId;
}
