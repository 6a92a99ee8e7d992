/*
 * Exercises the user allocation, availability and availability-template operations of User, Admin
 * and Milestone against a live database, using the connection m_cn and the database instance
 * supplied by the base test case. The class is abstract, and the subclasses choose the database by
 * returning a key from getDatabaseKey, so the same tests can run against each backend. The tests
 * expect existing rows such as user 1000, USER_ID_ONE, USER_ID_THREE, project plan 1000 and the
 * HoursPerDay global property. Each validation test first makes one valid call. It then repeats
 * the call with a single argument nulled or pushed out of range, and expects a
 * NullPointerException or an IllegalArgumentException. The other tests write availability or
 * allocation rows and read the result back through the matching getter.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Integration testing for the AllocationFacade. This assumes the database has been prepoulated with certain known data 
 * which will allow for a robust set of tests.
 */
public abstract class Allocation extends APIBaseTestCase {

    /** The SQL phrase to select a record from the allcoation table for a specific day and a specific user. */
    private static final String SQL_SELECT_USER_ALLOCATION_FOR_SPECIFIC_DAY_AND_USER = "SELECT * FROM tblUserAllocations WHERE Day = ? AND UserId = ?";

    /**
     * Test the setting of a user's allocation to a project.
     */
    public void testSetAllocationMethod() throws SQLException, ApplicationException {
        
        // setUserAllocations takes its allocations as a list, so even a single User.Allocation is
        // wrapped in one.
        ArrayList l = new ArrayList(1);
        Integer iProjectPlanId = Integer.valueOf(1000);
        // The instant is built in UTC at 14:14:14 rather than at midnight, while the lookup below
        // keys on the start of that day, not on this exact instant.
        GregorianCalendar gc = DateUtils.getNewUTCGregorianCalendar(2007, 1, 1, 14, 14, 14);        
        Integer iseconds = Integer.valueOf(1000);
        User.Allocation userA = new User.Allocation(gc.getTime(), iProjectPlanId, iseconds);
        l.add(userA);
        
        // The return value is not checked; only the row read back below matters.
        User.setUserAllocations(getDatabaseInstance(), m_cn, USER_ID_ONE, l);
       
        
        try {
            // The result set is discarded. The test passes whenever this query returns normally
            // and fails on any exception it throws.
            Utils.getInMemoryResultSet(getDatabaseInstance(), m_cn, SQL_SELECT_USER_ALLOCATION_FOR_SPECIFIC_DAY_AND_USER, new Object[] { DateUtils.getStartOfDay(gc), USER_ID_ONE }, true);
            
        }
        catch (Exception e) {
            // Any exception, not only a missing row, is reported as a missing allocation entry.
            fail("Allocation entry should exist.");
        }

    }    
    
    
    
    
    /**
     * Test the validation of the parameters of the getAllocationAsProportionOfDay method, against the boundary conditions.
     */
    public void testGetAllocationAsProportionOfDayParameterValidation() throws SQLException, ApplicationException {
        
        // Every case below starts from this valid set (USER_ID_ONE, midnight of (2005, 6, 15) in
        // the application calendar, one second) and changes one argument per case.
        Integer iUserId = USER_ID_ONE;
        Timestamp tsDay = new Timestamp(DateUtils.getNewApplicationGregorianCalendar(2005,6,15,00,00,00).getTimeInMillis());
        Integer iAllocationAsSeconds = Integer.valueOf(1);
        
        /* All parameters are correct. */
        User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, iUserId, tsDay, iAllocationAsSeconds);        
        
        /* Parameter database instance is null */
        try {
            // A NullPointerException is accepted for a null database instance, unlike the
            // IllegalArgumentException expected for the user, day and amount arguments.
            User.getAllocationAsProportionOfDay(null, m_cn, iUserId, tsDay, iAllocationAsSeconds);        
            fail("Should raise NullPointerException for the null db parameter.");
        }
        catch (NullPointerException e) { }
        
        /* Parameter connection instance is null */
        try {
            // A null connection is handled the same way as a null database instance.
            User.getAllocationAsProportionOfDay(getDatabaseInstance(), null, iUserId, tsDay, iAllocationAsSeconds);        
            fail("Should raise NullPointerException for the null cn parameter.");
        }
        catch (NullPointerException e) { }
        
        /* Parameter iUserId is null */
        try {        
            // A null user id must raise IllegalArgumentException; a NullPointerException here
            // would escape the catch and error the test.
            User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, null, tsDay, iAllocationAsSeconds);
            fail("Should raise IllegalArgumentException for the null iUserId parameter.");
        }
        catch (IllegalArgumentException iae) { }        
        
        /* Parameter iUserId is non-existent in DB */
        try {        
            // 99999 is used as an id absent from the test data, so a non-null but unknown user
            // must also be rejected.
            User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, Integer.valueOf(99999), tsDay, iAllocationAsSeconds);        
            fail("Should raise IllegalArgumentException for the non existent iUserId parameter.");
        }
        catch (IllegalArgumentException iae) { }        
        
        /* Parameter tsDay is null */
        try {        
            // A null day is expected as IllegalArgumentException for this method.
            User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, iUserId, null, iAllocationAsSeconds);        
            fail("Should raise IllegalArgumentException for the null tsDay parameter.");
        }
        catch (IllegalArgumentException iae) { }        
        
        /* Parameter iAllocationAsSeconds is null */
        try {        
            User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, iUserId, tsDay, null);        
            fail("Should raise IllegalArgumentException for the null iAllocation parameter.");
        }
        catch (IllegalArgumentException iae) { }                
         
        /* Parameter iAllocationAsSeconds is 0 */
        try {        
            // Zero seconds is invalid, so the accepted amount starts at 1, the baseline value.
            User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, iUserId, tsDay, Integer.valueOf(0));        
            fail("Should raise IllegalArgumentException for the 0 value iAllocation parameter.");
        }
        catch (IllegalArgumentException iae) { }                
        
        /* Parameter iUserId is invalid user id */
        try {        
            // Repeats the unknown-user case with the same id 99999.
            User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, Integer.valueOf(99999), tsDay, iAllocationAsSeconds);        
            fail("Should raise IllegalArgumentException for the non existent user id.");
        }
        catch (IllegalArgumentException iae) { }                
        
    }

    /**
     * Test the validation of the parameters of the set allocation method, against the boundary conditions.
     */
    public void testSetAllocationParameterValidation() throws SQLException, ApplicationException {
        
        // The setAllocation cases mirror those above and add project plan 1000, which the test
        // expects to exist.
        Integer iUserId = USER_ID_ONE;
        Timestamp tsDay = new Timestamp(DateUtils.getNewApplicationGregorianCalendar(2005,6,15,00,00,00).getTimeInMillis());
        Integer iProjectPlanId = Integer.valueOf(1000);
        Integer iAllocationAsSeconds = Integer.valueOf(1);
        
        /* All parameters are correct. */
        User.setAllocation(getDatabaseInstance(), m_cn, iUserId, tsDay, iProjectPlanId, iAllocationAsSeconds);        
        
        /* Parameter database instance is null */
        try {
            // A null database instance or connection may surface as NullPointerException.
            User.setAllocation(null, m_cn, iUserId, tsDay, iProjectPlanId, iAllocationAsSeconds);        
            fail("Should raise NullPointerException for the null db parameter.");
        }
        catch (NullPointerException e) { }
        
        /* Parameter connection instance is null */
        try {
            User.setAllocation(getDatabaseInstance(), null, iUserId, tsDay, iProjectPlanId, iAllocationAsSeconds);        
            fail("Should raise NullPointerException for the null cn parameter.");
        }
        catch (NullPointerException e) { }
        
        /* Parameter iUserId is null */
        try {        
            // A null user id must be reported as IllegalArgumentException.
            User.setAllocation(getDatabaseInstance(), m_cn, null, tsDay, iProjectPlanId, iAllocationAsSeconds);        
            fail("Should raise IllegalArgumentException for the null iUserId parameter.");
        }
        catch (IllegalArgumentException iae) { }        
        
        /* Parameter iUserId is non-existent in DB */
        try {        
            // The unknown user 99999 is rejected the same way as a null one.
            User.setAllocation(getDatabaseInstance(), m_cn, Integer.valueOf(99999), tsDay, iProjectPlanId, iAllocationAsSeconds);        
            fail("Should raise IllegalArgumentException for the non existent iUserId parameter.");
        }
        catch (IllegalArgumentException iae) { }        
        
        /* Parameter tsDay is null */
        try {        
            // A null day gives IllegalArgumentException here, whereas setAvailability is expected
            // to throw NullPointerException for a null date.
            User.setAllocation(getDatabaseInstance(), m_cn, iUserId, null, iProjectPlanId, iAllocationAsSeconds);        
            fail("Should raise IllegalArgumentException for the null tsDay parameter.");
        }
        catch (IllegalArgumentException iae) { }        
        
        /* Parameter iProjectPlanId is null */
        try {        
            // A null plan id must be rejected with IllegalArgumentException.
            User.setAllocation(getDatabaseInstance(), m_cn, iUserId, tsDay, null, iAllocationAsSeconds);        
            fail("Should raise IllegalArgumentException for the null iProjectPlanId parameter.");
        }
        catch (IllegalArgumentException iae) { }        

        /* Parameter iAllocationAsSeconds is null */
        try {        
            User.setAllocation(getDatabaseInstance(), m_cn, iUserId, tsDay, iProjectPlanId, null);        
            fail("Should raise IllegalArgumentException for the null iAllocation parameter.");
        }
        catch (IllegalArgumentException iae) { }                
         
        /* Parameter iAllocationAsSeconds is 0 */
        try {        
            // A zero-second allocation is rejected, just as it is for
            // getAllocationAsProportionOfDay.
            User.setAllocation(getDatabaseInstance(), m_cn, iUserId, tsDay, iProjectPlanId, Integer.valueOf(0));        
            fail("Should raise IllegalArgumentException for the 0 value iAllocation parameter.");
        }
        catch (IllegalArgumentException iae) { }                
        
        /* Parameter iProjectPlanId is invalid project plan id */
        try {        
            // The plan id must resolve to an existing project plan; 99999 is used as one that does
            // not.
            User.setAllocation(getDatabaseInstance(), m_cn, iUserId, tsDay, Integer.valueOf(99999), iAllocationAsSeconds);        
            fail("Should raise IllegalArgumentException for the non existent project plan id.");
        }
        catch (IllegalArgumentException iae) { }                
        
        /* Parameter iUserId is invalid user id */
        try {        
            // Repeats the unknown-user case with id 99999.
            User.setAllocation(getDatabaseInstance(), m_cn, Integer.valueOf(99999), tsDay, iProjectPlanId, iAllocationAsSeconds);        
            fail("Should raise IllegalArgumentException for the non existent user id.");
        }
        catch (IllegalArgumentException iae) { }                
        
    }

    /**
     * Test the validation of the parameters of the createAvailabilityTemplate method against the boundary conditions.
     */
    public void testCreateAvailabilityTemplateParameterValidation() throws SQLException, ApplicationException {
        // All seven days default to 0, which testCreateAvailabilityTemplateCase1 shows is accepted
        // as the lower bound; each case breaks exactly one argument.
        Integer iSundayAvailability = Integer.valueOf(0);
        Integer iMondayAvailability = Integer.valueOf(0);
        Integer iTuesdayAvailability = Integer.valueOf(0);
        Integer iWednesdayAvailability = Integer.valueOf(0);
        Integer iThursdayAvailability = Integer.valueOf(0);
        Integer iFridayAvailability = Integer.valueOf(0);
        Integer iSaturdayAvailability = Integer.valueOf(0);

        /* Parameter db is null. */
        try {
            // A null database instance must raise NullPointerException before any template is
            // written.
            Admin.createAvailabilityTemplate(null, m_cn, iSundayAvailability, iMondayAvailability, iTuesdayAvailability,
                    iWednesdayAvailability, iThursdayAvailability, iFridayAvailability, iSaturdayAvailability); 
            fail("Should raise NullPointerException for the null db parameter.");
        }
        catch (NullPointerException e) { }

        /* Parameter cn is null. */
        try {
            Admin.createAvailabilityTemplate(getDatabaseInstance(), null, iSundayAvailability, iMondayAvailability, iTuesdayAvailability,
                    iWednesdayAvailability, iThursdayAvailability, iFridayAvailability, iSaturdayAvailability); 
            fail("Should raise NullPointerException for the null cn parameter.");
        }
        catch (NullPointerException e) { }

        /* Parameter iSundayAvailability is null. */
        try {
            // Only the Sunday argument is probed for null and range; the other six days are not
            // probed.
            Admin.createAvailabilityTemplate(getDatabaseInstance(), m_cn, null, iMondayAvailability, iTuesdayAvailability,
                    iWednesdayAvailability, iThursdayAvailability, iFridayAvailability, iSaturdayAvailability); 
            fail("Should raise IllegalArgumentException for the null iSundayAvailability parameter.");
        }
        catch (IllegalArgumentException iae) { }

        /* Parameter iSundayAvailability is -1. */
        try {
            // -1 is one below the accepted 0.
            Admin.createAvailabilityTemplate(getDatabaseInstance(), m_cn, Integer.valueOf(-1), iMondayAvailability, iTuesdayAvailability,
                    iWednesdayAvailability, iThursdayAvailability, iFridayAvailability, iSaturdayAvailability); 
            fail("Should raise IllegalArgumentException for the -1 iSundayAvailability parameter.");
        }
        catch (IllegalArgumentException iae) { }

        /* Parameter iSundayAvailability is SECONDS_IN_A_DAY + 1. */
        try {
            
            // The upper bound is computed at run time from the HoursPerDay global property as
            // hours times 3600 seconds. With a property of 8, the value passed would be 8 * 3600 +
            // 1 = 28801, one second past a full day. Integer.parseInt throws NumberFormatException
            // if the property is not a plain integer, and this catch does not absorb that
            // exception.
            Admin.createAvailabilityTemplate(getDatabaseInstance(), m_cn, Integer.valueOf(Integer.parseInt(GlobalProperty.getGlobalPropertyCached(getDatabaseInstance(), m_cn, "HoursPerDay")) * 60 * 60 + 1), iMondayAvailability, iTuesdayAvailability,
                    iWednesdayAvailability, iThursdayAvailability, iFridayAvailability, iSaturdayAvailability); 
            fail("Should raise IllegalArgumentException for the SECONDS_IN_A_DAY + 1 iSundayAvailability parameter.");
        }
        catch (IllegalArgumentException iae) { }


    }

    /**
     * Gives each weekday a different value, from 0 to 6000, so a swapped or misordered column
     * shows up as a mismatch when the template is read back.
     */
    public void testCreateAvailabilityTemplateCase1() throws SQLException, ApplicationException {
        Integer iSundayAvailability = Integer.valueOf(0);
        Integer iMondayAvailability = Integer.valueOf(1000);
        Integer iTuesdayAvailability = Integer.valueOf(2000);
        Integer iWednesdayAvailability = Integer.valueOf(3000);
        Integer iThursdayAvailability = Integer.valueOf(4000);
        Integer iFridayAvailability = Integer.valueOf(5000);
        Integer iSaturdayAvailability = Integer.valueOf(6000);

        // The returned template id is the only handle used to fetch the new row back.
        Integer iTemplateId = Admin.createAvailabilityTemplate(getDatabaseInstance(), m_cn, iSundayAvailability, iMondayAvailability, iTuesdayAvailability,
                iWednesdayAvailability, iThursdayAvailability, iFridayAvailability, iSaturdayAvailability);

        // getObject(0, column) reads row 0 of the returned set.
        InMemoryResultSet db = Admin.getAvailabilityTemplate(getDatabaseInstance(), m_cn, iTemplateId);

        // Day1Work is expected to hold Sunday and Day7Work Saturday, matching the Sunday-first
        // argument order. assertEquals compares Integer objects, so each column must come back as
        // an Integer and not as another numeric type.
        assertEquals("iSundayAvailability should be correct", iSundayAvailability, db.getObject(0, "Day1Work"));
        assertEquals("iMondayAvailability should be correct", iMondayAvailability, db.getObject(0, "Day2Work"));
        assertEquals("iTuesdayAvailability should be correct", iTuesdayAvailability, db.getObject(0, "Day3Work"));
        assertEquals("iWednesdayAvailability should be correct", iWednesdayAvailability, db.getObject(0,"Day4Work"));
        assertEquals("iThursdayAvailability should be correct", iThursdayAvailability, db.getObject(0,"Day5Work"));
        assertEquals("iFridayAvailability should be correct", iFridayAvailability, db.getObject(0,"Day6Work"));
        assertEquals("iSaturdayAvailability should be correct", iSaturdayAvailability, db.getObject(0,"Day7Work"));
    }	

    /**
     * Path when a user has no exception. This test is not interested in the user allocations as the return value in 
     * seconds depends only on whether the user normally works a day in the week. This assumes that the tblUser uWorks
     * values are populated with valid numbers. 
     */
    public void testGetAvailabilityCase1() throws SQLException, ApplicationException {
        // The expected value is the HoursPerDay property in seconds. GregorianCalendar months
        // count from 0, so (2004, 0, 1) is 1 January 2004, a Thursday, at local midnight.
        assertEquals("Should be hours for normal working day.", Integer.valueOf(Integer.parseInt(GlobalProperty.getGlobalPropertyCached(getDatabaseInstance(), m_cn, "HoursPerDay")) * 60 * 60),
                User.getAvailability(getDatabaseInstance(), m_cn, Integer.valueOf(1000), new Timestamp(new GregorianCalendar(2004, 0, 1).getTimeInMillis())));
    }

    /**
     * Path to test for when a non working day. This assumes the user's table entry has 0's for Saturday and Sunday. 
     */
    public void testGetAvailabilityCase2() throws SQLException, ApplicationException {
        // (2017, 5, 11) is 11 June 2017, a Sunday, which user 1000's weekly pattern is expected to
        // mark as 0 seconds.
        assertEquals("Should be 0 seconds for non working day", Integer.valueOf(0), User.getAvailability(getDatabaseInstance(), m_cn, Integer.valueOf(1000), new Timestamp(new GregorianCalendar(2017, 5, 11).getTimeInMillis())));
    }

    /**
     * Path where a user has an exception availability set.
     */
    public void testGetAndSetAvailabilityCase3() throws SQLException, ApplicationException {
        // 5 June 2004 is a Saturday, so a nonzero result can only come from the exception stored
        // here and not from the weekly pattern.
        Integer iWorkHours = Integer.valueOf(3600);
        Timestamp tsDate = new Timestamp(new GregorianCalendar(2004, 5, 5).getTimeInMillis());
        // The sixth argument is 0, inside the 0 to 100 range that
        // testSetAvailabilityParameterValidation checks.
        User.setAvailability(getDatabaseInstance(), m_cn, 1000, tsDate, iWorkHours, Integer.valueOf(0), Integer.valueOf(0));
        assertEquals("Should be the exceptional working day hours.", iWorkHours, User.getAvailability(getDatabaseInstance(), m_cn, Integer.valueOf(1000), tsDate));  
    }	

    /**
     * Path where the day is a month which has an entry in the availability template
     */
    public void testGetAndSetAvailabilityCase4() throws ApplicationException, SQLException {
        // Only year, month and date are set on a calendar created at the current instant. Hour,
        // minute, second and millisecond therefore keep the current UTC time of day, giving 5 June
        // 2011, a Sunday, at that time.
        GregorianCalendar gcTmp = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
        gcTmp.set(Calendar.YEAR, 2011);
        gcTmp.set(Calendar.MONTH, 5);
        gcTmp.set(Calendar.DATE, 5);

        Timestamp tsDate = new Timestamp(gcTmp.getTimeInMillis());	
        Integer iWorkHours = Integer.valueOf(600);
        // Stores 600 seconds in the template for that date, with -1 as the first argument. No user
        // exception is set for this date here, so the value read back must come from the template.
        Admin.setAvailabilityTemplate(getDatabaseInstance(), m_cn, Integer.valueOf(-1), tsDate, iWorkHours, Integer.valueOf(0), Integer.valueOf(0));
        assertEquals("Should be the exceptional working day hours.", iWorkHours, User.getAvailability(getDatabaseInstance(), m_cn, Integer.valueOf(1000), tsDate));  

    }

    /**
     * Path where the day is a month which has an entry in the availability template, and the user has an exception 
     * entry. User availability should take precedence.
     */
    public void testGetAndSetAvailabilityCase5() throws ApplicationException, SQLException {
        // Built the same way as case 4, but for 5 June 2022, also a Sunday and a different date
        // from case 4.
        GregorianCalendar gcTmp = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
        gcTmp.set(Calendar.YEAR, 2022);
        gcTmp.set(Calendar.MONTH, 5);
        gcTmp.set(Calendar.DATE, 5);

        Timestamp tsDate = new Timestamp(gcTmp.getTimeInMillis());	
        Integer iWorkHours = Integer.valueOf(600);
        // The template gets 600 seconds and the user exception 1200 for the same date; the values
        // differ so the assertion shows which source won.
        Admin.setAvailabilityTemplate(getDatabaseInstance(), m_cn, Integer.valueOf(-1), tsDate, iWorkHours, Integer.valueOf(0), Integer.valueOf(0));

        Integer iGlobalWorkingHours = Integer.valueOf(1200);
        User.setAvailability(getDatabaseInstance(), m_cn, 1000, tsDate, iGlobalWorkingHours, Integer.valueOf(0), Integer.valueOf(0));

        // Expecting 1200 means a user exception must take precedence over a template entry for the
        // same day.
        assertEquals("Should be the exceptional working time as specified for the user.", iGlobalWorkingHours, User.getAvailability(getDatabaseInstance(), m_cn, Integer.valueOf(1000), tsDate));

    }

    /**
     * Test the validation of the parameters of the setAvailability method against the boundary conditions.
     */
    public void testSetAvailabilityParameterValidation() throws SQLException, ApplicationException {

        // The cases share user 1000 on 5 June 2004, the same user and date that
        // testGetAndSetAvailabilityCase3 writes, with 3600 seconds available and 50 for the
        // range-checked sixth argument.
        Integer iUserId = Integer.valueOf(1000);
        Timestamp tsDate = new Timestamp(new GregorianCalendar(2004, 5, 5).getTimeInMillis());	
        Integer iAvailability = Integer.valueOf(3600);
        Integer iNonAvailability = Integer.valueOf(50);
        Integer iExceptionDayType = Integer.valueOf(0);


        /* Parameter db is null. */
        try {
            // In the first cases the sixth argument is iExceptionDayType, which holds 0 and is in
            // range, so only the argument under test is invalid.
            User.setAvailability(null, m_cn, iUserId, tsDate, iAvailability, iExceptionDayType, Integer.valueOf(0));
            fail("Should raise NullPointerException for the null db parameter.");
        }
        catch (NullPointerException e) { }
        
        /* Parameter cn is null. */
        try {
            User.setAvailability(getDatabaseInstance(), null, iUserId, tsDate, iAvailability, iExceptionDayType, Integer.valueOf(0));
            fail("Should raise NullPointerException for the null cn parameter.");
        }
        catch (NullPointerException e) { }
        
        /* Parameter tsDate is null. */
        try {
            // A null date or a null availability is expected as NullPointerException, unlike the
            // IllegalArgumentException that setAllocation gives for a null day.
            User.setAvailability(getDatabaseInstance(), m_cn, iUserId, null, iAvailability, iExceptionDayType, Integer.valueOf(0));
            fail("Should raise NullPointerException for the null tsDay parameter.");
        }
        catch (NullPointerException e) { }
        
        /* Parameter iAvailability is null. */
        try {
            User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsDate, null, iExceptionDayType, Integer.valueOf(0));
            fail("Should raise NullPointerException for the null iAvailability parameter.");
        }
        catch (NullPointerException e) { }
        
        /* Parameter iNonAvailaility is null. */
        try {
            // The sixth argument is range-checked: null, -1 and 101 must each raise
            // IllegalArgumentException. 0 and 100 are passed successfully in other tests, which
            // makes them the inclusive bounds.
            User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsDate, iAvailability, null, Integer.valueOf(0));
            fail("Should raise IllegalArgumentException for the null iNonAvailaility parameter.");
        }
        catch (IllegalArgumentException e) { }
        
        /* Parameter iNonAvailaility is < 0. */
        try {
            User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsDate, iAvailability, Integer.valueOf(-1), Integer.valueOf(0));
            fail("Should raise IllegalArgumentException for the <0  iNonAvailaility parameter.");
        }
        catch (IllegalArgumentException e) { }

	/* Parameter iNonAvailaility is > 100. */
        try {
            User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsDate, iAvailability, Integer.valueOf(101), Integer.valueOf(0));
            fail("Should raise IllegalArgumentException for the >100  iNonAvailaility parameter.");
        }
        catch (IllegalArgumentException e) { }

        /* Parameter iExceptionDayType is null. */
        try {
            // A null seventh argument surfaces as NullPointerException rather than the
            // IllegalArgumentException used for the sixth.
            User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsDate, iAvailability, Integer.valueOf(0), null);
            fail("Should raise NullPointerException for the null iExceptionDayType parameter.");
        }
        catch (NullPointerException e) { }
        
        /* All parameters are correct. */
        try {
            // This valid call writes 3600 seconds with 50 for the sixth argument.
            User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsDate, iAvailability, iNonAvailability, Integer.valueOf(0));
        }
        catch (Exception e) {
		// The stack trace is printed first because fail carries only the message, not the caught
		// exception.
		e.printStackTrace();
            fail("Should not raise an exception as this is a valid action.");
        } 

    }

    /**
     * Month index 4 is May, and 1 to 7 May 2004 cover each weekday once. The expected values are
     * the Calendar constants SUNDAY (1) through SATURDAY (7), so getDayOfTheWeek must return
     * Calendar numbering.
     */
    public void testGetDayOfTheWeekCase1() throws SQLException, ApplicationException {
        /* 1st May 2004 == SATURDAY */
        assertEquals("Should be " + Calendar.SATURDAY + " as the 1st May 2004 is a Saturday", Calendar.SATURDAY, User.getDayOfTheWeek(new Timestamp(new GregorianCalendar(2004, 4, 1).getTimeInMillis())));
        /* 2nd May 2004 == SUNDAY */
        assertEquals("Should be " + Calendar.SUNDAY + " as the 2nd May 2004 is a Sunday", Calendar.SUNDAY, User.getDayOfTheWeek(new Timestamp(new GregorianCalendar(2004, 4, 2).getTimeInMillis())));
        /* 3rd May 2004 == MONDAY */
        assertEquals("Should be " + Calendar.MONDAY + " as the 3rd May 2004 is a Monday", Calendar.MONDAY, User.getDayOfTheWeek(new Timestamp(new GregorianCalendar(2004, 4, 3).getTimeInMillis())));
        /* 4th May 2004 == TUESDAY */
        assertEquals("Should be " + Calendar.TUESDAY + " as the 4th May 2004 is a Tuesday", Calendar.TUESDAY, User.getDayOfTheWeek(new Timestamp(new GregorianCalendar(2004, 4, 4).getTimeInMillis())));
        /* 5th May 2004 == WEDNESDAY */
        assertEquals("Should be " + Calendar.WEDNESDAY + " as the 5th May 2004 is a Wednesday", Calendar.WEDNESDAY, User.getDayOfTheWeek(new Timestamp(new GregorianCalendar(2004, 4, 5).getTimeInMillis())));
        /* 6th May 2004 == THURSDAY */
        assertEquals("Should be " + Calendar.THURSDAY + " as the 6th May 2004 is a Thursday", Calendar.THURSDAY, User.getDayOfTheWeek(new Timestamp(new GregorianCalendar(2004, 4, 6).getTimeInMillis())));
        /* 7st May 2004 == FRIDAY */
        assertEquals("Should be " + Calendar.FRIDAY + " as the 7st May 2004 is a Friday", Calendar.FRIDAY, User.getDayOfTheWeek(new Timestamp(new GregorianCalendar(2004, 4, 7).getTimeInMillis())));
    }

    public void testGetAllocationAsProportionOfDayCase1() throws SQLException, ApplicationException {
        // USER_ID_THREE gets an exception of 5000 seconds on 1 January 2004, with 0 for the sixth
        // argument.
        Integer iUserId = USER_ID_THREE;
        Timestamp tsDate = new Timestamp(new GregorianCalendar(2004, 0, 1).getTimeInMillis());
        Integer iAvailability = Integer.valueOf(5000);
        Integer iNonAvailability = Integer.valueOf(0);
        Integer iExceptionDayType = Integer.valueOf(0);
        Integer iAllocation = Integer.valueOf(2500);
        User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsDate, iAvailability, iNonAvailability, iExceptionDayType);

        // 2500 of 5000 seconds is half of the available time. The expected 1 << 19 = 524288 is
        // half of the 1 << 20 = 1048576 that case 3 expects for a whole day, so the proportion
        // comes back as a fraction scaled by 2^20.
        assertEquals("Should be " + 524288, Integer.valueOf((1 << 19)), User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, iUserId, tsDate, iAllocation));
    }

    public void testGetAllocationAsProportionOfDayCase2() throws SQLException, ApplicationException {
        // USER_ID_ONE's availability on 1 January 2004 is set to 0 seconds, with 100 for the sixth
        // argument.
        Integer iUserId = USER_ID_ONE;
        Timestamp tsDate = new Timestamp(new GregorianCalendar(2004, 0, 1).getTimeInMillis());
        Integer iAvailability = Integer.valueOf(0);
        Integer iNonAvailability = Integer.valueOf(100);
        Integer iExceptionDayType = Integer.valueOf(0);

        Integer iAllocation = Integer.valueOf(50000);
        User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsDate, iAvailability, iNonAvailability, iExceptionDayType);
        try {
            // 50000 seconds exceeds the 0 seconds available, so the call must raise
            // IllegalArgumentException rather than return a value.
            User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, iUserId, tsDate, iAllocation);
            fail("Should throw an illegal argument exception due to the allocation being greater than the availability.");
        } catch (IllegalArgumentException iae) { } 

    }

    public void testGetAllocationAsProportionOfDayCase3() throws SQLException, ApplicationException {
        Integer iUserId = USER_ID_THREE;
        Timestamp tsDate = new Timestamp(new GregorianCalendar(2004, 0, 1).getTimeInMillis());
        Integer iAvailability = Integer.valueOf(14000); /* Avilable for 14000 seconds on that day. */
        Integer iNonAvailability = Integer.valueOf(0);
        Integer iExceptionDayType = Integer.valueOf(0);

        /* Allocate the whole availability of the day. */
        Integer iAllocation = Integer.valueOf(14000);
        // Allocating all 14000 available seconds gives 14000 / 14000 = 1, expected as 1 << 20.
        // Cases 1 and 3 each set USER_ID_THREE's availability for this date before reading it, so
        // neither depends on which ran first.
        User.setAvailability(getDatabaseInstance(), m_cn, iUserId, tsDate, iAvailability, iNonAvailability, iExceptionDayType);

        assertEquals("Should be " + (1 << 20), Integer.valueOf((1 << 20)), User.getAllocationAsProportionOfDay(getDatabaseInstance(), m_cn, iUserId, tsDate, iAllocation));
    }

    /**
     * Test the validation of the parameters of the noAllocationOnOrAfter method against the boundary conditions.
     */
    public void testNoAllocationOnOrAfterParameterValidation() throws ApplicationException, SQLException {

        /* Pre conditions. */
        Integer iProjectPlanId = this.createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);

        /* All parms valid. */
        Integer iUserId = Integer.valueOf(1000);
        // The valid baseline uses user 1000 and 1 January 2004, against the freshly created active
        // plan "EED PP 1".
        Timestamp tsS = new Timestamp(new GregorianCalendar(2004, 0, 1).getTimeInMillis());


        // The baseline result is ignored; only the absence of an exception is checked.
        Milestone.noAllocationOnOrAfter(getDatabaseInstance(), m_cn, tsS, iUserId, iProjectPlanId);

        /* Parameter db is null. */
        try {
            // A null database instance or connection is expected to give NullPointerException.
            Milestone.noAllocationOnOrAfter(null, m_cn, tsS, iUserId, iProjectPlanId);
            fail("Shoud raise a NullPointerException as db is null.");
        }
        catch (NullPointerException npe) { }


        /* Parameter cn is null. */
        try {
            Milestone.noAllocationOnOrAfter(getDatabaseInstance(), null, tsS, iUserId, iProjectPlanId);
            fail("Shoud raise a NullPointerException as cn is null.");
        }
        catch (NullPointerException npe) { }

        /* Parameter tsS is null. */
        try {
            // A null date gives NullPointerException, while null or unknown ids give
            // IllegalArgumentException.
            Milestone.noAllocationOnOrAfter(getDatabaseInstance(), m_cn, null, iUserId, iProjectPlanId);
            fail("Shoud raise a NullPointerException as tsS is null.");
        }
        catch (NullPointerException npe) { }

        /* Parameter iUserId is null. */
        try {
            Milestone.noAllocationOnOrAfter(getDatabaseInstance(), m_cn, tsS, null, iProjectPlanId);
            fail("Shoud raise a IllegalArgumentException as iUserId is null.");
        }
        catch (IllegalArgumentException iae) { }

        /* Parameter iUserId does not exist. */
        try {
            // -2999 serves as a user id absent from the data, so the method must look the user up,
            // not only check for null.
            Milestone.noAllocationOnOrAfter(getDatabaseInstance(), m_cn, tsS, Integer.valueOf(-2999), iProjectPlanId);
            fail("Shoud raise a IllegalArgumentException as iUserId does not exist.");
        }
        catch (IllegalArgumentException iae) { }

        /* Parameter iProjectPlanId is null. */
        try {
            Milestone.noAllocationOnOrAfter(getDatabaseInstance(), m_cn, tsS, iUserId, null);
            fail("Shoud raise a IllegalArgumentException as iProjectPlanId is null.");
        }
        catch (IllegalArgumentException iae) { }

        /* Parameter iProjectPlanId does not exist. */
        try {
            // -2929 serves as a project plan id absent from the data.
            Milestone.noAllocationOnOrAfter(getDatabaseInstance(), m_cn, tsS, iUserId, Integer.valueOf(-2929));
            fail("Shoud raise a IllegalArgumentException as iProjectPlanId does not exist.");
        }
        catch (IllegalArgumentException iae) { }

    } 

    public void testNoAllocationOnOrAfterCase1() throws ApplicationException, SQLException {
        Timestamp tsS = getProjectPlanStartDate();
        // Appending the current time in milliseconds gives the plan a different name on each run,
        // unlike the fixed "EED PP 1" of the validation test.
        Integer iProjectPlanId = this.createProjectPlan("EED PP 1" + new Date().getTime(), tsS, PROJECT_PLAN_ACTIVE);

        /* All parms valid. */
        Integer iUserId = Integer.valueOf(1000);
        Integer iAllocation = Integer.valueOf(5000);    

        // The plan is created with the base start date; tsS is then reused as 1 January 2004 for
        // both the allocation and the query.
        tsS = new Timestamp(new GregorianCalendar(2004, 0, 1).getTimeInMillis());
        User.setAllocation(getDatabaseInstance(), m_cn, iUserId, tsS, iProjectPlanId, iAllocation);

        // The allocation sits exactly on the queried date, and "on or after" includes that date,
        // so the result must be false.
        assertEquals("Should be false, as there is allocation on the date.", false, Milestone.noAllocationOnOrAfter(getDatabaseInstance(), m_cn, tsS, iUserId, iProjectPlanId));
    }

    public void testNoAllocationOnOrAfterCase2() throws ApplicationException, SQLException {
        Timestamp tsS = new Timestamp(new GregorianCalendar(2004, 0, 1).getTimeInMillis());

        Timestamp tsExtendedDate = getProjectPlanStartDate();
        // The name suffix is the millisecond value of 1 January 2004 in the default time zone, and
        // the new plan starts at the base start date.
        Integer iProjectPlanId = this.createProjectPlan("EED PP 1" + tsS.getTime(), tsExtendedDate, PROJECT_PLAN_ACTIVE);

        /* All parms valid. */
        Integer iUserId = Integer.valueOf(1000);

        // Nothing is allocated to the newly created plan, so the check from 1 January 2004 for
        // user 1000 must return true.
        assertEquals("Should be true, as there is no allocation on or after the date.", true, Milestone.noAllocationOnOrAfter(getDatabaseInstance(), m_cn, tsS, iUserId, iProjectPlanId));
    }


    /**
     * Creates the test case with the given name.
     * 
     * @param name the test name.
     */	
    public Allocation(String name) {
        // Passes the test name to APIBaseTestCase; each database-specific subclass forwards its
        // name through this constructor.
        super(name);
    }


}
