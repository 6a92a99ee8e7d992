/*
 * Drives the user availability and allocation pages of the running web application over HTTP with
 * HttpUnit and checks the XML they return. Before each test, setUp stores daily working hours for
 * user 1000 and submits the allocation page's filter, so every test starts from those hours. Most
 * tests post a form action to a .srv endpoint, then read a calendar tab back and match XPath
 * results or substrings of a record's text. All requests go through the shared
 * Utils.WEB_CONVERSATION, so what one request leaves on the server is what the next one sees. The
 * last tests fill in the pages' own forms through PageForms instead of building requests by hand.
 */
package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.user.AvailabilityFollowedByAllUsers;
import com.valdalor.webapp.ketura.xmlgen.user.UserCalendar;
import com.valdalor.webapp.ketura.xmlgen.user.UserDailyWorkingHours;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * As a JUnit 3 TestCase, only public methods whose names start with test are run as tests, so
 * setDailyWorkingHours and setFilterValues act as helpers even though they are public.
 */
public class UserAvailabilityTest extends TestCase   {
   
   @Override
   protected void setUp() throws Exception {
       super.setUp();
       // HttpUnit options are set first because both of the following steps already send requests.
       HttpUnitUtilities.setHttpUnitOptions();
       setDailyWorkingHours();
       // The filter is submitted to the allocation endpoint with year 2007 and user 1000, the same
       // year and user most tests post for.
       setFilterValues(Utils.getURL("/Users/UserAllocationFR.srv"));
   }
   
      
   /**
    * Posts new hours for all seven days of user 1000 and then asserts they were stored, so a
    * failure here fails every test in setUp. Each DayNWork is the new value in hours, each
    * ktOrigDayNWork the previous one, and DayNWorkSeconds mirrors that previous value in seconds.
    */
   public void setDailyWorkingHours() throws MalformedURLException,IOException, SAXException, ParserConfigurationException,
           TransformerConfigurationException, TransformerException,
           XPathExpressionException {
    
       WebRequest req ;      
       req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserAvailabilityFR.srv"));
       // The form action selects what the endpoint does with the posted parameters; here it
       // applies daily working hours.
       HttpUnitUtilities.setFormAction(req,"ktButtonApplyDailyWokingHours");     
       req.setParameter("User", String.valueOf(1000));
       req.setParameter("npFilterUserId", String.valueOf(1000));
       // Every day gets 5 hours except Day5, which gets 4; the check below looks for that 4
       // together with the 5s of Day6 and Day7.
       req.setParameter("Day1Work", "5");
       req.setParameter("ktOrigDay1Work", "0");
       req.setParameter("Day1WorkSeconds", "0");
       req.setParameter("Day2Work", "5");
       req.setParameter("ktOrigDay2Work", "8");
       // 8 hours in seconds, 8 × 60 × 60 = 28800, matching ktOrigDay2Work; the days whose original
       // is 0 send 0 seconds.
       req.setParameter("Day2WorkSeconds", String.valueOf(Integer.parseInt("8")*60*60));
       req.setParameter("Day3Work", "5");
       req.setParameter("ktOrigDay3Work", "8");
       req.setParameter("Day3WorkSeconds", String.valueOf(Integer.parseInt("8")*60*60));
       req.setParameter("Day4Work", "5");
       req.setParameter("ktOrigDay4Work", "8");
       req.setParameter("Day4WorkSeconds", String.valueOf(Integer.parseInt("8")*60*60));
       req.setParameter("Day5Work", "4");
       req.setParameter("ktOrigDay5Work", "8");
       req.setParameter("Day5WorkSeconds",String.valueOf(Integer.parseInt("8")*60*60));
       req.setParameter("Day6Work", "5");
       req.setParameter("ktOrigDay6Work", "8");
       req.setParameter("Day6WorkSeconds", String.valueOf(Integer.parseInt("8")*60*60));
       req.setParameter("Day7Work", "5");
       req.setParameter("ktOrigDay7Work", "0");
       req.setParameter("Day7WorkSeconds", "0");
       // The year comes from the application calendar at run time, while the calendar tests post
       // 2007.
       req.setParameter("Year", String.valueOf(DateUtils.getNewApplicationGregorianCalendar().get(Calendar.YEAR)));
       req.setParameter("AvailabilityType", "");
       req.setParameter("ReferrerURI", "/Ketura/Users/UsersF.xml");
       // Only the absence of an error page is checked here; the stored values are checked through
       // the tab read below.
       Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req,
               Utils.WEB_CONVERSATION));
       // Check if there is a userDailyWorkingHours record with the values set in the previous statements
       req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF_AvailabilityCalendarsTab.xml"));     
       // Filtering the tab to user 1000 makes the UserDailyWorkingHours record read back belong to
       // the user just updated.
       req.setParameter("npFilterUserId", String.valueOf(1000));
       Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
       Utils.assertNotErrorPage(doc);
       // Only three items are matched: the XPath from getRecordXPath requires a
       // UserDailyWorkingHours record holding these values, so Day1 to Day4 are not checked. The
       // expected 4, 5 and 5 all differ from the ktOrig values 8, 8 and 0.
       Map<String,String> parameters = new HashMap<String,String>();
       parameters.put("Day5Work", "4");
       parameters.put("Day6Work", "5");
       parameters.put("Day7Work", "5");
       XPathUtilities.assertXPathTrue(doc,
               "A recordset with appropriate items and values should exist.",
               XPathUtilities.getRecordXPath(UserDailyWorkingHours.class.getName(),parameters));
   }
   
   /**
    * Posts 25 hours for Day5 and expects the endpoint to answer with the record Error-12061. The
    * response is not passed to assertNotErrorPage, since an error page is the expected result, and
    * no DayNWorkSeconds are sent.
    */
   public void testErrorPageWhenDailyWorkingHoursIsGreaterThat24Hours() throws MalformedURLException,IOException, SAXException, ParserConfigurationException,
           TransformerConfigurationException, TransformerException, XPathExpressionException{
       WebRequest req ;
       req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserAvailabilityFR.srv"));
       HttpUnitUtilities.setFormAction(req,"ktButtonApplyDailyWokingHours");     
       // what if daily working hours is set to 25 hours at this end-point?
       req.setParameter("User", String.valueOf(1000));
       req.setParameter("npFilterUserId", String.valueOf(1000));
       req.setParameter("Day1Work", "5");
       req.setParameter("ktOrigDay1Work", "0");
       req.setParameter("Day2Work", "5");
       req.setParameter("ktOrigDay2Work", "8");
       req.setParameter("Day3Work", "5");
       req.setParameter("ktOrigDay3Work", "8");
       req.setParameter("Day4Work", "5");
       req.setParameter("ktOrigDay4Work", "8");
       req.setParameter("Day5Work", "25");
       req.setParameter("ktOrigDay5Work", "8");
       req.setParameter("Day6Work", "5");
       req.setParameter("ktOrigDay6Work", "8");
       req.setParameter("Day7Work", "5");
       req.setParameter("ktOrigDay7Work", "o");
       req.setParameter("Year", String.valueOf(DateUtils.getNewApplicationGregorianCalendar().get(Calendar.YEAR)));
       req.setParameter("AvailabilityType", "");
       req.setParameter("ReferrerURI", "/Ketura/Users/UsersF.xml");
       Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req,
       Utils.WEB_CONVERSATION);
       // there should be an error page in the response since daily working hours must not be more than 24 hours
       XPathUtilities.assertXPathTrue(doc,
           "A recordset with appropriate items and values should exist.",
           "/dx:article/kt:data/kt:record[@id='Error-12061']");       
   }
   
   /**
    * Marks three days with a non-working day type, then reads back the first of them and expects
    * iWork 0, iNonWork 100, iExceptionalDayType 0 and iClass 2.
    */
   public void testSetDayToNonWorkingDay() throws MalformedURLException,IOException, SAXException, ParserConfigurationException,
           TransformerConfigurationException, TransformerException, XPathExpressionException{   
        WebRequest req ;      
        req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserAvailabilityFR.srv"));
        HttpUnitUtilities.setFormAction(req,"ktButtonApplyUserAvailability");
        req.setParameter("npFilterYear", "2007");
        req.setParameter("npFilterUserId", String.valueOf(1000));
        // Days are space-separated tokens in month_day form; only the first, 2_7, is checked
        // below.
        req.setParameter("npSelectedDays","2_7 2_8 2_9");
        req.setParameter("npSelectedOption","NonWorkingDayType");
        req.setParameter("npExceptionalDayType","0");
        req.setParameter("npRadioButton","2");
        req.setParameter("npDayType","0");
        req.setParameter("ReferrerURI","/Ketura/Users/UsersF.xml");
        Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req,
                Utils.WEB_CONVERSATION));
        // This tab read sends no user or year filter, unlike the tab reads in setDailyWorkingHours
        // and testAllocation.
        req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF_AvailabilityCalendarsTab.xml"));
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(doc); 
        Map<String,String> parameters = new HashMap<String,String>();       
        // getRecordXPath with an empty map matches the UserCalendar record without any item
        // condition. Its text is searched for the exact fragment, spacing included (two spaces
        // before iNonWork), so any change in how the server writes calendar entries breaks the
        // match.
        assertTrue("A recordset with appropriate items and values should exist.", StringUtils.contains(XPathUtilities.getNodeValueAsString(doc,XPathUtilities.getRecordXPath(UserCalendar.class.getName(),parameters)),"id:\"2_7\", iWork:0,  iNonWork:100, iExceptionalDayType:0, iClass:2"));
   }
   
   /**
    * Gives three days exceptional working hours of "1 h" and expects 3_7 to hold iWork 3600, one
    * hour in seconds, with iNonWork 0, iExceptionalDayType -1 and iClass 1.
    */
   public void testSetDayToExceptionalDay() throws MalformedURLException,IOException, SAXException, ParserConfigurationException,
           TransformerConfigurationException, TransformerException, XPathExpressionException {  
        WebRequest req ;      
        req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserAvailabilityFR.srv"));
        HttpUnitUtilities.setFormAction(req,"ktButtonApplyUserAvailability");
        req.setParameter("npFilterYear", "2007");
        req.setParameter("npFilterUserId", String.valueOf(1000));
        req.setParameter("npSelectedDays","3_7 3_8 3_9");
        req.setParameter("npSelectedOption","ExceptionalWorkingHours");
        // The duration is sent as text with a unit, "1 h", in both npExceptionalWork and npWork.
        req.setParameter("npExceptionalWork","1 h");
        req.setParameter("npRadioButton","1");
        req.setParameter("npWork","1 h");
        req.setParameter("ReferrerURI","/Ketura/Users/UsersF.xml");
        Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req,
                Utils.WEB_CONVERSATION));      
        req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF_AvailabilityCalendarsTab.xml"));   
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(doc); 
        // test if a record for that particular day on the calendar exists
        Map<String,String> parameters = new HashMap<String,String>();       
        assertTrue("A recordset with appropriate items and values should exist.", StringUtils.contains(XPathUtilities.getNodeValueAsString(doc,XPathUtilities.getRecordXPath(UserCalendar.class.getName(),parameters)),"id:\"3_7\", iWork:3600,  iNonWork:0, iExceptionalDayType:-1, iClass:1"));
   }
   
   /**
    * Splits three days, sending 0.5 as the non-working part and an empty working part. 4_10 is
    * then expected with iNonWork 50, iWork 14400 (4 × 3600) and iClass 0.
    */
   public void testSetDayToSplitDay() throws MalformedURLException,IOException, SAXException, ParserConfigurationException,
           TransformerConfigurationException, TransformerException, XPathExpressionException {   
        WebRequest req ;      
        req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserAvailabilityFR.srv"));
        HttpUnitUtilities.setFormAction(req,"ktButtonApplyUserAvailability");
        req.setParameter("npFilterYear", "2007");
        req.setParameter("npFilterUserId", String.valueOf(1000));
        req.setParameter("npSelectedDays","4_9 4_10 4_11");
        req.setParameter("npSelectedOption","SplitWorkingHours");
        req.setParameter("npNonWorkingDayTypeForSplitDay","0");
        req.setParameter("npWorkingHoursForSplitDay","");
        req.setParameter("npNonWorkingHoursForSplitDay","0.5");
        req.setParameter("ReferrerURI","/Ketura/Users/UsersF.xml");
        Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req,
                Utils.WEB_CONVERSATION));      
        req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF_AvailabilityCalendarsTab.xml"));   
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(doc); 
        // test if a record for that particular day on the calendar exists
        Map<String,String> parameters = new HashMap<String,String>();       
        assertTrue("A recordset with appropriate items and values should exist.", StringUtils.contains(XPathUtilities.getNodeValueAsString(doc,XPathUtilities.getRecordXPath(UserCalendar.class.getName(),parameters)),"id:\"4_10\", iWork:14400,  iNonWork:50, iExceptionalDayType:0, iClass:0"));
   }
   
   /**
    * Sets the same three days as testSetDayToSplitDay back to normal hours, so whichever of the
    * two runs last decides their stored state. 4_9 is expected with iWork 18000, which is 5 ×
    * 3600, the 5 hours setUp gives every day except Day5.
    */
   public void testSetDayToNormal() throws MalformedURLException,IOException, SAXException, ParserConfigurationException,
           TransformerConfigurationException, TransformerException, XPathExpressionException {
   
         WebRequest req ;      
        req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserAvailabilityFR.srv"));
        HttpUnitUtilities.setFormAction(req,"ktButtonApplyUserAvailability");
        req.setParameter("npFilterYear", "2007");
        req.setParameter("npFilterUserId", String.valueOf(1000));
        req.setParameter("npSelectedDays","4_9 4_10 4_11");
        req.setParameter("npSelectedOption","NormalWorkingHours");  
        req.setParameter("ReferrerURI","/Ketura/Users/UsersF.xml");
        Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req,
                Utils.WEB_CONVERSATION));      
        req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF_AvailabilityCalendarsTab.xml"));   
        Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
        Utils.assertNotErrorPage(doc); 
        // test if a record for that particular day on the calendar exists
        Map<String,String> parameters = new HashMap<String,String>();       
        assertTrue("A recordset with appropriate items and values should exist.", StringUtils.contains(XPathUtilities.getNodeValueAsString(doc,XPathUtilities.getRecordXPath(UserCalendar.class.getName(),parameters)),"id:\"4_9\", iWork:18000,  iNonWork:0, iExceptionalDayType:-1, iClass:4"));
   }
   
   /**
    * Allocates time on 5_11 to a newly created project plan, then checks the calendar text between
    * the markers 5_11 and 5_12 for the allocated value.
    */
   public void testAllocation() throws MalformedURLException,IOException, SAXException, ParserConfigurationException,
           TransformerConfigurationException, TransformerException, XPathExpressionException {
       // this test needs at least one project
       String stringProjectId = String.valueOf(Utils.createProjectDeletingDefaultMilestones(true));
       
       WebRequest req ;      
       req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserAllocationFR.srv"));
       HttpUnitUtilities.setFormAction(req,"ktButtonUserAllocationTimeToProjects");
       req.setParameter("npFilterYear", "2007");
       req.setParameter("npFilterUserId", String.valueOf(1000));
       req.setParameter("npSelectedDays","5_11");
       // The new project id is sent both as the selected list and as the plan list.
       req.setParameter("ListOfSelectedProjectPlanIds",stringProjectId);
       req.setParameter("DistributeUserAllocationTime","");
       req.setParameter("npProjectPlanList",stringProjectId);
       req.setParameter("DistributeUserAllocationTime","");
       // The parameter name carries the day token, so the allocation for day 5_11 goes in
       // npProjectPlanAllocationTimeFor_5_11.
       req.setParameter("npProjectPlanAllocationTimeFor_5_11","209715");
       req.setParameter("ReferrerURI","/Ketura/Users/UsersF.xml");
       Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req,
               Utils.WEB_CONVERSATION));
       req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF_AvailabilityCalendarsTab.xml"));   
       req.setParameter("npFilterYear", "2007");
       req.setParameter("npFilterUserId", String.valueOf(1000));
       Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
       Utils.assertNotErrorPage(doc); 
       Map<String,String> parameters = new HashMap<String,String>();       
       // substringBetween keeps only the text after the first 5_11 and before the next 5_12, so
       // the expected number is looked for in that day's entry alone; if either marker is missing
       // it returns null and contains returns false.
       assertTrue("A recordset with appropriate items and values should exist.", StringUtils.contains(StringUtils.substringBetween(XPathUtilities.getNodeValueAsString(doc,XPathUtilities.getRecordXPath(UserCalendar.class.getName(),parameters)),"5_11","5_12"),"3599.996566772461"));
   }
   
   /** Half a day asked for a plan that also gets the day's unallocated time: the plan gets the whole day, no more. */
   public void testDistributedAllocationStaysWithinTheDay() throws Exception {
       String stringProjectId = String.valueOf(Utils.createProjectDeletingDefaultMilestones(true));
       WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserAllocationFR.srv"));
       HttpUnitUtilities.setFormAction(req,"ktButtonUserAllocationTimeToProjects");
       req.setParameter("npFilterYear", "2007");
       req.setParameter("npFilterUserId", String.valueOf(1000));
       req.setParameter("npSelectedDays","5_14");
       req.setParameter("ListOfSelectedProjectPlanIds",stringProjectId);
       req.setParameter("npProjectPlanList",stringProjectId);
       // Unlike testAllocation, distribution is turned on, and
       // npTotalTimeAllocatedInMillionthsFor_5_14 reports that nothing is allocated on that day
       // yet.
       req.setParameter("DistributeUserAllocationTime","true");
       req.setParameter("npProjectPlanAllocationTimeFor_5_14","524288");
       req.setParameter("npTotalTimeAllocatedInMillionthsFor_5_14","0");
       req.setParameter("ReferrerURI","/Ketura/Users/UsersF.xml");
       Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req,
               Utils.WEB_CONVERSATION));
       req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF_AvailabilityCalendarsTab.xml"));
       req.setParameter("npFilterYear", "2007");
       req.setParameter("npFilterUserId", String.valueOf(1000));
       Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
       Utils.assertNotErrorPage(doc);
       // 14 May 2007 is a Monday, 5 h (18000 s) in setUp.
       String sDay = StringUtils.substringBetween(XPathUtilities.getNodeValueAsString(doc,XPathUtilities.getRecordXPath(UserCalendar.class.getName(),new HashMap<String,String>())),"5_14","5_15");
       // Half of the 18000 s day is 9000 s; added on top of the day's 18000 s it would show
       // 27000.0, which this rules out while 18000.0 must appear. sDay doubles as the failure
       // message, so a failure prints the day's entry.
       assertTrue(sDay, StringUtils.contains(sDay, "18000.0") && !StringUtils.contains(sDay, "27000.0"));
   }

   /**
    * Returns the comma-separated project plan ids inside aiProjectPlans:[...] of the UserCalendar
    * record on the users page; substringBetween gives null when either marker is absent.
    */
   private String getListOfActiveProjects() throws MalformedURLException,IOException, SAXException, ParserConfigurationException,
           TransformerException, XPathExpressionException {
       
      // A POST with no parameters at all; no user or year is named.
      WebRequest req = HttpUnitUtilities.createPostRequest(Utils.getURL("/Users/UsersF.xml")); 
      Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req,Utils.WEB_CONVERSATION);
      
      Map<String,String> parameters = new HashMap<String,String>();               
      String listOfActiveProjects = StringUtils.substringBetween(XPathUtilities.getNodeValueAsString(doc,XPathUtilities.getRecordXPath(UserCalendar.class.getName(),parameters)),"aiProjectPlans:[","]");
      return listOfActiveProjects;
   }
   
   /**
    * Clears the allocations of 5_11 for every project plan the users page lists, then expects that
    * day's entry to contain one 0.0 per plan.
    */
   public void testClearAllocationAction() throws MalformedURLException,IOException, SAXException, ParserConfigurationException,
           TransformerException, XPathExpressionException {
       
       // get the list of currently active projects 
      String[] listOfActiveProjects = StringUtils.split(getListOfActiveProjects(),",");   
     
      // The filter is submitted again before clearing, with the same URL and values setUp uses.
      setFilterValues(Utils.getURL("/Users/UserAllocationFR.srv"));      
      WebRequest req ;      
      req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UserAllocationFR.srv"));
      HttpUnitUtilities.setFormAction(req,"ktButtonClearUserAllocationTime");
      req.setParameter("npFilterYear", "2007");
      req.setParameter("npFilterUserId", String.valueOf(1000));
      req.setParameter("npSelectedDays","5_11");
      // setParameter with a String array sends one ktSel value per project plan id.
      req.setParameter("ktSel",listOfActiveProjects);
      req.setParameter("ReferrerURI","/Ketura/Users/UsersF.xml");
      Utils.assertNotErrorPage(HttpUnitUtilities.getResponseAsXMLDOM(req,
              Utils.WEB_CONVERSATION));       
      req = HttpUnitUtilities.createGetRequest(Utils.getURL("/Users/UsersF_AvailabilityCalendarsTab.xml"));   
      req.setParameter("npFilterYear", "2007");
      req.setParameter("npFilterUserId", String.valueOf(1000));
      Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
      Utils.assertNotErrorPage(doc);      
      
      Map<String,String> parameters = new HashMap<String,String>();               
      // The expected list repeats "0.0," once per plan and chops the last comma: for three plans
      // "0.0,0.0,0.0," becomes "0.0,0.0,0.0". With zero plans it is empty, and contains finds the
      // empty string in any non-null text.
      assertTrue("A recordset with appropriate items and values should exist.", StringUtils.contains(StringUtils.substringBetween(XPathUtilities.getNodeValueAsString(doc,XPathUtilities.getRecordXPath(UserCalendar.class.getName(),parameters)),"5_11","5_12"),StringUtils.chop(StringUtils.repeat("0.0,",listOfActiveProjects.length))));   
   }
   /**
    * Submits the filter action with year 2007, user 1000 and days 3_7 to 3_9 to the given URL;
    * only its effect on the server matters, since the response is neither checked nor returned.
    */
   public void setFilterValues(String URL) throws MalformedURLException,IOException, SAXException, ParserConfigurationException{
           WebRequest req = HttpUnitUtilities.createGetRequest(URL);
           HttpUnitUtilities.setFormAction(req, "ktButtonFilter");
           req.setParameter("npFilterYear", "2007");
           req.setParameter("npSelectedDays","3_7 3_8 3_9");
           req.setParameter("npFilterUserId",String.valueOf(1000));
           req.setParameter("ReferrerURI","/Ketura/Users/UsersF.xml");
           HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);   
       }


   /** Shows a new user through the page's own form, then applies working hours: that user's change, the default template's do not. */
   public void testApplyWorkingHoursFromPageChangesTheShownUserOnly() throws Exception
   {
      // The user name carries the current time in milliseconds, giving a new name on each run, and
      // the new user keeps this test apart from user 1000.
      final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId("User_" + System.currentTimeMillis(), "0");
      final String sTemplateDay2Work = getItem("/Users/UsersF.xml", null, null, AvailabilityFollowedByAllUsers.class.getName(), "Day2Work");
      // The value to apply always differs from the template's: "4" when the template holds "3",
      // otherwise "3"; for a template of "8" it is "3". This lets the assertion on the user's
      // value fail if nothing was applied.
      final String sDay2Work = sTemplateDay2Work.equals("3") ? "4" : "3";
      // The filter form is found by its button on the calendar tab, so the user is chosen the way
      // a browser would choose it.
      WebForm form = PageForms.formWithButton(PageForms.open("/Users/UsersF_AvailabilityCalendarsTab.xml"), "ktButtonFilter");
      form.setParameter("npFilterUserId", sUserId);
      WebResponse page = PageForms.submit(form, "ktButtonFilter");
      PageForms.assertAtPage(page, "/Users/UsersF.xml");
      // The working hours form is taken from the page the filter returned, so it carries that
      // user's fields; only Day2Work is changed.
      form = PageForms.formWithButton(page, "ktButtonApplyDailyWokingHours");
      form.setParameter("Day2Work", sDay2Work);
      PageForms.assertAtPage(PageForms.submit(form, "ktButtonApplyDailyWokingHours"), "/Users/UsersF.xml");
      // With a user id, getItem reads the new user's UserDailyWorkingHours record; without one, it
      // reads the AvailabilityFollowedByAllUsers record, which must still hold its earlier value.
      assertEquals(sDay2Work, getItem("/Users/UsersF.xml", sUserId, null, UserDailyWorkingHours.class.getName(), "Day2Work"));
      assertEquals(sTemplateDay2Work, getItem("/Users/UsersF.xml", null, null, AvailabilityFollowedByAllUsers.class.getName(), "Day2Work"));
   }

   /** Shows a new user on the allocation calendar, chooses a day, allocates part of it to a project plan and clears it, all through the page's own forms. */
   public void testAllocateAndClearFromAllocationCalendarPage() throws Exception
   {
      // Both the project plan and the user are created for this test alone.
      final String sProjectPlanId = String.valueOf(Utils.createProjectDeletingDefaultMilestones(true));
      final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId("User_" + System.currentTimeMillis(), "0");
      WebForm form = PageForms.formWithButton(PageForms.open("/Users/UsersF_AllocationCalendarsTab.xml"), "ktButtonFilter");
      form.setParameter("npFilterUserId", sUserId);
      WebResponse page = PageForms.submit(form, "ktButtonFilter");
      PageForms.assertAtPage(page, "/Users/UsersF.xml");
      // Keeps the last form whose action ends with UsersF.xml; if none does, form stays the filter
      // form.
      for (WebForm daysForm : page.getForms())
         if (daysForm.getAction().endsWith("UsersF.xml"))
            form = daysForm;
      form.setParameter("npSelectedDays", "5_11");
      // The day selection is sent by fetching that form's request directly, and the allocation
      // form is then found by its button on the page returned.
      form = PageForms.formWithButton(Utils.WEB_CONVERSATION.getResponse(form.getRequest()), "ktButtonUserAllocationTimeToProjects");
      // The year the form shows is kept so the reads below ask for the same year.
      final String sYear = form.getParameterValue("npFilterYear");
      form.setParameter("npProjectPlanList", sProjectPlanId);
      form.setParameter("npProjectPlanAllocationTimeFor_5_11", "524288");
      page = PageForms.submit(form, "ktButtonUserAllocationTimeToProjects");
      PageForms.assertAtPage(page, "/Users/UsersF.xml");
      // The regex holds when, inside the brackets after aiProjectPlanAllocations, a digit 1 to 9
      // comes before the closing bracket: [0.0,9000.0] matches, [0.0,0.0] does not. String.matches
      // must cover the whole text, and . does not cross line breaks.
      assertTrue(StringUtils.substringBetween(getItem("/Users/UsersF_AllocationCalendarsTab.xml", sUserId, sYear, UserCalendar.class.getName(), "CalendarObjects"), "5_11", "5_12").matches(".*aiProjectPlanAllocations:\\[[^\\]]*[1-9].*"));
      form = PageForms.formWithButton(page, "ktButtonClearUserAllocationTime");
      form.setParameter("npSelectedDays", "5_11");
      form.setParameter("ktSel", sProjectPlanId);
      PageForms.assertAtPage(PageForms.submit(form, "ktButtonClearUserAllocationTime"), "/Users/UsersF.xml");
      // After clearing, the same check must fail: no digit 1 to 9 may remain in that day's
      // allocation list.
      assertFalse(StringUtils.substringBetween(getItem("/Users/UsersF_AllocationCalendarsTab.xml", sUserId, sYear, UserCalendar.class.getName(), "CalendarObjects"), "5_11", "5_12").matches(".*aiProjectPlanAllocations:\\[[^\\]]*[1-9].*"));
   }

   /** An item of a record on a page opened for that user and year (when given), read in debug-XML mode. */
   private static String getItem(String sPath, String sUserId, String sYear, String sRecordId, String sItemName) throws Exception
   {
      WebRequest req = HttpUnitUtilities.createGetRequest(Utils.getURL(sPath));
      // A null user or year leaves that filter parameter out of the request.
      if (sUserId != null)
         req.setParameter("npFilterUserId", sUserId);
      if (sYear != null)
         req.setParameter("npFilterYear", sYear);
      Document doc = HttpUnitUtilities.getResponseAsXMLDOM(req, Utils.WEB_CONVERSATION);
      Utils.assertNotErrorPage(doc);
      // The record is picked by sRecordId, a record class name in every call here, and the item
      // within it by its name.
      return XPathUtilities.getNodeValueAsString(doc, XPathUtilities.getRecordItemXPath(sRecordId, sItemName));
   }
}
