package com.valdalor.webapp.ketura.test.webapp;

import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.HttpUnitUtilities;
import com.valdalor.appserver.http.XPathUtilities;
import com.valdalor.webapp.ketura.xmlgen.task.TasksInProgress;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournal;
import com.valdalor.webapp.ketura.xmlgen.workjournal.WorkJournalForOwnActivity;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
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

/**
 * JUnit 3 tests that drive the work journal web pages over the one shared Utils.WEB_CONVERSATION.
 * A test that logs on as another user must log back on with the admin account before it returns,
 * or later tests run under the wrong session.
 */
public class WorkEntryTest extends TestCase
{
	private final static String INVALID_START_DATE = "AA/BB/CCC";
	/**
	 * Not parseable as HH:MM. The required-fields test expects ErrorCode -108 for it.
	 */
	private final static String INVALID_START_TIME = "AA:BB";
		
	/**
	 * All tests share the session opened here, so its page-size setting applies to every tab
	 * fetched below.
	 */
	public static Test suite() throws MalformedURLException, TransformerConfigurationException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		//
		// Log on to the web application.
		//
		
		if( ! Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" ) )
		{
			// Failing here aborts building the suite, so no test runs without a logged-on session.
			Assert.fail( "Unable to log onto web application." );
		}		

		//now speed up the test by setting the maximum number of rows to return per screen
		Utils.setRowsPerTablePageSizeHeight();
		// Return the test suite for all of the sub-tests.

		final TestSuite suite = new TestSuite( "WorkEntryTest tests" );
	    // Reflection adds every public method whose name starts with test. A method without that
	    // prefix is not run by this suite.
	    suite.addTest( new TestSuite( WorkEntryTest.class ) );
	    return suite;
	}

	
	protected void setUp() throws Exception
	{
		super.setUp();
       
        // Reapplied before every test method. The log-on in suite() runs only once for the whole
        // suite.
        HttpUnitUtilities.setHttpUnitOptions();
	}
	
	
	/**
	 * This method is used by the test method, testWorkEntryRequiredFields.  It creates the
	 * WebRequest object needed to update an entry on the users home page WorkJournalForOwnActivity
	 * 
	 * @param sWorkEntryId the workEntryId of the entry that is to be update.  E.g. the ktSel value in the HTML.
	 * @param  sStartTime		 note sStartTime, sEndTime, sDuration and sDurationSeconds are treated as a unit.
	 *@param  sOrigStartTime 
	 *@param  sStartDate
	 *@param  sOrigStartDate
	 *@param  sStartTimestampOrig  original start time timestamp e.g. 2006-10-05 12:00:00.0
	 *@param  sTaskId 
	 *@param  sOrigTaskId
	 *@param  sEndTime
	 *@param  sOrigEndTime
	 *@param  sEndTimestampOrig  original end time timestamp e.g. 2006-10-05 12:00:00.0
	 *@param  sDuration
	 *@param  sOrigDuration
	 *@param  sDurationSeconds
	 *@param  sOrigDurationSeconds
	 * @return the error response if an error came back, otherwise the HomePageF_WorkJournalTab.xml document
	 * @throws MalformedURLException 
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 * @throws XPathExpressionException 
	 */
	private Document updateWorkEntry( 	String sWorkEntryId,
										String sStartTime,
										String sOrigStartTime,
										String sStartDate,
										String sOrigStartDate,
										String sStartTimestampOrig,
										String sTaskId, 
										String sOrigTaskId,
										String sEndTime,
										String sOrigEndTime,
										String sEndTimestampOrig,
										String sDuration,
										String sOrigDuration,
										String sDurationSeconds,
										String sOrigDurationSeconds	) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, XPathExpressionException
	{
		// Create a web request object to perform the update action.
		WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL( "/WorkJournal/WorkJournalFR.srv" ) );
        // The form action picks the server operation on WorkJournalFR.srv. This class uses
        // ktButtonApply to save edits, ktButtonNewEntry, ktButtonShow for filters and
        // ktButtonDeleteSelected.
        HttpUnitUtilities.setFormAction( oRequest, "ktButtonApply" );		
        
        //
        // Set request parameters.
        //
        oRequest.setParameter( "UserId", String.valueOf( 1000 ) );
        oRequest.setParameter( "ReferrerURI", "/Ketura/User/HomePageF.xml" );
        
        oRequest.setParameter( "WorkEntryId", sWorkEntryId );
        
        // Each edited field is sent next to its ktOrig counterpart. To leave a field unchanged,
        // callers pass the same value for both, as the tests do with sStartDate.
        oRequest.setParameter( "StartTime", sStartTime );
        oRequest.setParameter( "ktOrigStartTime", sOrigStartTime );
        oRequest.setParameter( "StartDate", sStartDate );
        oRequest.setParameter( "ktOrigStartDate", sOrigStartDate);
        oRequest.setParameter( "Duration", sDuration );
        oRequest.setParameter( "DurationSeconds", sDurationSeconds );
        oRequest.setParameter( "ktOrigDuration", sOrigDuration );		
        oRequest.setParameter( "ktOrigDurationSeconds", sOrigDurationSeconds );
        oRequest.setParameter( "WTaskIdFromOptionField", "" ); //Todo: Check the significance of WTaskIdFromOptionField
        oRequest.setParameter( "ktOrigWTaskIdFromOptionField", "" );
        oRequest.setParameter( "WTaskId", sTaskId );
        oRequest.setParameter( "ktOrigWTaskId", sOrigTaskId );
        oRequest.setParameter( "EndTime", sEndTime );
        oRequest.setParameter( "ktOrigEndTime", sOrigEndTime );
        // Must come from the same tab fetch as sWorkEntryId, read from that entry's
        // StartDateTimeTimestamp item.
        oRequest.setParameter( "StartTimestampOrig", sStartTimestampOrig );
        oRequest.setParameter( "EndTimestampOrig",sEndTimestampOrig );
        oRequest.setParameter( "ktFormId", "1" );
        
        //
        // Submit the request.
        //
		
        Document oResponse = HttpUnitUtilities.getResponseAsXMLDOM( oRequest, Utils.WEB_CONVERSATION );

		
        //
        // Get error ID if it is there
        //
		
        String error = XPathUtilities.getNodeValueAsString( oResponse, XPathUtilities.getRecordIdXPath("com.valdalor.appserver.xmlgen.Error"));
        
		//return the error response if an error came back
		if(error != null && error.length() > 0 )
			return oResponse;
		else
		{
			// On success the caller gets a fresh copy of the work journal tab, not the apply
			// response. Callers that assert an ErrorCode rely on the error branch returning the
			// apply response untouched.
			oResponse = HttpUnitUtilities.getResponseAsXMLDOM( HttpUnitUtilities.createPostRequest( Utils.getURL( "/User/HomePageF_WorkJournalTab.xml" ) ), Utils.WEB_CONVERSATION );
		}
        
		return oResponse;
	}
	
	/**
	 * This method is used to update the end time of a work entry.
	 *  <b>NOTE: This method assumes that start time and start date do not need to change!</b> 
	 * @param sWorkEntryId the workEntryId of the entry that is to be update.  E.g. the ktSel value in the HTML.
	 * @param  sStartTime		
	 *@param  sStartDate    date only part of start date.
	 *@param  sStartTimestampOrig  original start time timestamp e.g. 2006-10-05 12:00:00.0.  The timestamp is of format
	 *		  that's used by the StartTimestampOrig hidden field on the HTML file.  
	 *@param  sEndTime 
	 * @return a Document object containing the HomePageF_WorkJournalTab.xml document that is generated 
	 *			after the work entry is updated.
	 * @throws MalformedURLException 
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 */
	private static Document updateWorkEntryEndTime( 		String sWorkEntryId,
													String sStartTime,
													String sStartDate,
													String sStartTimestampOrig,
													String sEndTime	
				)
				throws MalformedURLException, IOException, SAXException, ParserConfigurationException 
	{
		// Create a web request object to perform the update action.
		WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL( "/WorkJournal/WorkJournalFR.srv" ) );
		HttpUnitUtilities.setFormAction( oRequest, "ktButtonApply" );		
		
		//
		// Set request parameters.
		//
		oRequest.setParameter( "UserId", String.valueOf( 1000 ) );
		oRequest.setParameter( "ReferrerURI", "/Ketura/User/HomePageF.xml" );	
		oRequest.setParameter( "WorkEntryId", sWorkEntryId );
			
		oRequest.setParameter( "StartTime", sStartTime );
		// The original start time is always sent as 09:00, whatever sStartTime holds.
		oRequest.setParameter( "ktOrigStartTime", "09:00" );
		oRequest.setParameter( "StartDate", sStartDate );
		oRequest.setParameter( "ktOrigStartDate", sStartDate);
		// Duration fields go out blank. In testWorkEntry the expected duration therefore comes
		// from the start and end times alone.
		oRequest.setParameter( "Duration", "" );
		oRequest.setParameter( "DurationSeconds", "" );
		oRequest.setParameter( "ktOrigDuration", "" );	        
		oRequest.setParameter( "ktOrigDurationSeconds", "" );
		oRequest.setParameter( "WTaskIdFromOptionField", "" ); //Todo: Check the significance of WTaskIdFromOptionField
		oRequest.setParameter( "ktOrigWTaskIdFromOptionField", "" );
		oRequest.setParameter( "WTaskId", "" );
		oRequest.setParameter( "ktOrigWTaskId", "" );
		oRequest.setParameter( "EndTime", sEndTime );
		oRequest.setParameter( "ktOrigEndTime", "" );
		oRequest.setParameter( "StartTimestampOrig", sStartTimestampOrig );
		oRequest.setParameter( "EndTimestampOrig","" );
		oRequest.setParameter( "ktFormId", "1" );
		
		//
		// Submit the request.
		//
		
		HttpUnitUtilities.getResponseAsXMLDOM( oRequest, Utils.WEB_CONVERSATION );
		// The apply response is dropped without an error check. A rejected update only shows up
		// when assertions on this returned tab find no matching record.
		return HttpUnitUtilities.getResponseAsXMLDOM( HttpUnitUtilities.createPostRequest( Utils.getURL( "/User/HomePageF_WorkJournalTab.xml" ) ), Utils.WEB_CONVERSATION );
	}
	/**
	 * This method tests that the required fields on the Work Entry are enforced when updating a work entry on the users home page WorkJournalForOwnActivity.
	 * E.g. Start Date, Start Time must be completed.
	 * 
	 * This could be extended to test end time and task id.
	 *  
	 * @throws NumberFormatException
	 * @throws MalformedURLException
	 * @throws XPathExpressionException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public void testWorkEntryRequiredFields()  throws NumberFormatException, 
									  MalformedURLException,
									  XPathExpressionException, 
									  IOException, 
									  SAXException, 
									  ParserConfigurationException, 
									  TransformerException
	{

		//
		// Create a new issue.
		//
 
		final int iNewComponentId = Utils.createComponentAndReturnItsId( "Test_" + System.currentTimeMillis(), "Used by the testWorkEntryRequiredFields unit test", "" );
		final int iNewIssueId = Utils.createIssueAndReturnItsId( iNewComponentId );
		
		
		final int iFirstTaskId = Utils.createTaskAndReturnItsId( iNewIssueId, 1000 );
		final int iSecondTaskId = Utils.createTaskAndReturnItsId( iNewIssueId, 1000 );
		
		
		//
		// Submit the request to do the add work entry.
		//
		createNewWorkEntry( String.valueOf( 1000 ), "/Ketura/User/HomePageF.xml" );
		
	
	
		//
		// Get the new document (or the increased size) :)
		//
		Document oResponse = HttpUnitUtilities.getResponseAsXMLDOM( 
			HttpUnitUtilities.createPostRequest( 
				Utils.getURL(  "/User/HomePageF_WorkJournalTab.xml" ) ), 
			Utils.WEB_CONVERSATION );
						
		//
		// Get the value of the work entry id of the new entry that should have just been added.
		//
		
		String iNewWorkEntryId = Utils.getNewWorkEntryId( oResponse, String.valueOf( 1000 ),  WorkJournalForOwnActivity.class.getName() );
		
		//
        // Values used for the update requests
		//
		String sStartTime = "12:00";
		HashMap hmRecordItems = new HashMap();
		hmRecordItems.put( "UserId", String.valueOf( 1000 ) );
		hmRecordItems.put( "WorkEntryId", String.valueOf( iNewWorkEntryId ) );
		// Taken from the tab so that the valid-date cases send the date in the exact form the
		// server renders it.
		String sStartDate = XPathUtilities.getNodeValueAsString( oResponse, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems, "StartDateTimeDatePart" ) );
		String sStartTimeStampOrig = XPathUtilities.getNodeValueAsString( oResponse, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems, "StartDateTimeTimestamp" ) );
		// Each case below breaks only one of start date or start time and keeps every other field
		// valid, so the asserted ErrorCode belongs to that field. The original start time is
		// passed as 08:00 against a new value of 12:00, so the start time always counts as edited.
		String sTaskId = ""; 
		String sOrigTaskId = "";
		String sEndTime = "14:00";
		String sOrigEndTime = "";
		String sEndTimestampOrig = "";		
		// 12:00 to 14:00 is 2 h, which is 2 × 3600 = 7200 seconds, so duration, seconds and end
		// time agree.
		String sDuration = "2 h";
		String sOrigDuration = "";
		String sDurationSeconds = "7200";
		// The original duration seconds are 0, so the 7200 seconds count as a change.
		String sOrigDurationSeconds = "0";
		
		//test no start date but with a start time
		Document oOutputDOM = updateWorkEntry(iNewWorkEntryId, sStartTime, "08:00", "", sStartDate, sStartTimeStampOrig, sTaskId, sOrigTaskId,
				       sEndTime,sOrigEndTime, sEndTimestampOrig, sDuration, sOrigDuration,sDurationSeconds, sOrigDurationSeconds );
		
		//test start date error
		XPathUtilities.assertXPathValueEquals( oOutputDOM, "No start date should cause an appropriate exception", String.valueOf( -12066 ), XPathUtilities.getRecordItemXPath("com.valdalor.appserver.xmlgen.Error", "ErrorCode") );
		
		//test invalid start date
		oOutputDOM = updateWorkEntry(iNewWorkEntryId, sStartTime, "08:00", "AA/BB/CCC", sStartDate, sStartTimeStampOrig, sTaskId, sOrigTaskId,
			       sEndTime,sOrigEndTime, sEndTimestampOrig, sDuration, sOrigDuration,sDurationSeconds, sOrigDurationSeconds );
		
		//test start date error
		XPathUtilities.assertXPathValueEquals( oOutputDOM, "Invalid start date should cause an appropriate exception", String.valueOf( -112 ), XPathUtilities.getRecordItemXPath("com.valdalor.appserver.xmlgen.Error", "ErrorCode") );
		

		//test no start time
		oOutputDOM = updateWorkEntry(iNewWorkEntryId, "", "08:00", sStartDate, sStartDate, sStartTimeStampOrig, sTaskId, sOrigTaskId,
			       sEndTime,sOrigEndTime, sEndTimestampOrig, sDuration, sOrigDuration,sDurationSeconds, sOrigDurationSeconds );
		
		//test start time error
		XPathUtilities.assertXPathValueEquals( oOutputDOM, "No start time should cause an appropriate exception", String.valueOf( -12067 ), XPathUtilities.getRecordItemXPath("com.valdalor.appserver.xmlgen.Error", "ErrorCode") );
	
		//test invalid start time
		oOutputDOM = updateWorkEntry(iNewWorkEntryId, INVALID_START_TIME, "08:00", sStartDate, sStartDate, sStartTimeStampOrig, sTaskId, sOrigTaskId,
			       sEndTime,sOrigEndTime, sEndTimestampOrig, sDuration, sOrigDuration,sDurationSeconds, sOrigDurationSeconds );
		
		//test start time error
		XPathUtilities.assertXPathValueEquals( oOutputDOM, "Invalid start time should cause an appropriate exception", String.valueOf( -108 ), XPathUtilities.getRecordItemXPath("com.valdalor.appserver.xmlgen.Error", "ErrorCode") );
	
		//clean up otherwise we may be just testing that update works once.
		deleteWorkEntry( String.valueOf( 1000 ), "/Ketura/User/HomePageF.xml", iNewWorkEntryId );			
	}

    /**
     * This test creates two work entries and updates the end time of the first one so that it overlaps
     * the other entry, then checks that the overlap is flagged.
     * 
     * @throws XPathExpressionException
  	 * @throws MalformedURLException
  	 * @throws TransformerException
  	 * @throws IOException
  	 * @throws SAXException  
  	 * @throws ParserConfigurationException 
     */
	public void testOverlappingWorkEntries()  throws XPathExpressionException, 
				   								     MalformedURLException, 
				   								     TransformerException, 
				   								     IOException, 
				   								     SAXException, 
				   								     ParserConfigurationException
	{		
		//
		// Create a test user and logon with the test user.
		// 
		
		final String sUserName = "User_" + System.currentTimeMillis();
		// A new user means only this test's two entries can overlap.
		final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( sUserName, "0" );
		// The session switches to the test user, so every action below runs on that user's work
		// journal. The admin log-on is restored at the end.
		Utils.logOff( Utils.WEB_CONVERSATION );
		Utils.logOn( Utils.WEB_CONVERSATION, sUserName, "admin" );
		
		//
		// Submit the request to do the add work entry.
		//
		createNewWorkEntry( sUserId, "/Ketura/User/HomePageF.xml" );
			
		//
		//Get the document
		//
		Document oResponse = HttpUnitUtilities.getResponseAsXMLDOM( 
				HttpUnitUtilities.createPostRequest( 
					Utils.getURL(  "/User/HomePageF_WorkJournalTab.xml" ) ), 
				Utils.WEB_CONVERSATION );
		
		//
		//Create another work entry but don't modify so that it takes it default value - current date and time
		//in it
		//
		
		createNewWorkEntry( sUserId, "/Ketura/User/HomePageF.xml" );
		
		//
		// Get the value of the work entry id of the new entry that should have just been added.
		//
				
		final String iNewWorkEntryId = Utils.getNewWorkEntryId( oResponse, sUserId, WorkJournalForOwnActivity.class.getName() );
		
		//
		//Set the first entry to end at 12 Noon.
		//
		final HashMap hmRecordItems = new HashMap();
		hmRecordItems.put( "UserId", sUserId );
		// The id comes from the document fetched before the second entry was created, so it names
		// the first entry. Moving the fetch below the second createNewWorkEntry would change which
		// entry gets updated.
		hmRecordItems.put( "WorkEntryId", iNewWorkEntryId ); 		
		
		// Read from the same pre-second-entry document, so the date and timestamp belong to the
		// same entry as the id.
		final String sStartDatePart = XPathUtilities.getNodeValueAsString( oResponse, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems, "StartDateTimeDatePart" ) );
		final String sStartTimestamp = XPathUtilities.getNodeValueAsString( oResponse, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems, "StartDateTimeTimestamp" ) );
		final String sEndTime = "12:00";
		
		// The first entry is set to start at 8:00 and end at 12:00, so its span reaches into the
		// other entry's time.
		Document oOutputDOM = updateWorkEntryEndTime( iNewWorkEntryId, "8:00", sStartDatePart, sStartTimestamp, sEndTime );
		
		//
		// Check the the value of the Overlap field has a value of 1.
		//
		
		//This is the xpath query to get the id of the entry that starts at 9 o'clock.
		hmRecordItems.clear();
		hmRecordItems.put( "UserId", sUserId );
		// The entry is found by its start hour because its id is not known. The /.. step climbs to
		// the parent of the matched node so that node's WorkEntryId can be read.
		hmRecordItems.put( "StartDateTimeHour", "9" );
		String sWorkEntryId = XPathUtilities.getNodeValueAsString( oOutputDOM, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems ) + "/.." +  XPathUtilities.getRecordItemXPath( "WorkEntryId" )  );
		
		//This xpath query should now return work entry
		hmRecordItems.clear();
		hmRecordItems.put( "UserId", sUserId );
		hmRecordItems.put( "WorkEntryId", sWorkEntryId );
		// The entry found by hour must carry Overlap 1. A matching recordset with any other
		// Overlap value fails the assertion.
		hmRecordItems.put( "Overlap", "1" );
		XPathUtilities.assertXPathTrue( oOutputDOM, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems ) );
		
		//
		// Log out the test user and reset the current logged on user to admin
		//		
		Utils.logOff( Utils.WEB_CONVERSATION );
		Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" );
		
	}
	
	/**
	 * This test creates a work entries on a user's home page WorkJournalForOwnActivity 
	 * when the application is set to 1) Europe/London  
	 * 							      2) Six hours ahead of GMT
	 * 								  3) Five hours behind of GMT 
	 * 
	 * tests that when new work entries are added via the home page it works according
	 * to the application time zone.
	 * 
	 * @throws XPathExpressionException
	 * @throws TransformerException 
	 * @throws NumberFormatException 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public void testWorkEntriesAndTimeZones()  throws XPathExpressionException, 
													  TransformerException,
													  NumberFormatException, 
													  MalformedURLException, 
													  IOException, 
													  SAXException, 
													  ParserConfigurationException
	{
		//
		// Set the application time zone to the time zone that is based on geographical location.
		//
		final String ORIGINAL_TIMEZONE_ID = Utils.updateApplicationTimeZone( TimeZone.getTimeZone( "Europe/London" ) );
		try
		{
		
	    //
	    // Call the actual test.
	    //
	    
		doWorkEntriesAndTimeZones();
	    
	    //
	    // Set the application time zone to six hours ahead of GMT.
	    //
	    Utils.updateApplicationTimeZone( TimeZone.getTimeZone( "GMT+6" ) );
	    
	    //
	    // Call the actual test.
	    //
	    
	    doWorkEntriesAndTimeZones();
	    
	    //
		// Set the application time zone to five hours behind of GMT.
		//
		Utils.updateApplicationTimeZone( TimeZone.getTimeZone( "GMT-5" ) );
			
	    //
	    // Call the actual test.
	    //
		 
	    doWorkEntriesAndTimeZones();
	    
		}
		finally
		{
	    //
	    // Restore the original time zone to clean up.
	    //
	    
	    Utils.updateApplicationTimeZone( TimeZone.getTimeZone( ORIGINAL_TIMEZONE_ID ) );
		}
	    
	}
	
	/**
	 * This method does the work of testing that creating work entries on a user's home page WorkJournalForOwnActivity works correctly
	 * under different time zones.
	 * EG 1) Create a work entry via clicking new entry, set it to run from 12:00 to 14:00 and check its start date, start and end time and duration
	 *    2) Assign a task to the work entry and check that its other properties are unchanged
	 *    3) Assign another task to the work entry and check that its other properties are unchanged
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 * @throws XPathExpressionException
	 */
	private void doWorkEntriesAndTimeZones() throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerException, XPathExpressionException
	{
		//
		// Reset the work journal of user alpha so that work entries can be created on any day without restrictions
		//
		Utils.setWorkJournalLockDateToYear2000(1000);
				
		//
		// Create test data - component, issue and tasks. 
		//
		   	    
		final int iNewComponentId = Utils.createComponentAndReturnItsId( "Test_" + System.currentTimeMillis(), "Used by the doWorkEntriesAndTimeZones unit test", "" );
		// Runs once per application time zone. Each call makes its own component, issue and tasks
		// and deletes its entry at the end, so the three runs do not share data.
		final int iNewIssueId = Utils.createIssueAndReturnItsId( iNewComponentId );
			
		final int iFirstTaskId = Utils.createTaskAndReturnItsId( iNewIssueId, 1000 );		
		final int iSecondTaskId = Utils.createTaskAndReturnItsId( iNewIssueId, 1000 );
		
		//
		// Create new work entry by clicking new entry on the home page.
		//
		
		final Document oXmlDoc = Utils.createNewWorkEntryByClickingNewEntry(1000);		
		// The entry just created has the greatest id in the returned document.
		final Utils.WorkEntryProperties wePropsNewEntryClickingNewEntry = Utils.getPropertiesOfWorkEntryWithGreatestIdInDocument(oXmlDoc, false);	
		
		//
		// Set the work entry to run from 12:00 to 14:00, a duration of 2 hours.
		// 
		Document oResponseDoc = Utils.updateWorkEntryAndReturnResponseAsDocument(Integer.parseInt(wePropsNewEntryClickingNewEntry.m_sWorkEntryId), 1000,
				null, null, wePropsNewEntryClickingNewEntry.m_sStartTimestampOrig, wePropsNewEntryClickingNewEntry.m_sEndTimestampOrig, wePropsNewEntryClickingNewEntry.m_sHiddenEndDate, 
				wePropsNewEntryClickingNewEntry.m_sStartDate, 
		        		wePropsNewEntryClickingNewEntry.m_sOriginalStartDate, 
		        		"12:00",
		        		wePropsNewEntryClickingNewEntry.m_sOriginalStartTime, 
		        		"14:00", 
		        		wePropsNewEntryClickingNewEntry.m_sOriginalEndTime, 
		        		wePropsNewEntryClickingNewEntry.m_sDurationSeconds, 
		        		"", 
		        		wePropsNewEntryClickingNewEntry.m_sOriginalDuration);
		
		//
		// Verify the newly updated work entry 
		//
		final Utils.WorkEntryProperties wePropsAfterEntryAfterWorkEntryDurationUpdate = Utils.getWorkEntryProperties(wePropsNewEntryClickingNewEntry.m_sWorkEntryId, oResponseDoc, false);
		
		// The start date must not shift when the times are edited under the current application
		// time zone.
		assertEquals("The start date of update work entry is not as expected.", wePropsNewEntryClickingNewEntry.m_sStartDate , wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sStartDate);
		assertEquals("The start time of update work entry is not as expected.", "12:00" , wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sStartTime);
		assertEquals("The end time of update work entry is not as expected.", "14:00" , wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sEndTime);
		// 14:00 − 12:00 is shown as 2h, without the space used in input values like 2 h.
		assertEquals("The duration of update work entry is not as expected.", "2h" , wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sDuration);

		// 
		// Add a task to the updated work entry. Its start date, start time, end time and duration
		// should be unchanged.
		//
		oResponseDoc = Utils.updateWorkEntryAndReturnResponseAsDocument(Integer.parseInt(wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sWorkEntryId), 1000,
				iFirstTaskId, null, wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sStartTimestampOrig, 
				wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sEndTimestampOrig, wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sHiddenEndDate, 
				wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sStartDate, 
		        		wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sOriginalStartDate, 
		        		wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sStartTime,		        		
		        		wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sOriginalStartTime, 
		        		wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sEndTime, 
		        		wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sOriginalEndTime, 
		        		wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sDurationSeconds, 
		        		wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sDuration, 
		        		wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sOriginalDuration);
		
		final Utils.WorkEntryProperties wePropsAfterAddingTask = Utils.getWorkEntryProperties(wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sWorkEntryId, oResponseDoc, false);
		
		// The task id is compared as its decimal string.
		assertEquals("The task id of update work entry is not as expected.", Integer.toString(iFirstTaskId) , wePropsAfterAddingTask.m_sTaskId);
		// Adding a task must leave the date, times and duration exactly as they were after the
		// previous update.
		assertEquals("The start date of update work entry is not as expected.", wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sStartDate , wePropsAfterAddingTask.m_sStartDate);
		assertEquals("The start time of update work entry is not as expected.", wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sStartTime , wePropsAfterAddingTask.m_sStartTime);
		assertEquals("The end time of update work entry is not as expected.", wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sEndTime , wePropsAfterAddingTask.m_sEndTime);
		assertEquals("The duration of update work entry is not as expected.", wePropsAfterEntryAfterWorkEntryDurationUpdate.m_sDuration , wePropsAfterAddingTask.m_sDuration);
		
		//
		// Replace the task with the second task. The other properties of the work entry should be unchanged.
		//
				
		oResponseDoc = Utils.updateWorkEntryAndReturnResponseAsDocument(Integer.parseInt(wePropsAfterAddingTask.m_sWorkEntryId), 1000,
				iSecondTaskId, Integer.valueOf(wePropsAfterAddingTask.m_sTaskId), wePropsAfterAddingTask.m_sStartTimestampOrig, 
				wePropsAfterAddingTask.m_sEndTimestampOrig, wePropsAfterAddingTask.m_sHiddenEndDate, 
				wePropsAfterAddingTask.m_sStartDate, 
		        		wePropsAfterAddingTask.m_sOriginalStartDate, 
		        		wePropsAfterAddingTask.m_sStartTime,		        		
		        		wePropsAfterAddingTask.m_sOriginalStartTime, 
		        		wePropsAfterAddingTask.m_sEndTime, 
		        		wePropsAfterAddingTask.m_sOriginalEndTime, 
		        		wePropsAfterAddingTask.m_sDurationSeconds, 
		        		wePropsAfterAddingTask.m_sDuration, 
		        		wePropsAfterAddingTask.m_sOriginalDuration);
		
		final Utils.WorkEntryProperties wePropsAfterAddingSecondTask = Utils.getWorkEntryProperties(wePropsAfterAddingTask.m_sWorkEntryId, oResponseDoc, false);
		
		// Both sides are compared as Integer. An empty task id throws NumberFormatException
		// instead of failing the assertion.
		assertEquals("The task id of update work entry is not as expected.", Integer.valueOf(iSecondTaskId) , Integer.valueOf(wePropsAfterAddingSecondTask.m_sTaskId));
		// Replacing the task must also leave the date, times and duration as they were.
		assertEquals("The start date of update work entry is not as expected.", wePropsAfterAddingTask.m_sStartDate , wePropsAfterAddingSecondTask.m_sStartDate);
		assertEquals("The start time of update work entry is not as expected.", wePropsAfterAddingTask.m_sStartTime , wePropsAfterAddingSecondTask.m_sStartTime);
		assertEquals("The end time of update work entry is not as expected.", wePropsAfterAddingTask.m_sEndTime , wePropsAfterAddingSecondTask.m_sEndTime);
		assertEquals("The duration of update work entry is not as expected.", wePropsAfterAddingTask.m_sDuration , wePropsAfterAddingSecondTask.m_sDuration);
		
		//
		// Delete work entry
		//
		Utils.deleteWorkEntry( Integer.parseInt(wePropsAfterAddingSecondTask.m_sWorkEntryId), 1000);
		
		
	}
    
    /**
     * This test method checks that the add WorkEntry functionality.
     * 
     * @throws MalformedURLException
     * @throws XPathExpressionException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws TransformerException
     */
    public void testAddWorkEntry() throws MalformedURLException,
                                          XPathExpressionException,
                                          IOException,
                                          SAXException,
                                          ParserConfigurationException,
                                          TransformerException{

    	// Runs for user 1000, the same id the admin-session tests use throughout.
    	addWorkEntryAndAssertThatAdditionWasSuccessful( 1000 );    	
    }
    
    /**
     * Add an empty work entry to the home page of user <code>iUserId</code>, and assert that the addition was successful.
     * 
     * @throws MalformedURLException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws TransformerException
     * @throws XPathExpressionException
     */
    public static void addWorkEntryAndAssertThatAdditionWasSuccessful( final int iUserId ) throws MalformedURLException, 
																		                 	      IOException, 
																		                          SAXException, 
																		                          ParserConfigurationException, 
																		                          TransformerException, 
																		                          XPathExpressionException
    {
        //
		// Submit the request to do the add work entry for the user.
		//
		createNewWorkEntry( String.valueOf( iUserId ), "/Ketura/User/HomePageF.xml" );
		
	
	
		//
		// Get the new document (or the increased size) :)
		//
		final Document oResponse = HttpUnitUtilities.getResponseAsXMLDOM( 
			HttpUnitUtilities.createPostRequest( 
				Utils.getURL(  "/User/HomePageF_WorkJournalTab.xml" ) ), 
			Utils.WEB_CONVERSATION );
				
		//
		// Get the value of the new work entry id.
		//
		
		final String sWorkEntryId = Utils.getMaxWorkEntryId( oResponse,  WorkJournalForOwnActivity.class.getName() );
		
		
		//
		// Check that the new work entry has been correctly added.
		//
		
		final HashMap hmRecordItems = new HashMap();
		// Pairing UserId with the highest WorkEntryId confirms that the newest entry on the tab
		// belongs to iUserId.
		hmRecordItems.put( "UserId", String.valueOf( iUserId ) );
		hmRecordItems.put( "WorkEntryId", String.valueOf( sWorkEntryId ) );
		
		XPathUtilities.assertXPathTrue( oResponse, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems ) );
		
    }
	
	public static void testWorkEntryWithEndTimeBeforeStartTime() throws XPathExpressionException,
                                									            MalformedURLException,
                                									            TransformerException,
                                									            IOException,
                                									            SAXException,
                                									            ParserConfigurationException
    {    	
		// Start is 09:00, so an end of 05:00 runs into the next day: 24 − 9 + 5 = 20 hours.
		final String END_TIME_5AM = "05:00";
		final String EXPECTED_DURATION = "20";		
		
		testWorkEntry( END_TIME_5AM, EXPECTED_DURATION );	
    }
	
	public static void testWorkEntryWithEndTimeAfterStartTime() throws XPathExpressionException,
							                                           MalformedURLException,
							                                           TransformerException,
                                									   IOException,
                                									   SAXException,
                                									   ParserConfigurationException
	{		
		final String END_TIME_7PM = "19:00";
		// 09:00 to 19:00 is 19 − 9 = 10 hours.
		final String EXPECTED_DURATION = "10";		
	      
		testWorkEntry( END_TIME_7PM, EXPECTED_DURATION );	    	
    }

	/**
	 * This test creates a test user with a work entry on the users home page WorkJournalForOwnActivity,
	 * updates the work entry to start at 9AM and end at <code>sEndTime</code> and checks that
	 * the work entry has the expected duration.
	 *	
	 * @param sEndTime HH:MM end for the work entry.  This can be set to be before or after the start time
	 * @param sExpectedDuration Expected duration
	 * 
	 * @throws MalformedURLException 
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 * @throws TransformerException 
	 * @throws XPathExpressionException 
	 */
	private static void testWorkEntry( final String sEndTime, final String sExpectedDuration ) throws XPathExpressionException,
	                                                                                              MalformedURLException,
	                                                                                              TransformerException,
	                                                                                              IOException,
	                                                                                              SAXException,
	                                                                                              ParserConfigurationException
	{
		//
		// Create a test user and logon with the test user.
		// 
		
		final String sUserName = "User_" + System.currentTimeMillis();
		// A fresh user makes the entry just created the only one on this work journal.
		final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( sUserName, String.valueOf( "0" ) );
		Utils.logOff( Utils.WEB_CONVERSATION );
		Utils.logOn( Utils.WEB_CONVERSATION, sUserName, "admin" );		

		
		// This holds the entry's start date and is sent as the date of the update. An end time
		// before 09:00 is still expected to give 20 hours rather than an error.
		String sEndDate;
		
		//
		// Create an entry on the new work journal. 
		//
		
		createNewWorkEntry( sUserId, "/Ketura/User/HomePageF.xml" );
		
        //Retrieve the new work entry (which will be the work entry that was just added)
	    Document oWorkJournalDoc = HttpUnitUtilities.getResponseAsXMLDOM( HttpUnitUtilities.createPostRequest(Utils.getURL("/User/HomePageF_WorkJournalTab.xml")) , Utils.WEB_CONVERSATION );
		String sWorkEntryId = Utils.getNewWorkEntryId(oWorkJournalDoc, sUserId,  WorkJournalForOwnActivity.class.getName());
	    
	    //
 	    // Update the work entry end time and check the resulting work entry.
 	    // 
 	    
        HashMap hmRecordItems = new HashMap(); 
	   	hmRecordItems.put( "UserId", sUserId );
	   	hmRecordItems.put( "WorkEntryId", sWorkEntryId );
	   	
	   	// Read from the same document as sWorkEntryId and sStartTimestamp.
	   	sEndDate = XPathUtilities.getNodeValueAsString( oWorkJournalDoc, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems, "StartDateTimeDatePart" ) );
	   	
	   	String sStartTimestamp = XPathUtilities.getNodeValueAsString( oWorkJournalDoc, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems, "StartDateTimeTimestamp" ) );
	   	
	   	//Updated entry should now start at 9AM and end at sEndTime.
		oWorkJournalDoc = updateWorkEntryEndTime( sWorkEntryId, "09:00", sEndDate, sStartTimestamp, sEndTime);		
		
		//
		// Check that the new work entry is correct.
		//
		
		hmRecordItems = new HashMap();
		// The match uses Duration and end time, not WorkEntryId. It relies on the new user owning
		// only this one entry.
		hmRecordItems.put( "UserId", sUserId );
		hmRecordItems.put( "Duration", sExpectedDuration);
		hmRecordItems.put( "EndDateTimeTimePart", sEndTime );
		
		XPathUtilities.assertXPathTrue( oWorkJournalDoc, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems ) );
		
		//
		// Log out the test user and reset the current logged on user to admin
		//		
		Utils.logOff( Utils.WEB_CONVERSATION );
		Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" );
	}
	

	/**
	 * Check that the new entry has been correctly inserted.
	 * Give duration filter option Date: blank (no top bound), Date From: correponds to a date when the default work journal entry was inserted, Duration: all time
	 * We expect to see the default work journal entry.
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 */
	public void testDateFilterWithDurationOptionSetToAllTime()  throws 
									  								   MalformedURLException,									 
									  								   IOException, 
									  								   SAXException, 
									  								   ParserConfigurationException, 
									  								   XPathExpressionException, 
									  								   TransformerException
	{		
		//
		// Submit the request to do the add work entry.
		//		
		
    	createNewWorkEntry( String.valueOf( 1000 ), "/Ketura/User/HomePageF.xml" );
		
	
	
		//
		// Get the new document (or the increased size) :)
		//
		Document oResponse = HttpUnitUtilities.getResponseAsXMLDOM( 
			HttpUnitUtilities.createPostRequest( 
				Utils.getURL(  "/User/HomePageF_WorkJournalTab.xml" ) ), 
			Utils.WEB_CONVERSATION );
				
		//
		// Get the value of the work entry id of the new entry that should have just been added.
		//		
		String sWorkEntryId = Utils.getNewWorkEntryId( oResponse, String.valueOf( 1000 ),  WorkJournalForOwnActivity.class.getName() );

				
		//
		//Get the start date corresponding to the default work entry just inserted.
		//
		String sFilterFromDate = getNewWorkEntryStartDatePart( oResponse, String.valueOf( 1000 ), sWorkEntryId, WorkJournalForOwnActivity.class.getName() );
		
		//
		//Give duration filter option Date: blank (no upper bound), Date From: previously retrieved, Duration: all time then call assert to determine whether the default work journal
		//entry is displayed
		//
		
		// Create a web request object.
		WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL( "/WorkJournal/WorkJournalFR.srv" ) );
        // The response to the filter request is ignored. What gets checked is the tab fetched
        // next, so the filter must carry over between the two requests.
        HttpUnitUtilities.setFormAction( oRequest, "ktButtonShow" );		
        
        //
        // Set request parameters.
        //
        oRequest.setParameter( "ReferrerURI", "/Ketura/User/HomePageF.xml" );
        oRequest.setParameter( "ktFilterToDate", "" ); 
        oRequest.setParameter( "ktFilterFromDate", sFilterFromDate );
        // With no to date, the all-time option must still list an entry from the from date onward.
        oRequest.setParameter( "ktFilterDuration","alltime" );
        
        //
        // Submit the request.
        //
		
		HttpUnitUtilities.getResponseAsXMLDOM( oRequest, Utils.WEB_CONVERSATION );		
		
		//
        // Get WorkJournalForOwnActivity tab
        //
        oResponse = HttpUnitUtilities.getResponseAsXMLDOM( HttpUnitUtilities.createPostRequest( Utils.getURL( "/User/HomePageF_WorkJournalTab.xml" ) ), Utils.WEB_CONVERSATION );
				
		//
		// Check that the new entry has been correctly inserted. 
		//
	
		HashMap hmRecordItems = new HashMap();
		hmRecordItems.put( "UserId", String.valueOf( 1000 ) );
		hmRecordItems.put( "WorkEntryId", String.valueOf( sWorkEntryId ) );
		
		XPathUtilities.assertXPathTrue( oResponse, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems ) );
		
	}
	

	
	/**
	 * This function tests that the task timer keeps running on a work entry when the start time of that entry is edited. 
	 * Method:
	 * 1) Create a test component
	 * 2) Create a test issue
	 * 3) Create a test task
	 * 4) Start the task timer
	 * 5) Set the start time for the new timed entry to 12:00
	 * 6) Verify that the task is still timed on the In Progress tab
	 * 
	 * @throws MalformedURLException 
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 * @throws TransformerException 
	 * @throws XPathExpressionException 
	 */
	
	public void testTaskTimerWhenStartTimeIsEditted()  throws 
									  								   MalformedURLException,									 
									  								   IOException, 
									  								   SAXException, 
									  								   ParserConfigurationException, 
									  								   XPathExpressionException, 
									  								   TransformerException
	{	
		//
		// Create a test user. 
	    //
        final String sUserName = "User_" + System.currentTimeMillis();
		final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( sUserName, "0" );
		
		//
		// Create a test project
		//
   	    final int iNewProjectId = Utils.createProjectDeletingDefaultMilestones( true );

	    //
	    //create a milestone for the project.
	    //
		final int iNewMilestoneId = Utils.createUniqueMilestoneAndReturnItsId( iNewProjectId );
	  				
	    //
	    //create a new component and issue and add a task for the test user to the issue
	    //add the issue to the current milestone
	    //
			    	    
		final int iNewComponentId = Utils.createComponentAndReturnItsId( "Test_" + System.currentTimeMillis(), "Test timed task" , "" );
		final int iNewIssueId = Utils.createIssueAndReturnItsId( iNewComponentId );
		
		// The milestone is made current before the issue is added to it.
		Utils.setMilestoneAsCurrent(iNewProjectId, iNewMilestoneId);

		Utils.addIssueToMilestoneAndAssertThatItHasBeenAdded( iNewMilestoneId, iNewIssueId );

        final String sSummaryOfTimed = "Task_summary_" + System.currentTimeMillis();
        // Adds the task for the test user with a 1 d estimate while admin is still logged on. The
        // timer is started later as that user.
        final String sTimedTaskId = Utils.submitRequestToAddTaskToTaskSetOrIssueAndReturnAddedTaskId( Integer.toString( iNewIssueId ), sUserId, "0", sSummaryOfTimed, "1 d" );

		// Throws NumberFormatException if the returned task id is not numeric.
		final int iTimedTaskId = Integer.parseInt( sTimedTaskId );
		   
	    //
	    // Log off admin and log on as the test user, who will start the task timer.
	    //
		
		Utils.logOff( Utils.WEB_CONVERSATION );
	    Utils.logOn( Utils.WEB_CONVERSATION, sUserName, "admin" );
	    
	    //
        // Start task (Hours add button).
        //
		
		WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL( "/Tasks/TasksFR.srv" ) );
		// The task id is part of the action name, so the button targets exactly this task's timer.
		HttpUnitUtilities.setFormAction( oRequest, "ktButtonWT_Start_" + iTimedTaskId ); 

		//
		//submit request 
		//
		
		HttpUnitUtilities.getResponseAsXMLDOM(oRequest, Utils.WEB_CONVERSATION);

		//
		//Get the current home page (WorkJournalForOwnActivity tab) to get start time of the new work entry from the task timer
		//
		
		Document oWorkJournalDoc = HttpUnitUtilities.getResponseAsXMLDOM( HttpUnitUtilities.createPostRequest(Utils.getURL("/User/HomePageF_WorkJournalTab.xml")) , Utils.WEB_CONVERSATION );
		// The timer start created this entry. Its id is the new user's only entry.
		String sWorkEntryId = Utils.getNewWorkEntryId(oWorkJournalDoc, sUserId,  WorkJournalForOwnActivity.class.getName());

        HashMap hmRecordItems = new HashMap(); 
  	   	hmRecordItems.put( "UserId", sUserId );
  	   	hmRecordItems.put( "WorkEntryId", String.valueOf(sWorkEntryId) );
  	   	
  	   	String sStartDate = XPathUtilities.getNodeValueAsString( oWorkJournalDoc, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems, "StartDateTimeDatePart" ) );
  	   	// The update below sends end time, duration and duration seconds blank, and original
  	   	// seconds as 0. It changes only the start to 12:00 and keeps the timed task on both sides.
  	   	String sStartTimestamp = XPathUtilities.getNodeValueAsString( oWorkJournalDoc, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems, "StartDateTimeTimestamp" ) );
  	   	
  	   	//
  	   	//Now attempt to update the entry and change the time
  	   	//
  	   	
  	   	final String sOriginalTime = XPathUtilities.getNodeValueAsString( oWorkJournalDoc, XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems, "StartDateTimeTimePart" ) );
  	   	
  	   	//change to NOON 12:00
  	   	Document oResponseDoc = updateWorkEntry( sWorkEntryId, 
  	   											 "12:00", 
  	   											 sOriginalTime, 
  	   											 sStartDate, 
  	   											 sStartDate, 
  	   											 sStartTimestamp, 
  	   											 String.valueOf( iTimedTaskId ), 
  	   											 String.valueOf( iTimedTaskId ), 
  	   											 "", 
  	   											 "", 
  	   											 "", 
  	   											 "", 
  	   											 "", 
  	   											 "", 
  	   											 "0" );
  	   	
 		// updateWorkEntry returns the apply response only when it holds an error, so this checks
 		// that the start-time edit was accepted.
 		Utils.assertNotErrorPage(oResponseDoc);
 		
		//
		// Check that the task is still timed on the in progress tab
		//
		
		Document oInProgressDoc = HttpUnitUtilities.getResponseAsXMLDOM( HttpUnitUtilities.createPostRequest(Utils.getURL("/User/HomePageF_InProgressTab.xml")) , Utils.WEB_CONVERSATION );

		hmRecordItems = new HashMap();
		hmRecordItems.put( "TaskId", String.valueOf( iTimedTaskId  ));
		// Timed 1 means the edit must not have stopped the timer.
		hmRecordItems.put( "Timed", "1" );
		
		XPathUtilities.assertXPathTrue( oInProgressDoc, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath( TasksInProgress.class.getName(), hmRecordItems ) );

		//
		// Log out the test user and reset the current logged on user to admin
		//		
		Utils.logOff( Utils.WEB_CONVERSATION );
		Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" );
	}
	
	
	/**
	 * This function tests that when using a custom date range  
	 * the user to check their time entry records with an invalid date 
	 * 
	 * E.g. To date = test custom
	 * 
	 * An appropriate error message is returned.
     * 
     * @throws MalformedURLException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws XPathExpressionException
     * @throws TransformerException
	 */		
	public void testDateFilterWithDurationOptionSetToCustomAndInvalidDates()  throws 
									  								   MalformedURLException,									 
									  								   IOException, 
									  								   SAXException, 
									  								   ParserConfigurationException, 
									  								   XPathExpressionException, 
									  								   TransformerException
	{		
		//
		// Submit the request to do the add work entry.
		//	
    	createNewWorkEntry( String.valueOf( 1000 ), "/Ketura/User/HomePageF.xml" );
		
		//
		// Get the new document (or the increased size) :)
		//
		Document oResponse = HttpUnitUtilities.getResponseAsXMLDOM( 
			HttpUnitUtilities.createPostRequest( 
				Utils.getURL(  "/User/HomePageF_WorkJournalTab.xml" ) ), 
			Utils.WEB_CONVERSATION );
				
		//
		// Get the value of the work entry id of the new entry that should have just been added.
		//		
		String sWorkEntryId = Utils.getNewWorkEntryId( oResponse, String.valueOf( 1000 ),  WorkJournalForOwnActivity.class.getName() );

				
		//
		//Get the start date corresponding to the default work entry just inserted
		//
		String sFilterFromDate = getNewWorkEntryStartDatePart( oResponse, String.valueOf( 1000 ), sWorkEntryId, WorkJournalForOwnActivity.class.getName() );
				
		//
		//Give duration filter option Date: invalid, Date From: previously retrieved, Duration: custom then call assert to determine whether
		//an appropriate error message is returned
		//
		
		// Create a web request object.
		WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL( "/WorkJournal/WorkJournalFR.srv" ) );
        HttpUnitUtilities.setFormAction( oRequest, "ktButtonShow" );		
        
        //
        // Set request parameters.
        //
        oRequest.setParameter( "ReferrerURI", "/Ketura/User/HomePageF.xml" );
        // A to date that is not a date is expected to give ErrorCode -112, the same code the
        // invalid start date case asserts.
        oRequest.setParameter( "ktFilterToDate", "test custom" ); 
        oRequest.setParameter( "ktFilterFromDate", sFilterFromDate );
        oRequest.setParameter( "ktFilterDuration","custom" );
        
        //
        // Submit the request.
        //
        
		Document oResponseDoc = HttpUnitUtilities.getResponseAsXMLDOM( oRequest, Utils.WEB_CONVERSATION );		
		
        //test date error
		XPathUtilities.assertXPathValueEquals( oResponseDoc, "No start date should cause an appropriate exception", String.valueOf( -112 ), XPathUtilities.getRecordItemXPath("com.valdalor.appserver.xmlgen.Error", "ErrorCode") );
			
	}
	
	
	/**
	 * This function tests that using a custom date range  
	 * the user can check their time entry records with valid date. 
     * 
     * @throws MalformedURLException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws XPathExpressionException
     * @throws TransformerException
	 */			
	public void testDateFilterWithDurationOptionSetToCustomAndValidDates()  throws 
									  								   MalformedURLException,									 
									  								   IOException, 
									  								   SAXException, 
									  								   ParserConfigurationException, 
									  								   XPathExpressionException, 
									  								   TransformerException
	{		
		//
		// Submit the request to do the add work entry.
		//		
    	createNewWorkEntry( String.valueOf( 1000 ), "/Ketura/User/HomePageF.xml" );
		
		//
		// Get the new document (or the increased size) :)
		//
		Document oResponse = HttpUnitUtilities.getResponseAsXMLDOM( 
			HttpUnitUtilities.createPostRequest( 
				Utils.getURL(  "/User/HomePageF_WorkJournalTab.xml" ) ), 
			Utils.WEB_CONVERSATION );
				
		//
		// Get the value of the work entry id of the new entry that should have just been added.
		//		
		String sWorkEntryId = Utils.getNewWorkEntryId( oResponse, String.valueOf( 1000 ),  WorkJournalForOwnActivity.class.getName() );

				
		//
		//Get the start date corresponding to the default work entry just inserted.
		//
		String sToFromDate = getNewWorkEntryStartDatePart( oResponse, String.valueOf( 1000 ), sWorkEntryId, WorkJournalForOwnActivity.class.getName() );
		
		//
		//Give duration filter option Date: previously retrieved as dateto, Date From: previously retrieved as fromdate, Duration: custom then assert
		//that no error is returned and that the entry is displayed
		//
		
		// Create a web request object.
		WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL( "/WorkJournal/WorkJournalFR.srv" ) );
        HttpUnitUtilities.setFormAction( oRequest, "ktButtonShow" );		
        
        //
        // Set request parameters.
        //
        oRequest.setParameter( "ReferrerURI", "/Ketura/User/HomePageF.xml" );
        // The same date as both bounds gives a one-day range that still contains the new entry.
        oRequest.setParameter( "ktFilterToDate", sToFromDate ); 
        oRequest.setParameter( "ktFilterFromDate", sToFromDate );
        oRequest.setParameter( "ktFilterDuration","custom" );
        
        //
        // Submit the request.
        //
        
		Document oResponseDoc = HttpUnitUtilities.getResponseAsXMLDOM( oRequest, Utils.WEB_CONVERSATION );		

		// A valid one-day range must not produce an error page.
		Utils.assertNotErrorPage(oResponseDoc);
		//
        // Get WorkJournalForOwnActivity tab
        //
        oResponse = HttpUnitUtilities.getResponseAsXMLDOM( HttpUnitUtilities.createPostRequest( Utils.getURL( "/User/HomePageF_WorkJournalTab.xml" ) ), Utils.WEB_CONVERSATION );

        Utils.assertNotErrorPage(oResponse);
        
		//
		// Check that the entry exists.
		//
		
		HashMap hmRecordItems = new HashMap();
		hmRecordItems.put( "UserId", String.valueOf( 1000 ) );
		hmRecordItems.put( "WorkEntryId", String.valueOf( sWorkEntryId ) );
		
		XPathUtilities.assertXPathTrue( oResponse, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems ) );
	
	}
	
    
	/**
	 * This method used to delete work entries
	 * @param sUserId  the user id of the user who's work journal we are dealing with
	 * @param sReferrerURI the page on the browser that should be redirected to after the request has completed
	 * @param sWorkEntryId  the work id of the work entry to be deleted
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	
	public static Document deleteWorkEntry(final String sUserId, final String sReferrerURI, final String sWorkEntryId) throws MalformedURLException, 
	   																										   IOException, 
	   																										   SAXException, 
	   																										   ParserConfigurationException
	 {
		 //
		 //Construct and submit the request to delete work entry
		 //
		 
		 WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL(  "/WorkJournal/WorkJournalFR.srv" ) );
	  		
	  	 HttpUnitUtilities.setFormAction( oRequest, "ktButtonDeleteSelected" );
	  
	  	 oRequest.setParameter("UserId",sUserId);
	     // ktSel carries the id of the selected row.
	     oRequest.setParameter("ktSel",sWorkEntryId);
		 oRequest.setParameter("ReferrerURI",sReferrerURI);
		
		 // The response is returned without an error check. Callers decide whether to inspect it.
		 return  HttpUnitUtilities.getResponseAsXMLDOM(oRequest, Utils.WEB_CONVERSATION ); 	
	 }
	


	/**
	 * Creates a new entry in the work journal of user <code>sUserId</code>
	 * @param sUserId
	 * @param sReferrerUri the page on the browser that should be redirected to after the request has completed
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 */
	public static void createNewWorkEntry(final String sUserId, final String sReferrerUri) throws MalformedURLException, 
		                                                                                                                                             IOException, 
		                                                                                                                                             SAXException, 
		                                                                                                                                             ParserConfigurationException, 
		                                                                                                                                             XPathExpressionException
    {
	  	//
        //Construct and submit the request to add work entry
        //
     
        final WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL(  "/WorkJournal/WorkJournalFR.srv" ) );
        	  		
        // A failed creation stops the test here, because the response is checked below.
        HttpUnitUtilities.setFormAction( oRequest, "ktButtonNewEntry" );
		
		oRequest.setParameter("UserId", sUserId );		
        oRequest.setParameter("ReferrerURI",sReferrerUri );
		
        //assert error didn't come back
        Utils.assertNotErrorPage( HttpUnitUtilities.getResponseAsXMLDOM(oRequest, Utils.WEB_CONVERSATION ) );
    }
	
	
	/**
	 * Creates a new entry in the work journal of a new test user
	 * after setting the duration filter option on the WorkJournalFR.srv to last months records 
	 * 
	 * @throws XPathExpressionException 
	 * @throws TransformerException 
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 * @throws MalformedURLException 
	 */
	public void createNewWorkEntryWithFilterSetToLastMonth() throws XPathExpressionException, 
																	MalformedURLException, 
																	TransformerException, 
																	IOException, 
																	SAXException, 
																	ParserConfigurationException
	{
		final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( "Test_user_" + System.currentTimeMillis(), "-1" );
		setPeriodFilterToLastMonth(sUserId);
	    // The referrer here is the users page, not the home page.
	    createNewWorkEntry(sUserId,"/Ketura/Users/UserF.xml");
		// The entry should appear even with the period filter set to last month.
		final Document oResponse = HttpUnitUtilities.getResponseAsXMLDOM( 
				HttpUnitUtilities.createPostRequest( 
					Utils.getURL(  "/User/HomePageF_WorkJournalTab.xml" ) ), 
				Utils.WEB_CONVERSATION );

		//
		// Check that the new entry exists on the users work journal
		//
		
        HashMap hmRecordItems = new HashMap();
		hmRecordItems.put( "UserId", sUserId );
		
        // Only UserId is matched, in the WorkJournal recordset rather than the one for the user's
        // own activity.
        XPathUtilities.assertXPathTrue( oResponse, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath( WorkJournal.class.getName(), hmRecordItems ) );
	}
	
	
	/**
	 * Method used by <code>createNewWorkEntryWithFilterSetToLastMonth</code>
	 *
	 */
	public void setPeriodFilterToLastMonth (final String sUserId) throws MalformedURLException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException
	{
        //Construct and submit the request to set the duration filter option to last months entries.
        WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL(  "/WorkJournal/WorkJournalFR.srv" ) );
     		  		
     	HttpUnitUtilities.setFormAction( oRequest, "ktButtonShow" );
		oRequest.setParameter("ktFilterFilterDuration", "lastmonth");
		oRequest.setParameter("ReferrerURI", "/Ketura/Users/UserF.xml");  
		oRequest.setParameter("UserId", sUserId);
         
		
        HttpUnitUtilities.getResponseAsXMLDOM(oRequest, Utils.WEB_CONVERSATION );			   	
	}

	/**
	 * Test logic used by the date filter tests
	 *
	 * @return the start date part of work entry <code>sWorkEntryId</code>
	 */
	public static String getNewWorkEntryStartDatePart(final Document oDoc, final String sUserId, final String sWorkEntryId, final String sRecordsetClass ) 
	throws TransformerException, XPathExpressionException 
	{
		HashMap hmRecordItems = new HashMap();
		hmRecordItems.put( "UserId", sUserId );
		hmRecordItems.put( "WorkEntryId", sWorkEntryId );
		
		// The same /.. step as in the overlap test: find the entry, then read a sibling item under
		// the same parent.
		return XPathUtilities.getNodeValueAsString( oDoc, XPathUtilities.getRecordsetXPath( sRecordsetClass, hmRecordItems ) + "/.." +  XPathUtilities.getRecordItemXPath( "StartDateTimeDatePart" )  );
	}
	
	
	/**
	 * First a work journal entry is added. Then the records are viewed
	 * via the duration filter option where date filter: <br>
	 * Date blank, <br>
	 * Date from: the date of the work journal entry we've just created <br>
	 * Duration: latest entries
	 * 
	 * We should now see the new record.
	 *  
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 */
	
	public void testDateFilterWithDurationOptionSetToLatestEntries()  throws 
		  								   MalformedURLException,									 
		  								   IOException, 
		  								   SAXException, 
		  								   ParserConfigurationException, 
		  								   XPathExpressionException, 
		  								   TransformerException{
	
		//
		// Submit the request to do the add work entry.
		//	
		createNewWorkEntry( String.valueOf( 1000 ), "/Ketura/User/HomePageF.xml" );
		
		//
		// Get the new document (or the increased size) :)
		//
		Document oResponse = HttpUnitUtilities.getResponseAsXMLDOM( 
			HttpUnitUtilities.createPostRequest( 
				Utils.getURL(  "/User/HomePageF_WorkJournalTab.xml" ) ), 
			Utils.WEB_CONVERSATION );
			
		//
		// Get the value of the work entry id of the new entry that should have just been added.
		//		
		String sWorkEntryId = Utils.getNewWorkEntryId( oResponse, String.valueOf( 1000 ),  WorkJournalForOwnActivity.class.getName() );

					
		//
		//Get the start date corresponding to the default work entry just inserted.
		//
		String sFilterFromDate = getNewWorkEntryStartDatePart( oResponse, String.valueOf( 1000 ), sWorkEntryId, WorkJournalForOwnActivity.class.getName() );
		
		//
		//Give duration filter option Date: blank (no top bound), Date From: previously retrieved, Duration: latest then call assert to determine whether the latest record
		//is returned
		
		
		WebRequest oRequest = HttpUnitUtilities.createPostRequest( Utils.getURL( "/WorkJournal/WorkJournalFR.srv" ) );
        HttpUnitUtilities.setFormAction( oRequest, "ktButtonShow" );		
        
        //
        // Set request parameters.
        //
        oRequest.setParameter( "ReferrerURI", "/Ketura/User/HomePageF.xml" );
        oRequest.setParameter( "ktFilterToDate", "" ); 
        oRequest.setParameter( "ktFilterFromDate", sFilterFromDate );
        // Same as the all-time filter test, but with the latest-entries option.
        oRequest.setParameter( "ktFilterDuration","latestentries" );
        
        //
        // Submit the request.
        //
        
		Document oResponseDoc = HttpUnitUtilities.getResponseAsXMLDOM( oRequest, Utils.WEB_CONVERSATION );		
		 // The filter request must not fail before the tab is read.
		 Utils.assertNotErrorPage(oResponseDoc);	
		 
		//
        // Get WorkJournalForOwnActivity tab
        //
        oResponse = HttpUnitUtilities.getResponseAsXMLDOM( HttpUnitUtilities.createPostRequest( Utils.getURL( "/User/HomePageF_WorkJournalTab.xml" ) ), Utils.WEB_CONVERSATION );

        Utils.assertNotErrorPage(oResponse);

		//
		// Check that the new entry has been correctly inserted. 
		//
		HashMap hmRecordItems = new HashMap();
		hmRecordItems.put( "UserId", String.valueOf( 1000 ) );
		hmRecordItems.put( "WorkEntryId", String.valueOf( sWorkEntryId ) );
	
		// The entry must still be listed with the latest-entries filter applied.
		XPathUtilities.assertXPathTrue( oResponse, "A recordset with appropriate items and values should exist.", XPathUtilities.getRecordsetXPath( WorkJournalForOwnActivity.class.getName(), hmRecordItems ) );	
	}
	
	
    
	/**
	 * This method tests that when a work journal is modified then when taking into account
	 * affected information the result is as expected.
	 * 
	 * @throws NumberFormatException
	 * @throws MalformedURLException
	 * @throws XPathExpressionException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public void testModifiationOfWorkJournalMaintainsAffectedInformationCorrectly()  throws 
	NumberFormatException, 
	MalformedURLException,
	XPathExpressionException, 
	IOException, 
	SAXException, 
	ParserConfigurationException, 
	TransformerException
	{
		//
		// Create a user.
		//
		
		final String sUserName = "User_" + System.currentTimeMillis();
		// A fresh user keeps the remaining-work arithmetic free of entries from other tests.
		final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( sUserName, "0" );
		final int iUserId = Integer.parseInt( sUserId );
		
		//
		// Create two open task for that user.
		// 
		
		final int iNewComponentId = Utils.createComponentAndReturnItsId( "Test_" + System.currentTimeMillis(), "Used by the testModifiationOfWorkJournalMaintainsAffectedInformationCorrectly unit test", "1000"  );
		
		final int iNewIssueId1 = Utils.createIssueAndReturnItsId( iNewComponentId );
		// Both tasks start with the same 8 h, so every later remaining-work figure is counted from
		// 8.
		final int iNewTaskId1 = Utils.createTaskAndReturnItsId( iNewIssueId1, iUserId, " 8h" );
		
		final int iNewIssueId2 = Utils.createIssueAndReturnItsId( iNewComponentId );
		// The second task is on its own issue, so moving an entry between tasks also moves it
		// between issues.
		final int iNewTaskId2 = Utils.createTaskAndReturnItsId( iNewIssueId2, iUserId, " 8h" );
		
		//
		// Log on the the new user.
		//
		Utils.logOff( Utils.WEB_CONVERSATION );
		Utils.logOn( Utils.WEB_CONVERSATION, sUserName, "admin" );
				
		// Reassigned at each step from the latest response.
		Document oResponse = null;
		
		Utils.WorkEntryProperties wePropsClickingNewEntry = null;
				
		//
		// Step 1.  Create a new work entry using the new entry button. This should result in one work entry being
		//          created that starts at 9am.
		//
				
		oResponse = Utils.createNewWorkEntryByClickingNewEntry(iUserId);
		wePropsClickingNewEntry = Utils.getPropertiesOfWorkEntryWithGreatestIdInDocument(oResponse, false);
		// A new user's first entry made with the new-entry button is expected to start at 09:00.
		// Steps 2–6 build on that time.
		assertEquals( "The first work entry in a new user's work journal should start at 9AM", wePropsClickingNewEntry.m_sOriginalStartTime , "09:00");
		
		//
		// Step 2.  Change the duration of this work entry to 4 hours. The end time of the work entry should 
		//          be 1pm. <b> There is no associated task set on the work entry!</b>
		//
		
		oResponse = Utils.updateWorkEntryAndReturnResponseAsDocument( Integer.parseInt(wePropsClickingNewEntry.m_sWorkEntryId), iUserId,
				null, null, wePropsClickingNewEntry.m_sStartTimestampOrig, wePropsClickingNewEntry.m_sEndTimestampOrig, wePropsClickingNewEntry.m_sHiddenEndDate, 
				wePropsClickingNewEntry.m_sStartDate, 
		        		wePropsClickingNewEntry.m_sOriginalStartDate, 
		        		wePropsClickingNewEntry.m_sStartTime,		        		
		        		wePropsClickingNewEntry.m_sOriginalStartTime, 
		        		wePropsClickingNewEntry.m_sEndTime, 
		        		wePropsClickingNewEntry.m_sOriginalEndTime, 
		        		wePropsClickingNewEntry.m_sDurationSeconds, 
		        		"4 h", 
		        		wePropsClickingNewEntry.m_sOriginalDuration);
		
		final Utils.WorkEntryProperties wePropsFirstWorkEntry = Utils.getWorkEntryProperties(wePropsClickingNewEntry.m_sWorkEntryId, oResponse, false);
		// 09:00 plus the 4 h duration gives an end time of 13:00.
		assertEquals("The end time of update work entry is not as expected.", "13:00" , wePropsFirstWorkEntry.m_sEndTime); 
        
		// 
		// Step 3. Now we clear the end time and duration with no task Id associated with the entry.
		//
		
		Document oResponseFromWhenBlankingEndtime = Utils.updateWorkEntryAndReturnResponseAsDocument( Integer.parseInt(wePropsFirstWorkEntry.m_sWorkEntryId), iUserId,
				null, null, wePropsFirstWorkEntry.m_sStartTimestampOrig, wePropsFirstWorkEntry.m_sEndTimestampOrig, wePropsFirstWorkEntry.m_sHiddenEndDate, 
				wePropsFirstWorkEntry.m_sStartDate, 
		        		wePropsFirstWorkEntry.m_sOriginalStartDate, 
		        		wePropsFirstWorkEntry.m_sStartTime,		        		
		        		wePropsFirstWorkEntry.m_sOriginalStartTime, 
		        		"", 
		        		wePropsFirstWorkEntry.m_sOriginalEndTime, 
		        		wePropsFirstWorkEntry.m_sDurationSeconds, 
		        		"", 
		        		wePropsFirstWorkEntry.m_sOriginalDuration);
		
		
		final Utils.WorkEntryProperties wePropsFirstWorkEntryAfterClearingTheEndTime = Utils.getWorkEntryProperties(wePropsFirstWorkEntry.m_sWorkEntryId, oResponseFromWhenBlankingEndtime, false);
		assertEquals("The start time of update work entry is not as expected.", "09:00" , wePropsFirstWorkEntryAfterClearingTheEndTime.m_sStartTime);
		// With end time and duration both blanked and no task set, the entry keeps its 09:00 start
		// and has no end time.
		assertEquals("The end time of update work entry is not as expected.", "" , wePropsFirstWorkEntryAfterClearingTheEndTime.m_sEndTime); 
		
		//
		// Step 4.  Now that the entry is blank, we add in the task with a duration of 2 hours and we expect 2 hours
		//          to be logged against the task.
		//
		oResponse = Utils.updateWorkEntryAndReturnResponseAsDocument( Integer.parseInt(wePropsFirstWorkEntryAfterClearingTheEndTime.m_sWorkEntryId), iUserId,
				iNewTaskId1, null, wePropsFirstWorkEntryAfterClearingTheEndTime.m_sStartTimestampOrig, wePropsFirstWorkEntryAfterClearingTheEndTime.m_sEndTimestampOrig, wePropsFirstWorkEntryAfterClearingTheEndTime.m_sHiddenEndDate, 
				wePropsFirstWorkEntryAfterClearingTheEndTime.m_sStartDate, 
		        		wePropsFirstWorkEntryAfterClearingTheEndTime.m_sOriginalStartDate, 
		        		wePropsFirstWorkEntryAfterClearingTheEndTime.m_sStartTime,		        		
		        		wePropsFirstWorkEntryAfterClearingTheEndTime.m_sOriginalStartTime, 
		        		wePropsFirstWorkEntryAfterClearingTheEndTime.m_sEndTime, 
		        		wePropsFirstWorkEntryAfterClearingTheEndTime.m_sOriginalEndTime, 
		        		wePropsFirstWorkEntryAfterClearingTheEndTime.m_sDurationSeconds, 
		        		"2 h",
		        		wePropsFirstWorkEntryAfterClearingTheEndTime.m_sOriginalDuration);
		
		final Utils.WorkEntryProperties wePropsFirstWorkEntryAfterAddingTaskId = Utils.getWorkEntryProperties(wePropsFirstWorkEntryAfterClearingTheEndTime.m_sWorkEntryId, oResponse, false);
		// Task 1 was created with 8 h. Logging 2 h against it leaves 8 − 2 = 6.
		Utils.assertTaskWorkRemainingEquals(iNewTaskId1, "6");
		// Adding a task must leave the start date at its original value.
		assertEquals("The start date of update work entry is not as expected.", wePropsFirstWorkEntryAfterAddingTaskId.m_sOriginalStartDate , wePropsFirstWorkEntryAfterAddingTaskId.m_sStartDate);
		
		//
		//Step 5.
		//Move the work entry to the second task and give it a duration of 9 hours.
		//After updating the work entry, we expect the following:-
		//	The first task should have all of its 8 hours remaining again.
		//	The second task should have 0 hours remaining.

		oResponse = Utils.updateWorkEntryAndReturnResponseAsDocument( Integer.parseInt(wePropsFirstWorkEntryAfterAddingTaskId.m_sWorkEntryId), iUserId,
				iNewTaskId2, Integer.valueOf(wePropsFirstWorkEntryAfterAddingTaskId.m_sTaskId), wePropsFirstWorkEntryAfterAddingTaskId.m_sStartTimestampOrig, wePropsFirstWorkEntryAfterAddingTaskId.m_sEndTimestampOrig, wePropsFirstWorkEntryAfterAddingTaskId.m_sHiddenEndDate, 
				wePropsFirstWorkEntryAfterAddingTaskId.m_sStartDate, 
		        		wePropsFirstWorkEntryAfterAddingTaskId.m_sOriginalStartDate, 
		        		wePropsFirstWorkEntryAfterAddingTaskId.m_sStartTime,		        		
		        		wePropsFirstWorkEntryAfterAddingTaskId.m_sOriginalStartTime, 
		        		wePropsFirstWorkEntryAfterAddingTaskId.m_sEndTime, 
		        		wePropsFirstWorkEntryAfterAddingTaskId.m_sOriginalEndTime, 
		        		wePropsFirstWorkEntryAfterAddingTaskId.m_sDurationSeconds, 
		        		"9 h",
		        		wePropsFirstWorkEntryAfterAddingTaskId.m_sOriginalDuration);
		
		final Utils.WorkEntryProperties wePropsFirstWorkEntryAfterWhenUpgradingDurationFromTwoHoursToNineHours = Utils.getWorkEntryProperties(wePropsFirstWorkEntryAfterAddingTaskId.m_sWorkEntryId, oResponse, false);
		Utils.assertTaskWorkRemainingEquals(iNewTaskId1, "8");
		// Task 1 is back at its full 8 h once the hours move away. Task 2 had 8 h and now carries
		// 9 h, yet the expected remaining is 0, not 8 − 9 = −1.
		Utils.assertTaskWorkRemainingEquals(iNewTaskId2, "0");
		
        //
		//Step 6. Now create a new work entry using the new entry button	
		// Expect its start time to be the end time of the first work entry.
		final Document oDocFromCreatingNewEntry = Utils.createNewWorkEntryByClickingNewEntry(iUserId);
		final Utils.WorkEntryProperties wePropsNewEntryClickingNewEntry = Utils.getPropertiesOfWorkEntryWithGreatestIdInDocument(oDocFromCreatingNewEntry, false);
		// The start was kept at 09:00 through steps 3–5, so 9 h puts the first entry's end at
		// 18:00. The new entry should start there.
		assertEquals( "The start date of update work enrty is not as expected.", wePropsFirstWorkEntryAfterWhenUpgradingDurationFromTwoHoursToNineHours.m_sEndTime, wePropsNewEntryClickingNewEntry.m_sStartTime);
		 
		//
		// Step 7. Now start the timer on the second task. A new timed work entry
		//         should be created for that task.
				
		final Document oDocFromStartingTimerFirstTask = Utils.createNewWorkEntryByStartingTimerOnWorkJournal(iNewTaskId2, iUserId);
		// true is passed for entries created by a timer; false is passed for those created with
		// the new-entry button.
		final Utils.WorkEntryProperties wePropsFromStartingTimerFirstTimedEntry = Utils.getPropertiesOfWorkEntryWithGreatestIdInDocument(oDocFromStartingTimerFirstTask, true);
		// The timer on task 2 must have made an entry tied to task 2.
		assertEquals("The related task of the new timed work entry is not as expected.", Integer.toString(iNewTaskId2) , wePropsFromStartingTimerFirstTimedEntry.m_sTaskId );
		
		//
		//Step 8. Now start the timer on the first task. A new timed work entry should be created for that
		//        task and the previous timed work entry should now have an end time.
		//
		final Document oDocFromStartingTimerOnSecondTask = Utils.createNewWorkEntryByStartingTimerOnWorkJournal(iNewTaskId1, iUserId);
		final Utils.WorkEntryProperties wePropsActiveTimerWorkEntry = Utils.getPropertiesOfWorkEntryWithGreatestIdInDocument(oDocFromStartingTimerOnSecondTask, true);
		final Utils.WorkEntryProperties wePropsStoppedTimerWorkEntry = Utils.getWorkEntryProperties(wePropsFromStartingTimerFirstTimedEntry.m_sWorkEntryId, oDocFromStartingTimerOnSecondTask, true);
		// Starting a timer on another task is expected to close the running timed entry by giving
		// it an end time.
		assertTrue( "Third work entry should have an end time", wePropsStoppedTimerWorkEntry.m_sEndTime != null && wePropsStoppedTimerWorkEntry.m_sEndTime.length() >0);
		// The newest timed entry belongs to task 1, the task whose timer started last.
		assertEquals("The related task of the new timed work entry is not as expected.", Integer.toString(iNewTaskId1) , wePropsActiveTimerWorkEntry.m_sTaskId);
		
		//
		// Update the active timed work entry to run from 10:00 to 11:00.
		//
		oResponse = Utils.updateWorkEntryAndReturnResponseAsDocument( Integer.parseInt(wePropsActiveTimerWorkEntry.m_sWorkEntryId), iUserId,
				Integer.valueOf( wePropsActiveTimerWorkEntry.m_sTaskId), Integer.valueOf(wePropsActiveTimerWorkEntry.m_sTaskId), wePropsActiveTimerWorkEntry.m_sStartTimestampOrig, wePropsActiveTimerWorkEntry.m_sEndTimestampOrig, wePropsActiveTimerWorkEntry.m_sHiddenEndDate, 
				wePropsActiveTimerWorkEntry.m_sStartDate, 
		        		wePropsActiveTimerWorkEntry.m_sOriginalStartDate, 
		        		"10:00",		        		
		        		wePropsActiveTimerWorkEntry.m_sOriginalStartTime, 
		        		"11:00", 
		        		wePropsActiveTimerWorkEntry.m_sOriginalEndTime, 
		        		wePropsActiveTimerWorkEntry.m_sDurationSeconds, 
		        		"", 
		        		wePropsActiveTimerWorkEntry.m_sOriginalDuration);
		
		// Task 1 was at 8 h. One hour from 10:00 to 11:00 leaves 8 − 1 = 7.
		Utils.assertTaskWorkRemainingEquals( Integer.parseInt(wePropsActiveTimerWorkEntry.m_sTaskId), "7" );
		
	    //
		// Update the stopped timed work entry to start at 9:00 with a duration of 1 hour.
		//
		
		oResponse = Utils.updateWorkEntryAndReturnResponseAsDocument( Integer.parseInt( wePropsStoppedTimerWorkEntry.m_sWorkEntryId), iUserId,
				Integer.valueOf(wePropsStoppedTimerWorkEntry.m_sTaskId), Integer.valueOf(wePropsStoppedTimerWorkEntry.m_sTaskId), wePropsStoppedTimerWorkEntry.m_sStartTimestampOrig, wePropsStoppedTimerWorkEntry.m_sEndTimestampOrig, wePropsStoppedTimerWorkEntry.m_sHiddenEndDate, 
				wePropsStoppedTimerWorkEntry.m_sStartDate, 
		        		wePropsStoppedTimerWorkEntry.m_sOriginalStartDate, 
		        		"09:00",		        		
		        		wePropsStoppedTimerWorkEntry.m_sOriginalStartTime, 
		        		"", 
		        		wePropsStoppedTimerWorkEntry.m_sOriginalEndTime, 
		        		wePropsStoppedTimerWorkEntry.m_sDurationSeconds, 
		        		"1h", 
		        		wePropsStoppedTimerWorkEntry.m_sOriginalDuration);
		
	    // false here, since the entry was edited by hand rather than made by a timer start.
	    final Utils.WorkEntryProperties wePropsFixedTimerWorkEntry = Utils.getWorkEntryProperties(wePropsStoppedTimerWorkEntry.m_sWorkEntryId, oResponse, false);
		
	    // Task 2 was already at 0, so another hour logged against it leaves the expected remaining
	    // at 0.
	    Utils.assertTaskWorkRemainingEquals( Integer.parseInt(wePropsStoppedTimerWorkEntry.m_sTaskId), "0" );
		
	    final Utils.WorkEntryProperties wePropsActiveWorkEntryAfterSettingDurationTo1hDirectlyAndNotJustThroughRecalculatingTheEndTime = 
	    	Utils.getWorkEntryProperties(wePropsActiveTimerWorkEntry.m_sWorkEntryId, oResponse, false);
	    
		// This reads the active entry from the response to the other entry's update. 10:00 to
		// 11:00 is 3600 seconds.
		assertEquals("The related task of the new timed work enrty is not as expected.", "3600" , wePropsActiveWorkEntryAfterSettingDurationTo1hDirectlyAndNotJustThroughRecalculatingTheEndTime.m_sDurationSeconds);
		
		//
		// Cleanup - delete each of the work entries.
		//
		
		deleteWorkEntry(sUserId, "/Ketura/Users/UserF.xml", wePropsFixedTimerWorkEntry.m_sWorkEntryId);

        // The remaining work is adjusted by the hours of each added or deleted entry rather than
        // recomputed from the total. Task 2 was held at 0 after the 9 h entry and the 1 h timed
        // entry. Deleting the 1 h entry adds 1 back, giving 1.
        Utils.assertTaskWorkRemainingEquals(Integer.parseInt(wePropsFixedTimerWorkEntry.m_sTaskId), "1");
        
        // The remaining entries are deleted after the 1 h entry so each deletion's effect on task
        // 2 can be checked in order.
        deleteWorkEntry(sUserId, "/Ketura/Users/UserF.xml", wePropsFirstWorkEntryAfterWhenUpgradingDurationFromTwoHoursToNineHours.m_sWorkEntryId);
        deleteWorkEntry(sUserId, "/Ketura/Users/UserF.xml", wePropsNewEntryClickingNewEntry.m_sWorkEntryId);
        deleteWorkEntry(sUserId, "/Ketura/Users/UserF.xml", wePropsActiveWorkEntryAfterSettingDurationTo1hDirectlyAndNotJustThroughRecalculatingTheEndTime.m_sWorkEntryId);
        
        // Task 1's total is back to its full 8 h.
        Utils.assertTaskWorkRemainingEquals(iNewTaskId1, "8");
        // Task 1: 7 + 1 from the deleted 10:00–11:00 entry = 8. Task 2: 1 + 9 from the deleted 9 h
        // entry = 10, which is above the 8 h it was created with.
        Utils.assertTaskWorkRemainingEquals(iNewTaskId2, "10");
		
        //
		// Log off as the test user and reset the current logged on user as admin.
		//
		Utils.logOff( Utils.WEB_CONVERSATION );
		// The admin log-on is needed before the test user can be deleted below.
		Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" );
        
		//
		// Delete the test user
		//
		WebRequest oRequest = HttpUnitUtilities.createGetRequest( Utils.getURL( "/Users/UsersFR.srv" ) );
  		// The user to delete is chosen by ktSel, as work entries are.
  		HttpUnitUtilities.setFormAction( oRequest, "ktButtonDeleteSelected" );
  		oRequest.setParameter( "ktSel",sUserId );
  		
  		HttpUnitUtilities.getResponseAsXMLDOM( oRequest, Utils.WEB_CONVERSATION );
		
	}

	/**
	 * Changes a new entry's times with its own row form on the home page's work-journal tab, then on
	 * the user page's, typing no original, and deletes it by picking it in the user tab's selection.
	 * A new user keeps the entry on the tabs' first page whatever the other tests left in admin's.
	 */
	public void testEditWorkEntryFromBothWorkJournalTabs() throws Exception
	{
		final String sUserName = "WorkEntryEdit_" + System.currentTimeMillis();
		final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( sUserName, Utils.ADMIN_GROUP );
		final int iTaskId = Utils.createTaskAndReturnItsId( Utils.createIssueAndReturnItsId( sUserName ), Integer.parseInt( sUserId ) );
		Utils.logOff( Utils.WEB_CONVERSATION );
		Utils.logOn( Utils.WEB_CONVERSATION, sUserName, Utils.WEB_APP_PASSWORD );
		try
		{
			final String sWorkEntryId = Utils.createNewWorkEntryForATaskAndReturnsItsDetails( iTaskId, Integer.parseInt( sUserId ) ).m_sWorkEntryId;
			changeTimesWithRowForm( "/User/HomePageF_WorkJournalTab.xml", null, sWorkEntryId, "10:00", "11:30", "/User/HomePageF.xml" );
			changeTimesWithRowForm( "/Users/UserF_WorkJournalTab.xml", sUserId, sWorkEntryId, "08:15", "12:00", "/Users/UserF.xml" );

			WebForm form = PageForms.formWithButton( PageForms.open( "/Users/UserF_WorkJournalTab.xml?UserId=" + sUserId ), "ktButtonDeleteSelected" );
			form.setParameter( "ktSel", sWorkEntryId );
			PageForms.assertAtPage( PageForms.submit( form, "ktButtonDeleteSelected" ), "/Users/UserF.xml" );
			assertEquals( "The entry should be deleted", "", getWorkJournalTabEntry( "/Users/UserF_WorkJournalTab.xml", sUserId, sWorkEntryId ).m_sWorkEntryId );
		}
		finally
		{
			Utils.logOff( Utils.WEB_CONVERSATION );
			Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" );
		}
	}

	/**
	 * Both work-journal tabs list entries by start: of a new user's two entries, the one made first
	 * is moved to the next day with its row form and is then listed last, and neither is marked as
	 * overlapping (in the order they were made the second would seem to overlap the first).
	 */
	public void testWorkJournalTabsListEntriesByStart() throws Exception
	{
		final String sUserName = "WorkEntryOrder_" + System.currentTimeMillis();
		final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( sUserName, Utils.ADMIN_GROUP );
		final int iTaskId = Utils.createTaskAndReturnItsId( Utils.createIssueAndReturnItsId( sUserName ), Integer.parseInt( sUserId ) );
		Utils.logOff( Utils.WEB_CONVERSATION );
		Utils.logOn( Utils.WEB_CONVERSATION, sUserName, Utils.WEB_APP_PASSWORD );
		try
		{
			final String sFirstId = Utils.createNewWorkEntryForATaskAndReturnsItsDetails( iTaskId, Integer.parseInt( sUserId ) ).m_sWorkEntryId;
			final String sSecondId = Utils.createNewWorkEntryForATaskAndReturnsItsDetails( iTaskId, Integer.parseInt( sUserId ) ).m_sWorkEntryId;
			final SimpleDateFormat format = DateUtils.getApplicationSimpleDateFormat( "dd-MMM-yyyy" );
			WebForm form = PageForms.formWithParameter( PageForms.open( "/User/HomePageF_WorkJournalTab.xml" ), "WorkEntryId", sFirstId );
			final Calendar nextDay = (Calendar) format.getCalendar().clone();
			nextDay.setTime( format.parse( form.getParameterValue( "StartDate" ) ) );
			nextDay.add( Calendar.DAY_OF_MONTH, 1 );
			form.setParameter( "StartDate", format.format( nextDay.getTime() ) );
			form.setParameter( "StartTime", "10:00" );
			form.setParameter( "EndTime", "11:00" );
			PageForms.assertAtPage( PageForms.submit( form, "ktButtonApply" ), "/User/HomePageF.xml" );
			form = PageForms.formWithParameter( PageForms.open( "/User/HomePageF_WorkJournalTab.xml" ), "WorkEntryId", sSecondId );
			form.setParameter( "StartTime", "10:00" );
			form.setParameter( "EndTime", "11:00" );
			PageForms.assertAtPage( PageForms.submit( form, "ktButtonApply" ), "/User/HomePageF.xml" );

			for ( String sTab : new String[] { "/User/HomePageF_WorkJournalTab.xml?debug=true", "/Users/UserF_WorkJournalTab.xml?debug=true&UserId=" + sUserId } )
			{
				final String sText = PageForms.open( sTab ).getText().toLowerCase();
				final int iSecond = sText.indexOf( "name=\"workentryid\">" + sSecondId + "<" );
				assertTrue( sTab + " lists the entries by start", iSecond >= 0 && iSecond < sText.indexOf( "name=\"workentryid\">" + sFirstId + "<" ) );
				assertFalse( sTab + " marks no overlap", sText.contains( "name=\"overlap\"" ) );
			}
		}
		finally
		{
			Utils.logOff( Utils.WEB_CONVERSATION );
			Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" );
		}
	}

	/**
	 * The home work-journal tab's "View as CSV" link gives a new user's entry its start and end as
	 * the tab shows them (date and time), where the generator writes each date as its parts.
	 */
	public void testWorkJournalCSVExportHoldsStartAndEnd() throws Exception
	{
		final String sUserName = "WorkEntryCSV_" + System.currentTimeMillis();
		final String sUserId = Utils.submitRequestToCreateANewUserAndReturnTheUserId( sUserName, Utils.ADMIN_GROUP );
		final int iTaskId = Utils.createTaskAndReturnItsId( Utils.createIssueAndReturnItsId( sUserName ), Integer.parseInt( sUserId ) );
		Utils.logOff( Utils.WEB_CONVERSATION );
		Utils.logOn( Utils.WEB_CONVERSATION, sUserName, Utils.WEB_APP_PASSWORD );
		try
		{
			final Utils.WorkEntryProperties entry = Utils.createNewWorkEntryForATaskAndReturnsItsDetails( iTaskId, Integer.parseInt( sUserId ) );
			changeTimesWithRowForm( "/User/HomePageF_WorkJournalTab.xml", null, entry.m_sWorkEntryId, "10:00", "11:30", "/User/HomePageF.xml" );
			final WebLink link = PageForms.open( "/User/HomePageF_WorkJournalTab.xml" ).getFirstMatchingLink( WebLink.MATCH_URL_STRING, "mode=CSV&id=" + WorkJournalForOwnActivity.class.getName() );
			final String sCSV = Utils.WEB_CONVERSATION.getResponse( link.getRequest() ).getText();
			assertTrue( sCSV, sCSV.contains( "\"" + entry.m_sStartDate + " 10:00\",\"" + entry.m_sStartDate + " 11:30\"" ) );
		}
		finally
		{
			Utils.logOff( Utils.WEB_CONVERSATION );
			Utils.logOn( Utils.WEB_CONVERSATION, "admin", "admin" );
		}
	}

	/** Submits the entry's own form on the tab (the user page's when sUserId is given) with new start and end times and checks the times the tab then lists. */
	private static void changeTimesWithRowForm( String sTab, String sUserId, String sWorkEntryId, String sStartTime, String sEndTime, String sReturnPath ) throws Exception
	{
		WebForm form = PageForms.formWithParameter( PageForms.open( sTab + ( sUserId == null ? "" : "?UserId=" + sUserId ) ), "WorkEntryId", sWorkEntryId );
		form.setParameter( "StartTime", sStartTime );
		form.setParameter( "EndTime", sEndTime );
		PageForms.assertAtPage( PageForms.submit( form, "ktButtonApply" ), sReturnPath );
		Utils.WorkEntryProperties properties = getWorkJournalTabEntry( sTab, sUserId, sWorkEntryId );
		assertEquals( sStartTime, properties.m_sStartTime );
		assertEquals( sEndTime, properties.m_sEndTime );
	}

	/** The entry as the tab's data lists it; its items are empty when the tab does not list it. */
	private static Utils.WorkEntryProperties getWorkJournalTabEntry( String sTab, String sUserId, String sWorkEntryId ) throws Exception
	{
		WebRequest request = HttpUnitUtilities.createGetRequest( Utils.getURL( sTab ) );
		if ( sUserId != null )
			request.setParameter( "UserId", sUserId );
		return Utils.getWorkEntryProperties( sWorkEntryId, HttpUnitUtilities.getResponseAsXMLDOM( request, Utils.WEB_CONVERSATION ), sUserId == null );
	}

}
