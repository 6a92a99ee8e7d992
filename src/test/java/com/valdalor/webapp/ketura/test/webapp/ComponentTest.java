/*
 * Drives the topic (component) pages of the web app over HTTP and checks what the server sends
 * back. Each test first builds its data through the Utils helpers, which return the new ids. It
 * then opens pages, either as raw requests parsed into XML documents checked by XPath against
 * records named after their generator classes, or as HttpUnit forms through PageForms. Every
 * request goes through the one shared Utils.WEB_CONVERSATION, so its log-on and any filter or
 * period a test leaves stored carry over to later requests. The overrides at the end supply the
 * URLs, generator names and parameter maps that the add, edit and delete tests pass to the
 * inherited GenericTest helpers.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.component.Component;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentActivityWorkDoneTotal;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentStatusByProjectTotals;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentVersionList;
import com.valdalor.webapp.ketura.xmlgen.component.ComponentsProgress;
import com.valdalor.webapp.ketura.xmlgen.component.IssueListForComponent;
import com.valdalor.webapp.ketura.xmlgen.component.IssueListForComponentTotals;
import com.valdalor.webapp.ketura.xmlgen.issue.IssueTasks;
import com.meterware.httpunit.WebForm;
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

/**
 * Tests for Component web app pages.
 */
public class ComponentTest extends GenericTest
{
  /**
   * Posts to the add-topic form page with no parameters and passes only if the page served back is
   * that same page.
   */
  @SuppressWarnings("boxing")
  public void testAddComponentPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
  {
    // No parameters are set, so the page must render without a topic or template being named.
    final WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Topics/AddTopicF.xml"));
    final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    Utils.assertThatDocumentIsPageAtURI(document, "/Topics/AddTopicF.xml");
  }

  /**
   * The add-version page is opened for a real topic, so a unique one is created first and its id
   * is sent as ComponentId.
   */
  public void testAddComponentVersionPage() throws NumberFormatException, MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
  {
    final WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Topics/AddVersionF.xml"));
    // The helper returns an int id; the request parameter must be text.
    request.setParameter("ComponentId", Integer.toString(Utils.createUniqueComponentAndReturnItsId()));

    final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    Utils.assertThatDocumentIsPageAtURI(document, "/Topics/AddVersionF.xml");
  }

  /**
   * Reads topic 1000, which the assertion message calls the template component. The test passes
   * only if the page's Component record holds that id, so a topic with id 1000 must already exist
   * in the database the server uses.
   */
  @SuppressWarnings("boxing")
  public void testViewingTemplateComponent() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, XPathExpressionException
  {
    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/TopicF.xml"));
    final int componentId = 1000;
    request.setParameter("ComponentId", String.valueOf(componentId));
    final Document javaxXMLDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);

    // Extract the component ID via XPath.
    final String pathExpression = XPathUtilities.getRecordItemXPath(Component.class.getName(), "ComponentId");
    // XPath values are compared as strings, so the expected id is converted with String.valueOf.
    XPathUtilities.assertXPathValueEquals(javaxXMLDocument, "Should be template component id", String.valueOf(componentId), pathExpression);
  }

  /**
   * Sends the topic page's act-on-issues button with one issue of a new topic selected, and
   * expects the servlet to answer with the Issues section's act-on-issues page.
   */
  public void testViewingActOnIssueComponentPage() throws NumberFormatException, MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
  {
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    final int issueId = Utils.createIssueAndReturnItsId(componentId);
    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/TopicFR.srv"));
    // Sets the form action so that the servlet sees ktButtonActOnIssues as the pressed button.
    HttpUnitUtilities.setFormAction(request, "ktButtonActOnIssues");
    // ktSel carries the selected issue ids; here it holds only the issue just created.
    request.setParameter("ktSel", String.valueOf(issueId));
    request.setParameter("ComponentId", String.valueOf(componentId));
    request.setParameter("ReferrerURI", "/Ketura/Topics/AddTopicF.xml");

    final Document javaxDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    Utils.assertThatDocumentIsPageAtURI(javaxDocument, "/Issues/ActOnIssuesF.xml");
  }

  /**
   * Builds a topic with a version and an issue filed against that version. It then asks the
   * configure servlet to delete that version and expects a confirmation page back instead of a
   * direct deletion.
   */
  public void testConfirmComponentVersionDeletionPage() throws MalformedURLException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
  {
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    //create a version and associate the new issue with the version
    final String versionId = addVersionToComponent(componentId);

     // Create Issue
    Utils.submitRequestToCreateIssueOrTaskSet("Issue_name_" + System.currentTimeMillis(),
                                "Issue_description_" + System.currentTimeMillis(),
                                "0", "0",
                                String.valueOf(componentId),
                                versionId,
                                "",
                                Utils.NO_CATAGORY);

    // The delete goes through the configure servlet, not through the version or topic list
    // servlets.
    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/ConfigureTopicFR.srv"));
    HttpUnitUtilities.setFormAction(request, "ktButtonDeleteSelectedVersions");
    // The selection is the version id that addVersionToComponent read from the server's reply.
    request.setParameter("ktSel", versionId);
    request.setParameter("ComponentId", String.valueOf(componentId));

    final Document javaxDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    Utils.assertThatDocumentIsPageAtURI(javaxDocument, "/Topics/DeleteTopicVersionConfirmationPageF.xml");
  }

  /**
   * Adds a version named "Test Version" to the given topic through the add-version servlet and
   * returns its id as text. The id is read from the servlet's own reply, so that reply must
   * contain the ComponentVersionList records. Other tests here call it as a setup helper.
   */
  public static String addVersionToComponent(int componentId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException
  {
    final WebRequest webRequest = HttpUnitUtilities.createPostRequest(Utils.getURL("/Topics/AddVersionFR.srv"));
    // ktButtonApply is the button that makes the servlet store the version.
    HttpUnitUtilities.setFormAction(webRequest, "ktButtonApply");
    webRequest.setParameter("ComponentId", String.valueOf(componentId));
    webRequest.setParameter("Version", "Test Version");
    webRequest.setParameter("Description", "Description for test version");
    final Document document = HttpUnitUtilities.getResponseAsXMLDOM(webRequest, Utils.WEB_CONVERSATION);

    // The map holds one entry, the version name that picks out the new record, so its capacity is
    // set to 1.
    final HashMap<String, String> attributeValuesByName = new HashMap<String, String>(1);
    attributeValuesByName.put("Version", "Test Version");
    // Gives the path of the ComponentVersionList recordset whose Version item is "Test Version".
    final String xPathToRecordsetNode = XPathUtilities.getRecordsetXPath(ComponentVersionList.class.getName(), attributeValuesByName);
    final StringBuffer stringBuffer = new StringBuffer();
    // "/.." climbs one level from the node the recordset path selects, and the ComponentVersionId
    // item path is applied from there. The id is therefore read from the node that matched the
    // version name.
    stringBuffer.append(xPathToRecordsetNode).append("/..").append(XPathUtilities.getRecordItemXPath("ComponentVersionId"));
    return XPathUtilities.getNodeValueAsString(document, stringBuffer.toString());
  }

  /**
   * Tracks PercentageCompleteTotal through three states of one issue: no task, one task with
   * nothing planned, then a second task with one day planned. Each step re-sends the same GET
   * request, so the page is regenerated from current data every time.
   */
  @SuppressWarnings("boxing")
  public void testPercentageCompleteTotalOnIssuesSectionOfComponentPage() throws MalformedURLException, TransformerConfigurationException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException
  {
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    final int issueId = Utils.createIssueAndReturnItsId(componentId);
    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/TopicF.xml"));
    request.setParameter("ComponentId", String.valueOf(componentId));
    Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    String pathExpression = XPathUtilities.getRecordItemXPath(IssueListForComponentTotals.class.getName(), "PercentageCompleteTotal");
    // With no tasks the item must be missing altogether, not just zero.
    XPathUtilities.assertXPathFalse(document, "PercentageCompleteTotal should not exist as the issues does not have any tasks, hence n/a will be shown in the UI.", pathExpression);

    final int duration0Days = 1000;
    Utils.createTaskAndReturnItsId(issueId, duration0Days, "0 d"); //percentage complete total will be 100 as the only task has no work planned.

    // The same request object is sent again; the new task shows only because the page is built
    // anew.
    document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    pathExpression = XPathUtilities.getRecordItemXPath(IssueListForComponentTotals.class.getName(), "PercentageCompleteTotal");
    // With "0 d" as the only plan there is no planned work to measure, and the page reports 100.
    XPathUtilities.assertXPathValueEquals(document, "PercentageCompleteTotal should be 100 as a task exists with no work planned.", "100", pathExpression);

    Utils.createTaskAndReturnItsId(issueId, duration0Days, "1 d"); //percentage complete total should be 0 as this second task has work planned but none carried out

    document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    pathExpression = XPathUtilities.getRecordItemXPath(IssueListForComponentTotals.class.getName(), "PercentageCompleteTotal");
    // Planned work is now 0 d + 1 d = 1 d and none has been done, so 0 of 1 day gives 0. The
    // earlier 100 does not carry over into an average.
    XPathUtilities.assertXPathValueEquals(document, "PercentageCompleteTotal should be 0 as a task exists with some work planned and no work has been carried out on it.", "0", pathExpression);
  }

  /**
   * The topic page's totals over the projects' milestones name in their schema the work totals
   * their record holds.
   */
  public void testStatusByProjectTotalsSchemaNamesItsItems() throws Exception
  {
    // Creates a topic, gives it an issue, and puts that issue into a milestone of a fresh project,
    // so the topic page has a per-project totals record to check.
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    final int issueId = Utils.createIssueAndReturnItsId(componentId);
    // The milestone belongs to a newly created project, so only this issue's work feeds that
    // project's totals.
    Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(Utils.createUniqueMilestoneAndReturnItsId(Utils.createProjectDeletingDefaultMilestones(true)), issueId);

    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/TopicF.xml"));
    request.setParameter("ComponentId", String.valueOf(componentId));
    final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    // Every item is looked up under this one generator's record, both in its data and in its
    // schema.
    final String recordId = ComponentStatusByProjectTotals.class.getName();
    // Each of the three work totals is checked twice: once as an item of the record and once as a
    // name in the record's schema.
    for (String itemName : new String[] { "TotalWorkPlanned", "TotalWorkRemaining", "TotalWorkDone" })
    {
      XPathUtilities.assertXPathTrue(document, "The totals should hold " + itemName + ".", XPathUtilities.getRecordItemXPath(recordId, itemName));
      // The schema path is the record's id path, then kt:schema, then the item path without a
      // record id. This checks the name under the schema node rather than in the data.
      XPathUtilities.assertXPathTrue(document, "The schema should name " + itemName + ".", XPathUtilities.getRecordIdXPath(recordId) + "/kt:schema" + XPathUtilities.getRecordItemXPath(itemName));
    }
  }

  /**
   * The topic page's milestone filter, submitted with its own options: "in no milestone" lists
   * only the issue without one, and the page keeps opening with the filter kept until "all".
   */
  public void testFilterTopicIssuesByMilestone() throws Exception
  {
    // Two issues are created in the same topic, and only the first is put in a milestone. The
    // filter can then show one and hide the other.
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    final int issueInMilestone = Utils.createIssueAndReturnItsId(componentId);
    final int issueWithoutMilestone = Utils.createIssueAndReturnItsId(componentId);
    Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(Utils.createUniqueMilestoneAndReturnItsId(Utils.createProjectDeletingDefaultMilestones(true)), issueInMilestone);

    // The topic id goes in the query string because PageForms.open takes a page path rather than a
    // request.
    final String topicPage = "/Topics/TopicF.xml?ComponentId=" + componentId;
    WebForm form = PageForms.formWithButton(PageForms.open(topicPage), "ktButtonFilter");
    // "-3" is the filter's "in no milestone" option, as the test's description and the checks
    // below show.
    form.setParameter("ktFilterMilestoneId", "-3");
    PageForms.assertAtPage(PageForms.submit(form, "ktButtonFilter"), "/Topics/TopicF.xml");

    // A new GET with only ComponentId and no filter field, so the filtered listing proves the
    // filter was stored and is still in force.
    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/TopicF.xml"));
    request.setParameter("ComponentId", String.valueOf(componentId));
    final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    // One map is reused. The second put replaces the IssueId, so each lookup matches one issue.
    final HashMap<String, String> issue = new HashMap<String, String>();
    issue.put("IssueId", String.valueOf(issueWithoutMilestone));
    XPathUtilities.assertXPathTrue(document, "The issue without a milestone should be listed.", XPathUtilities.getRecordsetXPath(IssueListForComponent.class.getName(), issue));
    issue.put("IssueId", String.valueOf(issueInMilestone));
    // The issue in a milestone must be missing from the IssueListForComponent records while the
    // filter holds.
    XPathUtilities.assertXPathFalse(document, "The issue in a milestone should not be listed.", XPathUtilities.getRecordsetXPath(IssueListForComponent.class.getName(), issue));

    form = PageForms.formWithButton(PageForms.open(topicPage), "ktButtonFilter");
    // Reopening the page must show the stored filter value preselected in its form.
    Assert.assertEquals("The page should show the filter in force.", "-3", form.getParameterValue("ktFilterMilestoneId"));
    // Setting "-1" ("all") clears the stored filter. Without this, later opens of the topic page
    // in this shared conversation would still hide issues that are in milestones.
    form.setParameter("ktFilterMilestoneId", "-1");
    PageForms.assertAtPage(PageForms.submit(form, "ktButtonFilter"), "/Topics/TopicF.xml");
  }

  /**
   * The topic page's activity period shows the range in force, its dates in the format the boxes take, after Show and,
   * opened again, after a new log-on.
   */
  public void testActivityPeriodShownOnTopicPage() throws Exception
  {
    // The topic page path with a new topic's id is kept so it can be opened again after logging
    // back on.
    final String topicPage = "/Topics/TopicF.xml?ComponentId=" + Utils.createUniqueComponentAndReturnItsId();
    WebForm form = PageForms.formWithButton(PageForms.open(topicPage), "ktButtonShow");
    // Dates are typed in the day-month-year form the date boxes take, such as 01-Jan-2007.
    form.setParameter("ktFilterFromDate", "01-Jan-2007");
    form.setParameter("ktFilterToDate", "31-Dec-2099");
    WebResponse page = PageForms.submit(form, "ktButtonShow");
    PageForms.assertAtPage(page, "/Topics/TopicF.xml");
    // Right after Show, the returned page must already reflect the range.
    assertActivityPeriodShown(page);
    // Logging off and back on as admin checks that the range survives a new session, not just the
    // current one.
    Utils.logOff(Utils.WEB_CONVERSATION);
    // logOn returns whether it succeeded, and the test stops here if it did not.
    Assert.assertTrue(Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin"));
    assertActivityPeriodShown(PageForms.open(topicPage));
  }

  /**
   * Checks the two forms that show the activity period. The period form, found by its
   * ktDefaultButton value "Show", must have "custom" chosen. The form with the Show button must
   * hold the two dates set in testActivityPeriodShownOnTopicPage, so it only fits pages shown
   * after that test's Show.
   */
  private static void assertActivityPeriodShown(WebResponse page) throws Exception
  {
    // After dates are submitted, the duration picker must switch to "custom" to show that a date
    // range is in force.
    Assert.assertEquals("custom", PageForms.formWithParameter(page, "ktDefaultButton", "Show").getParameterValue("ktFilterDuration"));
    WebForm form = PageForms.formWithButton(page, "ktButtonShow");
    Assert.assertEquals("01-Jan-2007", form.getParameterValue("ktFilterFromDate"));
    Assert.assertEquals("31-Dec-2099", form.getParameterValue("ktFilterToDate"));
  }

  /**
   * The topic page's activity is the work done in the range of its dates form (2020: 3 h) or in the period chosen in its
   * period form (this month: 2 h, all time: 5 h, where it is left); a date that is not one gives -112.
   */
  public void testActivityPeriodAppliedOnTopicPage() throws Exception
  {
    // Creates one task in a new topic's issue to hold the work entries whose totals the page
    // reports.
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    final int taskId = Utils.createTaskAndReturnItsId(Utils.createIssueAndReturnItsId(componentId), 1000);
    Utils.setWorkJournalLockDateToYear2000(1000);
    // This entry has no date, and the "this month" check below expects its 2 h. The entry
    // therefore lands in the current month.
    Utils.createWorkEntry(taskId, 1000, null, "2 h");
    // The 3 h entry is dated inside the 2020 range checked next, so a range of 01-Jan-2020 to
    // 31-Dec-2020 counts only this one.
    Utils.createWorkEntry(taskId, 1000, "15-Jun-2020", "3 h");
    final String topicPage = "/Topics/TopicF.xml?ComponentId=" + componentId;
    WebForm dates = PageForms.formWithButton(PageForms.open(topicPage), "ktButtonShow");
    dates.setParameter("ktFilterFromDate", "01-Jan-2020");
    dates.setParameter("ktFilterToDate", "31-Dec-2020");
    PageForms.assertAtPage(PageForms.submit(dates, "ktButtonShow"), "/Topics/TopicF.xml");
    // The custom 2020 range counts just the June 2020 entry, so the total is 3.
    assertActivityTotal(componentId, "custom", "3");
    // "thismonth" counts only the undated 2 h entry. "alltime" adds both, 2 + 3 = 5. "alltime"
    // comes last, so that is the period left in force when the test ends.
    for (String[] periodAndTotal : new String[][] { { "thismonth", "2" }, { "alltime", "5" } })
    {
      // The period form is opened afresh each time so it reflects the period stored by the
      // previous step.
      final WebForm period = PageForms.formWithParameter(PageForms.open(topicPage), "ktDefaultButton", "Show");
      PageForms.pick(period, "ktFilterDuration", periodAndTotal[0]);
      // The period form is sent through its own request rather than through a submit button.
      PageForms.assertAtPage(Utils.WEB_CONVERSATION.getResponse(period.getRequest()), "/Topics/TopicF.xml");
      assertActivityTotal(componentId, periodAndTotal[0], periodAndTotal[1]);
    }
    dates = PageForms.formWithButton(PageForms.open(topicPage), "ktButtonShow");
    // "31-Foo-2020" has no valid month, so the server must answer with its error page carrying
    // code -112 instead of applying the range.
    dates.setParameter("ktFilterToDate", "31-Foo-2020");
    final String error = PageForms.submit(dates, "ktButtonShow").getText();
    // The page text is the failure message, so a mismatch shows what the server returned.
    Assert.assertTrue(error, error.contains("<h1>Error</h1>") && error.contains(">-112<"));
  }

  /** Fails unless the topic page's period form shows the period and its activity the total work done (hours). */
  private static void assertActivityTotal(int componentId, String period, String total) throws Exception
  {
    // Opens the topic page twice. The form view gives the period in force, and the XML view gives
    // TotalComponentWorkDone. Both must match, for example "custom" and "3" for the 2020 range.
    Assert.assertEquals(period, PageForms.formWithParameter(PageForms.open("/Topics/TopicF.xml?ComponentId=" + componentId), "ktDefaultButton", "Show").getParameterValue("ktFilterDuration"));
    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/TopicF.xml"));
    request.setParameter("ComponentId", String.valueOf(componentId));
    final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    XPathUtilities.assertXPathValueEquals(document, "Work done in " + period, total, XPathUtilities.getRecordItemXPath(ComponentActivityWorkDoneTotal.class.getName(), "TotalComponentWorkDone"));
  }

  /**
   * The topic page's state, severity and type filters offer the values the generator reads: the
   * inactive states leave out the new (open) issue, its severity and type list it, "All" ends it.
   */
  public void testFilterTopicIssuesByStateSeverityAndType() throws Exception
  {
    // Works on one new, open issue and watches whether a link to it appears as the state, severity
    // and type filters change.
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    // The trailing quote closes the link's attribute, so IssueId=12 does not also match a link to
    // IssueId=123.
    final String issueLink = "IssueId=" + Utils.createIssueAndReturnItsId(componentId) + "\"";
    WebForm form = PageForms.formWithButton(PageForms.open("/Topics/TopicF.xml?ComponentId=" + componentId), "ktButtonFilter");
    // containsAll only demands that "", "-3" and "-2" are offered. The message names them all,
    // active and inactive, and other options may also exist.
    Assert.assertTrue("The state filter should offer all, active and inactive.", Arrays.asList(form.getOptionValues("ktFilterState")).containsAll(Arrays.asList("", "-3", "-2")));
    // "-2" is the inactive-states option, and a newly created issue is not in one of those states.
    form.setParameter("ktFilterState", "-2");
    WebResponse page = PageForms.submit(form, "ktButtonFilter");
    PageForms.assertAtPage(page, "/Topics/TopicF.xml");
    Assert.assertFalse("An open issue is not in an inactive state.", page.getText().contains(issueLink));

    form = PageForms.formWithButton(page, "ktButtonFilter");
    form.setParameter("ktFilterState", "-3");
    // The severity and type ids are those of the minimal database the new issue is created with,
    // so the issue matches both filters.
    form.setParameter("ktFilterSeverity", Utils.ISSUE_SEVERITY_TYPE_ID_FROM_MINIMAL_DATABASE);
    form.setParameter("ktFilterType", Utils.ISSUE_TYPE_ID_FROM_MINIMAL_DATABASE);
    page = PageForms.submit(form, "ktButtonFilter");
    Assert.assertTrue("The issue is active and has that severity and type.", page.getText().contains(issueLink));

    // Empty values choose "All" for each filter and clear them, so later page opens in the shared
    // conversation list every issue again.
    form = PageForms.formWithButton(page, "ktButtonFilter");
    form.setParameter("ktFilterState", "");
    form.setParameter("ktFilterSeverity", "");
    form.setParameter("ktFilterType", "");
    PageForms.assertAtPage(PageForms.submit(form, "ktButtonFilter"), "/Topics/TopicF.xml");
  }

  /**
   * The configuration page has a row per version: version 2.0 is renamed and the description of
   * 1.0 changed with one Update.
   */
  public void testEditVersionsFromConfigurePage() throws Exception
  {
    // Adds versions 1.0 and 2.0 through the add-version page and then edits both rows in one
    // Update on the configure page.
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    for (String version : new String[] { "1.0", "2.0" })
    {
      final WebForm addVersion = PageForms.formWithButton(PageForms.open("/Topics/AddVersionF.xml?ComponentId=" + componentId), "ktButtonApply");
      addVersion.setParameter("Version", version);
      PageForms.submit(addVersion, "ktButtonApply");
    }
    // The configure page has one Version and one VersionDescription field per version row, all in
    // the form that carries the Update button.
    final WebForm form = PageForms.formWithButton(PageForms.open("/Topics/ConfigureF.xml?ComponentId=" + componentId), "ktButtonUpdateVersions");
    // Multi-valued fields are matched to rows by position: the first row keeps 1.0 and the second
    // goes from 2.0 to 2.1. This needs the rows in the order the versions were added.
    form.setParameter("Version", new String[] { "1.0", "2.1" });
    // The description of the second row is left empty; only version 1.0 gets "First release".
    form.setParameter("VersionDescription", new String[] { "First release", "" });
    // A successful Update leads back to the topic page, not to the configure page.
    PageForms.assertAtPage(PageForms.submit(form, "ktButtonUpdateVersions"), "/Topics/TopicF.xml");

    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/ConfigureF.xml"));
    request.setParameter("ComponentId", String.valueOf(componentId));
    final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    // The same map is reused. The second lookup adds Description, so one record must match both
    // the version 1.0 and its new description.
    final HashMap<String, String> version = new HashMap<String, String>();
    version.put("Version", "2.1");
    XPathUtilities.assertXPathTrue(document, "Version 2.0 should be renamed.", XPathUtilities.getRecordsetXPath(ComponentVersionList.class.getName(), version));
    version.put("Version", "1.0");
    version.put("Description", "First release");
    XPathUtilities.assertXPathTrue(document, "Version 1.0 should have its description.", XPathUtilities.getRecordsetXPath(ComponentVersionList.class.getName(), version));
  }

  /**
   * From the topic page to its configuration page, whose form stores the milestone that new issues
   * of the topic are added to, chosen by its project's name where two projects have a milestone of
   * that name.
   */
  public void testMilestoneForNewIssuesFromConfigurePage() throws Exception
  {
    // Creates two projects, each with a milestone of the same name. Only the second has a known
    // project name, so the milestone can be told apart only by the "project: milestone" option
    // label.
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    // The name is made unique with the current time, so that only these two milestones share it.
    final String milestoneName = "Same_milestone_" + System.currentTimeMillis();
    final String projectName = "Second_project_" + System.currentTimeMillis();
    Utils.createMilestoneAndReturnItsId(Utils.createProjectDeletingDefaultMilestones(true), milestoneName, "24-Feb-2005", true);
    final int milestoneId = Utils.createMilestoneAndReturnItsId(Utils.createProjectDeletingDefaultMilestones(projectName, "24-Feb-2005", true), milestoneName, "24-Feb-2005", true);

    WebForm configureLink = null;
    // The configure page is reached through a form whose action ends with ConfigureF.xml. If
    // several forms match, the last one wins.
    for (WebForm form : PageForms.open("/Topics/TopicF.xml?ComponentId=" + componentId).getForms())
    {
      if (form.getAction().endsWith("ConfigureF.xml"))
        configureLink = form;
    }
    Assert.assertNotNull("The topic page should lead to its configuration page.", configureLink);
    // The link is followed by sending that form's request, as a click in a browser would.
    final WebResponse configurePage = Utils.WEB_CONVERSATION.getResponse(configureLink.getRequest());
    PageForms.assertAtPage(configurePage, "/Topics/ConfigureF.xml");

    final WebForm form = PageForms.formWithButton(configurePage, "ktButtonApplyDefaultMilestone");
    // Labels and values of the select are parallel arrays, so the index of the label
    // "Second_project_…: Same_milestone_…" picks the value. If the label is missing, indexOf gives
    // -1 and the array access throws, which fails the test.
    form.setParameter("AddNewIssuesToMilestone", form.getOptionValues("AddNewIssuesToMilestone")[Arrays.asList(form.getOptions("AddNewIssuesToMilestone")).indexOf(projectName + ": " + milestoneName)]);
    PageForms.assertAtPage(PageForms.submit(form, "ktButtonApplyDefaultMilestone"), "/Topics/ConfigureF.xml");

    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/ConfigureF.xml"));
    request.setParameter("ComponentId", String.valueOf(componentId));
    // The stored id must be the second project's milestone, not the same-named one of the first
    // project.
    XPathUtilities.assertXPathValueEquals(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), "The milestone for new issues should be stored.",
        String.valueOf(milestoneId), XPathUtilities.getRecordItemXPath(Component.class.getName(), "MilestoneIdForNewIssues"));
  }

  /**
   * The reported-in/fixed-in display flags are offered only once the topic has versions (the
   * Component generator shows them as 0 before), and then they are stored.
   */
  public void testDisplayFlagsOfferedOnceTopicHasVersions() throws Exception
  {
    // Checks that the display flags button is offered only after a version exists, and that
    // unticking DisplayReportedIn is stored.
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    final String configurePage = "/Topics/ConfigureF.xml?ComponentId=" + componentId;
    // HttpUnit returns null from getSubmitButton when a form has no button of that name, so every
    // form on the page is checked for its absence.
    for (WebForm form : PageForms.open(configurePage).getForms())
      Assert.assertNull("No display flags without versions.", form.getSubmitButton("ktButtonDisplayReportedFixedIn"));

    final WebForm addVersion = PageForms.formWithButton(PageForms.open("/Topics/AddVersionF.xml?ComponentId=" + componentId), "ktButtonApply");
    addVersion.setParameter("Version", "1.0");
    // Adding the version leads back to the topic page; only after this does the configure page
    // offer the flags.
    PageForms.assertAtPage(PageForms.submit(addVersion, "ktButtonApply"), "/Topics/TopicF.xml");

    final WebForm flags = PageForms.formWithButton(PageForms.open(configurePage), "ktButtonDisplayReportedFixedIn");
    // Only the reported-in flag is unticked, so just that item is checked afterwards.
    flags.setCheckbox("DisplayReportedIn", false);
    PageForms.assertAtPage(PageForms.submit(flags, "ktButtonDisplayReportedFixedIn"), "/Topics/TopicF.xml");

    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/ConfigureF.xml"));
    request.setParameter("ComponentId", String.valueOf(componentId));
    // The stored flag comes back through the Component record as the text "false".
    XPathUtilities.assertXPathValueEquals(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), "Reported-in should no longer be shown.",
        "false", XPathUtilities.getRecordItemXPath(Component.class.getName(), "DisplayReportedIn"));
  }

  /**
   * The configuration page's allowed state changes: with only Open to Resolved left ticked, the
   * state page of an open issue of the topic offers Resolved alone; a page read before another
   * change to the transitions is refused (-12000).
   */
  public void testAllowedStateChangesFromConfigurePage() throws Exception
  {
    // Uses one open issue of a new topic to see which target states its state page offers once the
    // transitions have been changed.
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    final int issueId = Utils.createIssueAndReturnItsId(componentId);
    final String configurePage = "/Topics/ConfigureF.xml?ComponentId=" + componentId;
    WebForm form = PageForms.formWithButton(PageForms.open(configurePage), "ktButtonUpdateTransitions");
    // The "FromState_-1" field gets only "5". The assertion below calls this allowing Open to
    // Resolved alone.
    PageForms.pick(form, "FromState_-1", "5");
    PageForms.assertAtPage(PageForms.submit(form, "ktButtonUpdateTransitions"), "/Topics/ConfigureF.xml");
    final WebForm stateForm = PageForms.formWithButton(PageForms.open("/Issues/ChangeIssueStateF.xml?IssueId=" + issueId), "ktButtonChangeState");
    // Comparing whole lists demands exactly one option, "5", not just that it is present.
    Assert.assertEquals("Only Open to Resolved is allowed.", Arrays.asList("5"), Arrays.asList(stateForm.getOptionValues("State")));

    // This form is opened before the next change is stored, so its data is older than the
    // transitions it will try to overwrite.
    final WebForm stale = PageForms.formWithButton(PageForms.open(configurePage), "ktButtonUpdateTransitions");
    form = PageForms.formWithButton(PageForms.open(configurePage), "ktButtonUpdateTransitions");
    // The fresh form changes the transitions again by also allowing "1", and this makes the
    // earlier form stale.
    PageForms.pick(form, "FromState_-1", "5", "1");
    PageForms.assertAtPage(PageForms.submit(form, "ktButtonUpdateTransitions"), "/Topics/ConfigureF.xml");
    // Sending the stale form must be refused with error code -12000, found in the error page's
    // table text.
    Assert.assertTrue("A page older than the stored transitions should be refused.",
        PageForms.submit(stale, "ktButtonUpdateTransitions").getText().contains("<th>Error code</th><td>-12000</td>"));
  }

  /**
   * The configuration page adds a task set when an issue enters In Progress, completes its open
   * tasks and asks for a comment: the issue moved there from its page goes to the comment page
   * with the task set's task added and its earlier task complete.
   */
  public void testTaskSetAddedOnEnteringStateFromConfigurePage() throws Exception
  {
    // One timestamp suffix keeps the task set, its task and its category name unique to this run.
    final String suffix = String.valueOf(System.currentTimeMillis());
    final int componentId = Utils.createUniqueComponentAndReturnItsId();
    final int issueId = Utils.createIssueAndReturnItsId(componentId);
    // The issue gets a task before the state change, so completing existing tasks can be observed.
    final int earlierTaskId = Utils.createTaskAndReturnItsId(issueId, 1000);
    final String taskSetId = Utils.submitRequestToCreateIssueOrTaskSet("On_in_progress_" + suffix, "Tasks on entering In Progress", "-1", "-1", "999", "", "", "State_" + suffix);
    // The returned task set id is used directly as the set to add a task to, and "Review_" plus
    // the suffix is that task's summary.
    Utils.submitRequestToAddTaskToTaskSetOrIssue(taskSetId, "1000", "-1", "Review_" + suffix, "1");

    final WebForm form = PageForms.formWithButton(PageForms.open("/Topics/ConfigureF.xml?ComponentId=" + componentId), "ktButtonAutomaticIssueTaskSetAddition");
    // Fields ending in "_1" configure the state that the issue is moved to below with State "1".
    PageForms.pick(form, "TaskSetForIssueState_1", taskSetId);
    form.setCheckbox("MarkExistingTasksAsComplete_1", true);
    form.setCheckbox("PromptForComment_1", true);
    PageForms.assertAtPage(PageForms.submit(form, "ktButtonAutomaticIssueTaskSetAddition"), "/Topics/ConfigureF.xml");

    final WebForm issueForm = PageForms.formWithButton(PageForms.open("/Issues/IssueF.xml?IssueId=" + issueId), "ktButtonApply");
    PageForms.pick(issueForm, "State", "1");
    // Because a comment was requested for that state, applying the change leads to the add-comment
    // page instead of back to the issue.
    PageForms.assertAtPage(PageForms.submit(issueForm, "ktButtonApply"), "/Issues/AddCommentF.xml");

    // The tasks tab is read as XML to find both the added task and the earlier one.
    final WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Issues/IssueF_TasksTab.xml"));
    request.setParameter("IssueId", String.valueOf(issueId));
    final Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    final HashMap<String, String> task = new HashMap<String, String>();
    task.put("TaskSummary", "Review_" + suffix);
    XPathUtilities.assertXPathTrue(document, "The task set's task should be added.", XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), task));
    // The map is cleared so that TaskSummary does not also constrain the lookup of the earlier
    // task.
    task.clear();
    task.put("TaskId", String.valueOf(earlierTaskId));
    // "1" marks a task as complete in the IssueTasks record.
    task.put("TaskComplete", "1");
    XPathUtilities.assertXPathTrue(document, "The earlier task should be complete.", XPathUtilities.getRecordsetXPath(IssueTasks.class.getName(), task));
  }

  /**
   * Relies on the inherited helpers: it adds a topic by pressing ktButtonApply, finds it in the
   * global issue settings page, then removes it again.
   */
  public void testAddNewComponent() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
  {
    submitAddDataRequest("ktButtonApply");
    final WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Admin/GlobalIssueSettingsF.xml"));
    final Document javaxDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    Utils.assertNotErrorPage(javaxDocument);
    // The added topic is looked up by the name and description items of the ComponentsProgress
    // generator.
    final String pathExpression = XPathUtilities.getRecordsetXPath(getXMLGeneratorForAddedData(), getMapOfExpectedXMLGeneratorDataForCreatedObject());
    XPathUtilities.assertXPathTrue(javaxDocument, "A recordset with appropriate items and values should exist.", pathExpression);
    // The settings page, where the new topic was found, is passed on to the delete helper.
    submitDeleteDataRequest(javaxDocument);
  }

  public void testEditComponent() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
  {
    // An empty third argument creates the topic without a template. testCopyTemplateSettings
    // passes a topic id there.
    final String objectId = String.valueOf(Utils.createComponentAndReturnItsId("TestName", "TestDescription", ""));
    final WebRequest request = HttpUnitUtilities.createPostRequest(getServletURLForEditObjectRequest());
    HttpUnitUtilities.setFormAction(request, "ktButtonApply");
    // The parameters come from getMapOfEditObjectRequestParameters, with the new topic's id as
    // ComponentId.
    setRequestParameters(request, getMapOfEditObjectRequestParameters(objectId));
    final Document javaxDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    final HashMap<String, String> attributeValuesByName = getMapOfExpectedXMLGeneratorDataForEdit(objectId);
    final String pathExpression = XPathUtilities.getRecordXPath(getXMLGeneratorForEditedData(), attributeValuesByName);
    // The edited name and description must show in the Component record of the servlet's reply.
    XPathUtilities.assertXPathTrue(javaxDocument, "A recordset with appropriate items and values should exist.", pathExpression);
  }

  public void testDeleteComponent() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
  {
    // A topic with known name and description is created so its absence can be checked after the
    // delete.
    final String objectId = String.valueOf(Utils.createComponentAndReturnItsId("TestName", "TestDescription", ""));
    final WebRequest request = HttpUnitUtilities.createPostRequest(getServletURLForDeleteObjectRequest());
    HttpUnitUtilities.setFormAction(request, "ktButtonDeleteSelected");
    // ktSel carries the ids of the selected topics; only the new one is chosen here.
    request.setParameter("ktSel", objectId);
    final Document javaxDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    Utils.assertNotErrorPage(javaxDocument);
    final String pathExpression = XPathUtilities.getRecordXPath(getXMLGeneratorForEditedData(), getMapOfExpectedXMLGeneratorDataForCreatedObject());
    // The reply must hold no Component record with the name and description the topic was created
    // with.
    XPathUtilities.assertXPathFalse(javaxDocument, "A recordset with appropriate items and values should exist.", pathExpression);
  }

  /**
   * Reads the id of the topic added by the add test from the ComponentsProgress records, matching
   * on the expected name and description. A missing or empty id fails the test at once.
   */
  @Override
  public String getAddedObjectId(Document javaxDocument) throws XPathExpressionException
  {
    final String xPathQuery = XPathUtilities.getRecordsetXPath(ComponentsProgress.class.getName(), getMapOfExpectedXMLGeneratorDataForCreatedObject(), "ComponentId");
    final String objectId = XPathUtilities.getNodeValueAsString(javaxDocument, xPathQuery);
    Assert.assertNotNull(objectId);
    Assert.assertFalse(objectId.length() == 0);
    return objectId;
  }


  @Override
  public String getServletURLForCreateObjectRequest()
  {
    // The add-topic servlet that receives the create request.
    return Utils.getURL("/Topics/AddTopicFR.srv");
  }

  @Override
  public String getServletURLForDeleteObjectRequest()
  {
    // Deletions go to the topic list servlet, as testDeleteComponent does with
    // ktButtonDeleteSelected.
    return Utils.getURL("/Topics/TopicsFR.srv");
  }

  @Override
  public String getServletURLForEditObjectRequest()
  {
    // Edits go to the configure servlet, the same one testConfirmComponentVersionDeletionPage
    // uses.
    return Utils.getURL("/Topics/ConfigureTopicFR.srv");
  }

  @Override
  public String getXMLGeneratorForAddedData()
  {
    // The added topic is checked in the topics' progress list, whose item names differ from those
    // of the single-topic record.
    return ComponentsProgress.class.getName();
  }

  @Override
  public String getXMLGeneratorForEditedData()
  {
    // Edits and deletions are checked against the single-topic Component record.
    return Component.class.getName();
  }

  @Override
  public HashMap<String, String> getMapOfCreateObjectRequestParameters()
  {
    // Form parameters for adding a topic. The empty TemplateComponentId adds it without a
    // template.
    final HashMap<String, String> mapOfParameterNameToParameterValue = new HashMap<String, String>();
    mapOfParameterNameToParameterValue.put("Name", "TestName");
    mapOfParameterNameToParameterValue.put("Description", "TestDescription");
    mapOfParameterNameToParameterValue.put("TemplateComponentId", "");
    mapOfParameterNameToParameterValue.put("ktFormId", "");
    return mapOfParameterNameToParameterValue;
  }

  @Override
  public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForCreatedObject()
  {
    // The list generator names its items ComponentName and ComponentDescription, not Name and
    // Description as the request does.
    final HashMap<String, String> attributeValuesByName = new HashMap<String, String>(2);
    attributeValuesByName.put("ComponentName", "TestName");
    attributeValuesByName.put("ComponentDescription", "TestDescription");
    return attributeValuesByName;
  }

  @Override
  public HashMap<String, String> getMapOfEditObjectRequestParameters(String objectId)
  {
    // The ktOrig values equal the name and description testEditComponent creates the topic with,
    // alongside the new values.
    final HashMap<String, String> mapOfParameterNameToParameterValue = new HashMap<String, String>(0);
    mapOfParameterNameToParameterValue.put("ComponentId", objectId);
    mapOfParameterNameToParameterValue.put("Name", "TestNameEdited");
    mapOfParameterNameToParameterValue.put("Description", "TestDescriptionEdited");
    mapOfParameterNameToParameterValue.put("ktOrigName", "TestName");
    mapOfParameterNameToParameterValue.put("ktOrigDescription", "TestDescription");
    // Both the new and the original milestone for new issues are empty, so the edit leaves that
    // setting unset.
    mapOfParameterNameToParameterValue.put("AddNewIssuesToMilestone", "");
    mapOfParameterNameToParameterValue.put("ktOrigAddNewIssuesToMilestone", "");
    mapOfParameterNameToParameterValue.put("ktFormId", "");
    return mapOfParameterNameToParameterValue;
  }

  @Override
  public HashMap<String, String> getMapOfExpectedXMLGeneratorDataForEdit(String objectId)
  {
    // The Component generator uses Name and Description, unlike the list's ComponentName and
    // ComponentDescription, together with the topic's id.
    final HashMap<String, String> attributeValuesByName = new HashMap<String, String>();
    attributeValuesByName.put("ComponentId", objectId);
    attributeValuesByName.put("Name", "TestNameEdited");
    attributeValuesByName.put("Description", "TestDescriptionEdited");
    return attributeValuesByName;
  }

  /**
   * Sets a milestone for new issues and a version on one topic, then creates a second topic with
   * the first as its template. The copy must carry both settings.
   */
  public void testCopyTemplateSettings() throws MalformedURLException, TransformerConfigurationException, IOException, SAXException, ParserConfigurationException, TransformerException, NumberFormatException, XPathExpressionException
  {
    // The project and its milestone give the template topic a milestone to store for new issues.
    final int project0 = Utils.createProjectDeletingDefaultMilestones(true);
    final int milestoneId0 = Utils.createUniqueMilestoneAndReturnItsId(project0);

    // create a new component.
    final long createdTime = System.currentTimeMillis();
    // The creation time makes the template topic's name and description unique.
    final String name = "Test_Name_" + createdTime;
    final String description = "Test_Description_" + createdTime;
    final int componentId = Utils.createComponentAndReturnItsId(name, description, "");

    // Associate an milestone to the component by applying new issues to milestone in component config page.
    WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Topics/TopicsFR.srv"));
    // The default milestone is applied through the topic list servlet, with its button and fields
    // set directly rather than through the page.
    HttpUnitUtilities.setFormAction(request, "ktButtonApplyDefaultMilestone");
    request.setParameter("ComponentId", String.valueOf(componentId));
    // The original value is empty because the new topic has no milestone for new issues yet.
    request.setParameter("ktOrigAddNewIssuesToMilestone", "");
    request.setParameter("AddNewIssuesToMilestone", String.valueOf(milestoneId0));
    // The reply is parsed but not checked; what matters is the stored setting read back from the
    // copy.
    HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);

    // Associate a version to the component.
    request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Topics/AddVersionFR.srv"));
    // Adds the version "Test Version" that the copied topic must list too.
    HttpUnitUtilities.setFormAction(request, "ktButtonApply");
    request.setParameter("ComponentId", String.valueOf(componentId));
    request.setParameter("Version", "Test Version");
    request.setParameter("Description", "Description for test version");
    HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);

    // Id of the new component created with the first component as its template.
    final int componentId2 = Utils.createComponentAndReturnItsId("Name_" + createdTime, "Description_" + System.currentTimeMillis(), String.valueOf(componentId));

    // Check settings of the new component.
    request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/ConfigureF.xml"));
    // The configure page of the copy, not of the template, is read.
    request.setParameter("ComponentId", String.valueOf(componentId2));
    Document javaxDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    HashMap<String, String> attributeValuesByName = new HashMap<String, String>();
    // The copy must store the template's milestone id for new issues.
    attributeValuesByName.put("MilestoneIdForNewIssues", String.valueOf(milestoneId0));

    String xPathFirstItem = XPathUtilities.getRecordXPath(Component.class.getName(), attributeValuesByName);
    XPathUtilities.assertXPathTrue(javaxDocument, "A recordset with appropriate items and values should exist.", xPathFirstItem);

    // Ensure that the version is created correctly.
    request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Topics/TopicF.xml"));
    // The copy's topic page must list a version named "Test Version", copied from the template.
    request.setParameter("ComponentId", String.valueOf(componentId2));
    javaxDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
    attributeValuesByName = new HashMap<String, String>();
    attributeValuesByName.put("Version", "Test Version");

    String xPathForSecondItem = XPathUtilities.getRecordsetXPath(ComponentVersionList.class.getName(), attributeValuesByName);
    XPathUtilities.assertXPathTrue(javaxDocument, "A recordset with appropriate items and values should exist.", xPathForSecondItem);
  }

}
