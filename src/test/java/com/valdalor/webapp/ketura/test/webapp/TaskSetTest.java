package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.issue.Issue;
import com.valdalor.webapp.ketura.xmlgen.issue.TaskSets;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class TaskSetTest extends GenericTest
{
   private static final String TEST_SUMMARY = "TestSummary";
   private static final String TEST_DESCRIPTION = "TestDescription"; 
   private static final String TEST_CATEGORY = "TestCategory";
      
   /*****************************************************************
    * BEGIN tests for ensuring that all needed links to the 
    * add, edit, and delete task set pages are available.
    ****************************************************************/
   /**
    * This tests the Add New Task Set link on the Manage Task Sets page.
    */
   public void testAddTaskSetPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
   {
      WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/AddTaskSetF.xml"));
      Document doc = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      // Passes only when the response is the page at the requested URI.
      Utils.assertThatDocumentIsPageAtURI(doc, "/Admin/AddTaskSetF.xml");
   }
   
   /**
    * Tests adding a task set. 
    */
   public void testAddNewTaskSet() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException
   {
      //Create the task set
      Document doc = Utils.createNewTaskSet(TEST_SUMMARY, TEST_DESCRIPTION, String.valueOf(-1), 
            String.valueOf(-1), String.valueOf(999), "", "", TEST_CATEGORY);
      
      //Now we want to verify that the created task set is listed.  We'll verify this by trying to find the record.
      HashMap<String, String> mapItemsToVerify = new HashMap<String, String>();
      // The -1 values repeat those passed to createNewTaskSet.
      mapItemsToVerify.put("Summary", TEST_SUMMARY);
      mapItemsToVerify.put("Description", TEST_DESCRIPTION);
      mapItemsToVerify.put("IssueType", String.valueOf(-1));
      mapItemsToVerify.put("Severity", String.valueOf(-1));
      
      XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordXPath(Issue.class.getName(), mapItemsToVerify));
   }
   
   /**
    * This tests the Edit Task Set link on the Manage Task Set page.
    */
   public void testEditTaskSet() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
   {
      // Set inside the test, so only the edit and delete tests change it.
      m_fIsRecordSet = false;
      // testEditTaskSet(String) takes a parameter, so JUnit 3 does not run it as a test by itself;
      // it runs only through this call.
      testEditTaskSet("ktButtonUpdateTaskSet");
   }
   
   /**
    * This tests the Delete Task Set link on the Manage Task Sets page 
    */
   public void testDeleteTaskSet() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
   {
      m_fIsRecordSet = false;
      testDeleteData("ktButtonApply");
   }
   
   /**
    * This tests that requesting the task sets page returns that page.
    */
   public void testRestoreSuccessfulPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
   {
      WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/TaskSetsF.xml"));
      Document doc = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      Utils.assertThatDocumentIsPageAtURI(doc, "/Admin/TaskSetsF.xml");
   }

   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getAddedObjectId(org.w3c.dom.Document)
    */
   @Override
   public String getAddedObjectId(Document doc) throws XPathExpressionException
   {
      // The XPath matches the Issue record with the created summary, description and category,
      // e.g. TestSummary, TestDescription and TestCategory, then steps up with "/.." to read the
      // IssueId item next to it.
      String taskSetID = XPathUtilities.getNodeValueAsString(doc, XPathUtilities.getRecordXPath(Issue.class.getName(), 
            getMapOfExpectedXMLGeneratorDataForCreatedObject()) + "/.." + XPathUtilities.getRecordItemXPath("IssueId"));
      
      // A null or empty id stops the test here, before it is posted as IssueId or ktSel.
      Assert.assertNotNull(taskSetID);
      Assert.assertFalse(taskSetID.length() == 0);
      
      return taskSetID;
   }

   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getServletURLForCreateObjectRequest()
    */
   @Override
   public String getServletURLForCreateObjectRequest()
   {
      // Task sets are created and edited through the Issues servlets and read back through the
      // Issue generator; deletion goes through ManageTaskSetsFR.srv, the servlet the filter test
      // also posts to.
      return Utils.getURL("/Issues/AddIssueFR.srv");
   }

   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getServletURLForEditObjectRequest()
    */
   @Override
   public String getServletURLForEditObjectRequest()
   {
      return Utils.getURL("/Issues/IssueFR.srv");
   }

   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getServletURLForDeleteObjectRequest()
    */
   @Override
   public String getServletURLForDeleteObjectRequest()
   {
      return Utils.getURL("/Issues/ManageTaskSetsFR.srv");
   }

   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getXMLGeneratorForAddedData()
    */
   @Override
   public String getXMLGeneratorForAddedData()
   {
      return Issue.class.getName();
   }
   
   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getXMLGeneratorForEditedData()
    */
   @Override
   public String getXMLGeneratorForEditedData()
   {
      return Issue.class.getName();
   }

   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getMapOfCreateObjectRequestParameters()
    */
   @Override
   public HashMap<String, String> getMapOfCreateObjectRequestParameters()
   {
      HashMap<String, String> createDataRequestParameters = new HashMap<String, String>();
      createDataRequestParameters.put("Summary", TEST_SUMMARY);
      createDataRequestParameters.put("Description", TEST_DESCRIPTION);
      createDataRequestParameters.put("ComponentId", String.valueOf(999));
      createDataRequestParameters.put("IssueType", String.valueOf(-1));
      createDataRequestParameters.put("Severity", String.valueOf(-1));
      createDataRequestParameters.put("ComponentBuild", "");
      createDataRequestParameters.put("ComponentVersionId", "");
      createDataRequestParameters.put("State", String.valueOf(-1));     
      createDataRequestParameters.put("TaskSetCategory", TEST_CATEGORY);     
   	
      return createDataRequestParameters;
   }

   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getMapOfExpectedXMLGeneratorDataForCreatedObject()
    */
   @Override
   public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForCreatedObject()
   {
      HashMap<String, String> mapItemsToVerify = new HashMap<String, String>();
      mapItemsToVerify.put("Summary", TEST_SUMMARY);
      mapItemsToVerify.put("Description", TEST_DESCRIPTION);
      mapItemsToVerify.put("TaskSetCategory", TEST_CATEGORY);
      return mapItemsToVerify;
   }

   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getMapOfEditObjectRequestParameters(java.lang.String)
    */
   @Override
   public HashMap<String, String> getMapOfEditObjectRequestParameters(String addedObjectId)
   {
      HashMap<String, String> mapEditDataParameters = new HashMap<String, String>(4);
      mapEditDataParameters.put("IssueId", addedObjectId);
      // Each ktOrig value must equal what getMapOfCreateObjectRequestParameters sent; the new
      // values append "Edited", e.g. "TestSummaryEdited", which
      // getMapOfExpectedXMLGeneratorDataForEdit expects.
      mapEditDataParameters.put("Summary", TEST_SUMMARY + "Edited");
      mapEditDataParameters.put("ktOrigSummary", TEST_SUMMARY);
      mapEditDataParameters.put("Description", TEST_DESCRIPTION + "Edited");
      mapEditDataParameters.put("ktOrigDescription", TEST_DESCRIPTION);
      mapEditDataParameters.put("ktOrigTaskSetCategory", TEST_CATEGORY);
      mapEditDataParameters.put("TaskSetCategory", TEST_CATEGORY + "Edited");
      mapEditDataParameters.put("ktFormId", "");
      return mapEditDataParameters;
   }

   /* * (non-Javadoc)
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#getMapOfExpectedXMLGeneratorDataForEdit(java.lang.String)
    */
   @Override
   public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForEdit(String addedObjectId)
   {
      HashMap<String, String> mapItemsToVerify = new HashMap<String, String>();
      mapItemsToVerify.put("Summary", TEST_SUMMARY + "Edited");
      mapItemsToVerify.put("Description", TEST_DESCRIPTION + "Edited");
      mapItemsToVerify.put("TaskSetCategory", TEST_CATEGORY + "Edited");
      // IssueId ties the match to the task set just edited, not to any record that happens to
      // carry the same edited text.
      mapItemsToVerify.put("IssueId", addedObjectId);
      return mapItemsToVerify;
   }
   
   /**
    * Tests the tasksets edit feature.
    *
    * @param sButtonName The name of the submit button on the form that is used to make the request.
    *                    The expectation for this test is that in both calls (applied and updated)
    *                    we have the same set of parameters.
    */
   public void testEditTaskSet(String sButtonName) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException
   {
      //Submit a add request
      Document addedDataDocument = submitAddDataRequest("ktButtonApply");
      //Access the id of the data that was added.
      String addedObjectId = getAddedObjectId(addedDataDocument);
      
      //Now edit the data.
      WebRequest request = HttpUnitUtilities.createPostRequest(getServletURLForEditObjectRequest());
      HttpUnitUtilities.setFormAction(request, sButtonName);
      setRequestParameters(request, getMapOfEditObjectRequestParameters(addedObjectId));
      Document doc = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      
      //Verify the edit persisted.
      HashMap<String, String> mapItemsToVerify = getMapOfExpectedXMLGeneratorDataForEdit(addedObjectId);
      // Checked against the edit response, before the task set is deleted.
      XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordXPath(getXMLGeneratorForEditedData(), mapItemsToVerify));
      
      //Now submit the delete request
      submitDeleteDataRequest(addedDataDocument);
   }
   
   /* * (non-Javadoc)
    * @throws IOException 
    * 
    * @see com.valdalor.webapp.ketura.test.webapp.GenericTest#submitDeleteDataRequest(org.w3c.dom.Document)
    */
   @Override
   public Document submitDeleteDataRequest(Document addedDataDocument) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException
   {
      // The id is read from the add response, which still holds the original summary, description
      // and category, so the lookup by created values works even after an edit has changed them.
      String addedDataId = getAddedObjectId(addedDataDocument);
      
      WebRequest request = HttpUnitUtilities.createPostRequest(getServletURLForDeleteObjectRequest());
      HttpUnitUtilities.setFormAction(request, "ktButtonDeleteSelected");
      // ktSel carries the id of the one task set to delete.
      request.setParameter("ktSel", addedDataId);
      
      //Project id
      request.setParameter("ComponentId", "999");      
      
      Document doc = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      return doc;
   }

   /** The task sets page's category filter, once set to a category, goes back to (any) and lists every task set. */
   public void testCategoryFilterBackToAny() throws Exception
   {
      final String sCategory = "Category_" + System.currentTimeMillis();
      final String sInCategory = Utils.submitRequestToCreateIssueOrTaskSet("InCategory", sCategory, "-1", "-1", "999", "", "", sCategory);
      final String sOther = Utils.submitRequestToCreateIssueOrTaskSet("OtherCategory", sCategory, "-1", "-1", "999", "", "", sCategory + "_other");
      WebForm form = PageForms.formWithButton(PageForms.open("/Admin/TaskSetsF.xml"), "ktButtonTaskSetFilter");
      form.setParameter("ktFilterTaskSetCategory", sCategory);
      WebResponse page = PageForms.submit(form, "ktButtonTaskSetFilter");
      Assert.assertFalse(Arrays.asList(PageForms.formWithButton(page, "ktButtonDeleteSelected").getOptionValues("ktSel")).contains(sOther));
      form = PageForms.formWithButton(page, "ktButtonTaskSetFilter");
      form.setParameter("ktFilterTaskSetCategory", "any");
      page = PageForms.submit(form, "ktButtonTaskSetFilter");
      PageForms.assertAtPage(page, "/Admin/TaskSetsF.xml");
      Assert.assertTrue(Arrays.asList(PageForms.formWithButton(page, "ktButtonDeleteSelected").getOptionValues("ktSel")).containsAll(Arrays.asList(sInCategory, sOther)));
   }

   /**
    * The Workflow tab of the task sets page (where the topic handlers send users) sets the
    * milestone for new issues of two topics with one Apply; a page read before is refused (-12000).
    */
   public void testMilestonesForNewIssuesFromWorkflowTab() throws Exception
   {
      final String firstTopic = String.valueOf(Utils.createUniqueComponentAndReturnItsId());
      final String secondTopic = String.valueOf(Utils.createUniqueComponentAndReturnItsId());
      final int projectId = Utils.createProjectDeletingDefaultMilestones(true);
      final String firstMilestone = String.valueOf(Utils.createUniqueMilestoneAndReturnItsId(projectId));
      final String secondMilestone = String.valueOf(Utils.createUniqueMilestoneAndReturnItsId(projectId));

      WebResponse page = PageForms.open("/Admin/TaskSetsF.xml");
      final WebForm stale = PageForms.formWithButton(page, "ktButtonApplyDefaultMilestones");
      WebForm form = PageForms.formWithButton(page, "ktButtonApplyDefaultMilestones");
      final String[] milestones = milestonesByTopic(form, firstTopic, firstMilestone, secondTopic, secondMilestone);
      PageForms.pick(form, "AddNewIssuesToMilestone", milestones);
      page = PageForms.submit(form, "ktButtonApplyDefaultMilestones");
      PageForms.assertAtPage(page, "/Admin/TaskSetsF.xml");
      Assert.assertNotNull("The page should hold the Workflow tab it is sent to.", page.getElementWithID("Workflow"));
      Assert.assertEquals(Arrays.asList(milestones), Arrays.asList(PageForms.formWithButton(page, "ktButtonApplyDefaultMilestones").getParameterValues("ktOrigAddNewIssuesToMilestone")));

      PageForms.pick(stale, "AddNewIssuesToMilestone", milestonesByTopic(stale, firstTopic, secondMilestone, secondTopic, secondMilestone));
      Assert.assertTrue("A page older than the stored milestone should be refused.",
          PageForms.submit(stale, "ktButtonApplyDefaultMilestones").getText().contains("<th>Error code</th><td>-12000</td>"));
   }

   /** The form's milestone per listed topic, with those of the two topics replaced. */
   private static String[] milestonesByTopic(WebForm form, String firstTopic, String firstMilestone, String secondTopic, String secondMilestone)
   {
      final String[] topics = form.getParameterValues("ComponentId");
      final String[] milestones = form.getParameterValues("AddNewIssuesToMilestone").clone();
      Assert.assertEquals(topics.length, milestones.length);
      for (int i = 0; i < topics.length; i++)
      {
         if (topics[i].equals(firstTopic))
            milestones[i] = firstMilestone;
         else if (topics[i].equals(secondTopic))
            milestones[i] = secondMilestone;
      }
      return milestones;
   }

   /**
    * The task sets page's export link lists the task sets the page lists: filtered by a category, and back to (any) when
    * the page is opened again later (its address then carries no category).
    */
   public void testExportListsTheTaskSetsListed() throws Exception
   {
      final String sCategory = "Export_" + System.currentTimeMillis();
      final String sInCategory = Utils.submitRequestToCreateIssueOrTaskSet("InCategory", sCategory, "-1", "-1", "999", "", "", sCategory);
      final String sOther = Utils.submitRequestToCreateIssueOrTaskSet("OtherCategory", sCategory, "-1", "-1", "999", "", "", sCategory + "_other");
      WebForm form = PageForms.formWithButton(PageForms.open("/Admin/TaskSetsF.xml"), "ktButtonTaskSetFilter");
      form.setParameter("ktFilterTaskSetCategory", sCategory);
      WebResponse page = PageForms.submit(form, "ktButtonTaskSetFilter");
      String sCSV = exportedCSV(page);
      Assert.assertTrue(sCSV, sCSV.contains("\"" + sInCategory + "\","));
      Assert.assertFalse(sCSV, sCSV.contains("\"" + sOther + "\","));
      form = PageForms.formWithButton(page, "ktButtonTaskSetFilter");
      form.setParameter("ktFilterTaskSetCategory", "any");
      PageForms.submit(form, "ktButtonTaskSetFilter");
      page = PageForms.open("/Admin/TaskSetsF.xml");
      Assert.assertEquals("any", PageForms.formWithButton(page, "ktButtonTaskSetFilter").getParameterValue("ktFilterTaskSetCategory"));
      sCSV = exportedCSV(page);
      Assert.assertTrue(sCSV, sCSV.contains("\"" + sInCategory + "\",") && sCSV.contains("\"" + sOther + "\","));
   }

   /**
    * The task sets page opens the picked task set's page, for two task sets; that page's own form renames the set (an empty
    * name is refused, -114), and the task sets page then lists the new name.
    */
   public void testOpenAndRenameFromTaskSetsPage() throws Exception
   {
      final String sCategory = "Open_" + System.currentTimeMillis();
      final String sTaskSetsPage = "/Admin/TaskSetsF.xml?ktFilterTaskSetCategory=" + sCategory;
      WebResponse page = null;
      for (String sSummary : new String[] { "First" + sCategory, "Second" + sCategory })
      {
         final String sId = Utils.submitRequestToCreateIssueOrTaskSet(sSummary, sCategory, "-1", "-1", "999", "", "", sCategory);
         final WebForm form = openTaskSetForm(PageForms.open(sTaskSetsPage));
         PageForms.pick(form, "IssueId", sId);
         page = Utils.WEB_CONVERSATION.getResponse(form.getRequest());
         PageForms.assertAtPage(page, "/Issues/TaskSetF.xml");
         Assert.assertEquals(sId, PageForms.formWithButton(page, "ktButtonUpdateTaskSet").getParameterValue("IssueId"));
         Assert.assertEquals(sSummary, PageForms.formWithButton(page, "ktButtonUpdateTaskSet").getParameterValue("Summary"));
      }
      final WebForm form = PageForms.formWithButton(page, "ktButtonUpdateTaskSet");
      form.setParameter("Summary", "");
      Assert.assertTrue("An empty name should be refused.", PageForms.submit(form, "ktButtonUpdateTaskSet").getText().contains("<th>Error code</th><td>-114</td>"));
      form.setParameter("Summary", "Renamed" + sCategory);
      PageForms.assertAtPage(PageForms.submit(form, "ktButtonUpdateTaskSet"), "/Issues/TaskSetF.xml");
      Assert.assertEquals(Arrays.asList("First" + sCategory, "Renamed" + sCategory),
          Arrays.asList(openTaskSetForm(PageForms.open(sTaskSetsPage)).getOptions("IssueId")));
   }

   /** The task sets page's form that opens a task set. */
   private static WebForm openTaskSetForm(WebResponse page) throws Exception
   {
      for (WebForm form : page.getForms())
      {
         if (form.getAction().endsWith("/Issues/TaskSetF.xml"))
            return form;
      }
      Assert.fail("No form opening a task set on " + page.getURL());
      return null;
   }

   /** The task sets as the page's "View as CSV" link answers them. */
   private static String exportedCSV(WebResponse page) throws Exception
   {
      WebLink link = page.getFirstMatchingLink(WebLink.MATCH_URL_STRING, "mode=CSV&id=" + TaskSets.class.getName());
      return Utils.WEB_CONVERSATION.getResponse(link.getRequest()).getText();
   }
}
