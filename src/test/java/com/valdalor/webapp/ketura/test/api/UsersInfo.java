/*
 * Tests for the scheduler's UsersInfo, which must be subclassed to choose the database. Each test
 * adds project plans, milestones, issues, tasks and availability or allocation rows through the
 * API on the shared connection m_cn. It then builds a UsersInfo over a one-element list holding
 * user 1000 and asserts on allocation, availability or the alternative-project flag. When a test
 * changes a plan, it builds a new UsersInfo before querying again. One test instead checks that
 * batch event logging adds one event per date.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Tests the `UsersInfo` class.
 */
public abstract class UsersInfo extends APIBaseTestCase {

    /**
     * Built from a long literal so the whole product is long: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long MILLISECONDS_IN_A_DAY = 1000L * 60 * 60 * 24;

    /**
     * 2 × 86,400,000 = 172,800,000 ms, used to place a date two days ahead.
     */
    private static final long MILLISECONDS_IN_TWO_DAYS = 2 * MILLISECONDS_IN_A_DAY;

    /**
     * 8 × 3600 = 28,800 seconds. It matches the 8 passed to setAvailabilityAndAllocation, whose
     * allocation the tests expect back in seconds.
     */
    private static final int SECONDS_FOR_8_HOURS = 28800;

    /**
     * 3 × 3600 = 10,800 seconds, both written with setAllocation and expected back from
     * getAllocation.
     */
    private static final int SECONDS_FOR_3_HOURS = 10800;

    /**
     * Creates an instances of the test class.
     *
     * @param in_name The name of the test.
     */
    public UsersInfo(String in_name) {
        // The name is handed to the base test case unchanged.
        super(in_name);
    }

    /**
     * Checks that a project plan marked as an alternative is reported as such.
     *
     * @throws ApplicationException If an error occurs.
     * @throws SQLException         If an error occurs.
     */
    public void testUsersInfoToEnsureFixOfI8215() throws ApplicationException, SQLException {
        // Both plans share this start timestamp, which is also reused as the start and end dates
        // in the update below.
        final Timestamp l_cal = getProjectPlanStartDate();
        final Integer l_pp1Id = createProjectPlan("PP1", l_cal, PROJECT_PLAN_ACTIVE);
        final String l_ppName = ProjectPlan.getObjectName(getDatabaseInstance(), m_cn, l_pp1Id);
        final Integer l_pp2Id = createProjectPlan("PP2", l_cal, PROJECT_PLAN_ACTIVE);
        // User 1000 acts as the editing user in API calls and is the only user loaded into
        // UsersInfo.
        final Integer l_uid = 1000;

        // Mark the project plan as an alternative...
        final ArrayList l_al = new ArrayList(1);
        // UsersInfo takes a list of user ids; only user 1000 is put in it.
        l_al.add(l_uid);

        // The TRUE flag together with l_pp2Id in the later slot makes PP1 an alternative to PP2,
        // which the assertion below relies on. The name is passed twice unchanged.
        ProjectPlan.updateProjectPlan(getDatabaseInstance(), m_cn, l_uid, l_pp1Id, l_ppName, l_ppName, l_cal, l_cal,
                Boolean.FALSE, Boolean.TRUE, null, null, l_pp2Id, null);

        // The last argument is a year in cases 2 and 3; here it is null.
        final com.valdalor.webapp.ketura.api.scheduler.UsersInfo l_u = new com.valdalor.webapp.ketura.api.scheduler.UsersInfo(getDatabaseInstance(),
                m_cn, l_pp1Id, l_al, null);

        // Project one should be an alternative...
        assertTrue("We expected the project plan to be marked as an alternative", l_u.isAlternativeProject(l_pp1Id));
    }

    /**
     * Checks that a plan's allocation total is non-zero before it becomes an alternative and zero
     * afterwards, for the same user and window.
     */
    public void testUsersInfoRegardingAlternativeProjectsAndAllocation() throws ApplicationException, SQLException {
        final Timestamp l_cal = getProjectPlanStartDate();
        final Integer l_pp1Id = createProjectPlan("PP1", l_cal, PROJECT_PLAN_ACTIVE);
        final String l_ppName = ProjectPlan.getObjectName(getDatabaseInstance(), m_cn, l_pp1Id);
        final Integer l_pp2Id = createProjectPlan("PP2", l_cal, PROJECT_PLAN_ACTIVE);
        final Integer l_uid = 1000;

        // Set up allocation...
        final Timestamp l_date = getProjectPlanStartDate();
        final ArrayList l_al = new ArrayList(1);
        l_al.add(l_uid);
        // The same 8 and 3 values are applied on the same date to both plans, so the only
        // difference between the two queries below is the alternative flag.
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 3, l_date, l_uid, l_pp1Id);
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 3, l_date, l_uid, l_pp2Id);

        final com.valdalor.webapp.ketura.api.scheduler.UsersInfo u = new com.valdalor.webapp.ketura.api.scheduler.UsersInfo(getDatabaseInstance(), m_cn, l_pp1Id, l_al,
                null);

        // The window ends at the end of the day three days after the start. For a start on day D,
        // l_end is the end of day D+3.
        final GregorianCalendar l_start = DateUtils.getNewApplicationGregorianCalendar(l_cal);
        l_start.add(Calendar.DAY_OF_MONTH, 3);

        final Timestamp l_end = DateUtils.getEndOfDay(l_start);

        // The map is keyed by user id and holds Long seconds, hence the cast when reading it.
        final HashMap l_hash = u.getHashMapOfUsersToAllocationTimeInSecondsForAProject(l_cal, l_end);

        // At the moment 1 is not an alternative...
        assertTrue("Allocation should not be zero as this project is currently not an alternative.", ((Long) l_hash.get(l_uid)).longValue() != 0);

        // Make project plan one an alternative to project plan two...
        ProjectPlan.updateProjectPlan(getDatabaseInstance(), m_cn, l_uid, l_pp1Id, l_ppName, l_ppName, l_cal, l_cal,
                Boolean.FALSE, Boolean.TRUE, null, null, l_pp2Id, null);

        // A fresh instance is built after the update; the first instance, u, is not queried again.
        final com.valdalor.webapp.ketura.api.scheduler.UsersInfo u2 = new com.valdalor.webapp.ketura.api.scheduler.UsersInfo(getDatabaseInstance(), m_cn, l_pp1Id, l_al,
                null);

        final HashMap l_h = u2.getHashMapOfUsersToAllocationTimeInSecondsForAProject(l_cal, l_end);

        // Now 1 is an alternative...
        assertTrue("Allocation should be zero as this project is an alternative.", ((Long) l_h.get(l_uid)).longValue() == 0);
    }

    /**
     * Case 1:
     * createProjectPlan
     * setAvailabilityAndAllocation
     * addIssueToMilestone
     * add a task
     * createProjectPlan
     * setAllocation
     * getAllocation
     * getAllocation
     */
    public void testUsersInfoCase1() throws ApplicationException, SQLException {

        // Case 1: two plans with the same name, where a direct setAllocation on the second plan
        // must not disturb the first plan's helper-set 8 hours.
        final Timestamp l_cal = getProjectPlanStartDate();
        final Integer l_pp1Id = createProjectPlan("EED PP 1", l_cal, PROJECT_PLAN_ACTIVE);
        final Integer l_uid = 1000;

        // Set up allocation...
        final Timestamp l_date = getProjectPlanStartDate();
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 3, l_date, l_uid, l_pp1Id);

        final Integer l_ms1Id = createMilestone(l_pp1Id, "EED MS 1", true);
        final Integer l_iss1Id = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, l_uid, l_ms1Id, l_iss1Id);
        createTask(l_iss1Id, HOURS_IN_SECONDS_4, l_uid);

        // Now create another project title...
        final Integer l_pp2Id = createProjectPlan("EED PP 1", l_cal, PROJECT_PLAN_ACTIVE);
        final Integer l_ms2Id = createMilestone(l_pp2Id, "EED MS 1", true);
        final Integer l_iss2Id = createIssue();
        Milestone.addIssueToMilestone(getDatabaseInstance(), m_cn, l_uid, l_ms2Id, l_iss2Id);
        createTask(l_iss2Id, HOURS_IN_SECONDS_4, l_uid);

        // 3 hours on project two...
        User.setAllocation(getDatabaseInstance(), m_cn, l_uid, l_date, l_pp2Id, SECONDS_FOR_3_HOURS);

        final ArrayList l_al = new ArrayList(1);
        l_al.add(Integer.valueOf(1000));
        // No project id is given, yet allocations for both plans are queried below.
        final com.valdalor.webapp.ketura.api.scheduler.UsersInfo u = new com.valdalor.webapp.ketura.api.scheduler.UsersInfo(getDatabaseInstance(), m_cn, null, l_al,
                null);
        final double l_allPP1 = u.getAllocation((Integer.valueOf(1000)).intValue(), l_date, l_pp1Id);
        // The 0.02 tolerance lets the double result be compared against the whole-second constant.
        assertEquals("Should be equal to the 8 hours allocated to the project.", SECONDS_FOR_8_HOURS, l_allPP1, 0.02);
        final double l_allPP2 = u.getAllocation((Integer.valueOf(1000)).intValue(), l_date, l_pp2Id);
        assertEquals("Should be equal to the 3 hours allocated to the project.", SECONDS_FOR_3_HOURS, l_allPP2, 0.02);
    }

    /*
      * Checks that logging allocation events as a batch adds one event per date.
      */
    public void testLogEventAsBatch() throws ApplicationException, SQLException {
        // Baseline count of events up to the end of the current UTC day, so that events already in
        // the database do not affect the check.
        final int l_size = Event.getNumberOfEvents(getDatabaseInstance(), m_cn, DateUtils.getEndOfDay(DateUtils.getNewUTCGregorianCalendar()));
        final ArrayList l_al = new ArrayList(90);
        // The three dates are now, now plus one day and now plus two days.
        final Date l_date1 = new Date(System.currentTimeMillis());
        l_al.add(l_date1);
        final Date l_date2 = new Date(System.currentTimeMillis() + MILLISECONDS_IN_A_DAY);
        l_al.add(l_date2);
        final Date l_date3 = new Date(System.currentTimeMillis() + MILLISECONDS_IN_TWO_DAYS);
        l_al.add(l_date3);

        // One array holds all three dates and is logged in one call, as the allocation-modified
        // event for user 1000.
        Event.logAvailabilityAndAllocationEventsAsBatch(getDatabaseInstance(), m_cn, 1000, EventType.EVENT_USER_ALLOCATION_MODIFIED, 1000,
                l_al.toArray());

        // The count is taken again with the same cutoff, and the difference must be exactly 3, one
        // per date.
        assertEquals("The number of events should have increased.", Event.getNumberOfEvents(getDatabaseInstance(), m_cn, DateUtils.getEndOfDay(DateUtils.getNewUTCGregorianCalendar()))
                - l_size, 3);
    }

    /**
     * Case 2:
     * createProjectPlan
     * setAvailabilityAndAllocation
     * get a calendar to set the year to 2000
     * setAvailability and setAllocation for 3 hours
     * getAllocation
     * getAllocation
     */
    public void testUsersInfoCase2() throws ApplicationException, SQLException {
        // Case 2: allocations on two distant dates for the same plan, read back with the year
        // argument set to 2000.
        final Integer l_pp1Id = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        final Integer l_uid = 1000;

        // Set up allocation...
        final Timestamp l_date1 = getProjectPlanStartDate();
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 3, l_date1, l_uid, l_pp1Id);

        // set(2000, 0, 1) changes only year, month and day. The time of day stays at the moment
        // the calendar was created, in GMT.
        final GregorianCalendar l_cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
        l_cal.set(2000, 0, 1);
        final Timestamp l_date2 = new Timestamp(l_cal.getTimeInMillis());

        // Availability of 3 hours on that date, with zero for the other two values.
        User.setAvailability(getDatabaseInstance(), m_cn, l_uid, l_date2, SECONDS_FOR_3_HOURS, 0, 0);
        User.setAllocation(getDatabaseInstance(), m_cn, l_uid, l_date2, l_pp1Id, SECONDS_FOR_3_HOURS);

        final ArrayList l_al = new ArrayList(1);
        l_al.add(Integer.valueOf(1000));
        // Year 2000 is passed although the first allocation date comes from
        // getProjectPlanStartDate.
        final com.valdalor.webapp.ketura.api.scheduler.UsersInfo u = new com.valdalor.webapp.ketura.api.scheduler.UsersInfo(getDatabaseInstance(), m_cn, l_pp1Id, l_al,
                Integer.valueOf(2000));
        final double l_all1 = u.getAllocation((Integer.valueOf(1000)).intValue(), l_date1, l_pp1Id);
        assertEquals("Should be equal to the 8 hours allocated to the project.", SECONDS_FOR_8_HOURS, l_all1, 0.02);
        final double l_all2 = u.getAllocation((Integer.valueOf(1000)).intValue(), l_date2, l_pp1Id);
        assertEquals("Should be equal to the 3 hours allocated to the project.", SECONDS_FOR_3_HOURS, l_all2, 0.02);
    }

    /**
     * Case 3:
     * createProjectPlan
     * push onto an array list
     * setAvailability
     * get the year of the start date
     * UsersInfo()
     * get the availability for the time
     */
    public void testUsersInfoCase3() throws ApplicationException, SQLException {
        // Case 3: availability values written for one date must be read back unchanged through
        // getAvailability.
        final Integer l_pp1Id = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        final Timestamp l_date1 = getProjectPlanStartDate();

        final ArrayList l_al = new ArrayList(1);
        l_al.add(Integer.valueOf(1000));

        // The three values map in order to the getters checked below: 14000 to getAvailability, 50
        // to getExceptionalNonWorkAsPercentageOfDay and 1 to getExceptionalDayType.
        final Integer l_exc1 = 14000;
        final Integer l_exc2 = 50;
        final Integer l_exc3 = 1;

        User.setAvailability(getDatabaseInstance(), m_cn, 1000, l_date1, l_exc1, l_exc2, l_exc3);

        // Lets get the year from the calendar...
        final GregorianCalendar l_cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
        l_cal.setTime(l_date1);
        final Integer l_yr = l_cal.get(Calendar.YEAR);

        final com.valdalor.webapp.ketura.api.scheduler.UsersInfo u = new com.valdalor.webapp.ketura.api.scheduler.UsersInfo(getDatabaseInstance(), m_cn, l_pp1Id, l_al, l_yr);

        // Each assertion calls getAvailability again for the same user and date rather than
        // holding one result.
        assertEquals("Should be correct availability for day.", l_exc1, u.getAvailability(Integer.valueOf(1000), l_date1).getAvailability());
        assertEquals("Should be correct non availability for day.", l_exc2, (u.getAvailability(Integer.valueOf(1000), l_date1)).getExceptionalNonWorkAsPercentageOfDay());
        assertEquals("Should be correct exceptional day type  for day.", l_exc3, (u.getAvailability(Integer.valueOf(1000), l_date1)).getExceptionalDayType());
    }

    /**
     * Case 4:
     * createProjectPlan
     * setAvailabilityAndAllocation 8 *********
     * get a calendar to set the day to the 3rd
     * setAllocation 1000     *********
     * push onto an array list
     * UsersInfo()
     * get the remaining allocation
     */
    public void testUsersInfoCase4() throws ApplicationException, SQLException {
        // Case 4: remaining allocation for a plan after allocations on two dates.
        final Integer l_pp1Id = createProjectPlan("EED PP 1", getProjectPlanStartDate(), PROJECT_PLAN_ACTIVE);
        final Integer l_uid = 1000;

        // Set up allocation...
        final Timestamp l_date1 = getProjectPlanStartDate();
        setAvailabilityAndAllocation(getDatabaseInstance(), m_cn, 8, 3, l_date1, l_uid, l_pp1Id);

        final GregorianCalendar l_cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
        // 3 January 2001, keeping the current GMT time of day as in case 2.
        l_cal.set(2001, 0, 3);
        final Timestamp l_date2 = new Timestamp(l_cal.getTimeInMillis());

        // 1000 seconds, written below for user 1000 on that date.
        final Integer l_alloc1 = 1000;

        // Allocate the user 1000 seconds on 3rd Jan 2001...
        User.setAllocation(getDatabaseInstance(), m_cn, l_uid, l_date2, l_pp1Id, l_alloc1);

        final ArrayList l_al = new ArrayList(1);
        l_al.add(Integer.valueOf(1000));

        // Neither a project id nor a year is given; the plan is passed to getRemainingAllocation
        // instead.
        final com.valdalor.webapp.ketura.api.scheduler.UsersInfo u = new com.valdalor.webapp.ketura.api.scheduler.UsersInfo(getDatabaseInstance(), m_cn, null, l_al, null);

        final long l_alloc = u.getRemainingAllocation(Integer.valueOf(1000), l_pp1Id);

        // The expected value is fixed, so changes to the populated data or to the helper's amounts
        // will change the result.
        assertEquals("Should have the correct allocation remaining value.", 86400L, l_alloc);
    }
}
