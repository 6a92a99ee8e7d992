package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueTasks;
import com.valdalor.webapp.ketura.xmlgen.issue.TaskSets;
import com.valdalor.webapp.ketura.xmlgen.task.Task;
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

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The following tests to verify the task set tasks related functionality of Ketura.
 * 
 */
public class TaskSetTasksTest extends TestCase
{
   private static final String TEST_SUMMARY_EDITED = "TestSummaryEdited";
   private static final String KT_BUTTON_APPLY = "ktButtonApply";
   private static final String TEST_DESCRIPTION = "TestDescription";
   private static final String TEST_CATEGORY = "TestCategory";
   private static final String TEST_SUMMARY = "TestSummary";
   private static HashMap<String, String> m_mapItemsForVerifyingAddedTask;
   
   /**
    * Initialize the static parts of the tests.
    */
   @Override
   protected void setUp() throws Exception
   {
      super.setUp();
      // Applied before every test, since each one sends HTTP requests.
      HttpUnitUtilities.setHttpUnitOptions();
      
      // JUnit 3 builds a new instance for every test method, so the map is static and filled only
      // by the first setUp; later tests reuse it.
      if (m_mapItemsForVerifyingAddedTask == null)
      {
         m_mapItemsForVerifyingAddedTask = new HashMap<String, String>();
         m_mapItemsForVerifyingAddedTask.put("TaskSummary", TEST_SUMMARY);
         m_mapItemsForVerifyingAddedTask.put("WorkPlanned", "10");
         m_mapItemsForVerifyingAddedTask.put("IssueState", String.valueOf(-1));
      }
   }
   
   /**
    * This tests the add task functionality.  It works as follows.  1) A taskset is created, 2) We add a task to the taskset, 3) verifies
    * that the task was added.
    */
   public void testAddTask() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException
   {
      //Create the taskset
      String sObjectId = Utils.submitRequestToCreateIssueOrTaskSet(TEST_SUMMARY, TEST_DESCRIPTION, String.valueOf(-1), String.valueOf(-1), 
            String.valueOf(999), "", "", TEST_CATEGORY);
      
      //Now add an task
      Document tempDocument = Utils.submitRequestToAddTaskToTaskSetOrIssue(sObjectId, "", String.valueOf(-1), TEST_SUMMARY, "10 h");
      
      //Access the task id from the document
      String taskID = getAddedTaskId(tempDocument);
      
      //Now we want to verify that the added task is actually listed.
      HashMap<String, String> mapItemsToVerify = new HashMap<String, String>();
      // The values match the add request, TEST_SUMMARY and IssueState -1, plus the id read back
      // from that same response.
      mapItemsToVerify.put("TaskSummary", TEST_SUMMARY);
      mapItemsToVerify.put("TaskId", taskID);
      mapItemsToVerify.put("IssueState", String.valueOf(-1));
      
      XPathUtilities.assertXPathTrue(tempDocument, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), mapItemsToVerify));
   }
   
   /**
    * This tests editing a task on a taskset.
    * 
    * 1) Create a task set
    * 2) Add a task to the task set
    * 3) Edit the task that was added
    * 4) Verify that the edited task information was saved.
    */
   public void testEditTask() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException
   {
      //Create the taskset
      String sObjectId = Utils.submitRequestToCreateIssueOrTaskSet(TEST_SUMMARY, TEST_DESCRIPTION, String.valueOf(-1), String.valueOf(-1), 
            String.valueOf(999), "", "", TEST_CATEGORY);
      
      //Now add an task
      Document tempDocument = Utils.submitRequestToAddTaskToTaskSetOrIssue(sObjectId, "", String.valueOf(-1), TEST_SUMMARY, "10 h");
      
      //Access the task id from the document
      String taskID = getAddedTaskId(tempDocument);
      
      //Now edit the task.
      WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Tasks/TaskFR.srv"));
      HttpUnitUtilities.setFormAction(request, KT_BUTTON_APPLY);
      request.setParameter("IssueId", sObjectId);
      request.setParameter("TaskId", taskID);
      // The ktOrig values repeat what the add request sent, TEST_SUMMARY and "10 h", so they have
      // to change together with those arguments.
      request.setParameter("ktOrigSummary", TEST_SUMMARY);
      request.setParameter("Summary", TEST_SUMMARY_EDITED);
      request.setParameter("Description", "description");
      request.setParameter("ktOrigDescription", "");
      request.setParameter("ktOrigWorkPlanned", "10 h");
      request.setParameter("WorkPlanned", "20 h");    
      // 36000 seconds is 10 h at 3600 seconds per hour, the planned work the task was added with,
      // while WorkPlanned carries "20 h"; only the summary and the assignee are asserted after the
      // edit.
      request.setParameter("WorkPlannedSeconds", "36000");
      request.setParameter("ktOrigWorkRemaining", "10 h");
      request.setParameter("WorkRemainingSeconds", "36000");
      request.setParameter("WorkRemaining", "20 h");    
      request.setParameter("ktOrigAssignedUserId", "");
      // User id 1000 is asserted again after the edit.
      request.setParameter("AssignedUserId", String.valueOf(1000));
      request.setParameter("TaskOrder", "1");
      request.setParameter("IssueType", String.valueOf(-1));
      request.setParameter("ktFormId", "");
      
      // The edit is verified against this response itself; no separate request reloads the task.
      Document doc = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      
      //Now we'll verify the edits were made
      HashMap<String, String> mapItemsToVerify = new HashMap<String, String>();
      mapItemsToVerify.put("TaskId", taskID);
      mapItemsToVerify.put("Summary", TEST_SUMMARY_EDITED);
      mapItemsToVerify.put("AssignedUserId", String.valueOf(1000));
      
      // getRecordXPath with the Task generator checks a single task record, unlike the IssueTasks
      // recordset checked after adding.
      XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordXPath(Task.class.getName(), mapItemsToVerify));
   }
   
   /**
    * This tests the taskset filter based on the category field.
    * 
    * This test works as follows:
    * 1) Create a task set with a specific category value
    * 2) Filter on the category
    * 3) Verify that the task set that was created is not in the task set list
    */
   public void testTaskSetFilter() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException
   {
      //Create the taskset
      String sObjectId = Utils.submitRequestToCreateIssueOrTaskSet(TEST_SUMMARY, TEST_DESCRIPTION, String.valueOf(-1), String.valueOf(-1), 
            String.valueOf(999), "", "", TEST_CATEGORY);
      
      
      //Now filter on the task set
      WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Issues/ManageTaskSetsFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonTaskSetFilter");
      
      //Here is where we filter on the category of TestCategory
      request.setParameter("ktFilterTaskSetCategory", TEST_CATEGORY); 
      
      //We specify a referrer page.
      request.setParameter("ReferrerURI", "/Ketura/Issues/AddFromTaskSetF.xml");
      
      //Issue type
      request.setParameter("IssueType", String.valueOf(-1));     
      
      //Set the issue id
      request.setParameter("IssueId", sObjectId);
      
      Document tempDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      
      //Now we want to verify that the created task set is not listed anywhere.  We'll verify this by trying to find the record.
      HashMap<String, String> mapItemsToVerify = new HashMap<String, String>();
      mapItemsToVerify.put("TaskSetId", sObjectId);
  
      // Passes only when no TaskSets record in the filtered response carries the new task set's
      // id.
      XPathUtilities.assertXPathFalse(tempDocument, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath(TaskSets.class.getName(), mapItemsToVerify));
   }
   
   /**
    * Filters the task sets by category with the filter form of each page that has one; each page shows the category in
    * force after Filter and, opened again, after a new log-on.
    */
   public void testTaskSetCategoryFilterOnPages() throws Exception
   {
      String sTaskSetId = Utils.submitRequestToCreateIssueOrTaskSet(TEST_SUMMARY, TEST_DESCRIPTION, String.valueOf(-1), String.valueOf(-1),
            String.valueOf(999), "", "", TEST_CATEGORY);
      String[][] asPages = {
         { "/Issues/AddFromTaskSetToIssueF.xml", "?IssueId=" + Utils.createIssueAndReturnItsId("testTaskSetCategoryFilterOnPages") },
         { "/Issues/AddFromTaskSetF.xml", "?IssueId=" + sTaskSetId },
         { "/Admin/TaskSetsF.xml", "" } };
      for (String[] asPage : asPages)
      {
         WebForm form = PageForms.formWithButton(PageForms.open(asPage[0] + asPage[1]), "ktButtonTaskSetFilter");
         form.setParameter("ktFilterTaskSetCategory", TEST_CATEGORY);
         WebResponse page = PageForms.submit(form, "ktButtonTaskSetFilter");
         PageForms.assertAtPage(page, asPage[0]);
         assertEquals(asPage[0], TEST_CATEGORY, PageForms.formWithButton(page, "ktButtonTaskSetFilter").getParameterValue("ktFilterTaskSetCategory"));
      }
      Utils.logOff(Utils.WEB_CONVERSATION);
      assertTrue(Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin"));
      for (String[] asPage : asPages)
         assertEquals(asPage[0], TEST_CATEGORY, PageForms.formWithButton(PageForms.open(asPage[0] + asPage[1]), "ktButtonTaskSetFilter").getParameterValue("ktFilterTaskSetCategory"));
   }

   /**
    * Deletes two tasks of a task set at once, picked on the task set page.
    */
   public void testDeleteSelectedTasksOnTaskSetPage() throws Exception
   {
      String sTaskSetId = createTaskSet();
      String[] asTaskId = { addTask(sTaskSetId, "First"), addTask(sTaskSetId, "Second") };
      submitTaskSetPage(sTaskSetId, asTaskId, "ktButtonDeleteSelectedForTaskSet");
      Document doc = getTaskSetPage(sTaskSetId);
      for (String sTaskId : asTaskId)
         XPathUtilities.assertXPathFalse(doc, "Task " + sTaskId + " should be deleted",
               XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), java.util.Collections.singletonMap("TaskId", sTaskId)));
   }

   /**
    * Moves the second task of a task set before the first, picked on the task set page.
    */
   public void testMovePreviousOnTaskSetPage() throws Exception
   {
      String sTaskSetId = createTaskSet();
      String sFirstTaskId = addTask(sTaskSetId, "First");
      String sSecondTaskId = addTask(sTaskSetId, "Second");
      String sFirstTaskOrder = getTaskOrder(getTaskSetPage(sTaskSetId), sFirstTaskId);
      submitTaskSetPage(sTaskSetId, new String[] { sSecondTaskId }, "ktButtonMovePrevious");
      assertEquals("The second task takes the first one's place", sFirstTaskOrder, getTaskOrder(getTaskSetPage(sTaskSetId), sSecondTaskId));
   }

   /**
    * Adds the tasks of a task set to an issue, the task set picked on the page that the issue's
    * tasks tab opens with its "Add from task set" button.
    */
   public void testAddFromSelectedTaskSetToIssue() throws Exception
   {
      String sTaskSetId = createTaskSet();
      String sSummary = "Task from set " + System.currentTimeMillis();
      addTask(sTaskSetId, sSummary);
      int iIssueId = Utils.createIssueAndReturnItsId("testAddFromSelectedTaskSetToIssue");
      WebForm form = PageForms.formWithButton(PageForms.open("/Issues/IssueF_TasksTab.xml?IssueId=" + iIssueId), "ktButtonAddFromTaskSet");
      WebResponse page = PageForms.submit(form, "ktButtonAddFromTaskSet");
      PageForms.assertAtPage(page, "/Issues/AddFromTaskSetToIssueF.xml");
      form = PageForms.formWithButton(page, "ktButtonAddFromSelected");
      PageForms.pick(form, "ktSel", sTaskSetId);
      PageForms.assertAtPage(PageForms.submit(form, "ktButtonAddFromSelected"), "/Issues/IssueF.xml");
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Issues/IssueF_TasksTab.xml"));
      request.setParameter("IssueId", String.valueOf(iIssueId));
      XPathUtilities.assertXPathTrue(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), "The issue has the task set's task",
            XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), java.util.Collections.singletonMap("TaskSummary", sSummary)));
   }

   /** Creates a task set and gives its id. */
   private String createTaskSet() throws Exception
   {
      return Utils.submitRequestToCreateIssueOrTaskSet(TEST_SUMMARY, TEST_DESCRIPTION, String.valueOf(-1), String.valueOf(-1),
            String.valueOf(999), "", "", TEST_CATEGORY);
   }

   /** Adds a task with the summary to the task set and gives its id. */
   private String addTask(String sTaskSetId, String sSummary) throws Exception
   {
      Document doc = Utils.submitRequestToAddTaskToTaskSetOrIssue(sTaskSetId, "", String.valueOf(-1), sSummary, "10 h");
      return XPathUtilities.getNodeValueAsString(doc, XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(),
            java.util.Collections.singletonMap("TaskSummary", sSummary), "TaskId"));
   }

   /** Picks the tasks in the task set page's tasks form, submits it with the button and checks it returns to the page. */
   private void submitTaskSetPage(String sTaskSetId, String[] asTaskId, String sButton) throws Exception
   {
      WebForm form = PageForms.formWithButton(PageForms.open("/Issues/TaskSetF.xml?IssueId=" + sTaskSetId), sButton);
      PageForms.pick(form, "ktSelTasks", asTaskId);
      PageForms.assertAtPage(PageForms.submit(form, sButton), "/Issues/TaskSetF.xml");
   }

   /** The task set page (debug XML). */
   private Document getTaskSetPage(String sTaskSetId) throws Exception
   {
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Issues/TaskSetF.xml"));
      request.setParameter("IssueId", sTaskSetId);
      return HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
   }

   /** The TaskOrder of the task in the page's IssueTasks. */
   private String getTaskOrder(Document doc, String sTaskId) throws Exception
   {
      return XPathUtilities.getNodeValueAsString(doc, XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(),
            java.util.Collections.singletonMap("TaskId", sTaskId), "TaskOrder"));
   }

   /**
    * Returns the task ID from the document.  The document should contain a task whose summary is the test summary.
    */
   private String getAddedTaskId(Document doc) throws TransformerException, XPathExpressionException
   {
      HashMap<String, String> mapItemsToVerify = new HashMap<String, String>();
      mapItemsToVerify.put("TaskSummary", TEST_SUMMARY);
      
      // Matching uses TEST_SUMMARY alone, so the returned id belongs to the added task only while
      // the document lists a single task with that summary; each test adds one task to a newly
      // created task set.
      String sTaskID = XPathUtilities.getNodeValueAsString(doc, XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), 
            mapItemsToVerify, "TaskId"));
      
      return sTaskID;
   }
}
