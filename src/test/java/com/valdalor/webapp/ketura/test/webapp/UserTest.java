/*
 * Drives the running web application through HttpUnit, using the session held by the shared
 * Utils.WEB_CONVERSATION, to check user management. It covers creating, filtering, deleting and
 * renaming users, refused changes to user 1000, passwords, preferences, the alerts feed,
 * remembered filters and work-journal exports. The older tests build a request to a .srv handler
 * whose form action names the pressed button, parse the answer as an XML DOM and assert an XPath
 * over its records. The newer ones go through the pages' own forms with PageForms. Several tests
 * log admin back on or clear a filter at the end, because the conversation and its filters carry
 * over to later tests.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.User;
import com.valdalor.webapp.ketura.xmlgen.user.UserList;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournal;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class UserTest extends TestCase
{
   /**
    * Runs before each test method, so each test starts with the HttpUnit options that
    * HttpUnitUtilities sets.
    */
   @Override
   protected void setUp() throws Exception
   {
      super.setUp();
      HttpUnitUtilities.setHttpUnitOptions();
   }

   /**
    * Creates a user with a timestamped name in group -1, gives it a work entry and deletes it with
    * the users page's Delete Selected action. The answer must still hold the User record for id
    * 1000, and it must hold no users-list record for the deleted id.
    */
   public void testDeleteUser() throws MalformedURLException, IOException, SAXException, ParserConfigurationException,
                               TransformerConfigurationException, TransformerException,
                               XPathExpressionException
   {
      final String sTestUserId =
         Utils.submitRequestToCreateANewUserAndReturnTheUserId("Test_user_" + System.currentTimeMillis(), "-1");
      // The work entry means the deletion is exercised on a user who already has work recorded,
      // not on an empty one.
      WorkEntryTest.createNewWorkEntry(sTestUserId, "/Ketura/Users/UserF.xml");
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersFR.srv"));
      // The form action names the button as if Delete Selected had been pressed, and ktSel carries
      // the id of the user to delete.
      HttpUnitUtilities.setFormAction(request, "ktButtonDeleteSelected");
      request.setParameter("ktSel", sTestUserId);
      Document userRecordSet = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      // The map is keyed by column name, and getRecordXPath turns it into an XPath matching a
      // record whose items have those values. Here that is the User record with UserId 1000.
      Map hm = new HashMap();
      hm.put("UserId", String.valueOf(1000));
      XPathUtilities.assertXPathTrue(userRecordSet, "A recordset with appropriate items and values should exist.",
                                     XPathUtilities.getRecordXPath(User.class.getName(), hm));
      // A fresh map is used so that the UserId 1000 entry does not leak into the second XPath.
      hm = new HashMap();
      hm.put("UserId", sTestUserId);
      XPathUtilities.assertXPathFalse(userRecordSet, "A recordset with appropriate items and values should not exist.",
                                     XPathUtilities.getRecordsetXPath(UserList.class.getName(), hm));
   }
   
   /**
    * Adds a user, looks up its id on the users tab and sets the name filter to "jdx", which
    * appears in the user's e-mail but not in its name. It then expects the new user to be in the
    * filtered list, deletes the user and clears the filter.
    */
   public void testFilterActionOnUsersPage() throws MalformedURLException, IOException, SAXException,
                                                  ParserConfigurationException, TransformerConfigurationException,
                                                  TransformerException, XPathExpressionException
   {
      // The timestamp keeps the user name unique from run to run, so the add cannot clash with
      // users left by earlier runs.
      final String sUserName = "TestFilter" + System.currentTimeMillis();
      WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Users/AddUserFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonApply");
      request.setParameter("UserName", sUserName);
      request.setParameter("GroupId", "-1");
      request.setParameter("FirstName", sUserName);
      request.setParameter("LastName", sUserName);
      // The unused fields are still sent, empty, as a browser posting the whole add-user form
      // would send them.
      request.setParameter("Password1", "");
      request.setParameter("Password2", "");
      request.setParameter("Email", "jdx@mail.example");
      request.setParameter("JobTitle", "");
      request.setParameter("Company", "");
      request.setParameter("BusinessPhone", "");
      request.setParameter("BusinessFax", "");
      request.setParameter("Address1", "");
      request.setParameter("Address2", "");
      request.setParameter("City", "");
      request.setParameter("State", "");
      request.setParameter("PostCode", "");
      request.setParameter("CountryId", "");
      request.setParameter("Notes", "Test");
      Document document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      // Stops the test here if the add was answered with an error page, because the id lookup
      // below depends on the user existing.
      Utils.assertNotErrorPage(document);
      
      request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Users/UsersF_UsersTab.xml"));
      document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      // getNewUserId finds the id of the row with this user name in the tab's list; both the
      // filter check and the delete need that id.
      final String sUserId = Utils.getNewUserId(document, sUserName);
      
      // setFilterValues only builds the request, and its answer is checked only for not being an
      // error page. The filtered list is read afterwards by fetching the tab again.
      document = HttpUnitUtilities.getResponseAsXMLDOM(setFilterValues("jdx"), Utils.WEB_CONVERSATION);
      Utils.assertNotErrorPage(document);
      // Reuses the users-tab request from the line above the filter, so this list reflects the
      // filter now in force.
      document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      Map hm = new HashMap();
      hm.put("UserId", sUserId);
      XPathUtilities.assertXPathTrue(document, "A recordset with appropriate items and values should exist.",
                                     XPathUtilities.getRecordsetXPath(UserList.class.getName(), hm));
      
      // Deletes the user created above, so repeated runs do not pile up filter-test users.
      request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonDeleteSelected");
      request.setParameter("ktSel", sUserId);
      document = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      Utils.assertNotErrorPage(document);
      
      // The empty name clears the name filter, so later tests that list users are not limited to
      // "jdx".
      HttpUnitUtilities.getResponseAsXMLDOM(setFilterValues(""), Utils.WEB_CONVERSATION);
   }

   /**
    * Builds, without sending, a Filter request for the users handler with the given name filter,
    * an empty user-state filter and ReferrerURI set to the users page. The request is reused by
    * both the apply call and the clear call.
    */
   private WebRequest setFilterValues(String sUserName) {
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonFilter");
      request.setParameter("ktFilterUserState", "");
      request.setParameter("ktFilterName", sUserName);
      request.setParameter("ReferrerURI", "/Users/UsersF.xml");
      return request;
   }

   /**
    * Deleting user 1000 must be refused: the answer must hold the record with id Error-11040.
    */
   public void testDeleteAdminUser() throws MalformedURLException, IOException, SAXException, ParserConfigurationException,
                               TransformerConfigurationException, TransformerException,
                               XPathExpressionException
   {
      final String sAdmin = String.valueOf(1000);
      
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonDeleteSelected");
      request.setParameter("ktSel", sAdmin);
      Document userRecordSet = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      XPathUtilities.assertXPathTrue(userRecordSet, "A recordset with appropriate items and values should exist.",
                                     "/dx:article/kt:data/kt:record[@id='Error-11040']");
   }
   
   /**
    * Renames a new user to the same name with the first letter lower-cased, through the
    * access-details action, and expects the User record to carry the new name. The request sends
    * both the ktOrig values and the new values.
    */
   public void testModifyUserNameCase() throws MalformedURLException, IOException, SAXException,
                                            ParserConfigurationException, TransformerConfigurationException,
                                            TransformerException, XPathExpressionException
   {
      // One timestamp feeds both names, so they differ only in the case of the first letter; for
      // example, 1700 gives Test_user_1700 and test_user_1700.
      final long llUniqueIdentifier = System.currentTimeMillis();
      final String sUserName = "Test_user_" + llUniqueIdentifier;
      final String sModifiedUserName = "test_user_" + llUniqueIdentifier;
      final String sTestUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId(sUserName, "-1");
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonApplyAccessDetails");
      request.setParameter("ktOrigUserName", sUserName);
      request.setParameter("UserName", sModifiedUserName);
      request.setParameter("UserId", sTestUserId);
      request.setParameter("GroupId", "-1");
      request.setParameter("ktOrigGroupId", "-1");
      request.setParameter("ktOrigActiveUser", "true");
      request.setParameter("ActiveUser", "true");        // checked if present
      request.setParameter("ktFormId", "");
      request.setParameter("Password1", "admin");
      request.setParameter("Password2", "admin");
      request.setParameter("ktOrigPassword1", "admin");
      Document modifyUserDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      Map hm = new HashMap();
      hm.put("UserId", sTestUserId);
      hm.put("UserName", sModifiedUserName);
      // This is the xmlgen.user.User record type, a different class from the imported xmlgen.User
      // used in testDeleteUser.
      XPathUtilities.assertXPathTrue(modifyUserDocument, "A recordset with appropriate items and values should not exist.",
                                     XPathUtilities.getRecordXPath(com.valdalor.webapp.ketura.xmlgen.user.User.class.getName(), hm));
   }
   
   /**
    * Moving user 1000 (name admin) from group -1 to group 0 must be refused with the record
    * Error-11042.
    */
   public void testModifySystemDefinedAdminUserGroup() throws MalformedURLException, IOException, SAXException,
                                   ParserConfigurationException, TransformerConfigurationException,
                                   TransformerException, XPathExpressionException
   {
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonApplyAccessDetails");
      request.setParameter("ktOrigUserName", "admin");
      request.setParameter("UserName", "admin");
      request.setParameter("UserId", String.valueOf(1000));
      request.setParameter("GroupId", "0");
      request.setParameter("ktOrigGroupId", "-1");
      request.setParameter("ktOrigActiveUser", "true");
      request.setParameter("ActiveUser", "true");
      request.setParameter("ktFormId", "");
      request.setParameter("Password1", "admin");
      request.setParameter("Password2", "admin");
      request.setParameter("ktOrigPassword1", "admin");
      Document modifyUserDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      XPathUtilities.assertXPathTrue(modifyUserDocument, "A recordset with appropriate items and values should exist.",
                                     "/dx:article/kt:data/kt:record[@id='Error-11042']");
   }

   /**
    * This is the same form as the group test, but ActiveUser is left out, which with
    * ktOrigActiveUser true means the box was unticked. Making user 1000 inactive must be refused
    * with Error-11043.
    */
   public void testChangeSystemDefinedAdminUserStateToInactive() throws MalformedURLException, IOException, SAXException,
                                   ParserConfigurationException, TransformerConfigurationException,
                                   TransformerException, XPathExpressionException
   {
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonApplyAccessDetails");
      request.setParameter("ktOrigUserName", "admin");
      request.setParameter("UserName", "admin");
      request.setParameter("UserId", String.valueOf(1000));
      request.setParameter("GroupId", "-1");
      request.setParameter("ktOrigGroupId", "-1");
      request.setParameter("ktOrigActiveUser", "true");
      request.setParameter("ktFormId", "");
      request.setParameter("Password1", "admin");
      request.setParameter("Password2", "admin");
      request.setParameter("ktOrigPassword1", "admin");
      Document modifyUserDocument = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      XPathUtilities.assertXPathTrue(modifyUserDocument, "A recordset with appropriate items and values should exist.",
                                     "/dx:article/kt:data/kt:record[@id='Error-11043']");
   }
   
   /**
    * Each of these page tests requests one page and checks that the answer is that page.
    */
   public void testAddUserPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, 
                                        XPathExpressionException, TransformerException
   {
      final WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/Users/AddUserF.xml"));
      Utils.assertThatDocumentIsPageAtURI(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION),
                                               "/Users/AddUserF.xml");
   }
   
   public void testLogOnPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, 
                                        XPathExpressionException, TransformerException
   {
      final WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/User/LogOnF.xml"));
      Utils.assertThatDocumentIsPageAtURI(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), 
                                          "/User/LogOnF.xml");
   }
   
   public void testLogOffPage() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, 
                                        XPathExpressionException, TransformerException
   {
      final WebRequest request = HttpUnitUtilities.createPostRequest(Utils.getURL("/User/LogOnFailedF.xml"));
      Utils.assertThatDocumentIsPageAtURI(HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION), 
                                          "/User/LogOnFailedF.xml");
   }
   
   /**
    * Creates a user, logs on as that user with the password admin and changes the password to
    * "test", sending the old one as well. It then checks that a new log-on with "test" works and
    * ends by logging admin back on for the later tests.
    */
   public void testChangeUserPassword() throws MalformedURLException, TransformerConfigurationException,
                                               XPathExpressionException, IOException, SAXException,
                                               ParserConfigurationException, TransformerException
   {
      final String sTestPassword = "test";
      final String sTestUserName = "User_" + System.currentTimeMillis();
      final String sTestUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId(sTestUserName, String.valueOf(-1));
      Utils.logOff(Utils.WEB_CONVERSATION);
      Utils.logOn(Utils.WEB_CONVERSATION, sTestUserName, "admin");
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonChangePassword");
      request.setParameter("UserId", sTestUserId);
      request.setParameter("ktFormId", "");
      request.setParameter("Password1", sTestPassword);
      request.setParameter("Password2", sTestPassword);
      request.setParameter("ktOrigPassword1", "admin");
      request.setParameter("OldPassword", "admin");
      HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      Utils.logOff(Utils.WEB_CONVERSATION);
      // logOn returns whether the log-on succeeded, and that result is compared with true.
      Assert.assertEquals("User should be able to log on with their new password",
                          Utils.logOn(Utils.WEB_CONVERSATION, sTestUserName, sTestPassword), true);
      Utils.logOff(Utils.WEB_CONVERSATION);
      Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin");
   }
   
   /**
    * Changes a new user's hourly cost from 50 to 20.15 with Apply Costing. The answer must show
    * exactly 20.15, so a value stored or shown with fewer decimals, such as 20.1 or 20, fails the
    * XPath match.
    */
   public void testChangeHourlyCostDoesNotLoseAccuracy() throws XPathExpressionException, MalformedURLException, 
                                       TransformerException, IOException, SAXException, ParserConfigurationException
   {
      final String sTestUserName = "User_" + System.currentTimeMillis();
      final String sTestUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId(sTestUserName, String.valueOf(-1));
      WebRequest request = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserFR.srv"));
      HttpUnitUtilities.setFormAction(request, "ktButtonApplyCosting");
      request.setParameter("UserId", sTestUserId);
      request.setParameter("ktFormId", "");
      request.setParameter("HourlyCost", "20.15");
      request.setParameter("ktOrigHourlyCost", "50");
      final Document doc = HttpUnitUtilities.getResponseAsXMLDOM(request, Utils.WEB_CONVERSATION);
      // Only HourlyCost is matched, not UserId, so any User record in the answer with the value
      // 20.15 satisfies the check.
      final Map<String, String> map = new HashMap<String, String>(1);
      map.put("HourlyCost", "20.15");
      XPathUtilities.assertXPathTrue(doc, "A recordset with appropriate items and values should exist.",
                                     XPathUtilities.getRecordXPath(com.valdalor.webapp.ketura.xmlgen.user.User.class.getName(), map));
   }

   /** Access details, then the password, changed through the user page's own forms (opened without View). */
   public void testAccessDetailsAndPasswordFromUserPage() throws Exception
   {
      final String sUserName = "User_" + System.currentTimeMillis();
      final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId(sUserName, "0");
      // formWithButton picks the form holding that button, and HttpUnit fills the form with the
      // values the page shows. Only UserName is changed, so the other access details are sent back
      // as they were.
      WebForm form = PageForms.formWithButton(PageForms.open("/Users/UserF.xml?UserId=" + sUserId), "ktButtonApplyAccessDetails");
      form.setParameter("UserName", sUserName + "_2");
      WebResponse page = PageForms.submit(form, "ktButtonApplyAccessDetails");
      PageForms.assertAtPage(page, "/Users/UserF.xml");
      // This starts from the page that the access-details submit returned, not from a freshly
      // opened one.
      page = PageForms.submit(PageForms.formWithButton(page, "ktButtonShowChangePasswordPage"), "ktButtonShowChangePasswordPage");
      PageForms.assertAtPage(page, "/Users/ChangePasswordF.xml");
      form = PageForms.formWithButton(page, "ktButtonChangePassword");
      form.setParameter("Password1", "secret");
      form.setParameter("Password2", "secret");
      PageForms.assertAtPage(PageForms.submit(form, "ktButtonChangePassword"), "/Users/UserF.xml");
      Utils.logOff(Utils.WEB_CONVERSATION);
      // The log-on result is kept and asserted only after admin is logged on again, so a failed
      // log-on still leaves the admin session for the later tests.
      final boolean fLoggedOn = Utils.logOn(Utils.WEB_CONVERSATION, sUserName + "_2", "secret");
      Utils.logOff(Utils.WEB_CONVERSATION);
      Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin");
      Assert.assertTrue("The renamed user should log on with the new password", fLoggedOn);
   }

   /** Without a session, another area's page shows the log-on form; logging on with it leads to that page. */
   public void testLogOnFromAnotherAreasPage() throws Exception
   {
      // Logs off first, so that the settings page is requested without a session and answers with
      // the log-on form.
      Utils.logOff(Utils.WEB_CONVERSATION);
      try
      {
         // The log-on form is taken from the settings page's own answer, and a successful log-on
         // must land back on that settings page.
         WebForm form = PageForms.formWithButton(PageForms.open("/Admin/SystemSettingsF.xml"), "ktButtonLogOn");
         form.setParameter("user", "admin");
         form.setParameter("password", "admin");
         PageForms.assertAtPage(PageForms.submit(form, "ktButtonLogOn"), "/Admin/SystemSettingsF.xml");
      }
      finally
      {
         // Logged on again whatever happened, so that the later tests are not left without a session.
         Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin");
      }
   }

   /** The user page lists a user's notifications by event type and topic, so two of one topic differ. */
   public void testEventNotificationsOfOneTopicTellApart() throws Exception
   {
      final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId("User_" + System.currentTimeMillis(), "0");
      final int iComponentId = Utils.createUniqueComponentAndReturnItsId();
      WebResponse page = PageForms.open("/Users/UserF.xml?UserId=" + sUserId);
      // Runs two rounds, each adding a notification for the same component with the i-th event
      // type option (the first, then the second). page is replaced by each answer, so the second
      // round starts from the user page that already lists the first notification.
      for (int i = 0; i < 2; ++i)
      {
         WebForm form = PageForms.formWithButton(PageForms.submit(PageForms.formWithButton(page, "ktButtonAddEventNotification"), "ktButtonAddEventNotification"), "ktButtonApply");
         form.setParameter("EventTypeId", form.getOptionValues("EventTypeId")[i]);
         form.setParameter("ComponentId", String.valueOf(iComponentId));
         page = PageForms.submit(form, "ktButtonApply");
         PageForms.assertAtPage(page, "/Users/UserF.xml");
      }
      // getOptions returns the shown labels of the ktSel list, not their values. There must be
      // exactly two, and if the labels were made from the topic alone, both would read the same
      // and the check would fail.
      final String[] asNotifications = PageForms.formWithButton(page, "ktButtonDeleteSelectedEventNotifications").getOptions("ktSel");
      Assert.assertEquals(2, asNotifications.length);
      Assert.assertFalse(asNotifications[0], asNotifications[0].equals(asNotifications[1]));
   }

   /** The preferences form shows the saved values, so changing only the chart format keeps the rows per page. */
   public void testPreferencesShowSavedValues() throws Exception
   {
      WebForm form = PageForms.formWithButton(PageForms.open("/Users/UserF.xml?UserId=1000"), "ktButtonApplyPreferences");
      final String sFormat = form.getParameterValue("ChartsAndGraphsFormat");
      // Picks a format other than the current one: png becomes svg, and anything else becomes png,
      // so the submit is a change.
      final String sOtherFormat = "png".equals(sFormat) ? "svg" : "png";
      final String sRows = form.getParameterValue("ResultSetSize");
      form.setParameter("ChartsAndGraphsFormat", sOtherFormat);
      WebResponse page = PageForms.submit(form, "ktButtonApplyPreferences");
      PageForms.assertAtPage(page, "/Users/UserF.xml");
      form = PageForms.formWithButton(page, "ktButtonApplyPreferences");
      final String sShownFormat = form.getParameterValue("ChartsAndGraphsFormat");
      final String sShownRows = form.getParameterValue("ResultSetSize");
      // The original format is restored before the assertions run, so a failed check does not
      // leave user 1000's preference changed.
      form.setParameter("ChartsAndGraphsFormat", sFormat);
      PageForms.assertAtPage(PageForms.submit(form, "ktButtonApplyPreferences"), "/Users/UserF.xml");
      Assert.assertEquals(sOtherFormat, sShownFormat);
      // Only the format was changed, so the rows-per-page value shown must still be the one read
      // at the start.
      Assert.assertEquals(sRows, sShownRows);
   }

   /** The home page links the user's alerts as an Atom feed, which a feed reader (no session) reads. */
   public void testAlertsFeedLinkOnHomePage() throws Exception
   {
      // Takes the first link whose URL contains FeedFR.srv and fetches it through a new
      // WebConversation, which has none of the logged-on session's cookies. The answer must be an
      // Atom feed, and its text serves as the failure message.
      WebLink link = PageForms.open("/User/HomePageF.xml").getFirstMatchingLink(WebLink.MATCH_URL_STRING, "FeedFR.srv");
      WebResponse feed = new WebConversation().getResponse(link.getRequest().getURL().toString());
      Assert.assertEquals("application/atom+xml", feed.getContentType());
      Assert.assertTrue(feed.getText(), feed.getText().contains("<feed"));
   }

   /**
    * The users page's name and state filters and the user page's activity dates show the filter in force, after Filter
    * or Show and, opened again, after a new log-on (the dates in the format the boxes take).
    */
   public void testFiltersShownOnUsersAndUserPages() throws Exception
   {
      // Both users pages and both user pages, the main one and its tab, must show the filter in
      // force.
      final String[] asUsersPages = { "/Users/UsersF.xml", "/Users/UsersF_UsersTab.xml" };
      final String[] asUserPages = { "/Users/UserF.xml?UserId=1000", "/Users/UserF_UserActivityByProjectTab.xml?UserId=1000" };
      WebForm form = PageForms.formWithButton(PageForms.open(asUsersPages[0]), "ktButtonFilter");
      form.setParameter("ktFilterName", "adm");
      form.setParameter("ktFilterUserState", "1");
      try
      {
         assertUsersFilterShown(PageForms.submit(form, "ktButtonFilter"));
         form = PageForms.formWithButton(PageForms.open(asUserPages[0]), "ktButtonShow");
         form.setParameter("ktFilterFromDate", "01-Jan-2007");
         form.setParameter("ktFilterToDate", "31-Dec-2099");
         WebResponse page = PageForms.submit(form, "ktButtonShow");
         PageForms.assertAtPage(page, "/Users/UserF.xml");
         assertActivityDatesShown(page);
         // Logs off and on between the submits and the checks, so the checks require the filters
         // to outlast the session.
         Utils.logOff(Utils.WEB_CONVERSATION);
         Assert.assertTrue(Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin"));
         for (String sPage : asUsersPages)
            assertUsersFilterShown(PageForms.open(sPage));
         for (String sPage : asUserPages)
            assertActivityDatesShown(PageForms.open(sPage));
      }
      finally
      {
         // Clears the name and state filters even on failure, so later tests see every user.
         form = PageForms.formWithButton(PageForms.open(asUsersPages[0]), "ktButtonFilter");
         form.setParameter("ktFilterName", "");
         form.setParameter("ktFilterUserState", "");
         PageForms.submit(form, "ktButtonFilter");
      }
   }

   /**
    * Fails unless the page's Filter form shows name "adm" and state "1", as set in
    * testFiltersShownOnUsersAndUserPages.
    */
   private static void assertUsersFilterShown(WebResponse page) throws Exception
   {
      WebForm form = PageForms.formWithButton(page, "ktButtonFilter");
      Assert.assertEquals("adm", form.getParameterValue("ktFilterName"));
      Assert.assertEquals("1", form.getParameterValue("ktFilterUserState"));
   }

   /**
    * Fails unless the page's Show form shows the date range set in
    * testFiltersShownOnUsersAndUserPages.
    */
   private static void assertActivityDatesShown(WebResponse page) throws Exception
   {
      WebForm form = PageForms.formWithButton(page, "ktButtonShow");
      Assert.assertEquals("01-Jan-2007", form.getParameterValue("ktFilterFromDate"));
      Assert.assertEquals("31-Dec-2099", form.getParameterValue("ktFilterToDate"));
   }

   /**
    * After a range of another month set with the user page's Show, the user page's and its work-journal tab's exports
    * (XML and CSV) of the work journal hold exactly the entries listed: a new user's entry inside the range, not the one
    * after it; after "All time" picked with the tab's period form, both; filtered by another project on the user page, none.
    */
   public void testWorkJournalExportedAsListed() throws Exception
   {
      final String sUserName = "JournalExport_" + System.currentTimeMillis();
      final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId(sUserName, Utils.ADMIN_GROUP);
      final int iTaskId = Utils.createTaskAndReturnItsId(Utils.createIssueAndReturnItsId(sUserName), Integer.parseInt(sUserId));
      final String[] asPages = { "/Users/UserF.xml?UserId=" + sUserId, "/Users/UserF_WorkJournalTab.xml?UserId=" + sUserId };
      // Moves the new user's work-journal lock date back to 2000 before the 2020 entries are
      // created.
      Utils.setWorkJournalLockDateToYear2000(Integer.parseInt(sUserId));
      Utils.logOff(Utils.WEB_CONVERSATION);
      Utils.logOn(Utils.WEB_CONVERSATION, sUserName, Utils.WEB_APP_PASSWORD);
      try
      {
         // The entry dated 10 November falls inside the 1 to 30 November range set below, and the
         // one dated 10 December falls after it.
         final String sInside = Utils.createWorkEntry(iTaskId, Integer.parseInt(sUserId), "10-Nov-2020", "1 h");
         final String sOutside = Utils.createWorkEntry(iTaskId, Integer.parseInt(sUserId), "10-Dec-2020", "1 h");
         WebForm form = PageForms.formWithButton(PageForms.open(asPages[0]), "ktButtonShow");
         form.setParameter("ktFilterFromDate", "01-Nov-2020");
         form.setParameter("ktFilterToDate", "30-Nov-2020");
         PageForms.assertAtPage(PageForms.submit(form, "ktButtonShow"), "/Users/UserF.xml");
         // Only the November entry is expected, on both the user page and its work-journal tab.
         for (String sPage : asPages)
            assertExportedAsListed(sPage, sInside);

         // The tab's period form is found by its ktDefaultButton value "Show". Its request is sent
         // directly, without pressing a button, and the answer must be the user page with both
         // entries.
         form = PageForms.formWithParameter(PageForms.open(asPages[1]), "ktDefaultButton", "Show");
         PageForms.pick(form, "ktFilterDuration", "alltime");
         PageForms.assertAtPage(Utils.WEB_CONVERSATION.getResponse(form.getRequest()), "/Users/UserF.xml");
         for (String sPage : asPages)
            assertExportedAsListed(sPage, sInside, sOutside);

         form = PageForms.formWithButton(PageForms.open(asPages[0]), "ktButtonFilter");
         PageForms.pick(form, "ktFilterProjectPlanId", "1000");
         PageForms.assertAtPage(PageForms.submit(form, "ktButtonFilter"), "/Users/UserF.xml");
         // No entries are passed, so the expected set is empty: filtering by project plan 1000
         // must list and export nothing.
         for (String sPage : asPages)
            assertExportedAsListed(sPage);
      }
      finally
      {
         Utils.logOff(Utils.WEB_CONVERSATION);
         Utils.logOn(Utils.WEB_CONVERSATION, "admin", "admin");
      }
   }

   /** Fails unless the page lists those work-journal entries and its "View as XML" and "View as CSV" links export just them. */
   private static void assertExportedAsListed(String sPage, String... asEntries) throws Exception
   {
      // A TreeSet makes the comparison ignore order and collapses duplicate ids.
      Set<String> expected = new TreeSet<String>(Arrays.asList(asEntries));
      // Both page URLs already hold a query, so "&debug=true" extends it. The answer is searched
      // as text.
      String sListed = PageForms.open(sPage + "&debug=true").getText();
      // Cuts the text from the WorkJournal recordset's id attribute to its closing tag, so ids in
      // other recordsets are not counted. If the id is absent, indexOf gives -1 and substring
      // throws, which fails the test.
      sListed = sListed.substring(sListed.indexOf("id=\"" + WorkJournal.class.getName() + "\""));
      Assert.assertEquals(sPage + " lists", expected, ids(sListed.substring(0, sListed.indexOf("</kt:recordset>")), "name=\"workentryid\">(\\d+)<"));
      WebResponse page = PageForms.open(sPage);
      Assert.assertEquals(sPage + " exports as XML", expected, ids(export(page, "XML"), "name=\"workentryid\">(\\d+)<"));
      String sCsv = export(page, "CSV");
      // The header is the text before the first carriage return, split on commas, and iColumn is
      // the position of "WorkEntryId". For example, the header "Date","Hours","WorkEntryId" gives
      // 2, and the pattern skips two quoted fields at the start of a line and captures the third.
      // The header itself never matches, because its third field is not digits.
      int iColumn = Arrays.asList(sCsv.substring(0, sCsv.indexOf('\r')).split(",")).indexOf("\"WorkEntryId\"");
      Assert.assertEquals(sPage + " exports as CSV", expected, ids(sCsv, "(?m)^(?:\"[^\"]*\",){" + iColumn + "}\"(\\d+)\""));
   }

   /** The export of the page's work journal as its link of that mode answers it. */
   private static String export(WebResponse page, String sMode) throws Exception
   {
      // The trailing "&" stops a link for another id that merely starts with the WorkJournal class
      // name from matching. The export is fetched in the shared session.
      WebLink link = page.getFirstMatchingLink(WebLink.MATCH_URL_STRING, "mode=" + sMode + "&id=" + WorkJournal.class.getName() + "&");
      return Utils.WEB_CONVERSATION.getResponse(link.getRequest()).getText();
   }

   /** The first group of each match of the pattern (case-insensitive) in the text. */
   private static Set<String> ids(String sText, String sPattern)
   {
      // The TreeSet removes repeated ids. Case-insensitive matching lets the lower-case
      // "workentryid" in the patterns match the name however the text cases it.
      Set<String> ids = new TreeSet<String>();
      Matcher matcher = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE).matcher(sText);
      while (matcher.find())
         ids.add(matcher.group(1));
      return ids;
   }
}
