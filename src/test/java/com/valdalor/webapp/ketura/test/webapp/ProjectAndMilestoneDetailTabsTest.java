/*
 * Drives the web application over HTTP with HttpUnit to check the project and milestone pages. It
 * covers the baseline dates and costs on the summary tabs, subscribing to milestone alerts, trend
 * and allocation graphs, filters that stay in force, and the work shown for a chosen period.
 * Nearly every test starts with createProject, which adds a uniquely named project and returns its
 * id and the id of its first milestone. The helpers then post to the pages and read record items
 * from the returned XML by XPath. All requests go through the one shared Utils.WEB_CONVERSATION,
 * so the log-on and the filters set by one request carry over to the requests that follow. Tests
 * that log on as another user, or that change a list filter, undo this in a finally block.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.Groups;
import com.valdalor.webapp.ketura.xmlgen.alerts.MilestoneAlerts;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneIssuesCost;
import com.valdalor.webapp.ketura.xmlgen.milestone.MilestoneSummaryData;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanList;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanMilestones;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanSummaryData;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Tests various scenarios that could arise for the Project and Milestone detail
 * tabs.
 */
public class ProjectAndMilestoneDetailTabsTest extends TestCase
{
   // Data attributes 

   private static final String PROJECT_START_DATE = "01-Jan-2007";

   // Test methods 

   public void testBaselineDatesOnSummaryTabsBeforeAndAfterSnapshotUpdates()
      throws MalformedURLException,  XPathExpressionException,
             IOException, SAXException, ParserConfigurationException,
             TransformerException
   {
      // A fresh project per test keeps its dates and milestones apart from other tests. Its start
      // date is also the baseline date used below.
      ProjectAndMilestoneIds ids = createProject( PROJECT_START_DATE );
      
      // The baseline date is set before any snapshot exists, so the baseline items checked next
      // exist but have no text yet.
      setBaselineComparisonDateForProjectAndMilestonePages(
         ids.iProjectId, PROJECT_START_DATE, ids.iMilestone1Id );
      
      // Before the first snapshot update, each baseline record item must not be a text node. Both
      // the project tab and the milestone tab are checked.
      assertProjectPlanSummaryDataItemisEmpty(
         ids.iProjectId,
         "PlannedStartDateTimeBaselineDatePart" );
      
      assertProjectPlanSummaryDataItemisEmpty(
         ids.iProjectId,
         "ActualOrBaselineEndDateTimeDatePart");
      
      assertMilestoneSummaryDataItemisEmpty(
         ids.iMilestone1Id,
         "ActualOrBaselineStartDateTimeDatePart");
      
      assertMilestoneSummaryDataItemisEmpty(
         ids.iMilestone1Id,
         "ActualOrBaselineEndDateTimeDatePart");
      
      // Now update the snapshots and check again       
      Utils.updateAllSnapShotTables( PROJECT_START_DATE );
      
      // After one snapshot at the start date, the project's baseline start equals that date. An
      // empty project has no scheduled end, so its end dates show the NOT_APPLICABLE_TO_SCHEDULE
      // date, formatted as the page shows it.
      assertProjectPlanSummaryDataItemEquals(
         ids.iProjectId,
         "PlannedStartDateTimeBaselineDatePart",
         PROJECT_START_DATE);
      
      assertProjectPlanSummaryDataItemEquals(
         ids.iProjectId,
         "ActualOrBaselineEndDateTimeDatePart",
         getNotApplicableToScheduleAsString() );
      
      assertMilestoneSummaryDataItemEquals(
         ids.iMilestone1Id,
         "ActualOrBaselineStartDateTimeDatePart",
         getNotApplicableToScheduleAsString() );
      
      assertMilestoneSummaryDataItemEquals(
         ids.iMilestone1Id,
         "ActualOrBaselineEndDateTimeDatePart",
         getNotApplicableToScheduleAsString() );
      
      // Create an Issue and associate it with a Task
      
      int iComponentId = Utils.createUniqueComponentAndReturnItsId();
      // A new component is made for the issue so that it doesn't clash with earlier runs.
      int iIssueId     = Utils.createIssueAndReturnItsId( iComponentId );
      
      // The task's arguments are passed as given; they give the milestone work that must be
      // scheduled.
      Utils.createTaskAndReturnItsId( iIssueId, 1000, "1d" );

      // Now add this Issue to the first Milestone and check again
      
      Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded(
         ids.iMilestone1Id, iIssueId );
      
      // Now update the snapshots and check again       
      Utils.updateAllSnapShotTables( PROJECT_START_DATE );
      
      // With an issue and task on the milestone, a new snapshot keeps the baseline start. The end
      // dates and the milestone start now show the NOT_ENOUGH_ALLOCATION_TO_SCHEDULE date instead.
      assertProjectPlanSummaryDataItemEquals(
         ids.iProjectId,
         "PlannedStartDateTimeBaselineDatePart",
         PROJECT_START_DATE);
      
      assertProjectPlanSummaryDataItemEquals(
         ids.iProjectId,
         "ActualOrBaselineEndDateTimeDatePart",
         getNotEnoughAllocationToScheduleAsString() );
      
      assertMilestoneSummaryDataItemEquals(
         ids.iMilestone1Id,
         "ActualOrBaselineStartDateTimeDatePart",
         getNotEnoughAllocationToScheduleAsString() );
      
      assertMilestoneSummaryDataItemEquals(
         ids.iMilestone1Id,
         "ActualOrBaselineEndDateTimeDatePart",
         getNotEnoughAllocationToScheduleAsString() );
   }

   /** A user whose group may not view costs gets the baseline work done cost of both detail tabs as not granted. */
   public void testBaselineWorkDoneCostNotGrantedToUserWhoMayNotViewCosts() throws Exception
   {
      // The snapshot update makes the baseline cost items present on both tabs before they are
      // checked.
      ProjectAndMilestoneIds ids = createProject( PROJECT_START_DATE );
      Utils.updateAllSnapShotTables( PROJECT_START_DATE );
      // The timestamp suffix gives each run a new user name, so creating the user doesn't collide
      // with earlier runs.
      final String strUserName = "NoCosts" + System.currentTimeMillis();
      Utils.submitRequestToCreateANewUserAndReturnTheUserId( strUserName, String.valueOf( Groups.GROUP_USERS ) );
      // The shared conversation is logged off first, so the next log-on replaces the current
      // session rather than adding to it.
      Utils.logOff( Utils.WEB_CONVERSATION );
      Assert.assertTrue( Utils.logOn( Utils.WEB_CONVERSATION, strUserName, Utils.WEB_APP_PASSWORD ) );
      try
      {
         // The baseline date is set as the new user, so the pages are built for that user's group.
         setBaselineComparisonDateForProjectAndMilestonePages( ids.iProjectId, PROJECT_START_DATE, ids.iMilestone1Id );
         // A user without cost rights gets the literal NO_PERMISSION in place of a cost, on both
         // the project tab and the milestone tab.
         assertProjectPlanSummaryDataItemEquals( ids.iProjectId, "BaselineWorkDoneCost", "NO_PERMISSION" );
         assertMilestoneSummaryDataItemEquals( ids.iMilestone1Id, "BaselineWorkDoneCost", "NO_PERMISSION" );
      }
      finally
      {
         // Restores the administrator session even when an assertion fails, because every later
         // test uses the same conversation.
         Utils.logOff( Utils.WEB_CONVERSATION );
         Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" );
      }
   }

   /** Subscribes to one milestone alert and unsubscribes from it through the milestone page's own forms. */
   public void testSubscribeAndUnsubscribeOneMilestoneAlertFromPage() throws Exception
   {
      // Kept as a string because it is only used in request parameters and URLs.
      final String sMilestoneId = String.valueOf( createProject( PROJECT_START_DATE ).iMilestone1Id );
      // Built once and sent again at each check, so each read returns the alert as stored at that
      // moment.
      WebRequest request = HttpUnitUtilities.createGetRequest( Utils.getURL( "/Milestones/MilestoneF.xml" ) );
      request.setParameter( "MilestoneId", sMilestoneId );
      // The item name joins the alert type and its parameter, so this XPath reads the X days of
      // alert type 2000.
      final String sXPath = XPathUtilities.getRecordItemXPath( MilestoneAlerts.class.getName(), "AlertTypeId_2000_Parameter1" );
      // The alert form is picked out by its submit button, because the milestone page carries
      // several forms.
      WebForm form = PageForms.formWithButton( PageForms.open( "/Milestones/MilestoneF.xml?MilestoneId=" + sMilestoneId ), "ktButtonManageMilestoneAlerts" );
      form.setCheckbox( "Alert_Type_2000", true );
      form.setParameter( "Parameter1_2000", "3" );
      // The form is submitted through its named button so the handler knows which action to take.
      // It must return to the milestone page rather than an error page.
      WebResponse page = PageForms.submit( form, "ktButtonManageMilestoneAlerts" );
      PageForms.assertAtPage( page, "/Milestones/MilestoneF.xml" );
      Document document = HttpUnitUtilities.getResponseAsXMLDOM( request, Utils.WEB_CONVERSATION );
      Assert.assertEquals( "3", XPathUtilities.getNodeValueAsString( document, sXPath ) );
      // Keeps the last form whose ktButtonManageMilestoneAlerts button has the value Unsubscribe.
      // If no form has one, form stays the subscribe form.
      for( WebForm unsubscribeForm : page.getForms() )
         if( unsubscribeForm.getSubmitButton( "ktButtonManageMilestoneAlerts", "Unsubscribe" ) != null )
            form = unsubscribeForm;
      // Ticking the ktOrig box marks the already subscribed alert 2000 for removal.
      form.setCheckbox( "ktOrigAlert_Type_2000", true );
      PageForms.assertAtPage( PageForms.submit( form, "ktButtonManageMilestoneAlerts" ), "/Milestones/MilestoneF.xml" );
      document = HttpUnitUtilities.getResponseAsXMLDOM( request, Utils.WEB_CONVERSATION );
      // Once unsubscribed, the alert's parameter item must no longer match at all.
      XPathUtilities.assertXPathFalse( document, "The alert should be unsubscribed.", sXPath );
   }

   /** A subscribed milestone alert shows ticked with its X days on the milestone page, and its X days are changed there. */
   public void testChangeXDaysOfSubscribedMilestoneAlertFromPage() throws Exception
   {
      // Alert type 2001 is used here, so this test reads different items from the subscribe and
      // unsubscribe test above.
      final String sMilestoneId = String.valueOf( createProject( PROJECT_START_DATE ).iMilestone1Id );
      final String sPage = "/Milestones/MilestoneF.xml?MilestoneId=" + sMilestoneId;
      WebForm form = PageForms.formWithButton( PageForms.open( sPage ), "ktButtonManageMilestoneAlerts" );
      form.setCheckbox( "Alert_Type_2001", true );
      form.setParameter( "Parameter1_2001", "4" );
      PageForms.submit( form, "ktButtonManageMilestoneAlerts" );
      // The page is opened again so the form shows what was stored, not what was just typed.
      form = PageForms.formWithButton( PageForms.open( sPage ), "ktButtonManageMilestoneAlerts" );
      // A ticked checkbox reads back as the string true.
      Assert.assertEquals( "true", form.getParameterValue( "Alert_Type_2001" ) );
      Assert.assertEquals( "4", form.getParameterValue( "Parameter1_2001" ) );
      // Only the X days change; the checkbox stays ticked, so this submit updates the subscription
      // in place.
      form.setParameter( "Parameter1_2001", "6" );
      PageForms.assertAtPage( PageForms.submit( form, "ktButtonManageMilestoneAlerts" ), "/Milestones/MilestoneF.xml" );
      WebRequest request = HttpUnitUtilities.createGetRequest( Utils.getURL( "/Milestones/MilestoneF.xml" ) );
      request.setParameter( "MilestoneId", sMilestoneId );
      Document document = HttpUnitUtilities.getResponseAsXMLDOM( request, Utils.WEB_CONVERSATION );
      // The stored value is read from the page XML to prove the change reached the server, not
      // just the form.
      Assert.assertEquals( "6", XPathUtilities.getNodeValueAsString( document, XPathUtilities.getRecordItemXPath( MilestoneAlerts.class.getName(), "AlertTypeId_2001_Parameter1" ) ) );
   }

   /** Trend graphs are offered on the project and milestone detail tabs once two snapshots exist, and then answer an image. */
   public void testTrendGraphsOfferedOnceSnapshotsExist() throws Exception
   {
      ProjectAndMilestoneIds ids = createProject( PROJECT_START_DATE );
      final String sProjectPage = "/Projects/ProjectF_DetailTab.xml?ProjectPlanId=" + ids.iProjectId;
      final String sMilestonePage = "/Milestones/MilestoneF_DetailTab.xml?MilestoneId=" + ids.iMilestone1Id;
      // With no snapshot yet, neither tab has a Graph.srv form with a visible recordsetId field,
      // so graphForm returns null.
      Assert.assertNull( graphForm( PageForms.open( sProjectPage ), "recordsetId" ) );
      Assert.assertNull( graphForm( PageForms.open( sMilestonePage ), "recordsetId" ) );
      // Two updates on consecutive days give the two snapshots the trend graphs need.
      Utils.updateAllSnapShotTables( "01-Jan-2007" );
      Utils.updateAllSnapShotTables( "02-Jan-2007" );
      Assert.assertNotNull( graphForm( PageForms.open( sMilestonePage ), "recordsetId" ) );
      // The graph form's request is sent as it stands, and the answer must be an SVG document.
      WebResponse graph = Utils.WEB_CONVERSATION.getResponse( graphForm( PageForms.open( sProjectPage ), "recordsetId" ).getRequest() );
      Assert.assertEquals( "image/svg+xml", graph.getContentType() );
      Assert.assertTrue( graph.getText().contains( "<svg" ) );
   }

   /** The actual vs planned allocation graph of the project page answers an image for the chosen user. */
   public void testAllocationGraphFromProjectPage() throws Exception
   {
      // The allocation graph form is the Graph.srv form that shows a visible ktFilterUserId field.
      WebForm form = graphForm( PageForms.open( "/Projects/ProjectF_DetailTab.xml?ProjectPlanId=" + createProject( PROJECT_START_DATE ).iProjectId ), "ktFilterUserId" );
      // The user id is set as given, then the form's request is sent without pressing a button.
      form.setParameter( "ktFilterUserId", "1000" );
      Assert.assertEquals( "image/svg+xml", Utils.WEB_CONVERSATION.getResponse( form.getRequest() ).getContentType() );
   }

   /**
    * The projects, project and milestone pages show the filters in force, after their forms and, opened again, after a
    * new log-on: the project state; the baseline date, details and users details; the activity period and its dates (in
    * the format the boxes take); the allocation chart's user, picked from a select of users; the milestone's issue
    * details.
    */
   public void testFiltersShownOnProjectAndMilestonePages() throws Exception
   {
      // Every filter below is set on this project and its first milestone, then read back.
      ProjectAndMilestoneIds ids = createProject( PROJECT_START_DATE );
      // The group id is passed as given; the new user's id is the value later chosen in the
      // allocation chart.
      final String strUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( "Allocation_" + System.currentTimeMillis(), "-1" );
      final String strProject = "/Projects/ProjectF.xml?ProjectPlanId=" + ids.iProjectId;
      final String strMilestone = "/Milestones/MilestoneF.xml?MilestoneId=" + ids.iMilestone1Id;
      // Each pair is a field name and the value it must show afterwards. Indices 0 to 2 are each
      // submitted with their own button.
      final String[][] astrProjectFilters = { { "ktFilterBaselineDate", PROJECT_START_DATE }, { "ktFilterDetails", "Tasks" }, { "ktFilterUsersDetails", "Users" } };
      // The two period dates go together in one form, so they are passed as one two-pair array.
      final String[][] astrPeriod = { { "ktFilterFromDate", PROJECT_START_DATE }, { "ktFilterToDate", "31-Dec-2099" } };

      // A single pair is passed as the one vararg; astrPeriod below is a String[][] that fills the
      // varargs array directly.
      submitPageForm( strProject, "ktButtonSetBaselineDateUsingDetailTab", astrProjectFilters[0] );
      submitPageForm( strProject, "ktButtonFilterDetails", astrProjectFilters[1] );
      submitPageForm( strProject, "ktButtonFilterUsersDetails", astrProjectFilters[2] );
      submitPageForm( strProject, "ktButtonShow", astrPeriod );
      // Several forms on the project page have a ktButtonShow button, so the allocation chart form
      // is found by its handler as well.
      WebForm form = formWithAction( PageForms.open( strProject ), "ProjectPlanAllocationChartFR.srv", "ktButtonShow" );
      // The user is chosen from the select of users rather than typed in.
      PageForms.pick( form, "ktFilterUserId", strUserId );
      PageForms.assertAtPage( PageForms.submit( form, "ktButtonShow" ), "/Projects/ProjectF.xml" );
      submitPageForm( strMilestone, "ktButtonSetBaselineDateUsingDetailTab", astrProjectFilters[0] );
      submitPageForm( strMilestone, "ktButtonFilterDetails", astrProjectFilters[1] );
      submitPageForm( strMilestone, "ktButtonFilterUsersDetails", astrProjectFilters[2] );
      submitPageForm( strMilestone, "ktButtonShow", astrPeriod );
      // Only the milestone page has the issue details filter.
      submitPageForm( strMilestone, "ktButtonFilterIssueDetails", new String[] { "ktFilterIssueDetails", "Issues" } );
      // The projects list filter is changed last; the finally block below clears it again.
      form = PageForms.formWithButton( PageForms.open( "/Projects/ProjectsF.xml" ), "ktButtonFilter" );
      form.setParameter( "ktFilterProjectState", "0" );
      PageForms.submit( form, "ktButtonFilter" );
      try
      {
         // Pass 0 checks the current session. Pass 1 logs off and on again, to check that the
         // filters outlast the session.
         for( int i = 0; i < 2; i++ )
         {
            if( i == 1 )
            {
               Utils.logOff( Utils.WEB_CONVERSATION );
               Assert.assertTrue( Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" ) );
            }
            // Both the projects page and its projects tab must show the state filter that was
            // chosen.
            for( String strPage : new String[] { "/Projects/ProjectsF.xml", "/Projects/ProjectsF_ProjectsTab.xml" } )
               Assert.assertEquals( strPage, "0", PageForms.formWithButton( PageForms.open( strPage ), "ktButtonFilter" ).getParameterValue( "ktFilterProjectState" ) );
            WebResponse page = PageForms.open( strProject );
            // The form with the details button must show all three project filters, the baseline
            // date among them.
            assertShown( page, "ktButtonFilterDetails", astrProjectFilters );
            assertShown( page, "ktButtonShow", astrPeriod );
            // Explicit from and to dates make the period form show the custom duration.
            Assert.assertEquals( "custom", PageForms.formWithParameter( page, "ktDefaultButton", "Show" ).getParameterValue( "ktFilterDuration" ) );
            // The allocation chart form keeps the chosen user and takes its from date from the
            // activity period.
            form = formWithAction( page, "ProjectPlanAllocationChartFR.srv", "ktButtonShow" );
            Assert.assertEquals( strUserId, form.getParameterValue( "ktFilterUserId" ) );
            Assert.assertEquals( PROJECT_START_DATE, form.getParameterValue( "ktFilterFromDate" ) );
            // The detail tab shows the same filters and the allocation user on its own graph form.
            page = PageForms.open( "/Projects/ProjectF_DetailTab.xml?ProjectPlanId=" + ids.iProjectId );
            assertShown( page, "ktButtonFilterDetails", astrProjectFilters );
            Assert.assertEquals( strUserId, graphForm( page, "ktFilterUserId" ).getParameterValue( "ktFilterUserId" ) );
            // The milestone page and its detail tab are checked in the same way as the project
            // page.
            for( String strPage : new String[] { strMilestone, "/Milestones/MilestoneF_DetailTab.xml?MilestoneId=" + ids.iMilestone1Id } )
            {
               page = PageForms.open( strPage );
               assertShown( page, "ktButtonFilterDetails", astrProjectFilters );
               assertShown( page, "ktButtonShow", astrPeriod );
               Assert.assertEquals( "custom", PageForms.formWithParameter( page, "ktDefaultButton", "Show" ).getParameterValue( "ktFilterDuration" ) );
            }
            // The issue details filter shows both on the milestone page and on its issues tab.
            for( String strPage : new String[] { strMilestone, "/Milestones/MilestoneF_IssuesTab.xml?MilestoneId=" + ids.iMilestone1Id } )
               assertShown( PageForms.open( strPage ), "ktButtonFilterIssueDetails", new String[][] { { "ktFilterIssueDetails", "Issues" } } );
         }
      }
      finally
      {
         // Clears the project state filter so it is not left in force for later tests, whether the
         // checks passed or not.
         form = PageForms.formWithButton( PageForms.open( "/Projects/ProjectsF.xml" ), "ktButtonFilter" );
         form.setParameter( "ktFilterProjectState", "" );
         PageForms.submit( form, "ktButtonFilter" );
      }
   }

   /**
    * On the milestone page and its detail tab, the dates form shows the work of a custom range, the period form that of the
    * period chosen (this month, all time, where it is left); a bad date gives -112. One hour is worked today, two hours on 10-Jan-2020.
    */
   public void testPeriodChosenOnMilestonePages() throws Exception
   {
      // The milestone gets one issue with one task for the new user, so the work done shown
      // belongs to that issue alone.
      int iMilestoneId = createProject( PROJECT_START_DATE ).iMilestone1Id;
      int iIssueId = Utils.createIssueAndReturnItsId( Utils.createUniqueComponentAndReturnItsId() );
      Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded( iMilestoneId, iIssueId );
      final String strUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( "Period_" + System.currentTimeMillis(), "-1" );
      // The task is given to the new user, so the work entries below can be booked against it by
      // that user.
      int iTaskId = Utils.createTaskAndReturnItsId( iIssueId, Integer.parseInt( strUserId ) );
      // This runs before the work entries, the entry dated 10-Jan-2020 among them.
      Utils.setWorkJournalLockDateToYear2000( Integer.parseInt( strUserId ) );
      // A null date books the hour today. The dated entry adds two hours in January 2020, so the
      // two periods can be told apart.
      Utils.createWorkEntry( iTaskId, Integer.parseInt( strUserId ), null, "1 h" );
      Utils.createWorkEntry( iTaskId, Integer.parseInt( strUserId ), "10-Jan-2020", "2 h" );
      // The loop variable gets the milestone id appended, so each pass works on the full page URL.
      for( String strPage : new String[] { "/Milestones/MilestoneF.xml", "/Milestones/MilestoneF_DetailTab.xml" } )
      {
         strPage += "?MilestoneId=" + iMilestoneId;
         WebForm form = PageForms.formWithButton( PageForms.open( strPage ), "ktButtonShow" );
         form.setParameter( "ktFilterFromDate", "01-Jan-2020" );
         form.setParameter( "ktFilterToDate", "31-Dec-2020" );
         // The detail tab's form also returns to the milestone page.
         PageForms.assertAtPage( PageForms.submit( form, "ktButtonShow" ), "/Milestones/MilestoneF.xml" );
         // The custom range 01-Jan-2020 to 31-Dec-2020 takes in only the 2 h entry, so the work
         // done is 2.
         assertWorkDone( strPage, "custom", "2" );
         choosePeriod( strPage, "thismonth" );
         // This month takes in only today's 1 h; all time adds both entries, 1 + 2 = 3.
         assertWorkDone( strPage, "thismonth", "1" );
         choosePeriod( strPage, "alltime" );
         assertWorkDone( strPage, "alltime", "3" );
      }
      WebForm form = PageForms.formWithButton( PageForms.open( "/Milestones/MilestoneF.xml?MilestoneId=" + iMilestoneId ), "ktButtonShow" );
      form.setParameter( "ktFilterFromDate", "not a date" );
      // An unparsable from date must give a response whose text contains -112.
      Assert.assertTrue( PageForms.submit( form, "ktButtonShow" ).getText().contains( "-112" ) );
   }

   
   // Helper methods

   /** Chooses the period with the milestone page's period form. */
   private void choosePeriod( String strPage, String strPeriod ) throws Exception
   {
      // The period form is told apart by its hidden ktDefaultButton field with the value Show.
      WebForm form = PageForms.formWithParameter( PageForms.open( strPage ), "ktDefaultButton", "Show" );
      PageForms.pick( form, "ktFilterDuration", strPeriod );
      // The form's own request is sent without pressing a named button, unlike PageForms.submit.
      PageForms.assertAtPage( Utils.WEB_CONVERSATION.getResponse( form.getRequest() ), "/Milestones/MilestoneF.xml" );
   }

   /** Fails unless the page's period form shows the period in force and the page lists the milestone's one issue with that work done. */
   private void assertWorkDone( String strPage, String strPeriod, String strWorkDone ) throws Exception
   {
      // The period in force is read back from the period form of a freshly opened page.
      Assert.assertEquals( strPeriod, PageForms.formWithParameter( PageForms.open( strPage ), "ktDefaultButton", "Show" ).getParameterValue( "ktFilterDuration" ) );
      // strPage already has a query string, so debug=true is joined with an ampersand. The
      // response text is parsed into a DOM, and strPeriod is the message, so a failure names the
      // period.
      Assert.assertEquals( strPeriod, strWorkDone, XPathUtilities.getNodeValueAsString( XPathUtilities.stringToDOM( PageForms.open( strPage + "&debug=true" ).getText() ),
         XPathUtilities.getRecordsetItemsXPath( MilestoneIssuesCost.class.getName(), "IssueWorkDone" ) ) );
   }

   /** Opens the page, sets the name/value pairs in its form with the button and submits it; fails on the error page. */
   private void submitPageForm( String strPage, String strButton, String[]... astrNamesAndValues ) throws Exception
   {
      // Only the form carrying strButton is filled in; the other forms on the page are left
      // untouched.
      WebForm form = PageForms.formWithButton( PageForms.open( strPage ), strButton );
      for( String[] astrNameAndValue : astrNamesAndValues )
         form.setParameter( astrNameAndValue[0], astrNameAndValue[1] );
      // The query string is cut off before the page is compared, for example
      // /Projects/ProjectF.xml?ProjectPlanId=5 becomes /Projects/ProjectF.xml.
      PageForms.assertAtPage( PageForms.submit( form, strButton ), strPage.replaceFirst( "\\?.*", "" ) );
   }

   /** Fails unless the page's form with the button shows each name's value. */
   private void assertShown( WebResponse page, String strButton, String[][] astrNamesAndValues ) throws Exception
   {
      // Each failure message is the field name, so a mismatch says which filter was lost.
      WebForm form = PageForms.formWithButton( page, strButton );
      for( String[] astrNameAndValue : astrNamesAndValues )
         Assert.assertEquals( astrNameAndValue[0], astrNameAndValue[1], form.getParameterValue( astrNameAndValue[0] ) );
   }

   /** The page's form that posts to the handler with the submit button. */
   private WebForm formWithAction( WebResponse page, String strAction, String strButton ) throws Exception
   {
      // Only the first form posting to the handler with that button is returned.
      for( WebForm form : page.getForms() )
         if( form.getAction().endsWith( strAction ) && form.getSubmitButton( strButton ) != null )
            return form;
      // Assert.fail throws, so the return after it only satisfies the compiler.
      Assert.fail( "No form posts to " + strAction );
      return null;
   }

   /** The page's form to Graph.srv that has the named field, or null. */
   private WebForm graphForm( WebResponse page, String strFieldName ) throws Exception
   {
      // Graph forms with the field only hidden are skipped, so a hidden recordsetId doesn't count
      // as an offered graph.
      for( WebForm form : page.getForms() )
         if( form.getAction().endsWith( "Graph.srv" ) && form.hasParameterNamed( strFieldName ) && !form.isHiddenParameter( strFieldName ) )
            return form;
      return null;
   }

   /**
    * Fails unless the milestone detail tab's summary record item named strDataItemName has the
    * expected value.
    */
   private void assertMilestoneSummaryDataItemEquals(
      int iMilestoneId,
      String strDataItemName, String strDataItemValue )
         throws MalformedURLException, IOException, SAXException,
                ParserConfigurationException, XPathExpressionException,
                TransformerException
   {
      // The detail tab is posted to with the milestone id; its XML reports the page URI of the
      // milestone page itself.
      WebRequest request = HttpUnitUtilities.createPostRequest(
         Utils.getURL( "/Milestones/MilestoneF_DetailTab.xml" ) );
      request.setParameter( "MilestoneId", Integer.toString( iMilestoneId ) );
      
      Document document = HttpUnitUtilities.getResponseAsXMLDOM(
            request, Utils.WEB_CONVERSATION );
         
      // Checking the page URI first means an error page fails here, not later as a wrong value.
      Utils.assertThatDocumentIsPageAtURI( 
         document, "/Milestones/MilestoneF.xml" );
      
      String strXPath = XPathUtilities.getRecordItemXPath(
         MilestoneSummaryData.class.getName(), strDataItemName);
      
      String strRecordItemValue = XPathUtilities.getNodeValueAsString(
         document, strXPath);
         
      // Compares the expected value with the value of the item's node as a string.
      assertEquals(strDataItemValue, strRecordItemValue );
   }
   
   /**
    * Fails unless the milestone summary record item named strDataItemName has no text node, which
    * is how a missing baseline value shows.
    */
   private void assertMilestoneSummaryDataItemisEmpty(
      int iMilestoneId,
      String strDataItemName )
         throws MalformedURLException, IOException, SAXException,
                ParserConfigurationException, XPathExpressionException,
                TransformerException
   {
      WebRequest request = HttpUnitUtilities.createPostRequest(
         Utils.getURL( "/Milestones/MilestoneF_DetailTab.xml" ) );
      
      request.setParameter( "MilestoneId", Integer.toString( iMilestoneId ) );
      
      Document document = HttpUnitUtilities.getResponseAsXMLDOM(
         request, Utils.WEB_CONVERSATION );
         
      Utils.assertThatDocumentIsPageAtURI( 
         document, "/Milestones/MilestoneF.xml" );
   
      String strXPath = XPathUtilities.getRecordItemXPath(
         MilestoneSummaryData.class.getName(), strDataItemName);
   
      // The XPath must find no text node; this passes while the baseline date has no snapshot
      // behind it.
      XPathUtilities.assertXPathIsNotTextNode(
         document,
         strDataItemName + "item should not have a text node",
         strXPath);
   }
   
   /**
    * Renders the Scheduler's NOT_APPLICABLE_TO_SCHEDULE date as the pages show dates, for
    * comparison with summary items.
    */
   private String getNotApplicableToScheduleAsString()
   {
      // The system long date format with UK month names gives values in the dd-MMM-yyyy form used
      // in this test, such as 01-Jan-2007.
      SimpleDateFormat dateFormatter = Admin.getSystemLongDateFormat(
         "dd-MMM-yyyy", "-", Locale.UK);
      // Formatting in UTC keeps the day from shifting with the local time zone of the machine
      // running the test.
      dateFormatter.setTimeZone( DateUtils.getUTCSimpleTimeZone() );
      
      return dateFormatter.format( Scheduler.NOT_APPLICABLE_TO_SCHEDULE );
   }
   
   /**
    * Same formatting as above, applied to the NOT_ENOUGH_ALLOCATION_TO_SCHEDULE date.
    */
   private String getNotEnoughAllocationToScheduleAsString()
   {
      SimpleDateFormat dateFormatter = Admin.getSystemLongDateFormat(
         "dd-MMM-yyyy", "-", Locale.UK);
      dateFormatter.setTimeZone( DateUtils.getUTCSimpleTimeZone() );
      
      return dateFormatter.format( Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE );        
   }
   
   /**
    * Fails unless the project detail tab's summary record item named strDataItemName has the
    * expected value.
    */
   private void assertProjectPlanSummaryDataItemEquals(
      int iProjectId,
      String strDataItemName,
      String strDataItemValue )
         throws MalformedURLException, IOException, SAXException,
                ParserConfigurationException, XPathExpressionException,
                TransformerException
   {
      // The project detail tab answers with the page URI of the project page, which is checked
      // before the item is read.
      WebRequest request = HttpUnitUtilities.createPostRequest(
         Utils.getURL( "/Projects/ProjectF_DetailTab.xml" ) );
      request.setParameter( "ProjectPlanId", Integer.toString( iProjectId ) );
      
      Document document = HttpUnitUtilities.getResponseAsXMLDOM(
            request, Utils.WEB_CONVERSATION );
         
      Utils.assertThatDocumentIsPageAtURI( 
         document, "/Projects/ProjectF.xml" );
      
      String strXPath = XPathUtilities.getRecordItemXPath(
         ProjectPlanSummaryData.class.getName(), strDataItemName);
      
      String strRecordItemValue = XPathUtilities.getNodeValueAsString(
         document, strXPath);
         
      assertEquals(strDataItemValue, strRecordItemValue );      
   }
   
   /**
    * Fails unless the project summary record item named strDataItemName has no text node.
    */
   private void assertProjectPlanSummaryDataItemisEmpty(
      int iProjectId,
      String strDataItemName )
         throws MalformedURLException, IOException, SAXException,
                ParserConfigurationException, XPathExpressionException,
                TransformerException
   {
      WebRequest request = HttpUnitUtilities.createPostRequest(
         Utils.getURL( "/Projects/ProjectF_DetailTab.xml" ) );
      
      request.setParameter( "ProjectPlanId", Integer.toString( iProjectId ) );
      
      Document document = HttpUnitUtilities.getResponseAsXMLDOM(
         request, Utils.WEB_CONVERSATION );
         
      Utils.assertThatDocumentIsPageAtURI( 
         document, "/Projects/ProjectF.xml" );

      String strXPath = XPathUtilities.getRecordItemXPath(
         ProjectPlanSummaryData.class.getName(), strDataItemName);

      XPathUtilities.assertXPathIsNotTextNode(
         document,
         strDataItemName + "item should not have a text node",
         strXPath);
   }
   /**
    * Sets the baseline comparison date by posting straight to the project and the milestone form
    * handlers, as their detail tab forms would.
    */
   private void setBaselineComparisonDateForProjectAndMilestonePages(
      int iProjectId, String strDateString, int iMilestoneId)
         throws MalformedURLException, IOException, SAXException,
                ParserConfigurationException, XPathExpressionException,
                TransformerException
   {
      // The project handler is posted to directly, so every form field, the button included, is
      // set by hand.
      WebRequest request = HttpUnitUtilities.createPostRequest(
         Utils.getURL( "/Projects/ProjectFR.srv" ) );
      
      request.setParameter( "ProjectPlanId", Integer.toString( iProjectId ) );
      // Marks the request as pressed by the baseline date button, which selects the handler's
      // action.
      HttpUnitUtilities.setFormAction(
         request, "ktButtonSetBaselineDateUsingDetailTab");
      request.setParameter( "ktFilterBaselineDate", strDateString );
      // The referrer fields tell the handler which page to return to after the update.
      request.setParameter(
         "ReferrerURI", "/Ketura/Projects/ProjectF.xml" );
      request.setParameter( "ReferrerQueryString", "ProjectPlanId="
         + Integer.toString( iProjectId ) );

      // Only checks that no error page came back; the stored date is read later through the
      // summary items.
      Utils.assertNotErrorPage(
         HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION) );

      // Now do the same for the Milestone page
      
      request = HttpUnitUtilities.createPostRequest(
         Utils.getURL( "/Milestones/MilestoneFR.srv" ) );
      
      // The milestone handler takes the same fields, keyed by MilestoneId instead of
      // ProjectPlanId.
      request.setParameter( "MilestoneId", Integer.toString( iMilestoneId ) );
      HttpUnitUtilities.setFormAction(
         request, "ktButtonSetBaselineDateUsingDetailTab");
      request.setParameter( "ktFilterBaselineDate", strDateString );
      request.setParameter(
         "ReferrerURI", "/Ketura/Milestones/MilestoneF.xml" );
      request.setParameter( "ReferrerQueryString", "MilestoneId="
                            + Integer.toString( iMilestoneId ) );

      Utils.assertNotErrorPage(
         HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION) );
   }
   /**
    * Adds a new, uniquely named Project plan with the supplied start date,
    * verifies that it has been created and returns the IDs of the new
    * Project plan and of its first Milestone.
    * 
    * @param strStartDate   The start date of the Project.
    * @return               The IDs of the new Project Plan and its first
    *                       Milestone.
    */
   private ProjectAndMilestoneIds createProject( String strStartDate )
              throws MalformedURLException,  IOException, SAXException,
                     ParserConfigurationException, XPathExpressionException,
                     TransformerConfigurationException, TransformerException
   {

      // The add project handler is posted to directly, with the Apply button as the action.
      WebRequest request = HttpUnitUtilities.createPostRequest(
         Utils.getURL( "/Projects/AddProjectFR.srv" ) );

      HttpUnitUtilities.setFormAction(request,"ktButtonApply");
      // The timestamp makes the name unique, and the new project's id is later found by this name.
      String strProjectName = "ProjectAndMilestoneDetailTabsTest_" + System.currentTimeMillis();
      request.setParameter( "Name", strProjectName );
      request.setParameter( "StartDate", strStartDate );
      request.setParameter( "Active", "1" );
      // ktFormId is sent empty, as given.
      request.setParameter( "ktFormId", "" );      
      // The response is only checked for errors; the id is read afterwards from the projects tab.
      Utils.assertNotErrorPage(
         HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION) );
      
      // Confirm that the Project has been created
      Document document = HttpUnitUtilities.getResponseAsXMLDOM(
         HttpUnitUtilities.createPostRequest(
            Utils.getURL( "/Projects/ProjectsF_ProjectsTab.xml" ) ),
         Utils.WEB_CONVERSATION );
  
      // Both name and Active true must match the same project list recordset for the project to
      // count as created.
      HashMap map = new HashMap( 1 );
      map.put( "Name", strProjectName );
      map.put( "Active", "true" );
     
      XPathUtilities.assertXPathTrue(
         document,
         "A recordset with appropriate items and values should exist.",
         XPathUtilities.getRecordsetXPath(
            ProjectPlanList.class.getName(), map ) );
     
     
      // Return the Id of the new Project Plan
      HashMap map2 = new HashMap( 1 );
      // Only the name is matched when reading the id.
      map2.put( "Name", strProjectName );      
      String strRecordsetXPath = XPathUtilities.getRecordsetXPath(
         ProjectPlanList.class.getName(), map2);      
      String strXPath = XPathUtilities.getRecordItemXPath("ProjectPlanId");
      // The /.. climbs from the matching item to its record, then down to that record's
      // ProjectPlanId item.
      String strIdXPath = strRecordsetXPath + "/.." + strXPath;
      String strCreatedID = XPathUtilities.getNodeValueAsString(
         document, strIdXPath);
         
      // The id must be present and non-empty before it is parsed, so a missing project fails here
      // and not with a parse error.
      Assert.assertNotNull(strCreatedID);
      Assert.assertFalse(strCreatedID.length() ==0);
      
      ProjectAndMilestoneIds ids = new ProjectAndMilestoneIds();
      ids.iProjectId = Integer.parseInt( strCreatedID );
      
      // Now get the ID of the first Milestone for this Project
      
      request = HttpUnitUtilities.createGetRequest(
         Utils.getURL( "/Projects/ProjectF_MilestonesTab.xml" ) );
      
      // The milestones tab is asked for the new project, and its first listed milestone is taken.
      request.setParameter( "ProjectPlanId", strCreatedID);
   
      document = HttpUnitUtilities.getResponseAsXMLDOM(
         request, Utils.WEB_CONVERSATION );
      
      Utils.assertNotErrorPage( document );
      
      // The record index 1 picks the first record of the ProjectPlanMilestones recordset; a
      // non-numeric value makes parseInt throw.
      ids.iMilestone1Id =
         Integer.parseInt(
            XPathUtilities.getNodeValueAsString(
               document,
               XPathUtilities.getRecordsetRecordItemXPath(
                  ProjectPlanMilestones.class.getName(), 1, "MilestoneId")));
      
      return ids;
}

   // Private classes ---

   protected static class ProjectAndMilestoneIds
   {
      /**
       * Id of the project added by createProject.
       */
      int iProjectId;
      /**
       * Id of the first milestone listed for that project.
       */
      int iMilestone1Id;
   }
}
