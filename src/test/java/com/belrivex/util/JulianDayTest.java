/*
 * Checks JulianDay's conversions both ways: a calendar date to its day number and weekday,
 * milliseconds since the Unix epoch to a Modified Julian Date (MJD), the noon UTC change of day
 * number, and setting field 101 as an MJD.
 */
package com.belrivex.util;

import java.util.Calendar;

import junit.framework.TestCase;

public class JulianDayTest extends TestCase {

    public void testExampleDateGivesItsDayNumberAndWeekday() {
        // 4 October 1957 (the month counts from 0) was a Friday, Julian Day Number 2436116.
        JulianDay jd = new JulianDay(1957, 9, 4, 19, 26);
        assertEquals(2436116L, jd.getJDN());
        assertEquals(Calendar.FRIDAY, jd.get(Calendar.DAY_OF_WEEK));
    }

    public void testUnixEpochIsModifiedJulianDate40587() {
        assertEquals(40587.0, new JulianDay(0L).getMJD(), 0.0);
        // 18 hours is 0.75 of a day, so 40587 + 0.75 = 40587.75.
        assertEquals(40587.75, new JulianDay(18L * 3600 * 1000).getMJD(), 1e-9);
    }

    public void testJulianDayNumberChangesAtNoonUtc() {
        // 1 January 2000: before noon UTC the Julian day that began at noon the day before.
        assertEquals(2451544L, new JulianDay(2000, 0, 1, 11, 59).getJDN());
        assertEquals(2451545L, new JulianDay(2000, 0, 1, 12, 0).getJDN());
    }

    public void testSetModifiedJulianDateMovesTheInstant() {
        JulianDay jd = new JulianDay();
        jd.set(101, 40588.5);
        // MJD 40588.5 is 1.5 days past the epoch's 40587, which is 36 hours.
        assertEquals(36L * 3600 * 1000, jd.getMilliSeconds());
        jd.add(Calendar.DATE, -1);
        // Going back one calendar day lowers the MJD by exactly 1.
        assertEquals(40587.5, jd.getMJD(), 1e-9);
    }

    public void testSetOtherFieldIsRefused() {
        try {
            new JulianDay().set(100, 2451545.0);
            fail("Only field 101 (MJD) is a day count.");
        } catch (IllegalArgumentException expected) {
        }
    }
}
