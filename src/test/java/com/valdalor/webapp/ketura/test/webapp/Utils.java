/*
 * Test helpers that drive the running web application over HTTP and return or check the server's
 * XML replies. Each helper builds a request to a path made by getURL, names the button pressed
 * with setFormAction, sends it, and parses the reply into a DOM Document. Create helpers then
 * fetch a listing page and find the new record's id by matching the submitted values with an
 * XPath, returning it as a String or int. Update helpers send every field twice: the new value
 * under its own name and the value the caller gives as current under a ktOrig-prefixed name. Most
 * helpers share the static WEB_CONVERSATION, so session cookies set by one call carry into the
 * next.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.appserver.xmlgen.Framework;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentsProgress;
import com.valdalor.webapp.ketura.xmlgen.issue.Issue;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueTasks;
import com.valdalor.webapp.ketura.xmlgen.milestone.IssueList;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanList;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanMilestones;
import com.valdalor.webapp.ketura.xmlgen.task.Task;
import com.valdalor.webapp.ketura.xmlgen.user.UserList;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournal;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournalForOwnActivity;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holds only static members and two nested data classes; it is never instantiated, and every
 * helper reads or writes server state through the shared conversation.
 */
public class Utils {
    /**
     * One HttpUnit conversation shared by every helper here except logOn and logOff, which take
     * their own; it keeps cookies between requests, so a logon made on it applies to all later
     * calls in the same JVM.
     */
    public static final WebConversation WEB_CONVERSATION = new WebConversation();
    /**
     * getURL joins protocol, host and context path in this order, so these must match where the
     * application under test is deployed.
     */
    public static final String WEB_APP_PROTOCOL = "http://";
    public static final String WEB_APP_HOST = "localhost:19453";
    public static final String WEB_APP_CONTEXT_PATH = "/Ketura";
    /**
     * Account credentials the tests use; WEB_APP_PASSWORD is also sent as both password fields for
     * every user created by submitRequestToCreateANewUser.
     */
    public static final String WEB_APP_USERNAME = "admin";
    public static final String WEB_APP_PASSWORD = "admin";
    /**
     * Sent as the IssueType and Severity parameters by the issue and task create helpers; kept as
     * strings because they go straight into request parameters.
     */
    public static final String ISSUE_TYPE_ID_FROM_MINIMAL_DATABASE = "0";
    public static final String ISSUE_SEVERITY_TYPE_ID_FROM_MINIMAL_DATABASE = "0";
    /**
     * Empty strings sent as ComponentVersionId and ComponentBuild when an issue is created without
     * a version or build.
     */
    public static final String NO_COMPONENT_VERSION_ID = "";
    public static final String NO_COMPONENT_BUILD_VALUE = "";
    /**
     * Passed as TaskSetCategory by the issue create helpers, so that parameter is given a null
     * value.
     */
    public static final String NO_CATAGORY = null;
    /**
     * A group id in the string form taken by the i_sGroupId argument of
     * submitRequestToCreateANewUserAndReturnTheUserId.
     */
    public static final String ADMIN_GROUP = "-1";


    /**
     * Private so the class cannot be instantiated; callers use only the static members.
     */
    private Utils() {
    }

    /**
     * Needs two round trips: the user page is read first so the current lock date can be sent back
     * as ktOrigWorkJournalLockDate next to the new value, then the apply request sets the lock
     * date to 01-Jan-2000 and fails the test if the error page comes back.
     */
    public static void setWorkJournalLockDateToYear2000(int i_iUserId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
        // Because we cannot create work journal entries while the work journal lock date is set,
        //   we have to use this method to programmatically reset the lock dates.
        String sUserUrl = getURL("/Users/UserF.xml");
        // The UserId parameter selects which user's page, and therefore which lock date, is read.
        WebRequest request = HttpUnitUtilities.createGetRequest(sUserUrl);
        request.setParameter("UserId", String.valueOf(i_iUserId));
        Document homePage = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        // Reads the WorkJournalLockDateDatePart item of the User record on that page; this exact
        // text is echoed back as the original value below.
        String sOldWorkJournalLockDate = XPathUtilities.getNodeValueAsString(homePage, XPathUtilities.getRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.user.User", "WorkJournalLockDateDatePart"));

        // The request variable is reused for the apply step, which is sent as a GET to the form
        // servlet with the lock-date button named as the action.
        request = HttpUnitUtilities.createGetRequest(getURL("/Users/UserFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonApplyWorkJournalLockDate");

        // Dates are sent in the day-month-year form also used elsewhere in this class, such as
        // "24-Feb-2005".
        request.setParameter("WorkJournalLockDate", "01-Jan-2000");
        // The old value read above goes with the new one, so the form sees the lock date as
        // changed from that value.
        request.setParameter("ktOrigWorkJournalLockDate", sOldWorkJournalLockDate);
        request.setParameter("UserId", String.valueOf(i_iUserId));
        // Unlike several update helpers in this class, this one checks the reply for the error
        // page.
        Document response = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        assertNotErrorPage(response);
    }


    /**
     * Sends new and original desired start and end dates for one issue, with the must-start and
     * must-end dates passed only as their original values; the reply is parsed but neither checked
     * nor returned.
     */
    public static void setIssueDesiredDates(String i_sIssueId, String i_sDesiredStartDate, String i_sOriginalDesiredStartDate, String i_sDesiredEndDate, String i_sOriginalDesiredEndDate, String i_sOriginalMustStartDate, String i_sOriginalMustEndDate, int i_iMilestoneIdForIssue) throws MalformedURLException, IOException, SAXException, ParserConfigurationException {
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/Issues/IssueFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonIssueStartAndEndDate");
        // The form id travels empty, as in most form posts in this class.
        request.setParameter("ktFormId", "");
        request.setParameter("IssueId", i_sIssueId);
        request.setParameter("OriginalMustStartDate", i_sOriginalMustStartDate);
        request.setParameter("OriginalMustEndDate", i_sOriginalMustEndDate);
        request.setParameter("StartDate", i_sDesiredStartDate);
        request.setParameter("ktOrigStartDate", i_sOriginalDesiredStartDate);
        request.setParameter("EndDate", i_sDesiredEndDate);
        request.setParameter("ktOrigEndDate", i_sOriginalDesiredEndDate);
        // The milestone id travels as its decimal string, for example 7 becomes "7".
        request.setParameter("MilestoneIdInScheduleTable", String.valueOf(i_iMilestoneIdForIssue));
        // The reply is dropped, so a failed update shows up only in a later assertion by the
        // caller.
        HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    }


    /**
     * Builds a key for one calendar day in the form month_day and posts zero allocation for that
     * day together with the given project plan ids, asking the server to distribute the user's
     * allocation; the reply is not checked.
     */
    public static void distributeUnallocatedAllocation(String i_sFilterUserId, GregorianCalendar i_calDay, String i_sProjectPlanIds) throws MalformedURLException, IOException, SAXException, ParserConfigurationException {
//		[sKeyOfSelectedDay] = [monthOfYear]_[dayOfMonth]  e.g. 1_22 == January 22

        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/Users/UserAllocationFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonUserAllocationTimeToProjects");

        StringBuffer sbSelectedDay = new StringBuffer();  // e.g. 1_22
        StringBuffer sbSelectedDayButt = new StringBuffer();  // the selected day followed by a space
        // Calendar.MONTH counts from zero, hence the +1: a calendar set to 22 January gives 0+1=1
        // and the key "1_22"; days are not zero-padded, so 5 March gives "3_5".
        sbSelectedDay.append(i_calDay.get(GregorianCalendar.MONTH) + 1);
        sbSelectedDay.append("_");
        sbSelectedDay.append(i_calDay.get(GregorianCalendar.DAY_OF_MONTH));
        // The selected-days value is the key plus one trailing space, so 22 January gives "1_22 ".
        sbSelectedDayButt.append(sbSelectedDay);
        sbSelectedDayButt.append(" ");

        // Both per-day fields are named by appending the key, for example
        // npTotalTimeAllocatedInMillionthsFor_1_22, and both carry zero values.
        request.setParameter("npProjectPlanAllocationTimeFor_" + sbSelectedDay.toString(), "0,0");
        request.setParameter("npTotalTimeAllocatedInMillionthsFor_" + sbSelectedDay.toString(), "0");

        request.setParameter("ktFormId", "");
        // The year comes from the same calendar, so the key and npFilterYear together name one
        // date.
        request.setParameter("npFilterYear", String.valueOf(i_calDay.get(GregorianCalendar.YEAR)));
        request.setParameter("npFilterUserId", i_sFilterUserId);
        request.setParameter("npSelectedDays", sbSelectedDayButt.toString());
        // The same comma-or-otherwise formatted id list is sent unchanged under two parameter
        // names; this method does not parse or check it.
        request.setParameter("ListOfSelectedProjectPlanIds", i_sProjectPlanIds);
        request.setParameter("npProjectPlanList", i_sProjectPlanIds);
        request.setParameter("DistributeUserAllocationTime", "true");
        // The referrer path includes the web application context path.
        request.setParameter("ReferrerURI", "/Ketura/Users/UsersF.xml");

        HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    }


    /**
     * Every issue field is sent as a new/original pair, so the caller must pass the values the
     * issue holds now as the old ones; the reply is parsed but neither checked nor returned.
     */
    public static void updateIssue(String i_sIssueId, String i_sComponentIdNewValue, String i_sComponentIdOldValue, String i_sSummaryNewValue, String i_sSummaryOldValue, String i_sComponentVersionIdNewValue, String i_sComponentVersionIdOldValue, String i_sComponentNewValue, String i_sComponentOldValue, String i_sFixedInComponentVersionIdNewValue, String i_sFixedInComponentVersionIdOldValue, String i_sFixedInComponentBuildNewValue, String i_sFixedInComponentBuildOldValue, String i_sStateNewValue, String i_sStateOldValue, String i_sIssueTypeNewValue, String i_sIssueTypeOldValue, String i_sSeverityNewValue, String i_sSeverityOldValue, String i_sDescriptionNewValue, String i_sDescriptionOldValue) throws MalformedURLException, IOException, SAXException, ParserConfigurationException {
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/Issues/IssueFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonApply");
        // The hidden form id and issue id fields
        request.setParameter("ktFormId", "");
        // The issue id selects which issue the pairs below apply to.
        request.setParameter("IssueId", i_sIssueId);
        // Set new and old values
        request.setParameter("ComponentId", i_sComponentIdNewValue);
        request.setParameter("ktOrigComponentId", i_sComponentIdOldValue);
        request.setParameter("Summary", i_sSummaryNewValue);
        request.setParameter("ktOrigSummary", i_sSummaryOldValue);
        request.setParameter("ComponentVersionId", i_sComponentVersionIdNewValue);
        request.setParameter("ktOrigComponentVersionId", i_sComponentVersionIdOldValue);
        request.setParameter("ComponentBuild", i_sComponentNewValue);
        request.setParameter("ktOrigComponentBuild", i_sComponentOldValue);
        request.setParameter("FixedInComponentVersionId", i_sFixedInComponentVersionIdNewValue);
        request.setParameter("ktOrigFixedInComponentVersionId", i_sFixedInComponentVersionIdOldValue);
        request.setParameter("FixedInComponentBuild", i_sFixedInComponentBuildNewValue);
        request.setParameter("ktOrigFixedInComponentBuild", i_sFixedInComponentBuildOldValue);
        request.setParameter("State", i_sStateNewValue);
        request.setParameter("ktOrigState", i_sStateOldValue);
        request.setParameter("IssueType", i_sIssueTypeNewValue);
        request.setParameter("ktOrigIssueType", i_sIssueTypeOldValue);
        request.setParameter("Severity", i_sSeverityNewValue);
        request.setParameter("ktOrigSeverity", i_sSeverityOldValue);
        request.setParameter("Description", i_sDescriptionNewValue);
        request.setParameter("ktOrigDescription", i_sDescriptionOldValue);

        // Nothing is asserted here; callers check the result by reading the issue page.
        HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    }

    /**
     * Builds the full URL of a page in the web application.
     *
     * @param i_sWebAppLocalPath path relative to the web application context
     * @return the absolute URL
     */
    public static String getURL(String i_sWebAppLocalPath) {
        // Plain concatenation with no separator added, so the local path must start with "/", for
        // example "/Issues/IssueFR.srv".
        return WEB_APP_PROTOCOL + WEB_APP_HOST + WEB_APP_CONTEXT_PATH + i_sWebAppLocalPath;
    }


    /**
     * Returns true only when the UserName item in the logon response equals i_sUsername exactly,
     * case included. The request is sent through the given conversation.
     */
    public static boolean logOn(WebConversation i_ss_WebConversation, String i_sUsername, String i_sPassword) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException {
        // Uses the conversation passed in, not WEB_CONVERSATION, so a test can log different users
        // on in separate sessions.
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/User/LogOnFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonLogOn");
        request.setParameter("user", i_sUsername);
        request.setParameter("password", i_sPassword);
        Document response = HttpUnitUtilities.getResponseAsXMLDOM(request, i_ss_WebConversation);
        // The user name is read from the UserName item of the record whose class name is given
        // here, and compared with the requested name below.
        String strLoggedInUser = XPathUtilities.getNodeValueAsString(response, XPathUtilities.getRecordItemXPath("com.valdalor.webapp.ketura.xmlgen.User", "UserName"));
        if (strLoggedInUser.equals(i_sUsername)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Posts the log-off button to the same servlet that logs on, through the given conversation;
     * the reply is not checked.
     */
    public static void logOff(WebConversation i_ss_WebConversation) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException {
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/User/LogOnFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonLogOff");
        HttpUnitUtilities.getResponseAsXMLDOM(request, i_ss_WebConversation);
    }
    
    /**
     * Adds a task and returns a document holding the task list. When the server lands on the issue
     * page, the issue's tasks tab is fetched again with the same id and returned; otherwise the
     * first reply is returned as is.
     */
    public static Document submitRequestToAddTaskToTaskSetOrIssue(String i_sTaskSetOrIssueId, String i_sAssignedUserId, String i_sIssueType, String i_sTaskSummary, String i_sTaskWorkPlanned) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/Tasks/AddTaskFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonApply");
        request.setParameter("IssueId", i_sTaskSetOrIssueId);
        request.setParameter("Summary", i_sTaskSummary);
        // The task description is always sent empty.
        request.setParameter("Description", "");
        request.setParameter("WorkPlanned", i_sTaskWorkPlanned);
        request.setParameter("AssignedUserId", i_sAssignedUserId);
        request.setParameter("IssueType", i_sIssueType);
        Document addTaskAjaxHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        // isDocumentAtURI compares the page path reported in the reply's framework record with
        // this local path.
        if (isDocumentAtURI(addTaskAjaxHTTPResponse, "/Issues/IssueF.xml")) {
            // It's an individual issue so issue the refresh command to rebuild the task table.
            request = HttpUnitUtilities.createPostRequest(getURL("/Issues/IssueF_TasksTab.xml"));
            request.setParameter("IssueId", i_sTaskSetOrIssueId);
            Document taskTableLatestReposnse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
            // The refreshed tasks tab replaces the first reply, so the caller sees the task table
            // built after the add.
            return taskTableLatestReposnse;
        } else {
            // It's part of a task set.
            return addTaskAjaxHTTPResponse;
        }
    }

    /**
     * Adds a task, then finds it in the returned document by matching both its summary and its
     * assigned user in the IssueTasks recordset and reads that record's TaskId; callers that need
     * one clear match pass a summary made unique with a timestamp.
     */
    public static String submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(String i_sTaskSetOrIssueId, String i_sAssignedUserId, String i_sIssueType, String i_sTaskSummary, String i_sTaskWorkPlanned) throws TransformerException, MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        Document document = submitRequestToAddTaskToTaskSetOrIssue(i_sTaskSetOrIssueId, i_sAssignedUserId, i_sIssueType, i_sTaskSummary, i_sTaskWorkPlanned);
        // Locate the added task by its summary and assigned user.
        HashMap matchingItemNameToValueMap = new HashMap();
        // Both items must match, so two tasks that share summary and user cannot be told apart
        // here.
        matchingItemNameToValueMap.put("TaskSummary", i_sTaskSummary);
        matchingItemNameToValueMap.put("AssignedUserId", i_sAssignedUserId);
        // The third argument names the item to read from the matched record, here TaskId.
        String xpathTaskIdRecord = XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), matchingItemNameToValueMap, "TaskId");
        String sTaskId = XPathUtilities.getNodeValueAsString(document, xpathTaskIdRecord);
        // The two assertions fail the test when no matching task was found or its id is empty.
        Assert.assertNotNull(sTaskId);
        Assert.assertFalse(sTaskId.length() == 0);
        return sTaskId;
    }


    /**
     * Sends one delete request that selects the issue through ktSel together with its component
     * id, and checks only that the error page did not come back; it does not read the issue list
     * afterwards.
     */
    public static void deleteIssueAndAllItsTasks(int i_iIssueId, int i_iComponentId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
    // Send an HTTP request to delete the issue.
        WebRequest topicF_requestToDeleteIssue = HttpUnitUtilities.createPostRequest(getURL("/Topics/TopicFR.srv"));
        HttpUnitUtilities.setFormAction(topicF_requestToDeleteIssue, "ktButtonDeleteSelectedIssues");
        // Set the hidden form fields.
        topicF_requestToDeleteIssue.setParameter("ktSel", Integer.toString(i_iIssueId));
        // Both ids travel as decimal strings.
        topicF_requestToDeleteIssue.setParameter("ComponentId", Integer.toString(i_iComponentId));
        // Submit the request to the server.
        Document issueDeletedHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(topicF_requestToDeleteIssue, Utils.WEB_CONVERSATION);
        // Deletion itself is not confirmed beyond the absence of the error page.
        Utils.assertNotErrorPage(issueDeletedHTTPResponse);
    }

    /**
     * Creates a component, then opens the global issue settings page and finds the new component
     * by name in the ComponentsProgress recordset to read its ComponentId; the name should be
     * unique, since the lookup matches on name alone.
     */
    public static int createComponentAndReturnItsId(String i_sComponentName, String i_sComponentDescription, String i_sTemplateComponentId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, NumberFormatException, XPathExpressionException {
        // Create the component;
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/Topics/AddTopicFR.srv"));
        // Marks the request as coming from the add-topic page.
        HttpUnitUtilities.setReferrerInfo(request, "/Ketura/Topics/AddTopicF.xml", "");
        HttpUnitUtilities.setFormAction(request, "ktButtonApply");
        request.setParameter("Name", i_sComponentName);
        request.setParameter("Description", i_sComponentDescription);
        // createUniqueComponentAndReturnItsId passes an empty template id here.
        request.setParameter("TemplateComponentId", i_sTemplateComponentId);
        request.setParameter("ktFormId", "");

        Document componentCreationHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        // Failing here stops the test before the id lookup runs against an error page.
        assertNotErrorPage(componentCreationHTTPResponse);

        // Get the ID of the created component by looking it up by name on the global issue settings page.
        WebRequest adminTab_globalIssueSettingsF = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/GlobalIssueSettingsF.xml"));
        Document adminTab_RSI = HttpUnitUtilities.getResponseAsXMLDOM(adminTab_globalIssueSettingsF, Utils.WEB_CONVERSATION);
        assertNotErrorPage(adminTab_RSI);
        HashMap matchingItemNameToValueMap = new HashMap(1);
        matchingItemNameToValueMap.put("ComponentName", i_sComponentName);

        // The matched-name path, then "/.." to climb to its parent, then the item path for
        // ComponentId: this reads the ComponentId that sits beside the matched name in the same
        // record.
        String xpathComponentIdRecord = XPathUtilities.getRecordsetXPath(ComponentsProgress.class.getName(), matchingItemNameToValueMap) + "/.." + XPathUtilities.getRecordItemXPath("ComponentId");
        String sCreatedComponentId = XPathUtilities.getNodeValueAsString(adminTab_RSI, xpathComponentIdRecord);
        // Only null is asserted; an empty id would instead make parseInt below throw
        // NumberFormatException.
        Assert.assertNotNull(sCreatedComponentId);
        // The id is returned as an int, so a non-numeric value also ends in NumberFormatException.
        return Integer.parseInt(sCreatedComponentId);
    }

    
    public static int createUniqueComponentAndReturnItsId() throws NumberFormatException, MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        // Name and description each take their own millisecond timestamp, so two calls within the
        // same millisecond would produce the same name and make the id lookup ambiguous.
        return Utils.createComponentAndReturnItsId("Test_Name_" + System.currentTimeMillis(), "Test_Description_" + System.currentTimeMillis(), "");
    }
    
    
    public static int createIssueAndReturnItsId(int i_iComponentId) throws NumberFormatException, MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        // Creates the issue in the given component with a timestamped summary and description, the
        // fixed type and severity ids, no version or build and a null category.
        String sCreatedIssueId = Utils.submitRequestToCreateIssueOrTaskSet("Issue_name_" + System.currentTimeMillis(), "Issue_description_" + System.currentTimeMillis(), Utils.ISSUE_TYPE_ID_FROM_MINIMAL_DATABASE, Utils.ISSUE_SEVERITY_TYPE_ID_FROM_MINIMAL_DATABASE, String.valueOf(i_iComponentId), Utils.NO_COMPONENT_VERSION_ID, Utils.NO_COMPONENT_BUILD_VALUE, Utils.NO_CATAGORY);
        return Integer.parseInt(sCreatedIssueId);
    }
    
    /**
     * Creates a new component for each call and puts the issue in it.
     */
    public static int createIssueAndReturnItsId(String i_sIssueSummary) throws NumberFormatException, MalformedURLException, XPathExpressionException, TransformerException, IOException, SAXException, ParserConfigurationException {
        return createIssueAndReturnItsId(i_sIssueSummary, Utils.createUniqueComponentAndReturnItsId());
    }

    /**
     * Same as the int-only form except the caller chooses the summary, which the id lookup then
     * matches on.
     */
    public static int createIssueAndReturnItsId(String i_sIssueSummary, int i_iComponentId) throws NumberFormatException, MalformedURLException, XPathExpressionException, TransformerException, IOException, SAXException, ParserConfigurationException {
        String sCreatedIssueId = Utils.submitRequestToCreateIssueOrTaskSet(i_sIssueSummary, "Issue_description_" + System.currentTimeMillis(), Utils.ISSUE_TYPE_ID_FROM_MINIMAL_DATABASE, Utils.ISSUE_SEVERITY_TYPE_ID_FROM_MINIMAL_DATABASE, String.valueOf(i_iComponentId), Utils.NO_COMPONENT_VERSION_ID, Utils.NO_COMPONENT_BUILD_VALUE, Utils.NO_CATAGORY);
        return Integer.parseInt(sCreatedIssueId);
    }

    public static int createTaskAndReturnItsId(int i_iIssueTaskSetIdd, int i_iAssignedUserId) throws NumberFormatException, MalformedURLException, XPathExpressionException, TransformerException, IOException, SAXException, ParserConfigurationException {
        // Defaults the planned work to "1 d".
        return createTaskAndReturnItsId(i_iIssueTaskSetIdd, i_iAssignedUserId, "1 d");
    }

    /**
     * Adds a task with a timestamped summary to the given task set or issue, assigns it to the
     * user and returns its id as an int.
     */
    public static int createTaskAndReturnItsId(int i_iTaskSetId, int i_iUserId, String sWorkPlanned) throws NumberFormatException, MalformedURLException, XPathExpressionException, TransformerException, IOException, SAXException, ParserConfigurationException {
        // The timestamped summary is what lets the added-task lookup match this task among others
        // assigned to the same user.
        String sTaskId = Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId(Integer.toString(i_iTaskSetId), Integer.toString(i_iUserId), Utils.ISSUE_TYPE_ID_FROM_MINIMAL_DATABASE, "Task_summary_" + System.currentTimeMillis(), sWorkPlanned);
        return Integer.parseInt(sTaskId);
    }

    /**
     * Creates a project plan, finds its id by name on the projects tab, then deletes the
     * milestones at positions 1, 2 and 3 of its milestones tab. It relies on the new plan listing
     * at least three milestones there.
     */
    public static int createProjectDeletingDefaultMilestones(String i_strProjectName, String i_sStartDate, boolean i_bSetAsActive) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, NumberFormatException, XPathExpressionException {
        // Create the project.
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/Projects/AddProjectFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonApply");
        request.setParameter("Name", i_strProjectName);
        request.setParameter("StartDate", i_sStartDate);
        // The Active flag is sent as a parameter with an empty value when true and left out
        // entirely when false.
        if (i_bSetAsActive == true) {
            request.setParameter("Active", "");
        }
        request.setParameter("ktFormId", "");

        Document projectCreationHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        // A failure here stops the test before the id lookup runs against an error page.
        assertNotErrorPage(projectCreationHTTPResponse);

        // Get the ID of the created project;
        WebRequest projectsF_requestToReferrerWebPage = HttpUnitUtilities.createPostRequest(getURL("/Projects/ProjectsF_ProjectsTab.xml"));
        Document projectsF_HTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(projectsF_requestToReferrerWebPage, Utils.WEB_CONVERSATION);
        assertNotErrorPage(projectsF_HTTPResponse);
        HashMap matchingItemNameToValueMap = new HashMap(1);
        matchingItemNameToValueMap.put("Name", i_strProjectName);

        // Same climb-to-sibling pattern: match the Name item in the ProjectPlanList recordset, go
        // up one level, and read ProjectPlanId.
        String xpathUserIdRecord = XPathUtilities.getRecordsetXPath(ProjectPlanList.class.getName(), matchingItemNameToValueMap) + "/.." + XPathUtilities.getRecordItemXPath("ProjectPlanId");
        String sCreatedProjectPlanId = XPathUtilities.getNodeValueAsString(projectsF_HTTPResponse, xpathUserIdRecord);
        Assert.assertNotNull(sCreatedProjectPlanId);
        // A missing project fails on null, and an empty id fails here before parseInt is reached.
        Assert.assertFalse(sCreatedProjectPlanId.length() == 0);

        // The new project plan comes with default milestones we do not want, so delete them.
        request = HttpUnitUtilities.createGetRequest(getURL("/Projects/ProjectF_MilestonesTab.xml"));
        // The milestones tab is fetched once, before any deletion, and all three positions below
        // are read from this single document.
        request.setParameter("ProjectPlanId", sCreatedProjectPlanId);
        Document projectTab_RSI = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);

        // Delete the expected default milestones.
        String xpathMilestoneRecord;

        // Positions count from 1; because every id is read from the document fetched before the
        // deletions, removing the first milestone does not shift which ids are read at positions 2
        // and 3.
        xpathMilestoneRecord = XPathUtilities.getRecordsetRecordItemXPath(ProjectPlanMilestones.class.getName(), 1, "MilestoneId");
        Utils.deleteMilestone(sCreatedProjectPlanId, XPathUtilities.getNodeValueAsString(projectTab_RSI, xpathMilestoneRecord));

        // Each deletion is a separate request, and deleteMilestone fails the test if any of them
        // returns the error page.
        xpathMilestoneRecord = XPathUtilities.getRecordsetRecordItemXPath(ProjectPlanMilestones.class.getName(), 2, "MilestoneId");
        Utils.deleteMilestone(sCreatedProjectPlanId, XPathUtilities.getNodeValueAsString(projectTab_RSI, xpathMilestoneRecord));

        xpathMilestoneRecord = XPathUtilities.getRecordsetRecordItemXPath(ProjectPlanMilestones.class.getName(), 3, "MilestoneId");
        Utils.deleteMilestone(sCreatedProjectPlanId, XPathUtilities.getNodeValueAsString(projectTab_RSI, xpathMilestoneRecord));

        // The id string was asserted non-empty above, but a non-numeric value still makes parseInt
        // throw.
        return Integer.parseInt(sCreatedProjectPlanId);
    }


    /**
     * Deletes one milestone of a plan by passing its id as the selected row (ktSel) with the
     * delete-selected button, and fails the test on the error page.
     */
    public static void deleteMilestone(String i_sProjectPlanId, String i_strMilestoneId_s) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        // Delete the milestone.
        WebRequest request = HttpUnitUtilities.createGetRequest(getURL("/Projects/ProjectFR.srv"));
        // Set the hidden form field values.
        HttpUnitUtilities.setFormAction(request, "ktButtonDeleteSelected");
        request.setParameter("ProjectPlanId", i_sProjectPlanId);
        // The milestone id goes in as the selection value exactly as given.
        request.setParameter("ktSel", i_strMilestoneId_s);
        Document response = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        assertNotErrorPage(response);
    }


    /**
     * Uses a timestamped name, so the id lookup by name finds only this project, and a fixed start
     * date.
     */
    public static int createProjectDeletingDefaultMilestones(boolean i_bSetAsActive) throws NumberFormatException, MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        // The date string has the same day-month-year form accepted by the add-project form.
        return Utils.createProjectDeletingDefaultMilestones("Test_project_" + System.currentTimeMillis(), "24-Feb-2005", i_bSetAsActive);
    }


    /**
     * Creates a milestone in a plan, then re-reads the plan's milestones tab and returns the id of
     * the milestone whose name matches; the name should be unique within the plan.
     */
    public static int createMilestoneAndReturnItsId(int i_iProjectPlanId, String i_sMilestoneName, String i_sDesiredCompletionDate, boolean i_bSetAsCurrent) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, NumberFormatException, XPathExpressionException {
        // Create the milestone.
        WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/AddMilestoneFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonApply");
        request.setParameter("Name", i_sMilestoneName);
        request.setParameter("DesiredCompletionDate", i_sDesiredCompletionDate);
        // CommenceWork marks the milestone as the current one for the project plan.
        request.setParameter("CommenceWork", i_bSetAsCurrent ? "1" : "0");
        // The plan id travels as its decimal string.
        request.setParameter("ProjectPlanId", Integer.toString(i_iProjectPlanId));
        request.setParameter("ktFormId", "");

        // The creation reply is not checked; a failed creation shows up as the failed id lookup
        // below.
        HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);

        // Get the ID of the created milestone;
        request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Projects/ProjectF_MilestonesTab.xml"));
        request.setParameter("ProjectPlanId", Integer.toString(i_iProjectPlanId));
        Document projectTab_HTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        HashMap matchingItemNameToValueMap = new HashMap(1);
        matchingItemNameToValueMap.put("MilestoneName", i_sMilestoneName);

        // Matches the MilestoneName item, climbs one level and reads the sibling MilestoneId.
        String xpathMilestoneIdRecord = XPathUtilities.getRecordsetXPath(ProjectPlanMilestones.class.getName(), matchingItemNameToValueMap) + "/.." + XPathUtilities.getRecordItemXPath("MilestoneId");
        String sCreatedMilestoneId = XPathUtilities.getNodeValueAsString(projectTab_HTTPResponse, xpathMilestoneIdRecord);
        Assert.assertNotNull(sCreatedMilestoneId);
        Assert.assertFalse(sCreatedMilestoneId.length() == 0);
        return Integer.parseInt(sCreatedMilestoneId);
    }


    public static int createUniqueMilestoneAndReturnItsId(int i_iProjectPlanId) throws NumberFormatException, MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException {
        // Every milestone made here is marked current, and its desired completion date is fixed.
        return Utils.createMilestoneAndReturnItsId(i_iProjectPlanId, "Test_milestone" + System.currentTimeMillis(), "24-Feb-2005", true);
    }

    /**
     * Adds one issue to a milestone and then re-reads the milestone's issues tab, failing the test
     * unless an IssueList record with that IssueId is present.
     */
    public static void addIssueToMilestoneAndAssertThatItHasBeenAdded(int i_iMilestoneToAddIssueToId, int i_iIssueId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
        // Create the HTTP Reqeust.
        WebRequest wrHTTPRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/AddIssueFR.srv"));
        // The referrer is the milestone page, sent with its context path.
        HttpUnitUtilities.setReferrerInfo(wrHTTPRequest, "/Ketura/Milestones/MilestoneF.xml", "");
        HttpUnitUtilities.setFormAction(wrHTTPRequest, "ktButtonAdd");

        // Set the values to post along with the HTTP Request.
        wrHTTPRequest.setParameter("MilestoneId", Integer.toString(i_iMilestoneToAddIssueToId));
        // Only one id is sent in the ids string.
        wrHTTPRequest.setParameter("IssueIdsString", Integer.toString(i_iIssueId));

        // Get the response and assert that it is not an error.
        Document wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(wrHTTPRequest, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(wrHTTPResponse);

        // Make sure that the issue was successfully added to the milestone.
        wrHTTPRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Milestones/MilestoneF_IssuesTab.xml"));
        // The milestone's issues tab is fetched afresh so the check reads the server's state after
        // the add, not the add reply.
        wrHTTPRequest.setParameter("MilestoneId", Integer.toString(i_iMilestoneToAddIssueToId));
        wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(wrHTTPRequest, Utils.WEB_CONVERSATION);

        HashMap matchingItemNameToValueMap = new HashMap(1);
        matchingItemNameToValueMap.put("IssueId", Integer.toString(i_iIssueId));
        String xpathForIssueRecord = XPathUtilities.getRecordsetXPath(IssueList.class.getName(), matchingItemNameToValueMap);
        // Passes only when the XPath for an IssueList record whose IssueId equals the added
        // issue's id matches something.
        XPathUtilities.assertXPathTrue(wrHTTPResponse, "A recordset with appropriate items and values should exist.", xpathForIssueRecord);
    }


    /**
     * Clicks the new-entry button for a task, refreshes whichever work journal tab the server
     * landed on, and returns the properties of the entry with the greatest WorkEntryId. If the
     * reply is neither the home page nor the user page, it is read as is.
     */
    public static WorkEntryProperties createNewWorkEntryForATaskAndReturnsItsDetails(int i_iTaskId, int i_iUserId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
        // Click the new entry button.
        // Create the HTTP request.
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/WorkJournal/WorkJournalFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonNewEntry");

        // Set the hidden form fields.	
        request.setParameter("UserId", Integer.toString(i_iUserId));
        // Supplying TaskId ties the new entry to that task; createNewWorkEntryByClickingNewEntry
        // sends only UserId.
        request.setParameter("TaskId", Integer.toString(i_iTaskId));
        // The referrer is the user page, and the reply may still land on the home page.
        HttpUnitUtilities.setReferrerInfo(request, "/Ketura/Users/UserF.xml", "");

        // Handle the HTTP response document.
        Document wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);

        // Assert that it did not crash and go to an error screen.
        Utils.assertNotErrorPage(wrHTTPResponse);

        // Check to see if it is the main home page or the user page, and refresh the work journal tab.

        if (Utils.isDocumentAtURI(wrHTTPResponse, "/User/HomePageF.xml")) {   // We must refresh the contents of our browser window.
            // Refresh the contents of our browser window.	
            request = HttpUnitUtilities.createPostRequest(getURL("/User/HomePageF_WorkJournalTab.xml"));
            // The home-page work journal tab is requested without a UserId.
            wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
            Utils.assertNotErrorPage(wrHTTPResponse);
        } else if (Utils.isDocumentAtURI(wrHTTPResponse, "/Users/UserF.xml")) {
            // Refresh the work journal table.
            request = HttpUnitUtilities.createPostRequest(getURL("/Users/UserF_WorkJournalTab.xml"));
            // Set the ID of the user in the request.
            request.setParameter("UserId", Integer.toString(i_iUserId));
            // The user-page work journal tab needs UserId to know whose journal to build.
            wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
            Utils.assertNotErrorPage(wrHTTPResponse);
        }

        // The work entry we have just created is the one with the highest ID in the work journal.
        
        return Utils.getPropertiesOfWorkEntryWithGreatestIdInDocument(wrHTTPResponse, false);
    }
    
    /**
     * Creates a work entry of the user on the task and sets its duration (e.g. "3 h") and, unless null, its start date
     * (e.g. "15-Jun-2020"; the user's work journal lock date must be before it); returns the entry's id.
     */
    public static String createWorkEntry(int i_iTaskId, int i_iUserId, String i_sStartDate, String i_sDuration) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
        // The new entry's current values are read first so they can be echoed back as the original
        // values in the update.
        WorkEntryProperties entry = createNewWorkEntryForATaskAndReturnsItsDetails(i_iTaskId, i_iUserId);
        // The task id is sent as both new and original task, every other field unchanged except
        // the start date (when given) and the duration, and the update reply must not be the error
        // page.
        assertNotErrorPage(updateWorkEntryAndReturnResponseAsDocument(Integer.parseInt(entry.m_sWorkEntryId), i_iUserId, Integer.valueOf(i_iTaskId), Integer.valueOf(i_iTaskId),
                entry.m_sStartTimestampOrig, entry.m_sEndTimestampOrig, entry.m_sHiddenEndDate, i_sStartDate == null ? entry.m_sStartDate : i_sStartDate, entry.m_sOriginalStartDate,
                entry.m_sStartTime, entry.m_sOriginalStartTime, entry.m_sEndTime, entry.m_sOriginalEndTime, entry.m_sDurationSeconds, i_sDuration, entry.m_sOriginalDuration));
        // Returns the id as the string read from the page, not as an int.
        return entry.m_sWorkEntryId;
    }

    /**
     * Same click-and-refresh sequence as createNewWorkEntryForATaskAndReturnsItsDetails but
     * without a task id, returning the refreshed page document itself instead of entry properties.
     */
    public static Document createNewWorkEntryByClickingNewEntry(int i_iUserId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
        // Click the new entry button.
        
        // Create the HTTP request.
        WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/WorkJournal/WorkJournalFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonNewEntry");

        // Set the hidden form fields.	
        request.setParameter("UserId", Integer.toString(i_iUserId));
        // The referrer is the user page, as in the task variant.
        HttpUnitUtilities.setReferrerInfo(request, "/Ketura/Users/UserF.xml", "");

        // Handle the HTTP response document.
        Document wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);

        // Assert that it did not crash and go to an error screen.
        Utils.assertNotErrorPage(wrHTTPResponse);

        // Check to see if it is the main home page or the user page, and refresh the work journal tab.
        if (Utils.isDocumentAtURI(wrHTTPResponse, "/User/HomePageF.xml")) {   // We must refresh the contents of our browser window.
            // Refresh the contents of our browser window.	
            request = HttpUnitUtilities.createPostRequest(Utils.getURL("/User/HomePageF_WorkJournalTab.xml"));
            wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
            Utils.assertNotErrorPage(wrHTTPResponse);

        } else if (Utils.isDocumentAtURI(wrHTTPResponse, "/Users/UserF.xml")) {
            // Refresh the work journal table.
            request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Users/UserF_WorkJournalTab.xml"));
            // Set the ID of the user in the request.
            request.setParameter("UserId", Integer.toString(i_iUserId));
            wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
            Utils.assertNotErrorPage(wrHTTPResponse);
        }
        // Returns the refreshed tab when one was fetched, otherwise the reply to the click.
        return wrHTTPResponse;
    }

    
    /**
     * Starts the work timer on a task from the tasks servlet, requires the reply to be the home
     * page, then returns the home page's refreshed work journal tab.
     */
    public static Document createNewWorkEntryByStartingTimerOnWorkJournal(int i_iWorkTaskId, int i_iUserId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
        // Create the new work entry by starting the timer on the tasks
        // page; then go to the home page and refresh the work journal tab.

        // Create the HTTP request.
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/Tasks/TasksFR.srv"));
        // The button name carries the task id, so task 42 presses "ktButtonWT_Start_42".
        HttpUnitUtilities.setFormAction(request, "ktButtonWT_Start_" + i_iWorkTaskId);

        // Handle the HTTP response document.
        Document wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);

        // Assert that it did not crash and go to an error screen.
        Utils.assertNotErrorPage(wrHTTPResponse);

        // Assert that we go to the home page.
        Utils.assertThatDocumentIsPageAtURI(wrHTTPResponse, "/User/HomePageF.xml");

        // Refresh the contents of our browser window.	
        request = HttpUnitUtilities.createPostRequest(Utils.getURL("/User/HomePageF_WorkJournalTab.xml"));
        // No UserId is sent, as with the other home-page tab refreshes in this class.
        wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(wrHTTPResponse);

        // Callers then find the new entry in this document, for example with
        // getPropertiesOfWorkEntryWithGreatestIdInDocument and i_bIsHomePage true.
        return wrHTTPResponse;
    }

    
    /**
     * Picks the recordset by page: WorkJournalForOwnActivity for the home page, WorkJournal
     * otherwise. It finds the greatest WorkEntryId in it, asserts it exists and is non-empty, and
     * reads that entry's properties from the same document.
     */
    public static WorkEntryProperties getPropertiesOfWorkEntryWithGreatestIdInDocument(Document i_docMayContainRecordset, boolean i_bIsHomePage) throws XPathExpressionException, TransformerException {
        // The same flag must be passed on to getWorkEntryProperties so the id and the properties
        // are read from the same recordset.
        String sMaxId = Utils.getMaxWorkEntryId(i_docMayContainRecordset, i_bIsHomePage ? WorkJournalForOwnActivity.class.getName() : WorkJournal.class.getName());
        Assert.assertNotNull(sMaxId);
        Assert.assertFalse(sMaxId.length() == 0);

        // Taking the greatest id assumes the newest entry has the highest id.
        return Utils.getWorkEntryProperties(sMaxId, i_docMayContainRecordset, i_bIsHomePage); 
    }
    
    /**
     * Deletes the specified work entry and asserts that the home page is returned.
     */
    public static void deleteWorkEntry(int i_iWorkEntryId, int i_iUserId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
        // Create the HTTP Reqeust.
        WebRequest wrHTTPRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/WorkJournal/WorkJournalFR.srv"));
        // Deletion works by selecting the entry's row (ktSel) and pressing delete-selected.
        HttpUnitUtilities.setFormAction(wrHTTPRequest, "ktButtonDeleteSelected");
        wrHTTPRequest.setParameter("ktFormId", "");
        // The referrer path carries the context path, as in the other helpers.
        HttpUnitUtilities.setReferrerInfo(wrHTTPRequest, "/Ketura/User/HomePageF.xml", "");
        // The entry id goes in as the selection.
        wrHTTPRequest.setParameter("ktSel", Integer.toString(i_iWorkEntryId));
        
        wrHTTPRequest.setParameter("UserId", Integer.toString(i_iUserId));
        
        // Get the response and assert that it is the home page.
        Document wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(wrHTTPRequest, Utils.WEB_CONVERSATION);
        // This check also fails the test on the error page, since assertThatDocumentIsPageAtURI
        // calls assertNotErrorPage first.
        Utils.assertThatDocumentIsPageAtURI(wrHTTPResponse, "/User/HomePageF.xml");
    }

    /**
     * Given a path to one item of a record, climbs to the record with "/.." and reads the named
     * sibling item.
     */
    private static String getValueOfSiblingNode(Document i_doc, String i_sRecordsetItemXPath, String i_sItemName) throws TransformerException, XPathExpressionException {
        // For example, a path matching WorkEntryId=5 and the name "TaskId" read the TaskId that
        // sits in the same record as that WorkEntryId.
        return XPathUtilities.getNodeValueAsString(i_doc, i_sRecordsetItemXPath + "/.." + XPathUtilities.getRecordItemXPath(i_sItemName));
    }

    
    /**
     * Reads every field of the work entry whose WorkEntryId matches, from the home-page or
     * user-page recordset according to the flag. The original values are copies of the current
     * ones, so passing the result straight to updateWorkEntryAndReturnResponseAsDocument sends
     * identical new and original pairs.
     */
    public static WorkEntryProperties getWorkEntryProperties(String i_sWorkEntryId, Document i_docMayContainRecordset, boolean i_bIsHomePage) throws XPathExpressionException, TransformerException {
        HashMap matchingItemNameToValueMap = new HashMap();
        matchingItemNameToValueMap.put("WorkEntryId", i_sWorkEntryId);
        // The matched-item path is built once and each field below is read as a sibling of it.
        String sRecordsetItemXPath = XPathUtilities.getRecordsetXPath(i_bIsHomePage ? WorkJournalForOwnActivity.class.getName() : WorkJournal.class.getName(), matchingItemNameToValueMap);
        
        String sWorkEntryId = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "WorkEntryId");
        String sTaskId = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "TaskId");
        String sStartTimestampOrig = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "StartDateTimeTimestamp");
        String sEndTimestampOrig = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "EndDateTimeTimestamp");
        String sHiddenEndDate = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "EndDate");
        String sStartDate = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "StartDateTimeDatePart");
        // The originals equal the current values read here; only the caller changes the new side.
        String sOriginalStartDate = sStartDate;
        String sStartTime = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "StartDateTimeTimePart");
        String sOriginalStartTime = sStartTime;
        String sEndTime = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "EndDateTimeTimePart");
        String sOriginalEndTime = sEndTime;
        String sDurationSeconds = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "DurationSeconds");
        // The duration shown on the form is rebuilt from two items: the number and its units,
        // joined with no space.
        StringBuffer sbDuration = new StringBuffer(Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "Duration"));
        // Units are added only to a non-empty number; item values "3" and "h" give "3h", while an
        // empty Duration yields "" even when units are present.
        if (sbDuration.length() != 0) {
            String sDurationUnits = Utils.getValueOfSiblingNode(i_docMayContainRecordset, sRecordsetItemXPath, "DurationUnits");
            sbDuration.append(sDurationUnits);
        }
        // The same rebuilt text serves as both the new and the original duration.
        String sOriginalDuration = sbDuration.toString();

        // Argument order must follow the constructor exactly, since every argument is a String.
        return new WorkEntryProperties(sWorkEntryId, sTaskId, sStartTimestampOrig, sEndTimestampOrig, sHiddenEndDate, sStartDate, sOriginalStartDate, sStartTime, sOriginalStartTime, sEndTime, sOriginalEndTime, sDurationSeconds, sbDuration.toString(), sOriginalDuration);
    }

    
    /**
     * Applies a full set of work entry fields as new/original pairs, fails on the error page, then
     * refreshes the home-page or user-page work journal tab the server landed on and returns that
     * tab, or the apply reply when it landed elsewhere.
     */
    public static Document updateWorkEntryAndReturnResponseAsDocument(int i_iWorkEntryId, int i_iUserId, Integer i_iTaskId, Integer i_iOriginalTaskId, String i_sStartTimestampOrig, String i_sEndTimestampOrig, String i_sHiddenEndDate, String i_sStartDate, String i_sOriginalStartDate, String i_sStartTime, String i_sOriginalStartTime, String i_sEndTime, String i_sOriginalEndTime, String i_sDurationSeconds, String i_sDuration, String i_sOriginalDuration) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        // Fill in the HTTP request with form fields which set all the fields in the work entry to the appropriate values.
        WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/WorkJournal/WorkJournalFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonApply");
        request.setParameter("ktFormId", "");
        String sWorkEntryId = Integer.toString(i_iWorkEntryId);
        HttpUnitUtilities.setReferrerInfo(request, "/Ketura/Users/UserF.xml", "");
        request.setParameter("ktSel", sWorkEntryId);
        // The selected entry is sent both as the selection and as its original value, so the
        // selection appears unchanged.
        request.setParameter("ktOrigktSel", sWorkEntryId);

        request.setParameter("WorkEntryId", sWorkEntryId);
        request.setParameter("UserId", Integer.toString(i_iUserId));
        request.setParameter("StartTimestampOrig", i_sStartTimestampOrig);
        request.setParameter("EndTimestampOrig", i_sEndTimestampOrig);
        request.setParameter("npShowLastPage", "");
        // The task ids are Integer objects so null can be passed; null is sent as an empty string.
        request.setParameter("WTaskId", i_iTaskId != null ? i_iTaskId.toString() : "");
        request.setParameter("ktOrigWTaskId", i_iOriginalTaskId != null ? i_iOriginalTaskId.toString() : "");
        // The option-field variant of the task id is sent empty on both sides.
        request.setParameter("WTaskIdFromOptionField", "");
        request.setParameter("ktOrigWTaskIdFromOptionField", "");
        // The hidden end date is sent as given, with no original counterpart.
        request.setParameter("EndDate", i_sHiddenEndDate);
        request.setParameter("StartDate", i_sStartDate);
        request.setParameter("ktOrigStartDate", i_sOriginalStartDate);
        request.setParameter("StartTime", i_sStartTime);
        request.setParameter("ktOrigStartTime", i_sOriginalStartTime);
        request.setParameter("EndTime", i_sEndTime);
        request.setParameter("ktOrigEndTime", i_sOriginalEndTime);
        request.setParameter("DurationSeconds", i_sDurationSeconds);
        request.setParameter("Duration", i_sDuration);
        request.setParameter("ktOrigDuration", i_sOriginalDuration);

        // Send the request.
        Document response = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(response);
        // Same landing-page check as the new-entry helpers; the returned document depends on which
        // page the server chose.
        if (Utils.isDocumentAtURI(response, "/User/HomePageF.xml")) {   // We must refresh the contents of our browser window.
            // Refresh the contents of our browser window.	
            request = HttpUnitUtilities.createPostRequest(Utils.getURL("/User/HomePageF_WorkJournalTab.xml"));
            // Do not set user ID in case we are using a homepage URI.
            response = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
            // This tab is requested without a UserId.
            Utils.assertNotErrorPage(response);
        } else if (Utils.isDocumentAtURI(response, "/Users/UserF.xml")) {
            // Refresh the work journal table.
            request = HttpUnitUtilities.createPostRequest(getURL("/Users/UserF_WorkJournalTab.xml"));
            // Set the ID of the user in the request.
            request.setParameter("UserId", Integer.toString(i_iUserId));
            response = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
            Utils.assertNotErrorPage(response);
        }
        return response;
    }


    /**
     * Fails unless the document is a non-error page whose framework LocalPagePath item equals the
     * given local path, such as "/User/HomePageF.xml".
     */
    public static void assertThatDocumentIsPageAtURI(Document i_document, String i_strWebAppPageURI) throws TransformerException, XPathExpressionException {
        assertNotErrorPage(i_document);

        // Assert that the page's local path is the expected URI.
        String xpath = XPathUtilities.getRecordItemXPath(Framework.class.getName(), "LocalPagePath");
        // The expected value is the local path without the context path.
        XPathUtilities.assertXPathValueEquals(i_document, "A recordset with appropriate items and values should exist.", i_strWebAppPageURI, xpath);
    }

    /**
     * Non-asserting test of the page path: returns true only when the LocalPagePath item equals
     * the given path.
     */
    public static boolean isDocumentAtURI(Document i_document, String i_strWebAppPageURI) throws XPathExpressionException {
        // A null path is rejected up front with NullPointerException, before any XPath is run.
        if (i_strWebAppPageURI == null) {
            throw new NullPointerException("sURI must not be null");
        }
        String xpath = XPathUtilities.getRecordItemXPath(Framework.class.getName(), "LocalPagePath");
        // Calling equals on the given path means a missing node value gives false rather than an
        // exception.
        return i_strWebAppPageURI.equals(XPathUtilities.getNodeValueAsString(i_document, xpath));
    }


    /**
     * Fails the test when the document is null, or when it contains a record id of the server's
     * Error record class.
     */
    public static void assertNotErrorPage(Document i_document) throws XPathExpressionException {
        Assert.assertNotNull(i_document);  // Must have got a response from the web server.

        // The XPath targets the Error class's record id, so any page carrying an Error record
        // counts as the error page.
        String xpath = XPathUtilities.getRecordIdXPath(com.valdalor.appserver.xmlgen.Error.class.getName());
        // Asserts the XPath matches nothing; any other page content passes.
        XPathUtilities.assertXPathFalse(i_document, "We should not be served the error page.", xpath);
    }


    /**
     * Applies display preferences for the fixed user id 1000, setting ResultSetSize to 1500 rows
     * and charts to png; the reply is parsed but not checked.
     */
    public static void setRowsPerTablePageSizeHeight() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException {
        WebRequest request = HttpUnitUtilities.createGetRequest(getURL("/Users/UserFR.srv"));
        // The user is fixed here rather than passed in, so only that user's preferences change.
        String testUserId = String.valueOf(1000);
        HttpUnitUtilities.setFormAction(request, "ktButtonApplyPreferences");

        // The row count travels as the decimal string "1500".
        request.setParameter("ResultSetSize", String.valueOf(1500));
        request.setParameter("ChartsAndGraphsFormat", "png");
        request.setParameter("UserId", testUserId);

        // The reply is dropped without an error-page check.
        HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);

    }

    /**
     * Asks the test utility servlet to update snapshot tables for one milestone of one plan, and
     * fails on the error page.
     */
    public static void updateSnapShotTables(int i_iMilestoneId, int i_iProjectPlanId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/TestUtilityServlet.srv"));
        // The servlet picks its action from ActionId; the other parameters belong to that action.
        request.setParameter("ActionId", "UpdateSnapShotTables");
        request.setParameter("MilestoneId", Integer.toString(i_iMilestoneId));
        request.setParameter("ProjectPlanId", Integer.toString(i_iProjectPlanId));

        Document wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, WEB_CONVERSATION);
        assertNotErrorPage(wrHTTPResponse);
    }


    /**
     * Asks the test utility servlet to switch the application's time zone and returns the raw
     * reply body as text instead of a parsed document.
     */
    public static String updateApplicationTimeZone(TimeZone i_TimeZone) throws MalformedURLException, IOException, SAXException {
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/TestUtilityServlet.srv"));
        request.setParameter("ActionId", "UpdateApplicationTimeZone");
        // The zone is sent by its ID, for example TimeZone.getTimeZone("UTC").getID() gives "UTC".
        request.setParameter("TimeZoneId", i_TimeZone.getID());
        WebResponse response = WEB_CONVERSATION.getResponse(request);
        InputStream in = response.getInputStream();
        StringBuffer sbResponse = new StringBuffer();
        // The reply is read in 4096-byte chunks.
        byte[] bytesABuffer = new byte[1024 * 4];
        // barCount will be the number of bytes actually filled with data (excluding the bytes containing the old data).
        for (int barCount; (barCount = in.read(bytesABuffer)) != -1 ;) {
            // Only the bytes filled by this read are decoded, with the platform default charset;
            // the loop ends when read returns -1 at end of stream.
            sbResponse.append(new String(bytesABuffer, 0, barCount));
        }
        // Returns the whole body as one string.
        return sbResponse.toString();
    }


    /**
     * Creates a user whose first and last names equal the user name, with the shared test password
     * and mostly empty details, then returns the users tab so getNewUserId can find the new id in
     * it.
     */
    private static Document submitRequestToCreateANewUser(String i_sNewUsername, String i_sGroupId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/Users/AddUserFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonApply");
        request.setParameter("UserName", i_sNewUsername);
        request.setParameter("GroupId", i_sGroupId);

        request.setParameter("FirstName", i_sNewUsername);
        request.setParameter("LastName", i_sNewUsername);
        // Both password fields carry the same value, so the two entries match.
        request.setParameter("Password1", WEB_APP_PASSWORD);
        request.setParameter("Password2", WEB_APP_PASSWORD);
        request.setParameter("Email", "");
        request.setParameter("JobTitle", "");
        request.setParameter("Company", "");
        request.setParameter("BusinessPhone", "");
        request.setParameter("BusinessFax", "");
        request.setParameter("Email", "");
        request.setParameter("Address1", "");
        request.setParameter("Address2", "");
        request.setParameter("City", "");
        request.setParameter("State", "");
        request.setParameter("PostCode", "");
        request.setParameter("CountryId", "");
        // Notes is the only optional detail given a non-empty value.
        request.setParameter("Notes", "Test");
        Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, WEB_CONVERSATION);
        assertNotErrorPage(document);

        // Navigate to the users tab to make sure we can see the user there. 
        WebRequest adminF_solutionManagerF_RequestToReferrerWebPage_UsersTab = HttpUnitUtilities.createPostRequest(getURL("/Users/UsersF_UsersTab.xml"));
        // The users tab is fetched after the add so it lists the new user.
        Document document_AdminTab_RSI = HttpUnitUtilities.getResponseAsXMLDOM(adminF_solutionManagerF_RequestToReferrerWebPage_UsersTab, Utils.WEB_CONVERSATION);
        assertNotErrorPage(document_AdminTab_RSI);

        // Returns the tab, not the add reply, since the user id is read from the tab's UserList
        // recordset.
        return document_AdminTab_RSI;
    }

    
    /**
     * Finds the user by name in the UserList recordset and returns its UserId, failing the test
     * when none is found or the id is empty.
     */
    public static String getNewUserId(Document i_docUserTab_RSI, String i_sNewUsername) throws TransformerException, XPathExpressionException {
        // Locate the user record by its user name and read its ID.
        HashMap matchingItemNameToValueMap = new HashMap();
        matchingItemNameToValueMap.put("UserName", i_sNewUsername);
        // Same climb-to-sibling pattern: match UserName, go up one level, read UserId.
        String xpathUserIdRecord = XPathUtilities.getRecordsetXPath(UserList.class.getName(), matchingItemNameToValueMap) + "/.." + XPathUtilities.getRecordItemXPath("UserId");
        String sCreatedUserId = XPathUtilities.getNodeValueAsString(i_docUserTab_RSI, xpathUserIdRecord);
        Assert.assertNotNull(sCreatedUserId);
        Assert.assertFalse(sCreatedUserId.length() == 0);
        return sCreatedUserId;
    }

    
    /**
     * Chains the two steps: create the user, then read its id from the users tab that creation
     * returned.
     */
    public static String submitRequestToCreateANewUserAndReturnTheUserId(String i_sNewUsername, String i_sGroupId) throws XPathExpressionException, MalformedURLException, TransformerException, IOException, SAXException, ParserConfigurationException {
        Document document_AdminTab_RSI = Utils.submitRequestToCreateANewUser(i_sNewUsername, i_sGroupId);
        return Utils.getNewUserId(document_AdminTab_RSI, i_sNewUsername);
    }
    

    /**
     * Submits the add-issue form and returns a document in which the new issue can be found. When
     * the server lands on the issue page, the new id is found by matching summary, description,
     * type and severity, and the issue's tasks tab is fetched and returned; otherwise the first
     * reply is returned as is.
     */
    public static Document createNewTaskSet(String i_sSummary, String i_sDescription, String i_sIssueType, String i_sIssueSeverity, String i_sComponentId, String i_sComponentVersionId, String i_sComponentBuild, String i_sTaskSetCategory) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
        // Create the HTTP request.
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/Issues/AddIssueFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonApply");
        request.setParameter("Summary", i_sSummary);
        request.setParameter("Description", i_sDescription);
        request.setParameter("ComponentId", i_sComponentId);

        request.setParameter("IssueType", i_sIssueType);
        request.setParameter("Severity", i_sIssueSeverity);
        request.setParameter("ComponentBuild", i_sComponentBuild);
        request.setParameter("ComponentVersionId", i_sComponentVersionId);
        // State is sent as the string form of -1.
        request.setParameter("State", String.valueOf(-1));
        request.setParameter("TaskSetCategory", i_sTaskSetCategory);

        Document addIssueAJAXHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        
        // Any landing page other than the issue page is returned unchanged, with no tasks-tab
        // refresh.
        if (!isDocumentAtURI(addIssueAJAXHTTPResponse, "/Issues/IssueF.xml")) {
            return addIssueAJAXHTTPResponse;
        }
        // It's an individual issue so issue the refresh command to rebuild the task table so we can assert both task and issue.
        
        // Find the new issue ID by matching the submitted values.
        HashMap matchingItemNameToValueMap = new HashMap();
        matchingItemNameToValueMap.put("Summary", i_sSummary);
        matchingItemNameToValueMap.put("Description", i_sDescription);
        matchingItemNameToValueMap.put("IssueType", i_sIssueType);
        matchingItemNameToValueMap.put("Severity", i_sIssueSeverity);
        // All four values must match, so the summary and description together should be unique.
        String sCreatedTaskSetOrIssueId = getNewIssueIdOrTaskSetId(addIssueAJAXHTTPResponse, matchingItemNameToValueMap);
        // Do a full refresh.
        request = HttpUnitUtilities.createPostRequest(getURL("/Issues/IssueF_TasksTab.xml"));
        // The tasks tab is requested for the id just found, so it reflects the issue after
        // creation.
        request.setParameter("IssueId", sCreatedTaskSetOrIssueId);
        Document taskTableLatestReposnse = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        return taskTableLatestReposnse;
    }

    
    /**
     * Finds the Issue record whose items equal every entry of the map and returns its IssueId,
     * failing the test when none is found or the id is empty.
     */
    private static String getNewIssueIdOrTaskSetId(Document i_document, HashMap<String, String> i_matchingItemNameToValueMap) throws TransformerException, XPathExpressionException {
        // Uses getRecordXPath rather than getRecordsetXPath, because the issue is read from a
        // single Issue record on the page.
        String xpathForRecordWithTheXMLIssueIdedElement = XPathUtilities.getRecordXPath(Issue.class.getName(), i_matchingItemNameToValueMap) + "/.." + XPathUtilities.getRecordItemXPath("IssueId");
        String sCreatedTaskSetOrIssueId = XPathUtilities.getNodeValueAsString(i_document, xpathForRecordWithTheXMLIssueIdedElement);
        Assert.assertNotNull(sCreatedTaskSetOrIssueId);
        Assert.assertFalse(sCreatedTaskSetOrIssueId.length() == 0);

        return sCreatedTaskSetOrIssueId;
    }

    
    /**
     * Returns the WorkEntryId of a record in the named recordset whose UserId matches; with no
     * assertions, the value is returned as read even when nothing matches.
     */
    public static String getNewWorkEntryId(Document document,String i_documentUserId, String i_sRecordsetClassName) throws TransformerException, XPathExpressionException {
        HashMap matchingItemNameToValueMap = new HashMap();							
        matchingItemNameToValueMap.put("UserId", i_documentUserId);							
        // Matching on the user alone does not single out one entry when the user has several.
        String xpathNewIdRecord = XPathUtilities.getRecordsetXPath(i_sRecordsetClassName, matchingItemNameToValueMap) + "/.." + XPathUtilities.getRecordItemXPath("WorkEntryId");
        return XPathUtilities.getNodeValueAsString(document, xpathNewIdRecord);
    }

    
    /**
     * Creates the issue or task set and finds its id by the same four values it was created with.
     */
    public static String submitRequestToCreateIssueOrTaskSet(String i_sSummary, String i_sDescription, String i_sIssueType, String i_sIssueSeverity, String i_sComponentId, String i_sComponentVersionId, String i_sComponentBuild, String i_sTaskSetCategory) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
        Document addIssueAJAXHTTPResponse = Utils.createNewTaskSet(i_sSummary, i_sDescription, i_sIssueType, i_sIssueSeverity, i_sComponentId, i_sComponentVersionId, i_sComponentBuild, i_sTaskSetCategory);
        HashMap matchingItemNameToValueMap = new HashMap();							
        matchingItemNameToValueMap.put("Summary", i_sSummary);
        matchingItemNameToValueMap.put("Description", i_sDescription);
        matchingItemNameToValueMap.put("IssueType", i_sIssueType);
        matchingItemNameToValueMap.put("Severity", i_sIssueSeverity);
        
        // The document from createNewTaskSet is either the issue's refreshed tasks tab or the
        // unrefreshed reply, and both are searched the same way.
        return getNewIssueIdOrTaskSetId(addIssueAJAXHTTPResponse, matchingItemNameToValueMap);
    }

    
    /**
     * Marks a milestone as current for its plan, sending the original current milestone as empty,
     * and fails on the error page.
     */
    public static void setMilestoneAsCurrent(int i_iProjectPlanId, int i_iMilestoneId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        WebRequest request = HttpUnitUtilities.createGetRequest(getURL("/Projects/ProjectFR.srv"));
        HttpUnitUtilities.setFormAction(request, "ktButtonSetAsCurrent");
        
        request.setParameter("CurrentMilestoneIdForProject", Integer.toString(i_iMilestoneId));
        // The original value is always sent empty, whatever milestone is current now.
        request.setParameter("ktOrigCurrentMilestoneIdForProject", "");
        request.setParameter("ProjectPlanId", String.valueOf(i_iProjectPlanId));
        request.setParameter("ktFormId", "");
        
        // The referrer path includes the context path.
        request.setParameter("ReferrerURI", "/Ketura/Projects/ProjectF.xml");
        Document response = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
        assertNotErrorPage(response);
    }


    /**
     * Collects every WorkEntryId item in the named recordset and returns the greatest, as computed
     * by XPathUtilities.
     */
    public static String getMaxWorkEntryId(Document document, String i_sRecordsetClassName) throws TransformerException, XPathExpressionException {
        String sRecordsetItemsXPath = XPathUtilities.getRecordsetItemsXPath(i_sRecordsetClassName, "WorkEntryId");
        // The id comes back as a string; callers such as
        // getPropertiesOfWorkEntryWithGreatestIdInDocument check it is non-empty.
        String sMaxWorkEntryId = XPathUtilities.getMaxNodeValueFromNodeSetAsString(document, sRecordsetItemsXPath);
        return sMaxWorkEntryId;
    }


    /**
     * Loads the task page and asserts that its WorkRemaining item equals the expected text
     * exactly, in the form the page displays it.
     */
    public static void assertTaskWorkRemainingEquals(int i_iTaskToCheckWorkRemainingId, String i_strExpectedWorkRemaining) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException {
        WebRequest taskPageRequestForWorkRemaining = HttpUnitUtilities.createGetRequest(getURL("/Tasks/TaskF.xml"));
        taskPageRequestForWorkRemaining.setParameter("TaskId", Integer.toString(i_iTaskToCheckWorkRemainingId));
        Document task1WebPageWithRemainingWorkInformation = HttpUnitUtilities.getResponseAsXMLDOM(taskPageRequestForWorkRemaining, Utils.WEB_CONVERSATION);
        // The assertion message is empty, so a failure reports only the expected and actual
        // values.
        XPathUtilities.assertXPathValueEquals(task1WebPageWithRemainingWorkInformation, "", i_strExpectedWorkRemaining, XPathUtilities.getRecordItemXPath(Task.class.getName(), "WorkRemaining"));
    }

    /**
     * Like submitRequestToCreateIssueOrTaskSet, but also returns the first task listed for the new
     * issue.
     */
    public static IssueAndTaskId submitRequestToCreateIssueAndTask(String i_sSummary, String i_sDescription, String i_sIssueType, String i_sIssueSeverity, String i_sComponentId, String i_sComponentVersionId, String i_sComponentBuild, String i_sTaskSetCategory) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
        Document addIssueAJAXHTTPResponse = Utils.createNewTaskSet(i_sSummary, i_sDescription, i_sIssueType, i_sIssueSeverity, i_sComponentId, i_sComponentVersionId, i_sComponentBuild, i_sTaskSetCategory);
        HashMap matchingItemNameToValueMap = new HashMap();							
        matchingItemNameToValueMap.put("Summary", i_sSummary);
        matchingItemNameToValueMap.put("Description", i_sDescription);
        matchingItemNameToValueMap.put("IssueType", i_sIssueType);
        matchingItemNameToValueMap.put("Severity", i_sIssueSeverity);
        
        // The task is read from the same document as the issue, so this relies on that document
        // holding the IssueTasks recordset.
        return getNewIssueIdAndTaskId(addIssueAJAXHTTPResponse, matchingItemNameToValueMap);
    }

    
    /**
     * Reads the issue id by matching the map against the Issue record, asserting it exists and is
     * non-empty, then reads the TaskId of the first IssueTasks record.
     */
    private static IssueAndTaskId getNewIssueIdAndTaskId(Document i_document, HashMap<String, String> i_matchingItemNameToValueMap) throws TransformerException, XPathExpressionException {
        String xpathForRecordWithTheXMLIssueIdedElement = XPathUtilities.getRecordXPath(Issue.class.getName(), i_matchingItemNameToValueMap) + "/.." + XPathUtilities.getRecordItemXPath("IssueId");
        String sCreatedTaskSetOrIssueId = XPathUtilities.getNodeValueAsString(i_document, xpathForRecordWithTheXMLIssueIdedElement);
        Assert.assertNotNull(sCreatedTaskSetOrIssueId);
        Assert.assertFalse(sCreatedTaskSetOrIssueId.length() == 0);

        // Only the issue id is asserted; the task id at position 1 is stored as read.
        String xpathForRecordWithTheXMLTaskIdedElement = XPathUtilities.getRecordsetRecordItemXPath(IssueTasks.class.getName(), 1, "TaskId");
        String sTaskId = XPathUtilities.getNodeValueAsString(i_document, xpathForRecordWithTheXMLTaskIdedElement);
        
        // Both ids stay strings; callers convert them if they need numbers.
        IssueAndTaskId returnValue = new IssueAndTaskId();
        returnValue.setIssueId(sCreatedTaskSetOrIssueId);
        returnValue.setTaskId(sTaskId);
        return returnValue;
    }


    /**
     * Asks the test utility servlet to update all snapshot tables as of the given date string, and
     * fails on the error page.
     */
    public static void updateAllSnapShotTables(String i_strDesiredToDay_DateString) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        WebRequest request = HttpUnitUtilities.createPostRequest(getURL("/TestUtilityServlet.srv"));
        request.setParameter("ActionId", "UpdateAllSnapShotTablesForGivenDate");
        // The date goes in the ktDate parameter exactly as given.
        request.setParameter("ktDate", i_strDesiredToDay_DateString);

        Document wrHTTPResponse = HttpUnitUtilities.getResponseAsXMLDOM(request, WEB_CONVERSATION);
        assertNotErrorPage(wrHTTPResponse);

    }

/**
 * Immutable snapshot of one work entry row, built by getWorkEntryProperties and read field by
 * field when an entry is updated.
 */
static class WorkEntryProperties {

    /**
     * Fields are public and final, so callers read them directly and cannot change a snapshot.
     */
    public final String m_sWorkEntryId;
    public final String m_sTaskId;
    public final String m_sStartTimestampOrig;
    public final String m_sEndTimestampOrig;
    /**
     * Read from the record's EndDate item and sent back as the EndDate parameter.
     */
    public final String m_sHiddenEndDate;
    public final String m_sStartDate;
    public final String m_sOriginalStartDate;
    public final String m_sStartTime;
    public final String m_sOriginalStartTime;
    public final String m_sEndTime;
    public final String m_sOriginalEndTime;
    /**
     * Read from the DurationSeconds item and sent back unchanged as the DurationSeconds parameter.
     */
    public final String m_sDurationSeconds;
    /**
     * Duration text with its units appended, or empty; the same value as m_sOriginalDuration when
     * built by getWorkEntryProperties.
     */
    public final String m_sDuration;
    public final String m_sOriginalDuration;


    /**
     * Package-private and called only by getWorkEntryProperties in this class; the fourteen String
     * arguments map in order to the fields.
     */
    WorkEntryProperties(String i_sWorkEntryId, String i_sTaskId, String i_sStartTimestampOrig, String i_sEndTimestampOrig, String i_sHiddenEndDate, String i_sStartDate, String i_sOriginalStartDate, String i_sStartTime, String i_sOriginalStartTime, String i_sEndTime, String i_sOriginalEndTime, String i_sDurationSeconds, String i_sDuration, String i_sOriginalDuration) {
        m_sWorkEntryId = i_sWorkEntryId;
        m_sTaskId = i_sTaskId;
        m_sStartTimestampOrig = i_sStartTimestampOrig;
        m_sEndTimestampOrig = i_sEndTimestampOrig;
        m_sHiddenEndDate = i_sHiddenEndDate;
        m_sStartDate = i_sStartDate;
        m_sOriginalStartDate = i_sOriginalStartDate;
        m_sStartTime = i_sStartTime;
        m_sOriginalStartTime = i_sOriginalStartTime;
        m_sEndTime = i_sEndTime;
        m_sOriginalEndTime = i_sOriginalEndTime;
        m_sDurationSeconds = i_sDurationSeconds;
        m_sDuration = i_sDuration;
        m_sOriginalDuration = i_sOriginalDuration;

    }

}

/**
 * Mutable pair of ids filled by getNewIssueIdAndTaskId; each field stays null until its setter is
 * called.
 */
static class IssueAndTaskId {
    /**
     * The issue or task set id, as read from the page.
     */
    private String m_sIssueId;
    private String m_sTaskId;
    
    /**
     * The getter and setter pairs store the strings as given, with no checks.
     */
    public String getIssueId() {
        return m_sIssueId;
    }
    public void setIssueId(String i_sIssueId) {
        m_sIssueId = i_sIssueId;
    }
    public String getTaskId() {
        return m_sTaskId;
    }
    public void setTaskId(String i_sTaskId) {
        m_sTaskId = i_sTaskId;
    }
}

}
