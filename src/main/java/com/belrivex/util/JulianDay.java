package com.belrivex.util;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A Gregorian calendar in UTC that also gives its instant as a Julian Day
 * Number (jdn) or a Modified Julian Date (mjd).
 * <p>
 * The Julian Date counts days from noon UTC of 1 January 4713 BC (Julian
 * calendar); the Julian Day Number is its whole part. The Modified Julian Date
 * is the Julian Date less 2400000.5, so it counts days from midnight UTC of
 * 17 November 1858 and the Unix epoch (1 January 1970, 00:00 UTC) is MJD 40587.
 */
public class JulianDay extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    /**
     * Field number for {@link #set(int, double)}: the Modified Julian Date.
     */
    private static final int MJD = 101;

    private static final double MJD_OF_UNIX_EPOCH = 40587.0;
    private static final double JD_OF_MJD_ZERO = 2400000.5;
    private static final double MILLISECONDS_PER_DAY = 86400000.0;

    private String m_strDateFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Creates a JulianDay for the current time.
     */
    public JulianDay() {
        super(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Creates a JulianDay for the given time in milliseconds since the Unix epoch.
     */
    public JulianDay(long lMilliSeconds) {
        this();
        setTimeInMillis(lMilliSeconds);
    }

    /**
     * Creates a JulianDay for the given UTC date and time; the month counts from
     * 0 (January), as in {@link java.util.Calendar}.
     */
    public JulianDay(int iYear, int iMonth, int iDay, int iHour, int iMinute) {
        this();
        clear();
        set(iYear, iMonth, iDay, iHour, iMinute);
    }

    /**
     * Returns the Modified Julian Date of this instant, with the time of day as
     * the fraction.
     */
    public double getMJD() {
        return getTimeInMillis() / MILLISECONDS_PER_DAY + MJD_OF_UNIX_EPOCH;
    }

    /**
     * Returns the Julian Day Number of this instant: the whole part of its
     * Julian Date, whose days begin at noon UTC.
     */
    public long getJDN() {
        return (long) Math.floor(getMJD() + JD_OF_MJD_ZERO);
    }

    /**
     * Returns this instant in milliseconds since the Unix epoch.
     */
    public long getMilliSeconds() {
        return getTimeInMillis();
    }

    /**
     * Sets this instant from a day count; the field 101 is the Modified Julian
     * Date.
     */
    public void set(int iField, double dValue) {
        if (iField != MJD) {
            throw new IllegalArgumentException("Unknown field " + iField);
        }
        setTimeInMillis(Math.round((dValue - MJD_OF_UNIX_EPOCH) * MILLISECONDS_PER_DAY));
    }

    /**
     * Sets the {@link SimpleDateFormat} pattern that {@link #getDateTimeStr()} uses.
     */
    public void setDateFormat(String strPattern) {
        m_strDateFormat = strPattern;
    }

    /**
     * Returns this instant as a UTC date and time in the pattern given to
     * {@link #setDateFormat(String)}.
     */
    public String getDateTimeStr() {
        final SimpleDateFormat format = new SimpleDateFormat(m_strDateFormat);
        format.setTimeZone(getTimeZone());
        return format.format(getTime());
    }
}
