package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.WorkJournal;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/* A class providing static methods and embedded classes relating to the verification of values extracted from supplied HTTP request parameters. */
public class ValueVerifier extends com.valdalor.appserver.http.request.ValueVerifier {

	/**
	 * The longest predefined token, latestentries, has 13 characters, well within this limit.
	 */
	private static final int DATE_RANGE_CONTROL_DURATION_MAXIMUM_LENGTH = 24; /* The maximum permitted length for a duration parameter as represented by a HTML control, e.g. ktFilterDuration. */
	
	private static final int WORK_VALUE_MAXIMUM_LENGTH = 64; /* The maximum permitted length for a string representation of a work value. */

	
	
	
	/** Parses the original parameter value, as represented by the HTML control <code>name="ktOrig&lt;parameter name&gt;"</code>, as a currency amount.
	 */
	public static Long parseOriginalParameterValueAsCurrency(final HttpServletRequest request, final String name, final boolean blnAllowNull, final boolean blnAllowEmpty, final char cGroupingSeparator, final char cDecimalSeparator, final boolean blnUseExtendedRate) throws ApplicationException
	{
		// The value is read from the control whose name carries the ktOrig prefix, and that
		// prefixed name is what appears in any error.
		return parseParameterValueAsCurrency(request, "ktOrig" + name, blnAllowNull, blnAllowEmpty, cGroupingSeparator, cDecimalSeparator, blnUseExtendedRate);
	}

	
	
	
	
	/** Parses the parameter value, as represented by the HTML control <code>name="&lt;parameter name&gt;"</code>, as a currency amount.
	 * The permitted range is from the currency represented by <code>0</code> to the currency represented by <code>21,474,836</code>.
	 */
	public static Long parseParameterValueAsCurrency(final HttpServletRequest request, final String name, final boolean blnAllowNull, final boolean blnAllowEmpty, final char cGroupingSeparator, final char cDecimalSeparator, final boolean blnUseExtendedRate) throws ApplicationException
	{
		// The bounds are given in the long currency representation and converted with the same
		// extended-rate setting that converts the result back below.
		final Double dblResult[] = parseParameterValuesAsDoublesWithinRange(request, name, blnAllowNull, blnAllowEmpty,
				XMLGeneratorUtils.getCurrencyFromLongRepresentation(0L, blnUseExtendedRate),
				XMLGeneratorUtils.getCurrencyFromLongRepresentation(21474836L, blnUseExtendedRate),
				cGroupingSeparator, cDecimalSeparator);
		
		/* If a value was parsed, convert it to its long integer representation. */
		
		if (dblResult == null) {
			return null;
		} else {
			// Only the first parsed value is converted and returned.
			return (Long.valueOf(XMLGeneratorUtils.getLongRepresentationOfCurrency(dblResult[0].doubleValue(), blnUseExtendedRate)));
		}
		
	}


	
	
	
	
	/** Parses the original parameter values, as represented by the HTML control <code>name="ktOrig&lt;parameter name&gt;"</code>, as work values.
	 * An exception will be thrown if a value is invalid.
	 */
	public static Long[] parseOriginalParameterValuesAsWorkValues(final IDatabase db, final Connection cn, final HttpServletRequest request, final String name, final boolean blnAllowNull, final boolean blnAllowEmpty, final char cGroupingSeparator) throws ApplicationException, SQLException
	{
		// Passes the prefixed name, so error messages name the ktOrig control.
		return parseParameterValuesAsWorkValues(db, cn, request, "ktOrig" + name, blnAllowNull, blnAllowEmpty, cGroupingSeparator);
	}
	
	
	
	
	
	/** Parses the parameter values, as represented by the HTML control <code>name="&lt;parameter name&gt;"</code>, as work values.
	 */
	public static Long[] parseParameterValuesAsWorkValues(final IDatabase db, final Connection cn, final HttpServletRequest req, final String sParameterName, final boolean blnAllowNull, final boolean blnAllowEmpty, final char cGroupingSeparator) throws ApplicationException, SQLException
	{
		// Passing the full int range leaves only parseWorkValue's own limits in force.
		return parseParameterValuesAsWorkValuesWithinRangeHelper(db, cn, req.getParameterValues(sParameterName), sParameterName, blnAllowNull, blnAllowEmpty, Integer.MIN_VALUE, Integer.MAX_VALUE, cGroupingSeparator);
	}
	
	
	
	
	
	/** Parses the parameter value, as represented by the HTML control <code>name="&lt;parameter name&gt;"</code>, as a work value.
	 */
	public static Long parseParameterValueAsWorkValue(final IDatabase db, final Connection cn, final HttpServletRequest request, final String name, final boolean blnAllowNull, final boolean blnAllowEmpty, final char cGroupingSeparator) throws ApplicationException, SQLException
	{
		// Every submitted value is still parsed and validated, so a bad later value throws even
		// though only the first is returned.
		final Long lngResult[] = parseParameterValuesAsWorkValues(db, cn, request, name, blnAllowNull, blnAllowEmpty, cGroupingSeparator);
		if (lngResult == null) {
			return null;
		} else {
			// This element is itself null when the first submitted entry was empty.
			return lngResult[0];
		}
	}
	
	
	
	
	
	/** Parses the parameter value, as represented by the HTML control <code>name="&lt;parameter name&gt;"</code>, as a work value.
	 * An exception will be thrown if the value is invalid, too long, or not within the specified range.
	 */
	public static Long parseParameterValueAsWorkValueWithinRange(final IDatabase db, final Connection cn, final HttpServletRequest request, final String name, final boolean blnAllowNull, final boolean blnAllowEmpty, final char cGroupingSeparator, int iMinValueInSeconds, int iMaxValueInSeconds) throws ApplicationException, SQLException
	{
		final Long lngResult[] = parseParameterValuesAsWorkValuesWithinRangeHelper(db, cn, request.getParameterValues(name), name, blnAllowNull, blnAllowEmpty, iMinValueInSeconds, iMaxValueInSeconds, cGroupingSeparator);
		if (lngResult == null) {
			return null;
		} else {
			return lngResult[0];
		}
	}
	
	
	
	
	
	/** Parses the original parameter value, as represented by the HTML control <code>name="ktOrig&lt;parameter name&gt;"</code>, as a work value.
	 * An exception will be thrown if the value is invalid, too long, or not within the specified range.
	 */
	public static Long parseOriginalParameterValueAsWorkValueWithinRange(final IDatabase db, final Connection cn, final HttpServletRequest request, final String name, final boolean blnAllowNull, final boolean blnAllowEmpty, final char cGroupingSeparator, int iMinValueInSeconds, int iMaxValueInSeconds) throws ApplicationException, SQLException
	{
		final Long lngResult[] = parseParameterValuesAsWorkValuesWithinRangeHelper(db, cn, request.getParameterValues("ktOrig" + name), "ktOrig" + name, blnAllowNull, blnAllowEmpty, iMinValueInSeconds, iMaxValueInSeconds, cGroupingSeparator);
		if (lngResult == null) {
			return null;
		} else {
			return lngResult[0];
		}
	}
	
	
	
	
	/** Parses the original parameter value, as represented by the HTML control <code>name="ktOrig&lt;parameter name&gt;"</code>, as a work value.
	 * An exception will be thrown if the value is invalid.
	 */
	public static Long parseOriginalParameterValueAsWorkValue(final IDatabase db, final Connection cn, final HttpServletRequest request, final String name, final boolean blnAllowNull, final boolean blnAllowEmpty, final char cGroupingSeparator) throws ApplicationException, SQLException
	{
		final Long lngResult[] = parseOriginalParameterValuesAsWorkValues(db, cn, request, name, blnAllowNull, blnAllowEmpty, cGroupingSeparator);
		if (lngResult == null) {
			return null;
		} else {
			return lngResult[0];
		}
	}
	
		
	
	
	/** Verifies the array of parameter values and parses each as a work value in seconds. 
	 * An exception will be thrown if a value is invalid, too long, or not within the specified range.
	 */
	public static Long[] parseParameterValuesAsWorkValuesWithinRangeHelper(final IDatabase db, final Connection cn, final String sValues[], final String sParameterName, final boolean blnAllowNull, final boolean blnAllowEmpty, int iMinValueInSeconds, int iMaxValueInSeconds, final char cGroupingSeparator) throws ApplicationException, SQLException {
		
		// Checked before anything else, so an inverted range fails even when the parameter is
		// absent.
		if (iMinValueInSeconds > iMaxValueInSeconds) {
			throw new IllegalArgumentException("iMinValueInSeconds must not be greater than iMaxValueInSeconds");
		}
		
		// A true result makes the whole parameter yield null, which the single-value wrappers pass
		// straight on.
		if (shouldStopVerifiying(sValues, sParameterName, blnAllowEmpty)) {
			return null;
		}
	
		/* Check to make sure the value represents a valid work value. */
		
		final Long retVal[] = new Long[sValues.length];
		
		for (int i = 0; i < sValues.length; i++) {
			checkNullAndEmptyStringState(sParameterName, sValues[i], blnAllowNull, blnAllowEmpty);
			// An empty entry that passes the check above becomes a null element, so the result
			// keeps one slot per submitted value, in submission order.
			if (sValues[i].length() == 0) {
				retVal[i] = null;
				continue;
			}
			// Grouping separators are removed before the length check and the parse, so "1,234"
			// with ',' as separator becomes "1234" and parseWorkValue never sees them.
			final String sStrippedValue = StringUtils.replace(sValues[i], String.valueOf(cGroupingSeparator), ""); /* Strip any grouping separators from the value. */
			// The 64-character limit applies after separators are stripped and surrounding
			// whitespace is ignored.
			if (sStrippedValue != null && sStrippedValue.trim().length() > WORK_VALUE_MAXIMUM_LENGTH) {
				throw new ApplicationException(-113, "Parameter \"" + sParameterName + "\" has one or more values greater than maximum permitted length for a work value.");
			}
			final long lngTempVal = parseWorkValue(db, cn, sStrippedValue);
			// Bounds are inclusive. The first value outside them aborts the whole call, so no
			// partial array is ever returned.
			if (lngTempVal >= iMinValueInSeconds && lngTempVal <= iMaxValueInSeconds) {
				retVal[i] = lngTempVal;
			} else {
				throw new ApplicationException(-115, "Parameter \"" + sParameterName + "\" has one or more values that are not within the permitted range.");
			}
		}
		
		return retVal;
		
	}
	
	
	
	
	/** Returns true, if the given date is set to midnight in the UTC timezone. */
	static boolean isDateSetToMidnightInTheUTCTimezone(final Date date) {
		// Only hours, minutes and seconds are checked; milliseconds are ignored.
		final GregorianCalendar calDate = DateUtils.getNewUTCGregorianCalendar();
		calDate.setTime(date);
		return (calDate.get(GregorianCalendar.HOUR_OF_DAY) == 0 &&
				calDate.get(GregorianCalendar.MINUTE) == 0 &&
				calDate.get(GregorianCalendar.SECOND) == 0);
	}

	
	
	
	/** Returns true, if the given date is set to one second to midnight in the UTC timezone. */
	static boolean isDateSetToOneSecondToMidnightInTheUTCTimezone(final Date date) {
		// As above, milliseconds are not checked.
		final GregorianCalendar calDate = DateUtils.getNewUTCGregorianCalendar();
		calDate.setTime(date);
		return (calDate.get(GregorianCalendar.HOUR_OF_DAY) == 23 &&
				calDate.get(GregorianCalendar.MINUTE) == 59 &&
				calDate.get(GregorianCalendar.SECOND) == 59);
	}

	
	
	
	/** Parses the parameters corresponding to the HTML controls <code>name="ktFilterDuration"</code>, <code>ktFilterFromDate</code> and <code>ktFilterToDate</code> as a date range.
	 * If the request contains <code>ktButtonShow</code>, the range is treated as custom. A duration of <code>latestentries</code> is resolved from the database, and the other
	 * predefined durations are calculated from the current date in the application timezone.
	 * @param db the reference to the global database object.
	 * @param cn the database connection to use wherever database access is required.
	 * @param req the HTTP request from which parameter values are to be parsed.
	 * @param context the servlet context of the servlet in which the call was made.
	 * @param sDefaultDuration the default duration to use for the dates if a parameter called <code>ktFilterDuration</code> does not exist inside the request.
	 * @param dtDefaultFromDate the default duration from date to use if a parameter called <code>ktFilterFromDate</code> does not exist inside the request.
	 * @param dtDefaultToDate the default duration to date to use if a parameter called <code>ktFilterToDate</code> does not exist inside the request.
	 * @param iDefaultUserId the default user ID to use for the date parsing, if a parameter called <code>UserId</code> does not exist inside the request, and the <code>ktFilterDuration</code> is set to "latestentries".
	 * @return an embedded <code>ValueVerifier.DateRange</code> object describing the date range parsed from the method parameters or the default subsititutes.
	 */
	public static DateRange parseParameterDateRangeControl(final IDatabase db, final Connection cn, final HttpServletRequest req, final ServletContext context, final String sDefaultDuration, final Date dtDefaultFromDate, final Date dtDefaultToDate, final Integer iDefaultUserId) throws ApplicationException, SQLException
	{
		/* Invoke the variant of this method that includes a suffix to append to filter control names. */
		return parseParameterDateRangeControl(db, cn, req, context, sDefaultDuration, dtDefaultFromDate, dtDefaultToDate, iDefaultUserId, null); 
	}
	
	
	
	
	/** Variant of <code>parseParameterDateRangeControl</code> that appends the given suffix to the HTML form control names. */
	public static DateRange parseParameterDateRangeControl(final IDatabase db, final Connection cn, final HttpServletRequest req, final ServletContext context, final String sDefaultDuration, final Date dtDefaultFromDate, final Date dtDefaultToDate, final Integer iDefaultUserId, String sControlNameSuffix) throws ApplicationException, SQLException
	{
		
		String sFilterDuration = null;
		// A null suffix is treated as empty, so the unsuffixed control names are used.
		String sControlSuffix = sControlNameSuffix == null ? "" : sControlNameSuffix;
		
		/* If the HTML parameter "ktFilterDuration" does not exist, set the date range type to the default. */

		sFilterDuration = parseParameterValueAsString(req, "ktFilterDuration" + sControlSuffix, DATE_RANGE_CONTROL_DURATION_MAXIMUM_LENGTH, false, false);
		
		
		/* If the user has clicked Show after changing the duration, this parameter should be set to custom. */
			
		if (doesParameterExist(req, "ktButtonShow")) {
			sFilterDuration = DateRange.RANGE_TYPE_CUSTOM;
		} else {
			if (sFilterDuration == null) {
				// Reached only when there is neither a Show click nor a duration parameter.
				sFilterDuration = sDefaultDuration == null ? DateRange.RANGE_TYPE_DEFAULT : sDefaultDuration;
			}
		}
		
		/* If the range type is custom, look for ktFilterFromDate and ktFilterToDate in the request. Otherwise, the date range may be one of: "thisyear", "lastyear", "thismonth", "lastmonth", "thisweek",
		 * "today", or "yesterday", in which case the date range can be calculated locally according to server time, or "latestentries", in which case the date range can be calculated in the database.
		 */
		Date dtFrom, dtTo;
		
		// sFilterDuration is never null here: every path above assigns a non-null value when the
		// parameter is absent.
		if (sFilterDuration.equals(DateRange.RANGE_TYPE_CUSTOM)) {
			
			final Locale loc = Localization.getPreferredSupportedLocaleFromRequest(context, req);
			
			final GregorianCalendar calFrom = parseParameterValueAsDate(req, "ktFilterFromDate" + sControlSuffix, false, false, Admin.getSystemLongDateFormatAsString(db, cn), loc);	
			dtFrom = calFrom == null ? dtDefaultFromDate : calFrom.getTime();
			
			final GregorianCalendar calTo = parseParameterValueAsDate(req, "ktFilterToDate" + sControlSuffix, false, false, Admin.getSystemLongDateFormatAsString(db, cn), loc);
			// Only the to date is moved to the end of its day; the from date is used as parsed,
			// and DateRange asserts it is at UTC midnight. Defaults are used as given, so they
			// must already follow the same rule.
			dtTo = calTo == null ? dtDefaultToDate : new Date(DateUtils.getEndOfDay(calTo).getTime());

			if (dtFrom == null || dtTo == null) {
				// With either date missing, the method falls past the latest-entries branch to the
				// predefined-period calculation at the end, using the default duration; custom
				// there is treated as today.
				sFilterDuration = sDefaultDuration == null ? DateRange.RANGE_TYPE_DEFAULT : sDefaultDuration;
			} else {
				/* Reorder the dates if necessary. */
				if (dtFrom.after(dtTo)) {
					return new DateRange(dtTo, dtFrom, sFilterDuration);
				} else {
					return new DateRange(dtFrom, dtTo, sFilterDuration);
				}
			}

		} else if (sFilterDuration.equals(DateRange.RANGE_TYPE_LATEST_ENTRIES)) {
			
			// UserId is read without the control suffix and parsed with the system digit grouping
			// separator; a submitted UserId takes precedence over iDefaultUserId.
			final Integer iUserId = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsInteger(req, "UserId", false, false, Admin.getDigitGroupingSeparator(db, cn));
			
			final Integer iValidUserId = iUserId != null ? iUserId : iDefaultUserId;
			if (iValidUserId == null) {
				throw new ApplicationException(-105, "No UserId parameter was present, and no default UserId was specified in the method call.");
			} else {
				/* For the "latest entries" period, only the UserId parameter is relevant; the to and from dates are queried from the database. */
				dtTo = new Date(WorkJournal.getToDateTimeForLatestEntriesPeriod(db, cn, iValidUserId).getTime());
				dtFrom = new Date(WorkJournal.getFromDateTimeForLatestEntriesPeriod(db, cn, iValidUserId).getTime());
				
				return new DateRange(dtFrom, dtTo, sFilterDuration);
			}
		}
		

		/* This date range is specified by one of the tokens thisyear, thismonth, lastmonth, thisweek, lastweek, today, yesterday, or alltime. */

		final GregorianCalendar dtNow = DateUtils.getNewApplicationGregorianCalendarWithClearedTime(); /* Get calendar for current time. */
		// The current date is taken in the application timezone, but only its year, month and day
		// are passed on and rebuilt in UTC, so periods follow the application's calendar day while
		// the bounds are UTC midnight and 23:59:59. Calendar.MONTH is 0-based, matching iMonth.
		dtFrom = new Date(getFromDateForTimePeriod(sFilterDuration, dtNow.get(Calendar.YEAR), dtNow.get(Calendar.MONTH), dtNow.get(Calendar.DAY_OF_MONTH)).getTime());
		dtTo = new Date(getToDateForTimePeriod(sFilterDuration, dtNow.get(Calendar.YEAR), dtNow.get(Calendar.MONTH), dtNow.get(Calendar.DAY_OF_MONTH)).getTime());

		return new DateRange(dtFrom, dtTo, sFilterDuration);
		
	}

	
	
	
	/** Retrieves a date range using the named properties, "ktFilterDuration", "ktFilterFromDate" and "ktFilterToDate" and the current location, verifies them using the <code>parseParameterDateRangeControl</code> method, 
	 * and then updates the properties with the validated values. If the duration is different, or either, or both, of the start and end dates have changed, the properties are updated.
	 */
	public static DateRange parseParameterDateRangeControlUsingAndUpdatingUserProperties(final IDatabase db, final Connection cn, final HttpServletRequest req, final ServletContext context)  throws ApplicationException, SQLException {
		return parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, cn, req, context, RequestUtilities.getLocation(req));
	}

	
	
	/** Variant that uses the specified location and no control name suffix. */
	public static DateRange parseParameterDateRangeControlUsingAndUpdatingUserProperties(final IDatabase db, final Connection cn, final HttpServletRequest req, final ServletContext context, String sLocation) throws ApplicationException, SQLException {
		return parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, cn, req, context, sLocation, null);
	}
	
	
	
	
	/** Retrieves a date range using the named properties, "ktFilterDuration", "ktFilterFromDate" and "ktFilterToDate" and the location specified as a method parameter, verifies them using the <code>parseParameterDateRangeControl</code> method, 
	 * and then updates the properties with the validated values. If the duration is different, or either, or both, of the start and end dates have changed, the properties are updated.
	 */
	public static DateRange parseParameterDateRangeControlUsingAndUpdatingUserProperties(final IDatabase db, final Connection cn, final HttpServletRequest req, final ServletContext context, String sLocation, String sControlNameSuffix) throws ApplicationException, SQLException {
		
		String sControlSuffix = sControlNameSuffix == null ? "" : sControlNameSuffix;
		final String sDuration = User.getUserProperty(req, "ktFilterDuration" + sControlSuffix, null, sLocation);
		Date dtFromDate = User.getUserPropertyAsDate(req, "ktFilterFromDate" + sControlSuffix, null, sLocation);
		Date dtToDate = User.getUserPropertyAsDate(req, "ktFilterToDate" + sControlSuffix, null, sLocation);
		
		if (dtToDate != null) {
			// The stored to date is moved to 23:59:59 UTC on its day, both because DateRange
			// asserts that time and so the comparison below matches an unchanged range instead of
			// rewriting the property.
			dtToDate = DateUtils.getEndOfDay(DateUtils.getNewUTCGregorianCalendar(dtToDate));
		}
		
		// The stored UserId property is the default for the latest-entries range when the request
		// carries no UserId.
		final DateRange dtDateRange = parseParameterDateRangeControl(db, cn, req, context, sDuration, dtFromDate, dtToDate, com.valdalor.webapp.ketura.api.Utils.getInteger(User.getUserProperty(req, "UserId", null, sLocation)), sControlNameSuffix);
		
		// Properties are written only when the parsed value differs; an absent property is null
		// and always differs, so it is written on first use.
		if (!dtDateRange.getRangeType().equals(sDuration)) {
			User.setUserProperty(req, "ktFilterDuration" + sControlSuffix, dtDateRange.getRangeType(), sLocation, false);
		}
		// Date.equals(null) is false, so an absent from date property is always stored.
		if (!dtDateRange.getUTCFromAsDate().equals(dtFromDate)) {
			User.setUserPropertyAsDate(db, cn, req, "ktFilterFromDate" + sControlSuffix, dtDateRange.getUTCFromAsDate(), sLocation);
		}
		if (!dtDateRange.getUTCToAsDate().equals(dtToDate)) {
			User.setUserPropertyAsDate(db, cn, req, "ktFilterToDate" + sControlSuffix, dtDateRange.getUTCToAsDate(), sLocation);
		}
		
		return dtDateRange;
		
	}
	
	
	
	
	/** Calculates the first date that satisfies the conditions of a specified date range, starting from the specified date and adjusting as necessary.
	 * @param sDurationOption the date range to use, which must be one of: <code>thisyear, lastyear, thismonth, lastmonth, thisweek, lastweek, today, yesterday, alltime</code>; <code>custom</code> is treated as <code>today</code>.
	 * @param iYear the <i>calendar year</i> in which the specified start date lies.
	 * @param iMonth the <i>calendar month</i> in which the specified start date lies; note that this is in the range <code>0 .. 11</code>.
	 * @param iDayOfMonth the <i>calendar day of the month</i> in which the specified start date lies.
	 * <p>
	 * The date range codes are defined thus:
	 * <ul>
	 * <li><b>thisyear</b> produces a value that represents January 1st in the applicable year at 00:00 in UTC
	 * <li><b>lastyear</b> produces a value that represents January 1st in the year before the applicable year at 00:00 in UTC
	 * <li><b>thismonth</b> produces a value that represents the first day in the month that contains the applicable day at 00:00 in UTC
	 * <li><b>lastmonth</b> produces a value that represents the first day in the month prior to the one that contains the applicable day at 00:00 in UTC
	 * <li><b>thisweek</b> produces a value that represents the first day (Sunday) of the week containing the applicable day
	 * <li><b>lastweek</b> produces a value that represents the first day of the week that precedes the week in which the applicable day lies
	 * <li><b>today</b> produces a value that represents the applicable day at 00:00 in UTC
	 * <li><b>yesterday</b> produces a value that represents the day before the applicable day at 00:00 in UTC
	 * <li><b>alltime</b> produces a value of January 1st in the year 2001 at 00:00 in UTC
	 * </ul>
	 * </p>
	 */
	public static Timestamp getFromDateForTimePeriod(final String sDurationOption, final int iYear, final int iMonth, final int iDayOfMonth) throws ApplicationException {

		if (sDurationOption == null || sDurationOption.length() == 0) {
			throw new NullPointerException("sDurationOption must not be null or an empty string.");
		}
		
		// The 0-based iMonth is passed as iMonth + 1, the same conversion used when DateRange
		// rebuilds calendars; e.g. March arrives as 2 and is passed as 3.
		final GregorianCalendar calDT = DateUtils.getNewUTCGregorianCalendar(iYear, iMonth + 1, iDayOfMonth, 0, 0, 0);
		// Fixing the first day of the week to Sunday keeps the week ranges independent of the
		// default locale, which otherwise decides where a GregorianCalendar week begins.
		calDT.setFirstDayOfWeek(Calendar.SUNDAY);
		
		if (sDurationOption.equals(DateRange.RANGE_TYPE_THIS_YEAR)){ 		
			// getMinimum gives January (0) and day 1; the month is set before the day.
			calDT.set(Calendar.MONTH, calDT.getMinimum(Calendar.MONTH));
			calDT.set(Calendar.DAY_OF_MONTH, calDT.getMinimum(Calendar.DAY_OF_MONTH));
			return DateUtils.getStartOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_LAST_YEAR)) {
			// The year is stepped back first, then the date moves to January 1st of that year.
			calDT.add(GregorianCalendar.YEAR, -1);
			calDT.set(Calendar.MONTH, calDT.getMinimum(Calendar.MONTH));
			calDT.set(Calendar.DAY_OF_MONTH, calDT.getMinimum(Calendar.DAY_OF_MONTH));
			return DateUtils.getStartOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_THIS_MONTH)) {
			calDT.set(Calendar.DAY_OF_MONTH, calDT.getMinimum(Calendar.DAY_OF_MONTH));
			return DateUtils.getStartOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_LAST_MONTH)) {
			// Stepping back a month from the 31st clamps to the last day of the shorter month,
			// which is harmless because the day is set to 1 straight after.
			calDT.add(GregorianCalendar.MONTH, -1);
			calDT.set(Calendar.DAY_OF_MONTH, calDT.getMinimum(Calendar.DAY_OF_MONTH));
			return DateUtils.getStartOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_THIS_WEEK)) {
			// The get() makes the calendar recompute every field from the date just built, so the
			// DAY_OF_WEEK set below is resolved within the week containing that date; without it
			// the lenient set can resolve against stale week fields and land in another week.
			calDT.get(Calendar.DAY_OF_WEEK);
			calDT.set(Calendar.DAY_OF_WEEK, calDT.getFirstDayOfWeek());
			return DateUtils.getStartOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_LAST_WEEK)) {
			/* Get the first day of the preceding week.  */
			calDT.add(GregorianCalendar.WEEK_OF_YEAR, -1);
			calDT.set(Calendar.DAY_OF_WEEK, calDT.getFirstDayOfWeek());
			return DateUtils.getStartOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_YESTERDAY)) {
			calDT.add(GregorianCalendar.DAY_OF_MONTH, -1);
			return DateUtils.getStartOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_TODAY) || sDurationOption.equals(DateRange.RANGE_TYPE_CUSTOM)) {
			return DateUtils.getStartOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_ALL_TIME)) {
			// Only the date fields change here; getStartOfDay supplies the 00:00:00 time.
			calDT.set(2001, Calendar.JANUARY, 1);
			return DateUtils.getStartOfDay(calDT);
			
		} else {
			// Any other token, including latestentries, ends up here.
			throw new IllegalArgumentException("Unable to match duration type.");
		}
		
	}
	
	
	
	
	/** Calculates the last date that satisfies the conditions of a specified date range, starting from the specified date and adjusting as necessary.
	 * @param sDurationOption the date range to use, which must be one of: <code>thisyear, lastyear, thismonth, lastmonth, thisweek, lastweek, today, yesterday, alltime</code>; <code>custom</code> is treated as <code>today</code>.
	 * @param iYear the <i>calendar year</i> in which the specified start date lies.
	 * @param iMonth the <i>calendar month</i> in which the specified start date lies; note that this is in the range <code>0 .. 11</code>.
	 * @param iDay the <i>calendar day of the month</i> in which the specified start date lies.
	 * @return a <code>java.sql.Timestamp</code> object representing the end of the specified date range.
	 * <p>
	 * The date range codes are defined thus:
	 * <ul>
	 * <li><b>thisyear</b> produces a value that represents the end of December 31st in the applicable year in UTC
	 * <li><b>lastyear</b> produces a value that represents the end of December 31st in the year before the applicable year
	 * <li><b>thismonth</b> produces a value that represents the end of the last day in the month that contains the applicable day
	 * <li><b>lastmonth</b> produces a value that represents the end of the last day in the month prior to the one that contains the applicable day
	 * <li><b>thisweek</b> produces a value that represents the end of the last day of the week containing the applicable day
	 * <li><b>lastweek</b> produces a value that represents the end of the last day of the week that precedes the week in which the applicable day lies
	 * <li><b>today</b> produces a value that represents the end of the applicable day
	 * <li><b>yesterday</b> produces a value that represents the end of the day before the applicable day
	 * <li><b>alltime</b> produces a value of the end of December 31st in the year five years after the year that contains the applicable day
	 * </ul>
	 * </p>
	 */
	public static Timestamp getToDateForTimePeriod(final String sDurationOption, final int iYear, final int iMonth, final int iDay) throws ApplicationException {
		
		if (sDurationOption == null || sDurationOption.length() == 0) {
			throw new NullPointerException("sDurationOption must not be null or an empty string.");
		}
		
		final GregorianCalendar calDT = DateUtils.getNewUTCGregorianCalendar(iYear, iMonth+1, iDay, 0, 0, 0);
		// Sunday as first day of week, as in getFromDateForTimePeriod, so both ends of a week
		// range agree.
		calDT.setFirstDayOfWeek(Calendar.SUNDAY);
		
		if (sDurationOption.equals(DateRange.RANGE_TYPE_THIS_YEAR)){ 		
			calDT.set(Calendar.MONTH, calDT.getMaximum(Calendar.MONTH));
			// The month is set to December before the actual maximum is asked for, so the day is
			// the 31st rather than the last day of the current month.
			calDT.set(Calendar.DAY_OF_MONTH, calDT.getActualMaximum(Calendar.DAY_OF_MONTH));
			return DateUtils.getEndOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_LAST_YEAR)) {
			calDT.add(GregorianCalendar.YEAR, -1);
			calDT.set(Calendar.MONTH, calDT.getMaximum(Calendar.MONTH));
			calDT.set(Calendar.DAY_OF_MONTH, calDT.getActualMaximum(Calendar.DAY_OF_MONTH));
			return DateUtils.getEndOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_THIS_MONTH)) {
			// getActualMaximum follows the month length, e.g. 29 for February in a leap year and
			// 28 otherwise.
			calDT.set(Calendar.DAY_OF_MONTH, calDT.getActualMaximum(Calendar.DAY_OF_MONTH));
			return DateUtils.getEndOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_LAST_MONTH)) {
			calDT.add(GregorianCalendar.MONTH, -1);
			// The month is stepped back first so the day count belongs to the previous month.
			calDT.set(Calendar.DAY_OF_MONTH, calDT.getActualMaximum(Calendar.DAY_OF_MONTH));
			return DateUtils.getEndOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_THIS_WEEK)) {
			// As for thisweek, the get() forces a full recompute so the DAY_OF_WEEK set stays
			// within the week containing the applicable day.
			calDT.get(Calendar.DAY_OF_WEEK);
			// getMaximum(DAY_OF_WEEK) is Saturday, the last day of a week that starts on Sunday,
			// so this week runs from Sunday 00:00:00 to Saturday 23:59:59 UTC.
			calDT.set(Calendar.DAY_OF_WEEK, calDT.getMaximum(Calendar.DAY_OF_WEEK));
			return DateUtils.getEndOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_LAST_WEEK)) {
			/* Get the last day of the preceding week.  */
			calDT.add(GregorianCalendar.WEEK_OF_YEAR, -1);
			// With the week starting on Sunday the actual maximum is Saturday, matching the Sunday
			// returned for the from date.
			calDT.set(Calendar.DAY_OF_WEEK, calDT.getActualMaximum(Calendar.DAY_OF_WEEK));
			return DateUtils.getEndOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_YESTERDAY)) {
			calDT.add(GregorianCalendar.DAY_OF_MONTH, -1);
			return DateUtils.getEndOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_TODAY) || sDurationOption.equals(DateRange.RANGE_TYPE_CUSTOM)) {
			return DateUtils.getEndOfDay(calDT);
			
		} else if (sDurationOption.equals(DateRange.RANGE_TYPE_ALL_TIME)) {
			// alltime ends on December 31st five years after the applicable year, e.g. year N
			// gives the end of December in N+5.
			calDT.add(GregorianCalendar.YEAR, 5);
			calDT.set(Calendar.MONTH, calDT.getMaximum(Calendar.MONTH));
			calDT.set(Calendar.DAY_OF_MONTH, calDT.getActualMaximum(Calendar.DAY_OF_MONTH));
			return DateUtils.getEndOfDay(calDT);
			
		} else {
			throw new IllegalArgumentException("Unable to match duration type.");
		}
		
	}
	
	
	
	
	/** Parses a string expressing a work value into the equivalent number of seconds, truncating any fractional part.
	 * @param sValue the string representing the work value: a number optionally followed by a unit abbreviation. If no unit suffix is provided
	 * then the value is assumed to be in the work effort display units. Values in days, weeks or months are converted using the hours per day etc. global properties.
	 * @return an <code>int</code> containing the number of seconds that the value represents.
	 */
	public static int parseWorkValue(final IDatabase db, final Connection cn, final String sValue) throws ApplicationException, SQLException {
		
		if (db == null || cn == null) {
			throw new NullPointerException("db and cn must not be null.");
		}
		
		if (sValue == null || sValue.length() == 0) {
			throw new IllegalArgumentException("sValue must not be null or a zero length string.");
		}
		
		final char cDecimalSeparator = Admin.getDecimalSeparator(db, cn);

		// Rejecting a second separator here leaves at most one in the value part, which the first
		// assert below relies on.
		if (StringUtils.countMatches(sValue, String.valueOf(cDecimalSeparator)) > 1) {
			throw new ApplicationException(-12064);
		}
		
		// String.trim() only removes characters up to U+0020, so non-breaking spaces are first
		// turned into ordinary spaces; otherwise one after the number would remain in the units
		// part and fail to match any abbreviation.
		final String sTrimmedValue = replaceNonBreakingSpacesWithASCIISpaces(sValue).trim();
		
		/* Find out where the numerical part of the work value ends, including the decimal separator if it is present. */
		
		final int iStartIndexOfValueInWorkValue = getEndIndexOfValueInWorkValue(sTrimmedValue, cDecimalSeparator);
		// The scan starts at the first character, so a value beginning with a sign or a letter
		// yields -1; negative work values are therefore always rejected here.
		if (iStartIndexOfValueInWorkValue == -1) {
			throw new ApplicationException(-12064);
		}

		// Example with '.' as separator: "1.5 h" gives an end index of 2, a value part of "1.5"
		// and, after the trim below, a units part of "h".
		String sValuePart = sTrimmedValue.substring(0, iStartIndexOfValueInWorkValue + 1); /* Consider from the first character up to and including the last digit. */
		// A trailing separator is dropped, so "5." parses as 5 and "5.h" as 5 hours; a lone
		// separator leaves an empty string, which is rejected below.
		sValuePart = StringUtils.chomp(sValuePart, String.valueOf(cDecimalSeparator));
		if (sValuePart.length() == 0) {
			throw new ApplicationException(-12064); /* We can't just return 0 here, since sValue is definitely not zero length due to previous checks. */
		}
		
		sValuePart = sValuePart.replace(cDecimalSeparator, '.'); /* Change the decimal separator to a period for use by Double.parseDouble. If none, then it doesn't matter. */
		assert(StringUtils.countMatches(sValuePart, ".") <= 1);
		assert(StringUtils.indexOfAnyBut(sValuePart, "0123456789.") == -1);
		int iUnits;
		if (iStartIndexOfValueInWorkValue + 1 < sTrimmedValue.length()) {
			final String sUnitsPart = sTrimmedValue.substring(iStartIndexOfValueInWorkValue + 1).trim(); /* Get the substring starting from the position *after* the last valid value digit, which may be a space. */
			// An unrecognised suffix gives -1, which unitsToSeconds rejects with -10002; since
			// that call sits inside the try below, the caller sees -12064 with the original
			// exception as cause.
			iUnits = getUnitsConstant(db, cn, sUnitsPart);
		} else {
			// Without a suffix, the WorkEffortDisplayUnits property must hold one of the unit
			// constants 0 to 4 as a decimal string; a non-numeric value throws
			// NumberFormatException here, outside the try below.
			iUnits = Integer.parseInt(GlobalProperty.getGlobalPropertyCached(db, cn, "WorkEffortDisplayUnits"));
		}

		/* Multiply the value by the appropriate conversion factors for its units. */
		final double dblResult;
		try {
			// Any failure while converting, including NumberFormatException from parseDouble or an
			// ApplicationException or SQLException from unitsToSeconds, is rethrown as -12064 with
			// the original as cause. The number is parsed as a double.
			dblResult = unitsToSeconds(db, cn, Double.parseDouble(sValuePart), iUnits);
		} catch (final Exception e) {
			throw new ApplicationException(-12064, e);
		}
		
		// Both bounds are exclusive, so a result of exactly Integer.MAX_VALUE seconds is rejected
		// along with anything that would overflow the int cast below.
		if (dblResult >= Integer.MAX_VALUE || dblResult <= Integer.MIN_VALUE) {
			throw new ApplicationException(-12064);
		}
		
		// The cast truncates toward zero: 1.5 minutes gives 90 seconds, while 0.01 minutes (0.6
		// seconds) gives 0.
		return (int)dblResult;
		
	}
	
	
	
	

	/** Retrieves the index of the final character of the numerical part at the front of a string representation of a work effort value.
	 * @param sValue the string representation.
	 * @param cDecimalSeparator the character that is used as the decimal separator.
	 * @return the 0-based index of the last digit or decimal separator in the numerical part, or -1 if there is no numerical value at the front of the string.
	 */
	private static int getEndIndexOfValueInWorkValue(final String sValue, final char cDecimalSeparator) {
		
		if (sValue == null) {
			throw new NullPointerException("sValue must not be null.");
		}
		
		int iLoop = 0;
		while (iLoop < sValue.length()) {
			char cCurrent = sValue.charAt(iLoop);
			if (Character.isDigit(cCurrent) || (cCurrent == cDecimalSeparator)) {
				iLoop += 1;
			} else {
				break;
			}
		}
		// iLoop is the length of the leading run of digits and separators, so subtracting one
		// gives the index of its last character; e.g. "12h" gives 1 and "h12" gives -1.
		return iLoop - 1;
	}
	
	
	
	

	/** Converts a string representation of a unit type to an integer constant, or -1 if it matches no unit abbreviation. */
	public static int getUnitsConstant(final IDatabase db, final Connection cn, final String fromString) throws ApplicationException, SQLException {
		
		if (fromString == null) {
			throw new ApplicationException(-10002);
		}
		
		// Abbreviations are matched ignoring case and tried in the order minute, hour, day, week,
		// month, so if two global properties hold the same abbreviation the earlier unit wins.
		if (fromString.equalsIgnoreCase(GlobalProperty.getGlobalPropertyCached(db, cn, "MinuteAbbreviation"))) {
			return Constants.UNITS_MINUTES;
		} else if (fromString.equalsIgnoreCase(GlobalProperty.getGlobalPropertyCached(db, cn, "HourAbbreviation"))) {
			return Constants.UNITS_HOURS;
		} else if (fromString.equalsIgnoreCase(GlobalProperty.getGlobalPropertyCached(db, cn, "DayAbbreviation"))) {
			return Constants.UNITS_DAYS;
		} else if (fromString.equalsIgnoreCase(GlobalProperty.getGlobalPropertyCached(db, cn, "WeekAbbreviation"))) {
			return Constants.UNITS_WEEKS;
		} else if (fromString.equalsIgnoreCase(GlobalProperty.getGlobalPropertyCached(db, cn, "MonthAbbreviation"))) {
			return Constants.UNITS_MONTHS;
		} else {
			return Constants.UNKNOWN_UNITS;
		}
		
	}
	

	
	
	
	/** Converts a value expressed in the given unit of display into a number of seconds.
	 * @param dblValue the double value to convert.
	 * @param iUnits a constant representing a unit of display, as returned by <code>getUnitsConstant</code>.
	 * @return a <code>double</code> value consisting of the number of seconds.
	 */
	public static double unitsToSeconds(final IDatabase db, final Connection cn, final double dblValue, final int iUnits) throws ApplicationException, SQLException {
		
		double dblResult = 0;;

		switch (iUnits) {
		case Constants.UNITS_MINUTES: 
			dblResult = dblValue * Constants.SECONDS_PER_MINUTE;
			break;
		case Constants.UNITS_HOURS:
			dblResult = dblValue * Constants.SECONDS_PER_HOUR;
			break;
		case Constants.UNITS_DAYS:
			// With HoursPerDay set to 8, 2 days gives 2 × 3600 × 8 = 57600 seconds.
			dblResult = dblValue * Constants.SECONDS_PER_HOUR * Double.parseDouble(GlobalProperty.getGlobalPropertyCached(db, cn, "HoursPerDay"));
			break;
		case Constants.UNITS_WEEKS:
			// Weeks use HoursPerWeek directly rather than a day count; 1 week with HoursPerWeek of
			// 40 gives 144000 seconds.
			dblResult = dblValue * Constants.SECONDS_PER_HOUR * Double.parseDouble(GlobalProperty.getGlobalPropertyCached(db, cn, "HoursPerWeek"));
			break;
		case Constants.UNITS_MONTHS:
			// A month is hours per day times days per month: with 8 and 20, 1 month is 3600 × 8 ×
			// 20 = 576000 seconds.
			dblResult = dblValue * Constants.SECONDS_PER_HOUR * Double.parseDouble(GlobalProperty.getGlobalPropertyCached(db, cn, "HoursPerDay")) * Double.parseDouble(GlobalProperty.getGlobalPropertyCached(db, cn, "DaysPerMonth"));
			break;
		default:
			throw new ApplicationException(-10002);
		}
		
		return dblResult;
		
	}
	
	
	
	
	/** A utility class for storing two dates (the first the period start date and the second the period end date) along with an identifier token describing the time period using the constants
	 * {@link #RANGE_TYPE_THIS_YEAR}, etc.
	 */
	public static class DateRange {
		
		private final Date m_dateFrom;
		private final Date m_dateTo; 
		private final String m_sRangeType; 
		
		/** A constant defining a range type of "this year" - i.e. the year containing the current date. */
		public static final String RANGE_TYPE_THIS_YEAR = "thisyear";
		/** A constant defining a range type of "last year" - i.e. the year preceding the year containing the current date. */
		public static final String RANGE_TYPE_LAST_YEAR = "lastyear";
		/** A constant defining a range type of "this month" - i.e. the month containing the current date. */
		public static final String RANGE_TYPE_THIS_MONTH = "thismonth";
		/** A constant defining a range type of "last month" - i.e. the month preceding the month containing the current date. */
		public static final String RANGE_TYPE_LAST_MONTH = "lastmonth";
		/** A constant defining a range type of "this week" - i.e. the week containing the current date. */
		public static final String RANGE_TYPE_THIS_WEEK = "thisweek";
		/** A constant defining a range type of "last week" - i.e. the week preceding the week containing the current date. */
		public static final String RANGE_TYPE_LAST_WEEK = "lastweek";
		/** A constant defining a range type of "today" - i.e. the current date. */
		public static final String RANGE_TYPE_TODAY = "today";
		/** A constant defining a range type of "yesterday" - i.e. the date preceding the current date. */
		public static final String RANGE_TYPE_YESTERDAY = "yesterday";
		/** A constant defining a range type of "all time" - i.e. a range from a fixed early date to well beyond the current date. */
		public static final String RANGE_TYPE_ALL_TIME = "alltime";
		/** A constant defining a range type of "latest entries" - i.e. the period of the user's latest entries, as determined by the database. */
		public static final String RANGE_TYPE_LATEST_ENTRIES = "latestentries";
		/** A constant defining a range type of "custom" - i.e. the date range that is defined by explicit from and to dates, rather than global templates representing predefined time periods. */
		public static final String RANGE_TYPE_CUSTOM = "custom";
		/** Defines the default date range type, which is "this month". */
		public static final String RANGE_TYPE_DEFAULT = RANGE_TYPE_THIS_MONTH;
		
		/** Creates a new <code>DateRange</code> object to store the specified from and to dates, both of which are assumed to have been specified in the UTC timezone, plus one of the string constants defined by this class.
		 * The from date's time portion is asserted to be 00:00:00 and the to date's 23:59:59.
		 * @param dtFrom the date to use as the start of the range.
		 * @param dtTo the date to use as the end of the range. 
		 * @param sRangeType one of the constants defined by this class describing the range.
		 */
		protected DateRange(final Date dtFrom, final Date dtTo, final String sRangeType) {
			
			// These assertions only run when assertions are enabled; otherwise dates with other
			// times are stored unchanged.
			assert(isDateSetToMidnightInTheUTCTimezone(dtFrom));
			assert(isDateSetToOneSecondToMidnightInTheUTCTimezone(dtTo));
			
			m_dateFrom = dtFrom;
			m_dateTo = dtTo;
			m_sRangeType = sRangeType;
		}
		
		
		/** Returns the UTC <code>from</code> date, as a <code>java.util.Date</code> object. This date is assumed to represent midnight, 00:00:00, at the start of the first day of the range. */
		public Date getUTCFromAsDate() {
			return m_dateFrom;
		}

		
		
		
		/** Returns the UTC <code>from</code> date, as a <code>java.sql.Timestamp</code> object. */
		public Timestamp getUTCFromAsTimestamp() {
			// A new Timestamp is built from the stored instant on every call.
			return new Timestamp(m_dateFrom.getTime());
		}
		
		
		
		
		/** Returns the <i>application timezone</i> <code>from</code> date, as a <code>java.util.Date</code> object: the same calendar year, month, day and time as the UTC <code>from</code> date, but in the
		 * application timezone.
		 */
		public Date getApplicationFromAsDate() {
			final GregorianCalendar calUTC = DateUtils.getNewUTCGregorianCalendar(m_dateFrom);
			assert(calUTC.get(GregorianCalendar.HOUR_OF_DAY) == 0);
			assert(calUTC.get(GregorianCalendar.MINUTE) == 0);
			assert(calUTC.get(GregorianCalendar.SECOND) == 0);
			// The same wall-clock fields are rebuilt in the application timezone, so the instant
			// moves by the zone offset: with an application timezone of UTC+2, UTC midnight
			// becomes 22:00 UTC on the previous day.
			return DateUtils.getNewApplicationGregorianCalendar(calUTC.get(GregorianCalendar.YEAR), calUTC.get(GregorianCalendar.MONTH) + 1, calUTC.get(GregorianCalendar.DAY_OF_MONTH), calUTC.get(GregorianCalendar.HOUR_OF_DAY), calUTC.get(GregorianCalendar.MINUTE), calUTC.get(GregorianCalendar.SECOND)).getTime();
		}
		
		
		
		
		/** Returns the <i>application timezone</i> <code>from</code> date, as a <code>java.sql.Timestamp</code> object. */
		public Timestamp getApplicationFromAsTimestamp() {
			return new Timestamp(getApplicationFromAsDate().getTime());
		}


		
		
		/** Returns the UTC <code>to</code> date, as a <code>java.util.Date</code> object. This date is assumed to represent 23:59:59 on the last day of the range. */
		public Date getUTCToAsDate() {
			return m_dateTo;
		}

		
		
		
		/** Returns the UTC <code>to</code> date, as a <code>java.sql.Timestamp</code> object. */
		public Timestamp getUTCToAsTimestamp() {
			return new Timestamp(m_dateTo.getTime());
		}
		
		
		
		
		/** Returns the <i>application timezone</i> <code>to</code> date, as a <code>java.util.Date</code> object: the same calendar year, month, day and time as the UTC <code>to</code> date, but in the
		 * application timezone.
		 */
		public Date getApplicationToAsDate() {
			final GregorianCalendar calUTC = DateUtils.getNewUTCGregorianCalendar(m_dateTo);
			assert(calUTC.get(GregorianCalendar.HOUR_OF_DAY) == 23);
			assert(calUTC.get(GregorianCalendar.MINUTE) == 59);
			assert(calUTC.get(GregorianCalendar.SECOND) == 59);
			// As for the from date: with an application timezone of UTC+2, 23:59:59 UTC becomes
			// 21:59:59 UTC on the same day.
			return DateUtils.getNewApplicationGregorianCalendar(calUTC.get(GregorianCalendar.YEAR), calUTC.get(GregorianCalendar.MONTH) + 1, calUTC.get(GregorianCalendar.DAY_OF_MONTH), calUTC.get(GregorianCalendar.HOUR_OF_DAY), calUTC.get(GregorianCalendar.MINUTE), calUTC.get(GregorianCalendar.SECOND)).getTime();
		}

		
		
		
		/** Returns the <i>application timezone</i> <code>to</code> date, as a <code>java.sql.Timestamp</code> object. */
		public Timestamp getApplicationToAsTimestamp() {
			return new Timestamp(getApplicationToAsDate().getTime());
		}

		
		/** Returns the range type string stored by the <code>DateRange</code> object. */
		public String getRangeType() {
			return m_sRangeType;
		}
		
	}
	
}
