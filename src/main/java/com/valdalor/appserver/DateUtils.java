package com.valdalor.appserver;

import com.valdalor.application.ApplicationException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * The Date utilities class contains methods that are useful when manipulating
 * dates via {@link java.util.Date} and {@link java.util.GregorianCalendar}
 * methods. The class does not maintain a reference to the date that has been
 * passed to it.
 * 
 */
public class DateUtils
{
	/**
	 * Static and mutable; every method that uses the application zone reads its current value.
	 */
	private static TimeZone m_tzApplication;
	
	public static final boolean TIME_ZONE_APPLICATION = true;
	public static final boolean TIME_ZONE_UTC = false;

	/**
	 * Characters permitted in the pattern passed to parseDate.
	 */
	private static final char[] VALID_DATE_ONLY_FORMAT_CHARACTERS = {
		'y', 'M', 'd', '-', '/', ' ', '.'
	};

	/**
	 * Runs when the class is first loaded, before any of its methods, so m_tzApplication captures
	 * the JVM default at that moment. A later setDefaultJVMTimezoneToUTC() does not change it;
	 * only setApplicationTimeZone() does.
	 */
	static
	{
		m_tzApplication = TimeZone.getDefault();
	}

	/**
	 * Sets the default time zone of the JVM to UTC, so that dates and
	 * timestamps are rationalised to a common time zone.
	 */
	public static void setDefaultJVMTimezoneToUTC()
	{
		// Changes the default for the whole JVM, including code outside this class, and leaves the
		// application time zone as it was.
		java.util.TimeZone.setDefault(getUTCSimpleTimeZone());

	} // SetDefaultJVMTimezoneToUTC

	/**
	 * Returns a SimpleDateFormat object for the "yyyy-MM-dd" pattern using the
	 * UK Locale and the UTC time zone.
	 * 
	 */
	public static SimpleDateFormat getUTCDateSimpleDateFormat()
	{
		// Returns a new instance on each call. SimpleDateFormat keeps mutable parse state, so an
		// instance must not be shared between threads without locking.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
		sdf.setTimeZone(getUTCSimpleTimeZone());
		return sdf;
	} // GetUTCDateSimpleDateFormat

	/**
	 * Returns a SimpleDateFormat object from using the UK Locale and the
	 * application time zone.
	 * 
	 * @param sFormatPattern
	 *            The definition of the date/time format to be used by the
	 *            SimpleDateFormat object.
	 * @return A SimpleDateFormat object configured with the UK Locale and
	 *         application timezone.
	 */
	public static SimpleDateFormat getApplicationSimpleDateFormat(
		String sFormatPattern)
	{
		if (sFormatPattern == null)
		{
			throw new NullPointerException("sFormat must not be null");
		}

		return getApplicationSimpleDateFormat(sFormatPattern, Locale.UK);
	} // GetApplicationSimpleDateFormat

	/**
	 * Returns a SimpleDateFormat object from using the given Locale and the
	 * application time zone.
	 * 
	 * @param sFormatPattern
	 *            The definition of the date/time format to be used by the
	 *            SimpleDateFormat object.
	 * @param locale
	 *            The Locale object to use in the formatting.
	 * @return A SimpleDateFormat object configured with the given Locale
	 *         object and application timezone.
	 */
	public static SimpleDateFormat getApplicationSimpleDateFormat(
		String sFormatPattern, Locale locale)
	{
		if (sFormatPattern == null)
		{
			throw new NullPointerException("sFormat must not be null");
		}

		if (locale == null)
		{
			throw new NullPointerException("locale must not be null");
		}

		SimpleDateFormat sdf = new SimpleDateFormat(sFormatPattern, locale);
		sdf.setTimeZone(getApplicationTimeZone());
		return sdf;
	} // GetApplicationSimpleDateFormat

	/**
	 * Returns a SimpleDateFormat object from using the UK Locale and the
	 * UTC time zone.
	 * 
	 * @param sFormatPattern
	 *            The definition of the date/time format to be used by the
	 *            SimpleDateFormat object.
	 * @return A SimpleDateFormat object configured with the UK Locale and
	 *         UTC time zone.
	 */
	public static SimpleDateFormat getUTCSimpleDateFormat(String sFormatPattern)
	{
		if (sFormatPattern == null)
		{
			throw new NullPointerException("sFormat must not be null");
		}

		return getUTCSimpleDateFormat(sFormatPattern, Locale.UK);
	} // GetUTCSimpleDateFormat

	/**
	 * Returns a SimpleDateFormat object from using the given Locale and the
	 * UTC time zone.
	 * 
	 * @param sFormatPattern
	 *            The definition of the date/time format to be used by the
	 *            SimpleDateFormat object.
	 * @param locale
	 *            The Locale object to use in the formatting.
	 * @return A SimpleDateFormat object configured with the given Locale
	 *         object and UTC time zone.
	 */
	public static SimpleDateFormat getUTCSimpleDateFormat(String sFormatPattern,
		Locale locale)
	{
		if (sFormatPattern == null)
		{
			throw new NullPointerException("sFormat must not be null");
		}

		if (locale == null)
		{
			throw new NullPointerException("locale must not be null");
		}

		SimpleDateFormat sdf = new SimpleDateFormat(sFormatPattern, locale);
		sdf.setTimeZone(getUTCSimpleTimeZone());
		return sdf;

	} // GetUTCSimpleDateFormat

	/**
	 * Creates a new GregorianCalendar instance in the UTC time zone for an
	 * actual date. The milliseconds are set to zero.
	 * 
	 * @param iYear
	 *            The numeric year. Years BC are indicated using a negative
	 *            value, for example, year 100 BC would be entered as -100.
	 * @param iMonth
	 *            The numeric month. NB the numeric representation is 1 to 12
	 *            indicating January to December respectively.
	 * @param iDate
	 *            The numeric day of the month.
	 * @param iHourOfDay
	 *            The hour of the day (AM/ PM indicated by iHourOfDay value).
	 * @param iMinutes
	 *            The minutes past the hour.
	 * @param iSeconds
	 *            The seconds past the given minute.
	 * @return A new GregorianCalendar instance.
	 */
	public static GregorianCalendar getNewUTCGregorianCalendar(int iYear,
		int iMonth, int iDate, int iHourOfDay, int iMinutes, int iSeconds)
	{
		// Only the lower bound is checked. The calendar is lenient, so a month above 12 or an
		// out-of-range day rolls over: (2006, 13, 1) gives 1 January 2007, and day 0 gives the
		// last day of the previous month.
		if (iMonth < 1)
		{
			throw new IllegalArgumentException(
				"the iMonth can not be less than 1 (1 = January).");
		}

		GregorianCalendar gc =
			getNewUTCGregorianCalendar();
		// Calendar months are zero-based, so iMonth 1 becomes Calendar.JANUARY (0).
		gc.set(iYear, iMonth - 1, iDate, iHourOfDay, iMinutes, iSeconds);
		// The calendar starts at the current time, so without this the milliseconds would keep the
		// current clock value.
		gc.set(Calendar.MILLISECOND, 0);
		return gc;
	} // GetNewUTCGregorianCalendar

	/**
	 * Creates a new GregorianCalendar instance in the application time zone
	 * for an actual date. The milliseconds are set to zero.
	 * 
	 * @param iYear
	 *            The numeric year. Years BC are indicated using a negative
	 *            value, for example, year 100 BC would be entered as -100.
	 * @param iMonth
	 *            The numeric month. NB the numeric representation is 1 to 12
	 *            indicating January to December respectively.
	 * @param iDate
	 *            The numeric day of the month.
	 * @param iHourOfDay
	 *            The hour of the day (AM/ PM indicated by iHourOfDay value).
	 * @param iMinutes
	 *            The minutes past the hour.
	 * @param iSeconds
	 *            The seconds past the given minute.
	 * @return A new GregorianCalendar instance.
	 */
	public static GregorianCalendar getNewApplicationGregorianCalendar(
		int iYear, int iMonth, int iDate, int iHourOfDay, int iMinutes,
		int iSeconds)
	{
		if (iMonth < 1)
		{
			throw new IllegalArgumentException(
				"the iMonth can not be less than 1 (1 = January).");
		}

		GregorianCalendar gc =
			getNewApplicationGregorianCalendar();
		gc.set(iYear, iMonth - 1, iDate, iHourOfDay, iMinutes, iSeconds);
		gc.set(Calendar.MILLISECOND, 0);
		return gc;

	} // GetNewApplicationGregorianCalendar

	/**
	 * Gets a new GregorianCalendar object in the UTC time zone set to the
	 * given date.
	 * 
	 * @return Returns a new GregorianCalender instance in the UTC time zone.
	 */
	public static GregorianCalendar getNewUTCGregorianCalendar(Date dt)
	{
		GregorianCalendar gc = getNewUTCGregorianCalendar();
		gc.setTime(dt);
		return gc;
	}

	/**
	 * Gets a new GregorianCalendar object in the UTC time zone set to the
	 * time of the given timestamp.
	 * 
	 * @return Returns a new GregorianCalender instance in the UTC time zone.
	 */
	public static GregorianCalendar getNewUTCGregorianCalendar(Timestamp ts)
	{
		GregorianCalendar gc = getNewUTCGregorianCalendar();
		gc.setTimeInMillis(ts.getTime());
		return gc;
	}

	/**
	 * Gets a new GregorianCalendar object in the application time zone set to
	 * the time of the given timestamp.
	 * 
	 * @return Returns a new GregorianCalender instance in the application time
	 *         zone.
	 */
	public static GregorianCalendar getNewApplicationGregorianCalendar(
		Timestamp ts)
	{
		GregorianCalendar gc =
			getNewApplicationGregorianCalendar();
		gc.setTimeInMillis(ts.getTime());
		return gc;
	}
	
	/**
	 * Gets a new GregorianCalendar object in the UTC time zone instance and an
	 * Locale set in accord with the JRE's default.
	 * 
	 * @return Returns a new GregorianCalender instance in the UTC time zone.
	 */
	public static GregorianCalendar getNewUTCGregorianCalendar()
	{
		return new GregorianCalendar(getUTCSimpleTimeZone());
	} // GetNewUTCGregorianCalendar 

	/**
	 * Gets a new GregorianCalendar object in the application time zone and an
	 * Locale set in accord with the JRE's default.
	 * 
	 * @return Returns a new GregorianCalender instance in the application time
	 *         zone.
	 */
	public static GregorianCalendar getNewApplicationGregorianCalendar()
	{
		return new GregorianCalendar(getApplicationTimeZone());
	} // GetNewApplicationGregorianCalendar 

	/**
	 * Creates a new GregorianCalendar instance in UTC time zone for the
	 * current day at midnight.
	 * 
	 */
	public static GregorianCalendar
		getNewUTCGregorianCalendarWithClearedTime()
	{
		// This is today's date in UTC, which can differ from the application-zone date. At 08:00
		// on the 21st in UTC+10, it is still the 20th in UTC.
		GregorianCalendar gc =
			DateUtils.getNewUTCGregorianCalendar();
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc;
	} // GetNewUTCGregorianCalendarWithClearedTime

	/**
	 * Creates a new GregorianCalendar instance in the application time zone
	 * for the current day at midnight.
	 * 
	 */
	public static GregorianCalendar
		getNewApplicationGregorianCalendarWithClearedTime()
	{
		GregorianCalendar gc =
			getNewApplicationGregorianCalendar();
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc;
	} // GetNewApplicationGregorianCalendarWithClearedTime

	/**
	 * Instantiates and returns an object of class {@link SimpleTimeZone} as of
	 * zero raw offset (UTC).
	 * 
	 * @return Returns an object of class SimpleTimeZone as of zero raw offset.
	 */
	public static SimpleTimeZone getUTCSimpleTimeZone()
	{
		// Zero raw offset with no daylight-saving rules, so the offset is zero on every date.
		return new SimpleTimeZone(0, "UTC");
	} // GetUTCTimeZone

	/**
	 * Creates a copy of the ts instance and sets the milliseconds to zero. The
	 * date will be handled in the UTC time zone.
	 * 
	 * @param ts
	 *            A timestamp representing the date and time to be used in the
	 *            return value.
	 * @return A new object of class java.sql.Timestamp whose time and date
	 *         values are the same as that supplied by the method parameter ts,
	 *         but without the millisecond part of the time set; null if ts is
	 *         null.
	 */
	public static Timestamp removeMilliseconds(Timestamp ts)
	{
		Timestamp tsReturn = null;

		// A null timestamp is returned as null. Building the result from whole milliseconds also
		// drops any sub-millisecond nanoseconds.
		if (ts != null)
		{
			GregorianCalendar gc = getNewUTCGregorianCalendar();
			gc.setTime(ts);
			gc.set(Calendar.MILLISECOND, 0);
			tsReturn = new Timestamp(gc.getTimeInMillis());
		}
		else
		{
			tsReturn = ts;
		}
		return tsReturn;
	} // RemoveMilliseconds

	/**
	 * Resets the hours, minutes, seconds and milliseconds of the timestamp to
	 * zero in the UTC time zone, leaving the the month, day and year intact.
	 * 
	 * @param ts
	 *            The Timestamp instance to be modified by the action of the
	 *            method.
	 */
	public static void resetTimeElementsOfTimestamp(Timestamp ts)
	{
		// Changes ts in place. Midnight is taken in UTC, not in the application zone.
		if (ts == null)
		{
			throw new NullPointerException("ts cannot be null.");
		}

		GregorianCalendar gc = getNewUTCGregorianCalendar();
		gc.setTimeInMillis(ts.getTime());
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		ts.setTime(gc.getTimeInMillis());
	} // ResetTimeElementsOfTimestamp

	/**
	 * Determines if the date represented by the ts parameter has had its hours,
	 * minutes, seconds and milliseconds set to zero or if ts is null.
	 * 
	 * @param ts
	 *            The timestamp that is to be evaluated. May be null.
	 * @return Returns the a value indicating whether the input timestamp has
	 *         had its hours, minutes, seconds and milliseconds set to zero or
	 *         if the ts instance is null.
	 */
	public static boolean isSetToStartOfDayUTCOrNull(Timestamp ts)
	{

		if (ts == null)
		{
			return true;
		}
		return isSetToStartOfDayUTC(ts);
	} // FIsSetToStartOfDayOrNull

	/**
	 * Determines if the date represented by the ts parameter has had its hours,
	 * minutes, seconds and milliseconds set to zero.
	 * 
	 * @param ts
	 *            The timestamp that is to be evaluated. May not be null.
	 * @return True if the hour, minute, second and millisecond parts of the
	 *         Timestamp ts have had this part of their date set to zero; else
	 *         false.
	 */
	public static boolean isSetToStartOfDayUTC(Timestamp ts)
	{
		if (ts == null)
		{
			throw new NullPointerException("ts must not be null");
		}

		// getTime() holds only whole milliseconds, so nanoseconds below a millisecond are not
		// seen: 00:00:00.000000500 counts as the start of the day.
		boolean f = false;

		GregorianCalendar gc = getNewUTCGregorianCalendar();
		gc.setTimeInMillis(ts.getTime());
		if (gc.get(Calendar.HOUR_OF_DAY) == 0)
		{
			if (gc.get(Calendar.MINUTE) == 0)
			{
				if (gc.get(Calendar.SECOND) == 0)
				{
					if (gc.get(Calendar.MILLISECOND) == 0)
					{
						f = true;
					}
				}
			}
		}
		return f;
	} // FIsSetToStartOfDay

	/**
	 * Creates a new Timestamp object representing the time 9AM today in the
	 * application time zone.
	 * 
	 * @return Returns an object of class Timestamp representing the time at 9:00
	 *         AM on the current day.
	 */
	public static Timestamp getApplicationNineAMToday()
	{
		// Both the date and 09:00 are taken in the application zone.
		GregorianCalendar gc = getNewApplicationGregorianCalendar();
		gc.set(Calendar.HOUR_OF_DAY, 9);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return new Timestamp(gc.getTimeInMillis());
	} // Get9AMToday

	/**
	 * Get the timestamp representing the start of the day for the input
	 * parameter value.
	 * 
	 * @param cal
	 *            A calendar object representing the day for which midnight is
	 *            to be returned.
	 * @return The timestamp representing midnight for the date of cal.
	 */
	public static Timestamp getStartOfDay(GregorianCalendar cal)
	{
		if (cal == null)
		{
			throw new NullPointerException("cal must not be null");
		}

		// Changes the caller's calendar in place and uses that calendar's own time zone.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp ts = new Timestamp(cal.getTimeInMillis());
		ts.setNanos(0);
		return ts;
	} // StartOfDay

	/**
	 * Get the timestamp representing the end of the day for a given input
	 * parameter calendar object.
	 * 
	 * @param cal
	 *            A calendar object representing the day for which 23:59:59 is
	 *            to be returned.
	 * @return The timestamp representing 23:59:59 for the date of cal.
	 */
	public static Timestamp getEndOfDay(GregorianCalendar cal)
	{
		if (cal == null)
		{
			throw new NullPointerException("cal must not be null");
		}

		// Ends at 23:59:59.000, so a later time within the last second, such as 23:59:59.500,
		// falls after this value. This also changes cal in place.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp ts = new Timestamp(cal.getTimeInMillis());
		ts.setNanos(0);
		return ts;
	} // EndOfDay()

	/**
	 * Creates a new Timestamp instance of the current date and time.
	 * 
	 * @return A timestamp instance representing the current date and time.
	 */
	public static Timestamp getCurrentDateTimeAsTimestamp()
	{
		java.util.Date dtCurrentDateTime = new java.util.Date();
		Timestamp ts =
			new Timestamp(dtCurrentDateTime.getTime());
		return ts;
	}

	/**
	 * The {@link java.util.TimeZone} instance that is used by the
	 * application in the usual course of its duties.
	 * 
	 * @return TimeZone instance in use by the application.
	 */
	public static TimeZone getApplicationTimeZone()
	{
		return m_tzApplication;
	}

	/**
	 * Set the {@link java.util.TimeZone} instance that the application uses in
	 * the usual course of its operation.
	 * 
	 * @param tz
	 *            The TimeZone instance to be used by the system in the normal
	 *            course of its duties.
	 */
	public static void setApplicationTimeZone(TimeZone tz)
	{
		// Affects only formats and calendars created afterwards; objects already created keep the
		// zone they were given.
		m_tzApplication = tz;
	}

	/**
	 * Parses a string in the "yyyy-MM-dd HH:mm:ss.SSS" format in the UTC
	 * time zone.
	 * 
	 * @param sDate
	 *            The string being parsed for a timestamp value.
	 * @return A GregorianCalendar in the UTC time zone holding the parsed
	 *         value, or null if sDate is null or empty.
	 * @throws ApplicationException
	 *             If sDate cannot be parsed.
	 */
	public static GregorianCalendar parseUTCTimestamp(String sDate)
		throws ApplicationException
	{
		GregorianCalendar gcUTCDate = null;
		if (sDate != null && sDate.length() != 0)
		{
			// Same pattern as Constants.SIMPLE_DATE_FORMAT_PATTERN_FOR_TIMESTAMP, written out
			// again; keep the two in step.
			String sDateFormatPattern = "yyyy-MM-dd HH:mm:ss.SSS";
			java.util.Date dt = null;
			SimpleDateFormat sdfParser =
				DateUtils
					.getUTCSimpleDateFormat(sDateFormatPattern);
			// Non-lenient parsing rejects out-of-range fields such as month 13. parse(String)
			// stops at the end of the pattern and ignores trailing text, so "2006-02-20
			// 15:23:12.000 extra" still parses.
			sdfParser.setLenient(false);
			try
			{
				dt = sdfParser.parse(sDate);
			}
			catch (ParseException ex)
			{
				throw new ApplicationException(-112);
			}
			if (dt == null)
			{
				// parse(String) throws rather than returning null, so this check only backs up the
				// catch above.
				throw new ApplicationException(-112);
			}
			gcUTCDate = DateUtils.getNewUTCGregorianCalendar(dt);
		}
		return gcUTCDate;
	} // ParseUTCTimestamp

	/**
	 * Tries to parse the input date string as Date according to various
	 * patterns. Increases the likelyhood of recognition of user input in a GUI.
	 * 
	 * @param sDate
	 *            The string being parsed for a date value.
	 * @param sDateFormatPattern
	 *            The SimpleDateFormat format that describes the layout of the
	 *            date.
	 * @param locale
	 *            The locale being used for formatting.
	 * @return The Date result of parsing sDate.
	 * @throws ApplicationException
	 */
	public static GregorianCalendar parseDate(String sDate,
		String sDateFormatPattern, Locale locale) throws ApplicationException
	{
		GregorianCalendar calUTCDate = null;
		GregorianCalendar calReturn = null;

		if (sDate == null || sDate.length() == 0)
		{
			throw new IllegalArgumentException(
				"sDate must not be null or a zero length string");
		}

		if (sDateFormatPattern == null || sDateFormatPattern.length() == 0)
		{
			throw new IllegalArgumentException(
				"sDateFormatPattern must not be null or a zero length string");
		}

		// Only y, M, d and the separators "-", "/", " " and "." are allowed. A pattern with any
		// time or weekday letter is a caller error and throws IllegalArgumentException rather than
		// ApplicationException.
		if (StringUtils.containsOnly(sDateFormatPattern,
			VALID_DATE_ONLY_FORMAT_CHARACTERS))
		{
			// Patterns are tried in order and the first successful parse wins, so the caller's
			// pattern decides ambiguous input. With "MM-dd-yyyy", "01-02-2006" is 2 January,
			// before "dd-MM-yyyy" could read it as 1 February. Because "yyyy" reads the year
			// literally, "20/02/06" parses as year 6, not 2006. Trailing text is ignored, so
			// "2006-02-20 15:00" parses under "yyyy-MM-dd" with the time dropped.
			final String sPatterns[] =
			{ sDateFormatPattern, "yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy",
				"d/MM/yyyy", "d-MM-yyyy", "d-MMM-yyyy", "dd-MMM-yyyy",
				"yyyy/MM/dd", "yyyy/MM/d", "yyyy-MM-dd", "yyyy-MM-d",
				"yyyy-MMM-dd", "yyyy-MMM-d", "yyyy/MMM/dd", "yyyy/MMM/d",
				"dd MMMM yyyy", "d MMMM yyyy", "dd MMM yyyy", "d MMM yyyy"
			};

			for (int i = 0; i < sPatterns.length; ++i)
			{
				Date dtUTC;
				SimpleDateFormat dateParser =
					DateUtils
						.getUTCSimpleDateFormat(sPatterns[i], locale);
				// Non-lenient, so "31/02/2006" fails instead of rolling over to 3 March.
				dateParser.setLenient(false);
				boolean fParsed = true;
				try
				{
					dtUTC = dateParser.parse(sDate);
					// The result is midnight UTC of the parsed date; the locale only affects how
					// month names are read.
					calUTCDate = DateUtils
						.getNewUTCGregorianCalendar(dtUTC);
				}
				catch (Exception ex)
				{
					fParsed = false;
				}
				if (fParsed)
				{
					break;
				}
			}
		}
		else
		{
			throw new IllegalArgumentException(
				"sDateFormatPattern must only contain date related letters.");
		}

		if (calUTCDate == null)
		{
			// Reached when no pattern parsed the input.
			throw new ApplicationException(-112);
		}
		else
		{
			calReturn = calUTCDate;
		}

		return calReturn;
	} // ParseDate()

	/**
	 * Tries to parse the input time string according to various patterns
	 * on the date of calDate. Increases the likelyhood of recognition of
	 * user input in a GUI.
	 * 
	 * @param calDate
	 *            A GregorianCalendar object whose date is combined with the
	 *            time.
	 * @param sTime
	 *            The string being parsed for a time value.
	 * @param fApplicationTimeZone
	 *            Whether to parse the time using the application timezone or
	 *            the UTC timezone.
	 * @return A GregorianCalendar containing the date and parsed time
	 *         in UTC, if sTime is a valid time.
	 * @throws ApplicationException
	 */
	public static GregorianCalendar parseTime(GregorianCalendar calDate,
		String sTime, boolean fApplicationTimeZone) throws ApplicationException
	{
		GregorianCalendar calReturn = null;

		// calDate is not checked; a null calDate throws NullPointerException on first use.
		if (sTime == null)
		{
			throw new IllegalArgumentException("sTime is null");
		}

		// The date part comes from calDate's fields in calDate's own time zone, padded to two
		// digits, so 5 March 2006 with "09:00" gives "2006-03-05 09:00". That text is then read in
		// UTC or the application zone.
		String sDate = String.valueOf(calDate.get(Calendar.DAY_OF_MONTH));
		if (sDate.length() == 1)
		{
			sDate = "0" + sDate;
		}
		String sMonth = String.valueOf(calDate.get(Calendar.MONTH) + 1);
		if (sMonth.length() == 1)
		{
			sMonth = "0" + sMonth;
		}
		String sYear = String.valueOf(calDate.get(Calendar.YEAR));
		sDate = sYear + "-" + sMonth + "-" + sDate + " " + sTime;
		// Longer time patterns come before their prefixes because trailing text is ignored. If
		// "14:30:45" were tried with "HH:mm" first, it would lose the seconds. "9am" matches
		// "KKa", where K is the 0-11 hour.
		final String sPatterns[] =
		{
			"yyyy-MM-dd KKa", "yyyy-MM-dd Ka", "yyyy-MM-dd hh:mma", "yyyy-MM-dd hha",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd HH"
		};
		SimpleDateFormat[] datesdf = new SimpleDateFormat[sPatterns.length];

		for (int i = 0; i < sPatterns.length; i++)
		{
			datesdf[i] = !fApplicationTimeZone ? DateUtils.getUTCSimpleDateFormat(sPatterns[i])
				: DateUtils.getApplicationSimpleDateFormat(sPatterns[i]);
		}

		Date dt = null;
		for (int i = 0; i < datesdf.length; ++i)
		{
			SimpleDateFormat dateParser = datesdf[i];
			dateParser.setLenient(false);
			boolean fParsed = true;
			try
			{
				dt = dateParser.parse(sDate);
			}
			catch (Exception ex)
			{
				fParsed = false;
			}
			if (fParsed)
			{
				break;
			}
		}

		// dt is only ever set by a successful parse, so null here means every pattern failed.
		if (dt == null)
		{
			throw new ApplicationException(-108);
		}
		else
		{
			// Always returned as a UTC calendar, while the instant stays the one parsed. With an
			// application zone of UTC+2, "09:00" shows as 07:00 in the returned fields.
			calReturn = DateUtils.getNewUTCGregorianCalendar(dt);
		}

		return calReturn;
	} // ParseTime()

	/**
	 * Returns a SimpleDateFormat object in the application time zone for the
	 * given pattern, with each '-' in the pattern replaced by the given
	 * separator.
	 * 
	 * @return SimpleDateFormat object for the adjusted pattern and the given
	 *         Locale.
	 */
	public static SimpleDateFormat getSystemLongDateFormatInApplicationTimeZone(
		String sDateFormatPattern, String sSeparator, Locale locale)
	{
		// replaceAll treats the separator as a replacement string, in which "$" and "\" are
		// special. For example, "dd-MM-yyyy" with "/" gives "dd/MM/yyyy". A null pattern throws
		// NullPointerException.
		return getApplicationSimpleDateFormat(sDateFormatPattern.replaceAll("-",
			sSeparator), locale);
	} // GetSystemLongDateFormatInApplicationTimeZone()

} // End of class DateUtils
