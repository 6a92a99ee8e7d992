package com.valdalor.webapp.ketura.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Static helpers shared by the XML generators. They resolve 'for' and sort attributes from request
 * parameters or user properties, convert and format work and currency using a map of system
 * properties, and cache one Scheduler per request.
 */
public class XMLGeneratorUtils {
	/**
	 * Splits option values of the form projectPlanId_milestoneId.
	 */
	public static final String PROJECT_ID_MILESTONE_ID_SEPARATOR = "_";
	public static final boolean FORMAT_AS_FROM_DATE = true;
	public static final boolean FORMAT_AS_TO_DATE = false;
	/**
	 * Number of decimal places formatWorkValue rounds to before formatting.
	 */
	public static final int WORK_PRECISION = 5; 
	public static final String COLNAME_USER_HOURLY_COST = "UserHourlyCost";
	public static final String COLNAME_USER_WORK_DONE = "UserWorkDone";
	/**
	 * Sentinel for a duration that cannot be computed. It is compared by value with equals, so any
	 * Long holding Long.MIN_VALUE counts as not applicable.
	 */
	public static final Long DURATION_NOT_APPLICABLE = Long.MIN_VALUE;
	/**
	 * Sentinel returned by getDurationVariancePercentage when either duration is not applicable.
	 */
	public static final Integer PERCENTAGE_NOT_APPLICABLE = Integer.MIN_VALUE;
	
	/**
	 * For working out the currency symbol
	 */
	private final static char CURRENCY_SYMBOL = (char)164;

	public static final boolean INCLUDE_DECIMAL_PLACES_IF_ZERO = true;
	public static final boolean EXCLUDE_DECIMAL_PLACES_IF_ZERO = false;

    /**
     * "private" constructor.
     */
    private XMLGeneratorUtils() {}
	
    /**
     * If n elt has been supplied, and that element has an attribute called 
     * <code>"for"</code><br>s         
     * then resolve the <code>"for"</code> attribute and return not null Integer.<br>            
     * If the element did not have a <code>"for"</code> attribute or the for refers to a value which is <code>null</code><br>     
     * then return <code>null</code>.<br>
     * @param request The servlet request object.
     * @param elt The element to to interrogate.
     * @return The value, or possibly <code>null</code>, of the integer object id attribute; the value of attribute <code>"for"</code>.
     * @throws ApplicationException An error occurred. In particular, an exception will be thrown if the resolved 
     * value could not be parsed as an Integer.
     */
    public static Integer getPossiblyNullIntegerObjectIdValueOfAttributeFor(HttpServletRequest request, Element elt) 
    throws ApplicationException {
        // A DOM Element returns an empty string for a missing attribute; the resolver treats that
        // like null. The id is used only in error messages.
        return getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, elt.getAttribute("for"), 
                                                                 elt.getAttribute("id"));
    }
    
    /**
     * If n elt has been supplied, and that element has an attribute called <code>"for"</code>
     * then resolve the <code>"for"</code> attribute and return not null Integer.
     * If the record did not have a <code>"for"</code> attribute or the for refers to a value which is <code>null</code>
     * then return <code>null</code>.</br>
     * @param request The servlet request object.
     * @param elt The element to to interrogate.
     * @return The value, or possibly <code>null</code>, of the integer object id attribute; the value of attribute <code>"for"</code>.
     * @throws ApplicationException An error occurred. In particular, an exception will be thrown if the resolved 
     * value could not be parsed as an Integer.
     */
    public static Integer getPossiblyNullIntegerObjectIdValueOfAttributeFor(HttpServletRequest request, KtDataItem elt) 
    throws ApplicationException {
        return getPossiblyNullIntegerObjectIdValueOfAttributeFor(request, elt.getAttributes().getValue("for"), 
                                                                 elt.getAttributes().getValue("id"));
    }
    
    /**
     * If an elt has been supplied, and that element has an attribute called 
     * <code>"for"</code>
     * then resolve the <code>"for"</code> attribute and return integer.
     * An exception will be thrown if the "for" attribute could not be resolved.</br>
     * An exception will be thrown if the resolved value could not be parsed as an Integer.
     * @param request The servlet request object.
     * @param elt The element to to interrogate.
     * @return The value of the integer object id attribute; the value of attribute <code>"for"</code>
     * @throws ApplicationException An exception will be thrown if the "for" attribute of the dataset element <code>elt</code>
     * could not be resolved or its value could not be parsed as an Integer.
     */
    public static Integer getNonNullIntegerObjectIdValueOfAttributeFor(HttpServletRequest request, Element elt) 
    throws ApplicationException {
        return getNonNullIntegerObjectIdValueOfAttributeFor(request, elt.getAttribute("for"), 
                                                            elt.getAttribute("id"));
    }
    
    /**
     * If an elt has been supplied, and that element has an attribute called 
     * <code>"for"</code>
     * then resolve the <code>"for"</code> attribute and return integer.
     * An exception will be thrown if the "for" attribute could not be resolved.</br>
     * An exception will be thrown if the resolved value could not be parsed as an Integer.
     * @param request The servlet request object.
     * @param elt The element to to interrogate.
     * @return The value of the integer object id attribute; the value of attribute <code>"for"</code>
     * @throws ApplicationException An exception will be thrown if the "for" attribute of the dataset element <code>elt</code>
     * could not be resolved or its value could not be parsed as an Integer.
     */
    public static Integer getNonNullIntegerObjectIdValueOfAttributeFor(HttpServletRequest request, KtDataItem elt) 
    throws ApplicationException {
        return getNonNullIntegerObjectIdValueOfAttributeFor(request, elt.getAttributes().getValue("for"), 
                                                            elt.getAttributes().getValue("id"));
    }
    
    /**
     * Return the unresolved value of the <code>"for"</code> attribute of <code>elt</code>.
     * If the element did not have a <code>"for"</code> attribute or its value is empty
     * then return <code>null</code>.
     * @param request The servlet request object.
     * @param elt The element to to interrogate.
     * @return The value, or possibly <code>null</code>, of the attribute <code>"for"</code>.
     * @throws ApplicationException An error occurred.
     */
    public static String getPossiblyNullRawValueOfAttributeFor(HttpServletRequest request, Element elt) 
    throws ApplicationException {
        String forString = elt.getAttribute("for");
        // Normalises both a missing attribute and an empty value to null.
        if (forString == null || forString.length() == 0) {
            forString = null;
        }
        return forString;
    }
    
    /**
     * Return the unresolved value of the <code>"for"</code> attribute of <code>elt</code>.
     * If the record did not have a <code>"for"</code> attribute or its value is empty
     * then return <code>null</code>.
     * @param request The servlet request object.
     * @param elt The element to to interrogate.
     * @return The value, or possibly <code>null</code>, of the attribute <code>"for"</code>.
     * @throws ApplicationException An error occurred.
     */
    public static String getPossiblyNullRawValueOfAttributeFor(HttpServletRequest request, KtDataItem elt) 
    throws ApplicationException {
        String forString = elt.getAttributes().getValue("for");
        if (forString == null || forString.length() == 0) {
            forString = null;
        }
        return forString;
    }
    
    /**
     * Return the string that maps from this "for" string.<br>
     * Return <code>null</code> if the "for" string is <code>null</code> or empty.<br> 
     * <code>LoggedOnUserId</code> resolves to the id of the logged on user; numeric values 
     * (or values starting with <code>"-"</code>) are returned as they are; anything else
     * is resolved as a parameter or user property.
     * @param request The servlet request object.
     * @param forString The for String; may be <code>null</code>.
     * @return The value, or possibly <code>null</code>, of the String attribute; the value of attribute <code>"for"</code>.
     * @throws ApplicationException An error occurred.   
     */
    private static String getPossiblyNullValueOfAttributeFor(HttpServletRequest request, String forString) 
    throws ApplicationException {
        if (forString == null || forString.length() == 0)
            return null;
        String value = forString;
        // The match is exact and case-sensitive.
        if (forString.equals("LoggedOnUserId"))
            value = User.getLoggedOnUserId(request).toString();
        else if (forString.startsWith("-") || StringUtils.isNumeric(forString))
            value = forString;
        else
            value = ValueVerifier.parseParameterOrUserPropertyValueAsString(request, forString, 255, false, false);
        return value;
    }
    
    /**
     * Resolve the <code>"for"</code> attribute and return the Integer, or <code>null</code>
     * if it resolves to nothing.<br>
     * @param request The servlet request object.
     * @param forString The <code>"for"</code> String; may be <code>null</code>.
     * @return The value, or possibly <code>null</code>, of the integer object id attribute; the value of attribute <code>"for"</code>.
     * @throws ApplicationException An error occurred: </br>
     * [-105] - The value resolved from the <code>"for"</code> attribute of element 
     * with id <code>foo</code> could not be parsed as an Integer.
     */
    private static Integer getPossiblyNullIntegerObjectIdValueOfAttributeFor(HttpServletRequest request, 
                                                                             String forString, 
                                                                             String id) 
    throws ApplicationException {
        // Resolve the 'for'
        String forRes = getPossiblyNullValueOfAttributeFor(request, forString);
        // A resolved value of only whitespace counts as absent. Other surrounding whitespace is
        // not trimmed, so ' 5' fails the parse with -105.
        if (forRes == null || forRes.trim().length() == 0) 
            return null;
        Integer intValue = null;
        try {
            intValue = Integer.valueOf(forRes);
        }
        catch (NumberFormatException nf) {
            throw new ApplicationException(-105, 
                    "Parameter or user property for @for " + 
                    "on record/recordset id  '" + id + "' could not be parsed as an Integer.", nf);
        }
        return intValue;
    }
    
    /**
     * Resolve the <code>"for"</code> attribute and return not null Integer.<br>
     * @param request The servlet request object.
     * @param forString The <code>"for"</code> String; may be <code>null</code>.
     * @return The value of the integer object id attribute; the value of attribute <code>"for"</code>.
     * @throws ApplicationException An error occurred: </br>
     * [-105] - The value resolved from the <code>"for"</code> attribute of element 
     * with id <code>foo</code> could not be parsed as an Integer.<br>
     * [-104] - The <code>"for"</code> attribute of element with id <code>foo</code> could not be resolved.
     */
    private static Integer getNonNullIntegerObjectIdValueOfAttributeFor(HttpServletRequest request, 
                                                                        String forString, 
                                                                        String id) 
    throws ApplicationException {
        // Resolve the 'for'
        String forRes = getPossiblyNullValueOfAttributeFor(request, forString);
        // Only null counts as unresolved here. Any other value, including a blank one, goes to the
        // parse and raises -105 if it is not an integer.
        if (forRes == null)
            throw new ApplicationException(-104, 
                                           "Parameter or user property for @for " + 
                                           "on record/recordset id  '" + id + "' not found.");
        Integer intValue = null;
        try {
            intValue = Integer.valueOf(forRes);
        }
        catch (NumberFormatException nf) {
            throw new ApplicationException(-105, 
                    "Parameter or user property for @for " + 
                    "on record/recordset id  '" + id + "' could not be parsed as an Integer.", nf);
        }
        return intValue;
    }
    /**
	 * Gets a Sort Value based on a combination of both the
	 * parameter passed in via the http request and the the 
	 * defaultSort attribute specified in the dataset definition 
	 * file.<br>
     * The Sort value will be one of the following:<br>
     * 1) If the parameter or user property <code>ktSort</code><code>id</code> is present it will be used<br>
     * 2) The value of the element's defaultSort attribute is used otherwise.<br>
     * 3) <code>null</code> is returned if neither is present.<br>
     * Verify the Sort By value obtained meets criteria defined in the <code>verifySortByValue</code>
     * then store it as a user property. 
     * @param request The servlet request object.
	 * @param elt The elt to to interrogate.
     * @param acceptableSortValues A list of valid sort values.
	 * @return The sort value.
	 * @throws ApplicationException An error occurred.
	 */
	public static String getSortValue(HttpServletRequest request, 
                                      Element elt, 
                                      String[] acceptableSortValues) 
    throws ApplicationException {
        // A DOM element without an id gives '' here, so the key becomes plain ktSort.
        String key = "ktSort" + elt.getAttribute("id");
        // The request's own value is verified first: the parse below stores it as a user property.
        verifySortByValue(acceptableSortValues, request.getParameter(key));
        // Try for a "ktSort*" parameter.
        String sortBy = 
            ValueVerifier.parseParameterOrUserPropertyValueAsString(request,
                                                                    key,
                                                                    255,
                                                                    false,
                                                                    false);
        // Nope
        if (sortBy == null) {
            sortBy = elt.getAttribute("defaultSort");
            // Could now be "" :-(
            if (sortBy != null && sortBy.equals("")) {
                sortBy = null;
            }
        }
        // Verify/set
        if (sortBy != null) {
            // The value is stored as a user property only after it passes verification, so a
            // rejected value throws and is never saved. A default sort is stored as well.
            verifySortByValue(acceptableSortValues, sortBy);
            User.setUserProperty(request, key, sortBy, false);
        }
        return sortBy;
    }

    /**
     * Verify the sortBy value meets the following criteria:<br>
     * 1) A <code>null</code> sortable value is accepted without further checks.<br>
     * 2) Otherwise a non-null sortable values list must be supplied.<br>
     * 3) The sortable value (with a leading <code>"-"</code> removed if applicable) must be 
     * found, ignoring case and surrounding whitespace, in the list of sortable values.<br>
     * @param acceptableSortValues A list of the valid/acceptable sort values in a <code>String</code> array.
     * @param sortBy The sort by value to be verified.     
     * @throws ApplicationException The value is not acceptable.
     */
    private static void verifySortByValue(String[] acceptableSortValues, String sortBy ) 
	throws ApplicationException {
		if (sortBy == null) {
			return;
		}
		// A non-null sort value with no list is reported as NullPointerException, not
		// ApplicationException.
		if (acceptableSortValues == null) {
			throw new NullPointerException("The array of acceptable sortable values cannot be null.");
		}
		String toCompare = sortBy; 
		if (toCompare.startsWith("-"))
			toCompare = toCompare.substring(1);
		for(int i = 0; i < acceptableSortValues.length; i++)
            if(acceptableSortValues[i].trim().equalsIgnoreCase(toCompare.trim())) {
            	return;
            }
		throw new ApplicationException(-10002, 
				                       "Parameter '" + toCompare + "' is not an acceptable sort by value.");
    }
    
    /**
     * Gets a Sort Value based on a combination of both the
     * parameter passed in via the http request and the the 
     * defaultSort attribute specified in the dataset definition 
     * file.<br>
     * The Sort value will be one of the following:<br>
     * 1) If the parameter or user property <code>ktSort</code><code>id</code> is present it will be used<br>
     * 2) The value of the record's defaultSort attribute is used otherwise.<br>
     * 3) <code>null</code> is returned if neither is present.<br>
     * Verify the Sort By value obtained meets criteria defined in the <code>verifySortByValue</code>
     * then store it as a user property. 
     * @param request The servlet request object.
     * @param elt The elt to to interrogate.
     * @param acceptableSortValues A list of valid sort values.
     * @return The sort value.
     * @throws ApplicationException An error occurred.
     */
    public static String getSortValue(HttpServletRequest request, 
				                      KtDataItem elt, 
				                      String[] acceptableSortValues) 
    throws ApplicationException {
    	String key = "ktSort" + elt.getId();
    	// The request's own value is verified first: the parse below stores it as a user property.
    	verifySortByValue(acceptableSortValues, request.getParameter(key));
    	// Try for a "ktSort*" parameter.
    	String sortBy = 
    		ValueVerifier.parseParameterOrUserPropertyValueAsString(request,
    				          							            key,
    												                255,
    												                false,
    												                false);
    	// Nope
    	if (sortBy == null) {
    		sortBy = elt.getAttributes().getValue("defaultSort");
            // Could now be "" :-(
            if (sortBy != null && sortBy.equals("")) {
            	sortBy = null;
            }
    	}
        // Verify/set
        if (sortBy != null) {
            verifySortByValue(acceptableSortValues, sortBy);
            User.setUserProperty(request, key, sortBy, false);
        }
    	return sortBy;
    }
    
    /**
     * Formats work value from seconds as workUnit, rounded to 
     * <code>WORK_PRECISION</code> decimal places before formatting.    
     * @param df The DecimalFormat object.
     * @param mapOfSystemProperties The map of system properties.
     * @param workUnit The workUnit, e.g. hours.
     * @param workInSeconds The workInSeconds, e.g. 3600.
     * @return The formatted work, e.g. <code>10</code>.	 
     */
    public static String formatWorkValue(DecimalFormat df, 
			                             Map<String, String> mapOfSystemProperties, 
			                             int workUnit, 
			                             long workInSeconds) 
    throws SQLException, ApplicationException {
        // Rounding to WORK_PRECISION places first removes the floating residue of the division
        // before the formatter rounds. For example, 1 second in hours, 0.000277..., becomes
        // 0.00028.
        return df.format(roundDouble(convertSecondsToWorkUnits(mapOfSystemProperties, workUnit, workInSeconds), WORK_PRECISION));
    }

    /**
     * Formats work Variance value from seconds as workUnit; a signed zero 
     * is returned as <code>0</code>.
     * @param df The DecimalFormat object.
     * @param mapOfSystemProperties The map of system properties.
     * @param workUnit The workUnit, e.g. hours.
     * @param workInSeconds The workInSeconds, e.g. 3600.
     * @return The formatted work, e.g. <code>+10</code>.    
     */
        public static String formatWorkVarianceValue(DecimalFormat df, 
                                         Map<String, String> mapOfSystemProperties, 
                                         int workUnit, 
                                         long workInSeconds) {
        String result = df.format(convertSecondsToWorkUnits(mapOfSystemProperties, workUnit, workInSeconds));
        // The variance pattern always prints a sign, so values that round to zero come out as -0
        // or +0. For example, -12 seconds in hours is -0.0033, which formats as -0 and is returned
        // as 0. Only these exact strings are normalised, and unlike formatWorkValue no
        // WORK_PRECISION rounding is applied first.
        if (result.equals("-0") || result.equals("+0")) return "0";
        return result;
    }
    
    /**
     * Formats Percentage Variance value to add a + sign to positive values
     * @param percentageVariance The percentage variance
     * @return The variance value formatted as a string.
     */
    public static String formatPercentageVarianceValue(int percentageVariance) {
        // Zero prints as 0%, and negatives already carry their minus sign.
        if(percentageVariance > 0) return "+" + percentageVariance + "%";
        return percentageVariance + "%";
    }

    /**
     * Formatter for formatting work in a system-specific unit
     * @param mapOfSystemProperties The map of system properties.
     * @return a DecimalFormat object that will provide the desired
     * formatting of a work unit.
     */
    public static DecimalFormat getFormatterForTimeUnit(Map<String, String> mapOfSystemProperties) {
       return getFormatterForNumberToTwoDecimalPlaces(mapOfSystemProperties, false);
    }
    
    /**
     * 
     * @param mapOfSystemProperties The map of system properties.
     * @return Returns a DecimalFormat object which will format numbers
     * as per a variance - we force the + or - sign to be shown.
     */
    public static DecimalFormat getVarianceFormatterForTimeUnit(Map<String, String> mapOfSystemProperties) {
        // The + prefix and the explicit negative subpattern make every value carry a sign: 2.5
        // shows +2.5 and -0.25 shows -0.25.
        return new DecimalFormat("+0.##;-0.##",createDecimalFormatSymbolsObjectFromMapOfSystemProperties(mapOfSystemProperties));
     }
    
    /**
     * Convert seconds to a specified work unit.
     * @param mapOfSystemProperties The map of system properties.
     * @param workUnit The desired work unit: 0 minutes, 1 hours, 2 days, 3 weeks, 4 months.
     * @param workInSeconds The work to translate - a number of seconds.
     * @return The work to display in the work unit specified.
     */
    public static double convertSecondsToWorkUnits(Map<String, String> mapOfSystemProperties, 
                                                   int workUnit, 
		                                           long workInSeconds) {
        double dWorkEffort = (double)workInSeconds;
        final double SECONDS_PER_HOUR = 60 * 60;

        // Unit codes match timeUnitsString. An unknown code returns the seconds unchanged. A
        // missing or non-numeric hours property makes Double.parseDouble throw.
        switch (workUnit) {
        case Constants.UNITS_MINUTES: // minutes
            dWorkEffort /= Constants.SECONDS_PER_MINUTE;
            break;
        case Constants.UNITS_HOURS: // hours
            dWorkEffort /= SECONDS_PER_HOUR;
            break;
        case Constants.UNITS_DAYS: // days
            // Example: 28800 s with HoursPerDay 8 gives 28800 / 28800 = 1 day.
            dWorkEffort /= SECONDS_PER_HOUR * Double.parseDouble(mapOfSystemProperties.get("HoursPerDay"));
            break;
        case Constants.UNITS_WEEKS: // weeks
            // Weeks use HoursPerWeek directly, not HoursPerDay times a day count.
            dWorkEffort /= SECONDS_PER_HOUR * Double.parseDouble(mapOfSystemProperties.get("HoursPerWeek"));
            break;
        case Constants.UNITS_MONTHS: // months
            // A month is HoursPerDay times DaysPerMonth hours. With 8 and 20, 576000 s is 1 month.
            dWorkEffort /= SECONDS_PER_HOUR * 
                           Double.parseDouble(mapOfSystemProperties.get("HoursPerDay")) * 
                           Double.parseDouble(mapOfSystemProperties.get("DaysPerMonth"));
            break;
        default:
            break; 
        }
        return dWorkEffort;
    }

    /**
	 * Return the corresponding currency accurate to cents (two decimal places) if <code>precise</code>,
	 * accurate to one whole monetary unit otherwise, rounding to the nearest cent or nearest 
	 * whole monetary unit respectively in both cases. 
	 * @param currency The currency value.
	 * @param precise If <code>true</code> then accurate to the cent with rounding, accurate to one whole monetary
	 * unit with rounding if <code>false</code>
	 * @return A double.
	 */
	public static final double roundCurrency(double currency, boolean precise) {
		double dNewCurrency;
		if ( precise ) {
			// Math.round rounds halves toward positive infinity. Example: 10.006 scales to 1000.6,
			// rounds to 1001 and returns 10.01. Without precise, 10.5 gives 11 but -10.5 gives
			// -10.
			dNewCurrency = ( Math.round(100 * currency )) / (double) 100;
		} else {
			dNewCurrency = (double)Math.round(currency);
		}
		return dNewCurrency;
	}

	/**
	 * Round a double to <code>dp</code> decimal places where <code>dp >= 0</code>. 
	 * Examples: <code>roundDouble(2.22, 1)</code> will return <code>2.2</code>; <code>roundDouble(2.52, 1)</code>
	 * will return <code>2.5</code>.  
	 * @param value The value of the double value .
	 * @param dp The number of decimal places.
	 * @return A double.
	 * @throws AssertionError In debugging only (use <code>java -ea xxx</code>) if the number of decimal places is negative.
	 */
	public static final double roundDouble(double value, int dp) {
		// Checked only when assertions are enabled. A negative dp otherwise rounds to tens,
		// hundreds and so on, e.g. 123 with dp -1 gives 120.
		assert dp >= 0;
		double powerOfTen = Math.pow(10, dp);
		// Example: roundDouble(2.256, 2) scales to 225.6, rounds to 226 and returns 2.26.
		// Math.round returns a long, so value times 10^dp must stay within the long range.
		return Math.round(value * powerOfTen) / powerOfTen;
	}	
	
	/**
	 * Return the abbreviation of the specified time unit.
	 * @param mapOfSystemProperties The map of system properties.
	 * @param timeUnit The time unit reference: 0 minutes, 1 hours, 2 days, 3 weeks, 4 months.
	 * @return The string representation of the default time units.
	 * @throws SQLException
	 * @throws ApplicationException The time unit is not known.
	 */
	public static String timeUnitsString(Map<String, String> mapOfSystemProperties, int timeUnit ) 
	throws SQLException, ApplicationException {
        switch (timeUnit) {
        case Constants.UNITS_MINUTES:
			return mapOfSystemProperties.get("MinuteAbbreviation");
        case Constants.UNITS_HOURS:
			return mapOfSystemProperties.get("HourAbbreviation");
        case Constants.UNITS_DAYS:
			return mapOfSystemProperties.get("DayAbbreviation");
        case Constants.UNITS_WEEKS:
			return mapOfSystemProperties.get("WeekAbbreviation");
        case Constants.UNITS_MONTHS:
			return mapOfSystemProperties.get("MonthAbbreviation");
        default:
        	// Codes outside 0 to 4 are rejected here, whereas convertSecondsToWorkUnits returns
        	// them as plain seconds.
        	throw new ApplicationException(-10000);
        }
	}

	/**
	 * Return the time unit in which work effort should be displayed.
	 * @param mapOfSystemProperties The map of system properties.
	 * @return The value of the <code>WorkEffortDisplayUnits</code> system property.
	 */
    public static int getDesiredWorkEffortTimeUnitForFormatting(Map<String, String> mapOfSystemProperties) {
		// Integer.parseInt throws NumberFormatException when the property is missing or not a
		// number. Valid codes are 0 to 4, as in timeUnitsString.
		return Integer.parseInt(mapOfSystemProperties.get("WorkEffortDisplayUnits"));
	}
    
    /**
     * Gets the year to be used in date filtering from the request.
     * If the year cannot be obtained then the current year is used.
     * @param database The language specific database object.
     * @param con The JDBC connection.
     * @param request The servlet request object.
     * @return The corresponding year.
     */
    public static Integer getYear(IDatabase database,
    		                      Connection con,
    		                      HttpServletRequest request)
    throws ApplicationException, SQLException {
        final String VAR_FILTER_YEAR = "npFilterYear";
        // Parse the desired year.
        Integer desiredYear =
            ValueVerifier.parseParameterOrUserPropertyValueAsInteger(request,
                                                                     VAR_FILTER_YEAR,
                                                                     false,
                                                                     false,
                                                                     Admin.getDigitGroupingSeparator(database, con));
        
        // When no year is given, the current UTC year is written back into the request parameters,
        // so later readers of npFilterYear in the same request see the same value.
        if (desiredYear == null) {
            // Use the current year.
            desiredYear = Integer.valueOf(DateUtils.getNewUTCGregorianCalendar().get(Calendar.YEAR));
            // Put it into the parameters.
            RequestUtilities.overrideRequestParameterValue(request, VAR_FILTER_YEAR, desiredYear.toString());
        }
        return desiredYear;
    }
    
    /**
     * Return a Hourly Cost DecimalFormat object. The formatting is based on
     * the Admin configured currency display rules and is not optional. The
     * intended usage is for formatting hourly costs for display but may also
     * be used for parsing costs entered by the users.
     * @param mapOfSystemProperties The map containing the system String properties; not <code>null</code> and
     * must at least contain mappings for:<br>
     * <ul>
     * <li><code>CurrencyAccuracy</code>
     * <li><code>DecimalSeparator</code>
     * <li><code>Currency</code>
     * <li><code>CurrencyPosition</code>
     * </ul>
     * @return The desired DecimalFormat
	 * @throws IllegalArgumentException The system property value of <code>DecimalSeparator</code>, 
	 * <code>Currency</code> or <code>CurrencyPosition</code> was <code>null</code>.
     * @throws NullPointerException <code>mapOfSystemProperties</code> was <code>null</code>.
     * @throws IllegalArgumentException <code>mapOfSystemProperties</code> was empty.
    **/
    public static DecimalFormat getHourlyCostFormatter(Map<String, String> mapOfSystemProperties)
	throws NullPointerException, IllegalArgumentException {
    	if (mapOfSystemProperties == null) {
    		throw new NullPointerException("Argument \"mapOfSystemProperties\" cannot be null.");
    	}
    	// An empty map is rejected here. Individual keys are checked later or fail when used.
    	if (mapOfSystemProperties.isEmpty()) {
    		throw new IllegalArgumentException("Argument \"mapOfSystemProperties\" must contatin some mappings.");
    	}
    	
        String localizedPattern;
        // Two digits of precision after the decimal place? Otherwise up to two.        
        if (mapOfSystemProperties.get("CurrencyAccuracy").equals("2")) {            
            localizedPattern = "0.00";
        }
        else {
            localizedPattern = "0.##";
        }
        
        DecimalFormatSymbols decimalFormatSymbols = createDecimalFormatSymbolsObjectFromMapOfSystemProperties(mapOfSystemProperties);
        return new DecimalFormat(localizedPattern, decimalFormatSymbols);
      }
    
	/**
	 * Return a Currency Item DecimalFormat object.<br>
	 * The formatting is based on the Admin configured currency display rules 
	 * and is not optional.
     * The intended usage is for formatting costs for display but may also
     * be used for parsing costs entered by the users.
	 * @param mapOfSystemProperties The map containing the system String properties; not <code>null</code> and
     * must at least contain mappings for:<br>
     * <ul>
     * <li><code>CurrencyAccuracy</code>
     * <li><code>DecimalSeparator</code>
     * <li><code>Currency</code>
     * <li><code>CurrencyPosition</code>
     * </ul>
	 * @return The desired DecimalFormat
	 * @throws IllegalArgumentException The system property value of <code>DecimalSeparator</code>, 
	 * <code>Currency</code> or <code>CurrencyPosition</code> was <code>null</code>.
     * @throws NullPointerException <code>mapOfSystemProperties</code> was <code>null</code>.
     * @throws IllegalArgumentException <code>mapOfSystemProperties</code> was empty.
	**/
    public static DecimalFormat getCurrencyItemFormatter(Map<String, String> mapOfSystemProperties)
	throws NullPointerException, IllegalArgumentException {
    	if (mapOfSystemProperties == null) {
    		throw new NullPointerException("Argument \"mapOfSystemProperties\" cannot be null.");
    	}
    	if (mapOfSystemProperties.isEmpty()) {
    		throw new IllegalArgumentException("Argument \"mapOfSystemProperties\" must contatin some mappings.");
    	}
        // Determine the basic number pattern.
    	String pattern;
        // CurrencyAccuracy must be present. The value '2' gives fixed cents; any other value
        // formats whole units with DecimalFormat's default HALF_EVEN rounding, so 12.5 shows 12
        // and 13.5 shows 14.
        if (mapOfSystemProperties.get("CurrencyAccuracy").equals("2")) {
            pattern = "0.00";
        }
        else {
            pattern = "0";
        }
        // Prepend or append the currency symbol?
        String localizedPattern;
        if (mapOfSystemProperties.get("CurrencyPosition").equalsIgnoreCase("prefix")) {
            // Character 164 is DecimalFormat's currency sign, which is replaced by the symbols'
            // currency symbol when formatting. Any CurrencyPosition other than prefix, ignoring
            // case, places it after the number.
            localizedPattern = CURRENCY_SYMBOL + pattern;
        }
        else {
            localizedPattern = pattern + CURRENCY_SYMBOL ;
        }
        
        DecimalFormatSymbols decimalFormatSymbols = 
        	createDecimalFormatSymbolsObjectFromMapOfSystemProperties(mapOfSystemProperties);
        return new DecimalFormat(localizedPattern, decimalFormatSymbols);
	}
    
    /**
     * 
     * @param mapOfSystemProperties The map of system properties.
     * @param dontMulti If <code>true</code> two decimal places are always shown; otherwise 
     * trailing zero decimal places are omitted.
     * @return Return a formatter for presenting a number to two decimal places
     * using the system's decimal separator.
     */
    public static DecimalFormat getFormatterForNumberToTwoDecimalPlaces(Map<String, String> mapOfSystemProperties,
    		                                                            boolean dontMulti) {
        // '0.##' drops trailing zeros, so 2.50 shows 2.5 and 2.00 shows 2. No grouping separators
        // appear because the pattern has none.
        return new DecimalFormat(dontMulti ? "0.00" : "0.##", createDecimalFormatSymbolsObjectFromMapOfSystemProperties(mapOfSystemProperties));        
    }

    /**
     * 
     * @param mapOfSystemProperties The map of system properties.
     * @param dontMulti If <code>true</code> one decimal place is always shown; otherwise 
     * a trailing zero decimal place is omitted.
     * @return Return a formatter for presenting a number to one decimal place
     * using the system's decimal separator.
     */
    public static DecimalFormat getFormatterForNumberToOneDecimalPlace(
            Map<String, String> mapOfSystemProperties, boolean dontMulti) {
        return new DecimalFormat(dontMulti ? "0.0" : "0.#", createDecimalFormatSymbolsObjectFromMapOfSystemProperties(mapOfSystemProperties));        
    }
    
    /**
     * 
     * @param dontMulti If <code>true</code> two decimal places are always shown; otherwise 
     * trailing zero decimal places are omitted.
     * @return Return a formatter for presenting as a non-localized number 
     * to two decimal places, using UK symbols.
     */    
    public static DecimalFormat getNonLocalizedFormatterForNumberToTwoDecimalPlaces(boolean dontMulti) {
        // Fixed UK symbols always give '.' as the separator, whatever the system settings.
        return new DecimalFormat(dontMulti ? "0.00" : "0.##", new DecimalFormatSymbols(Locale.UK));        
	}
        
	/**
	 * 
	 * @param mapOfSystemProperties The map containing the system String properties; not <code>null</code> and
     * must at least contain mappings for:<br>
     * <ul>
     * <li><code>DecimalSeparator</code>
     * <li><code>Currency</code>
     * <li><code>CurrencyPosition</code>.
     * </ul>
	 * @return The desired DecimalFormatSymbols object
	 * @throws IllegalArgumentException The system property value of <code>DecimalSeparator</code> 
	 * was <code>null</code>.
	 * @throws IllegalArgumentException The system property value of <code>Currency</code> 
	 * was <code>null</code>.
	 * @throws IllegalArgumentException The system property value of <code>CurrencyPosition</code> 
	 * was <code>null</code>.
     * @throws NullPointerException <code>mapOfSystemProperties</code> was <code>null</code>.
	 **/
    private static DecimalFormatSymbols createDecimalFormatSymbolsObjectFromMapOfSystemProperties(
    		Map<String, String> mapOfSystemProperties) {
    	
    	// Preconditions.
    	if (mapOfSystemProperties == null) {
    		throw new NullPointerException("mapOfSystemProperties must not be null");
    	}
    	if (mapOfSystemProperties.get("DecimalSeparator") == null) {
    		throw new IllegalArgumentException("mapOfSystemProperties should contain mapping for  DecimalSeparator");
    	}
    	if (mapOfSystemProperties.get("Currency") == null) {
    		throw new IllegalArgumentException("mapOfSystemProperties should contain mapping for Currency");
    	}
    	if (mapOfSystemProperties.get("CurrencyPosition") == null) {
    		throw new IllegalArgumentException("mapOfSystemProperties should contain mapping for CurrencyPosition");
    	}
    	
    	// The symbols start from UK defaults, so everything except the decimal separators and the
    	// currency symbol stays the same whatever the server locale. Only the first character of
    	// DecimalSeparator is used.
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.UK);
        char c = mapOfSystemProperties.get("DecimalSeparator").charAt(0);
        symbols.setDecimalSeparator(c);
        // A pattern containing the currency sign makes DecimalFormat use the monetary decimal
        // separator instead of the plain one. Both must be set, or currency formats would keep the
        // UK '.'.
        symbols.setMonetaryDecimalSeparator(c); // Inexplicably necessary :)
        // Set the currency symbol entry.
        symbols.setCurrencySymbol(mapOfSystemProperties.get("Currency"));
        return symbols;
	}
	
	/**
	 * Calculate the percentage rounded down such that <code>10.32</code> and 
     * <code>10.5536</code> will both be rounded to <code>10</code>.
	 * @param numerator The numerator; a <code>double</code>.
	 * @param denominator The denominator; a <code>double</code>.
	 * @return The percentage rounded down to a whole number.
	 * @throws ApplicationException An attempt was made to divide by zero.
	 */
	public static int roundedPercentage(double numerator, double denominator) 
	throws ApplicationException {
		// The exact comparison also catches -0.0.
		if (denominator == 0.0) {
			throw new ApplicationException(-10000);
		}
        // Center correctly - add 0.00001 to get things like 99.999999 to display at 100%
		return (int) (Math.floor((numerator / denominator * 100) + 0.00001));
	}
	
	/**
	 * Return the correspond percentage obtained from a numerator and a
	 * denominator as an integer value; if the denominator is zero, i.e. zero work,
	 * then return <code>N/A</code>.
	 * @param locale The desired locale.
	 * @param numerator The numerator.
	 * @param denominator The denominate.
	 * @return The percentage as a string, e.g. 33, or if the denominator is zero, he
	 * not applicable string corresponding to the specified locale.
	 * @throws ApplicationException An error occured.
	 */
	public static String safeRoundedPercentageAsString(Locale locale, double numerator, double denominator) 
	throws ApplicationException {
		if (denominator == 0.0) {
			// A zero denominator returns the localised not-applicable text, so roundedPercentage
			// never receives it.
			return L10n.getResourceString(locale, "1011");
		}
		return I18nUtils.replace(L10n.getResourceString(locale, "1010"),
				                 Integer.valueOf(roundedPercentage(numerator, denominator)));
    }
    
    /** 
     * Setup filter the filter value as a string to be used in a SQL like clause.
     * Replace any wildcard characters with SQL wildcard characters, convert to upper case and wrap in %.
     * <br>If passed string value is null/zero length, return <code>null</code>.
     * <br><code>a</code> -> <code>%A%</code>.
     * <br><code>a?</code> -> <code>%A_%</code>
     * <br><code>a*</code> -> <code>%A%%</code>
     * @param filter The filter value.
     * @return upper case Setup filter value, or <code>null</code>.
     */
    public static String parseFilterValue(String filter) {
        String replaced = parseFilterValueReplacingWildcardCharactersWithSQLWildcardCharacters(filter);
        if (replaced == null)
            return null;
        // toUpperCase uses the default locale. Whitespace-only input arrives here as '' and
        // becomes '%%'. Example: 'ab?' becomes '%AB_%'.
        String desiredValue = replaced.toUpperCase();
        desiredValue = "%" + desiredValue + "%";
        return desiredValue;
    }
    
    /**
     * Replace the wildcard characters <code>*</code> and <code>?</code> with their SQL counterparts,
     * escaping any <code>%</code> and <code>_</code> already present and removing brackets.
     * <br>If passed string value is null/zero length, return <code>null</code>.
     * <br><code>a?</code> -> <code>a_</code>
     * <br><code>a*</code> -> <code>a%</code>
     * @param value The filter value.
     * @return trimmed filter value, or <code>null</code>.
     */
    public static String parseFilterValueReplacingWildcardCharactersWithSQLWildcardCharacters(String value) {
        String result = null;
        // Empty input gives null, but whitespace-only input goes on to the trim and returns an
        // empty string.
        if (value != null && value.length() == 0) {
            result = null;
        } else if (value != null) {
            // Wildcard characters.
            final String WILDCARD1 = "*";
            final String WILDCARD2 = "?";
            // We need a means of preventing wildcard substitution.
            // First pull out any escape characters
            result = StringUtils.replace(value, "[", "");
            result = StringUtils.replace(result, "]", "");
            // Now escape % and _.
            result = StringUtils.replace(result, "%", "[%]");
            result = StringUtils.replace(result, "_","[_]");
            // Replace the wildcards with their SQL counterparts.
            result = StringUtils.replace(result, WILDCARD1, "%");
            result = StringUtils.replace(result, WILDCARD2, "_");
            // Get rid of the whitespace. Will cause match failures if omitted.
            result = result.trim();        
        }
        return result;
    }
    
    /**
     * Given a String "abc\ndef" append text fragment "abc", an <code>&lt;br&gt;</code> and then
     * "def" to <code>elt</code>. 
     * @param document The parent Document object - will be used to create the elements.
     * @param elt The parent Element.
     * @param text The text string.
     * @throws NullPointerException <code>Document</code>, <code>Element</code> or <code>Text</code>
     * was <code>null</code>
     */
    public static void appendWithLineBreaks(Document document, Element elt, String text) throws NullPointerException {
        if (document == null) {
            throw new NullPointerException("Arguement \"document\" can not be null.");
        }
        if (elt == null) {
            throw new NullPointerException("Arguement \"elt\" can not be null.");
        }
        if (text == null) {
            throw new NullPointerException("Arguement \"text\" can not be null.");
        }
        if (text.length() == 0) {
        	return;
        }
        // StringTokenizer skips empty tokens, so repeated, leading or trailing newlines add no
        // extra br. 'a\n\nb' yields a, one br, then b, and '\n' alone appends nothing. Only \n
        // splits the text; a \r stays in it.
        StringTokenizer st = new StringTokenizer(text, "\n");
        while (st.hasMoreTokens()) {
            Text t = document.createTextNode(st.nextToken());
            elt.appendChild(t);
            if (st.hasMoreTokens()) {
                elt.appendChild(document.createElement("br"));
            }
        }
    }
    
    /**
     * Return <code>true</code> if the issue active state (for an issue set) 
     * should be selected otherwise return <code>false</code>. If no relevant optional value 
     * can be obtained then return null.
     * @param issueActiveStateOptionValue The option value of the active (<code>-3</code>) or 
     * inactive (<code>-2</code>) issue state,
     * usually the result of a call to
     * <code>ValueVerifier.parseParameterOrUserPropertyValueAsIntegerObject</code>.
     * This value must be appropriate to the state of issues in a set.
     * @return  <code>true</code> if the issue active state (for an issue set) 
     * should be selected otherwise return <code>false</code>.
     */
    public static Boolean getIssueActiveStateFromSubmittedOptionValue(Integer issueActiveStateOptionValue) {
    	// -3 selects active and -2 inactive; null or any other value gives null.
    	if (issueActiveStateOptionValue == null) {
    		return null;
    	} else if (issueActiveStateOptionValue.intValue() == Constants.ACTIVE_ISSUE) {
        		return Boolean.TRUE;
        	} 
        		else if (issueActiveStateOptionValue.intValue() == Constants.INACTIVE_ISSUE) {
        		return Boolean.FALSE;
        } 
        return null;
        
    }
    
    /**
     * Return the schedule object from the servlet request; null is returned if no schedule is cached in the request.
     * @param request The servlet request object.
     * @return The schedule object.
     */
    public static Scheduler getSchedulerFromRequest(HttpServletRequest request) {
    	return (Scheduler)request.getAttribute(Scheduler.class.getName());
    }

    /**
     * Put the schedule object into the servlet request for the key <code>Scheduler.class.getName()</code>.
     * The value of the schedule can be obtained with <code>getSchedulerFromRequest</code>
     * @param request The servlet request object.
     * @param schedule The schedule object.
     */
    private static void putSchedulerIntoRequest(HttpServletRequest request, Scheduler schedule) {
    	request.setAttribute(Scheduler.class.getName(), schedule);
    }

    /**
     * Ensure that a schedule has been created and inserted for use on the page into the servlet's request.
     * If there is a schedule, e.g. one created by a previous call to this function, then return it;
     * otherwise create a schedule and store it in the request. This method will throw an exception if there
     * is a schedule in place but it is for a different project plan id to that requested.
     * @param database The database object.
     * @param con The JDBC connection.
     * @param request The servlet request object.
     * @param projectPlanId The id of the project in question.
     * @return The schedule object associated with the specified project plan id.
     * @throws ApplicationException If a schedule cannot be created for the designated project plan id.
     * @throws SQLException If a SQL error occurs.
     */
    public static Scheduler ensureSchedulerForAProjectPlanExistsInRequest(IDatabase database, 
    		                                                              Connection con, 
	                                                                      HttpServletRequest request, 
	                                                                      Integer projectPlanId)
    throws ApplicationException, SQLException {
    	Scheduler schedule = getSchedulerFromRequest(request);
        // The request caches a single Scheduler under the class name. Asking for another project
        // plan throws -10000 rather than replacing it. Once a schedule is cached, projectPlanId
        // must be non-null.
        if (schedule == null) {
        	schedule = SchedulerFactory.getScheduleForProjectPlan(database, con, projectPlanId);
            putSchedulerIntoRequest(request, schedule);
        } else if (schedule.getProjectInfo().getProjectPlanId() != projectPlanId.intValue()){
        	throw new ApplicationException(-10000, 
        			"A single page's XmlGens are able to cache only one schedule object.");
        }
        assert schedule != null;
        return schedule;
    }
    /**
     * Ensure that a schedule has been created and inserted for use on the page into the servlet's request.
     * If there is a schedule, e.g. one created by a previous call to this function, then return it;
     * otherwise create a schedule and store it in the request. This method will throw an exception if there
     * is a schedule in place but it is for a different project to that requested.
     * @param database The database connection object.
     * @param con The JDBC connection.
     * @param request The servlet request object.
     * @param milestoneId The id of the milestone in question (obviously).
     * @return The schedule object associated with the specified milestone.
     * @throws ApplicationException If a schedule cannot be created for the milestone.
     * @throws SQLException If a SQL error occurs.
     */
    public static Scheduler ensureSchedulerForAMilestoneExistsInRequest(IDatabase database, Connection con, 
                                                                        HttpServletRequest request, Integer milestoneId)
    throws ApplicationException, SQLException {
    	// The milestone is mapped to its project plan, so milestones of one plan share the cached
    	// schedule.
    	return ensureSchedulerForAProjectPlanExistsInRequest(database, 
    			                                             con, 
    			                                             request, 
    			                                             Milestone.getMilestoneProjectPlanId(database, con, milestoneId));
    }

    /**
     * Ensure that a schedule has been created and inserted for use on the page into the servlet's request.
     * If there is a schedule, e.g. one created by a previous call to this function, then return it;
     * otherwise create a schedule and store it in the request. This method will throw an exception if there
     * is a schedule in place but it is for a different project to that requested.
     * If the issue has no project plan then <code>null</code> is returned.
     * @param database The database connection object.
     * @param con The JDBC connection.
     * @param request The servlet request object.
     * @param issueId The id of the issue in question (obviously).
     * @return The schedule object associated with the specified instance <code>issueId</code>.
     * @throws ApplicationException If a schedule cannot be created for the issue.
     * @throws SQLException If a SQL error occurs.
     */
    public static Scheduler ensureSchedulerForAnIssueInRequest(IDatabase database, Connection con, 
                                                               HttpServletRequest request, Integer issueId)
    throws ApplicationException, SQLException {
    	Integer projectPlanId = Issue.getIssueProjectPlanId(database, con, issueId);
    	// An issue without a project plan returns null without reading or changing the cached
    	// schedule.
    	if (projectPlanId == null) {
    		return null;
    	}
    	return ensureSchedulerForAProjectPlanExistsInRequest(database, con, request, projectPlanId);
    }

    
    /**
	 * Given a cost and a work value the corresponding currency product
	 * obtained from the following formula:<br> 
	 * <code>(hourly cost in cents)*(work value in secs)/3600/100</code>
	 * <br>
	 * Obviously this can result in a floating point value; rounded to <code>2 dp</code> if <code>withCents</code>, 
	 * otherwise rounded to <code>0 dp</code>.
     * @param workInSeconds Must be a work value in seconds, not <code>Long.MIN_VALUE</code>.
	 * @param hourlyCostInCents Must be at least <code>0</code>.
	 * @param withCents The return value will be rounded to two decimal places if this arguement is <code>true</code>
	 * @return The corresponding currency value.
	 */
	public static double calculateCurrencyRoundedCost(long workInSeconds, long hourlyCostInCents, boolean withCents) 
	{
	    // The product is formed in long arithmetic and must fit in a long.
	    return calculateCurrencyRoundedCostFromProductOfWorkAndHourlyCost(workInSeconds * hourlyCostInCents, withCents);
	}
	
	/**
	 * The return value will be rounded to two decimal places if <code>withCents</code> is <code>true</code>
	 * @param productOfWorkAndHourlyCost Product of work in seconds and hourly cost in cents.
	 * @param withCents Round to two decimal places if <code>true</code>, to a whole unit otherwise.
	 * @return as above.
	 */
	public static double calculateCurrencyRoundedCostFromProductOfWorkAndHourlyCost(long productOfWorkAndHourlyCost, boolean withCents) {
		// 360000 is 3600 seconds per hour times 100 cents per unit. Example: 7200 s times 1500
		// cents gives 10800000 / 360000 = 30.0.
		return roundCurrency((double)productOfWorkAndHourlyCost/(double)360000, withCents);
	}
	
	/**
     * Return the long transfer representation of <code>currency</code>; the currency
	 * will be rounded to a long after this currency value has been multiplied by 100. 
	 * The currency value will first be rounded to two decimal places if this argument,
	 * <code>precise</code> is <code>true</code> (to one unit otherwise) 
	 * @param currency The double-value of the currency.
	 * @param precise The return value will be rounded to two decimal places 
	 * if this arguement is <code>true</code>; one unit otherwise
	 * @return The long transfer representation of <code>currency</code>.
	 */
	public static long getLongRepresentationOfCurrency(double currency, boolean precise) {
		// The value is rounded to the caller's precision before scaling, so a whole-unit value
		// always yields a multiple of 100. Example: 12.6 with precise false becomes 13, then 1300;
		// 12.5 with precise true stays 12.5, then 1250.
		return Math.round( (currency = roundCurrency(currency, precise)) * 100 );
	}
	
	/**
	 * Calculate the currency value of the poper long representation of the double 
	 * @param currencyLongRepresentation Must be greater than <code>Long.MIN_VALUE</code>.
     * @param precise If <code>true</code> then accurate to two decimal places; one unit otherwise
	 * @return The currency value of the poper long representation of the double 
	 */
	public static double getCurrencyFromLongRepresentation(long currencyLongRepresentation, boolean precise) {
	    // The float literal 100 is exact, so this is plain division by 100: 1250 gives 12.5, which
	    // is then rounded to cents or to a whole unit.
	    return roundCurrency((double)currencyLongRepresentation/100.00f, precise);
	}

    /**
     * Return the total work done and the total (work) cost from the 
     * <code>inMemoryResultSet</code>, each item cost rounded to two decimal places if 
     * <code>withCents</code> is <code>true</code>; otherwise rounded to a whole unit.
     * @param withCents If true then two decimal place cost values will be summed; 
     * if <code>false</code> then whole unit values will be summed.
     * @param inMemoryResultSet The in memory result set.
     * @return A <code>Object[]</code> object with 
     * <ol>
     *   <li>The total work done as a <code>Long</code> object</li>
     *   <li>The total (work) cost as a <code>Double</code> object</li>
     * </ol>
     */
    public static Object[] prepareTotals(InMemoryResultSet inMemoryResultSet, boolean withCents) {
        int userWorkDoneColumnIndex;
        int userHourlyCostColumnIndex;
        Number userWorkDone;
        Integer userHourlyCost;
        long totalWorkDone;
        double currency;
        long currencyAsLong;
        long totalCurrencyAsLong;
        // Each row's cost is rounded first and summed as whole cents in a long, so the total
        // equals the sum of the row costs as rounded, and no floating error builds up across rows.
        // Example with cents: two rows of 1800 s at 1000 cents per hour give 5.0 each, 500 cents
        // each, 1000 cents in all, returned as 10.0.
        totalWorkDone = totalCurrencyAsLong = 0L;
        userWorkDoneColumnIndex = inMemoryResultSet.findColumn(COLNAME_USER_WORK_DONE);
        userHourlyCostColumnIndex = inMemoryResultSet.findColumn(COLNAME_USER_HOURLY_COST);
        for (int rowIndex = 0; rowIndex < inMemoryResultSet.getCountRows(); rowIndex++) {
            userWorkDone = (Number)inMemoryResultSet.getObject(rowIndex, userWorkDoneColumnIndex);
            // The cost column must hold Integer values or null; any other Number type fails the
            // cast.
            userHourlyCost = (Integer)inMemoryResultSet.getObject(rowIndex, userHourlyCostColumnIndex);
            // Rows with null work are skipped for both totals. A null hourly cost counts as 0, so
            // that row adds work but no cost.
            if (userWorkDone != null) {
                // The long representation of the user's work done
                totalWorkDone += userWorkDone.longValue();
                // A single currency value
                currency = calculateCurrencyRoundedCost(userWorkDone.longValue(),
                                                        userHourlyCost == null ? 0 : userHourlyCost.intValue(),
                                                        withCents);
                // The currency as a long representation - roudded according to the caller's original currency preference
                currencyAsLong = getLongRepresentationOfCurrency(currency, withCents);
                // Add it
                totalCurrencyAsLong += currencyAsLong;
            }
        }
        // The user work done.
        Long totalUserWorkDoneAsLong = Long.valueOf(totalWorkDone);
        // The total 
        Double totalCost = Double.valueOf(getCurrencyFromLongRepresentation(totalCurrencyAsLong, withCents));
        // Create and return the result.
        Object resultValueObjectArray[] = {
            totalUserWorkDoneAsLong,
            totalCost
        };
        return resultValueObjectArray;
    }
    
    /**
     * 
     * @param duration1 The reference duration.
     * @param duration2 The duration to compare against.
     * @return The variance percentage rounded down, e.g. 3.8 will be rounded to 3; 
     * <code>null</code> if <code>duration1</code> is zero; <code>PERCENTAGE_NOT_APPLICABLE</code>
     * if either duration was <code>DURATION_NOT_APPLICABLE</code>.
     * @throws ApplicationException An error occurred.
     */
    public static Integer getDurationVariancePercentage(Long duration1, Long duration2) 
    throws ApplicationException {
    	Integer durationVariancePercentage ;
	    // The sentinel test comes before the zero test, so a not-applicable duration wins even
	    // when duration1 is 0. A null argument throws NullPointerException.
	    if (duration1.equals(DURATION_NOT_APPLICABLE) || duration2.equals(DURATION_NOT_APPLICABLE)) {
	    	durationVariancePercentage = PERCENTAGE_NOT_APPLICABLE;
	    } else if (duration1.longValue() == 0L) {
	    	// A zero reference duration gives null, so roundedPercentage's divide-by-zero
	    	// exception is never reached from here.
	    	durationVariancePercentage = null;
	    } else {
	        // The variance is duration1 - duration2 relative to duration1: 10 and 8 give 20, and
	        // 10 and 12 give -20. The floor goes toward negative infinity, so -3.8 becomes -4.
	        durationVariancePercentage = 
	            Integer.valueOf(roundedPercentage(getDurationVariance(duration1, duration2).longValue(), duration1.longValue()));
	    }
	    return durationVariancePercentage;
    }

    /**
     * @param duration1 The minuend; the number from which another number (the subtrahend) is to be subtracted.
     * @param duration2 The subtrahend; the number that is to be subtracted from the minuend.
     * @return The difference duration1 - duration2, the <code>DURATION_NOT_APPLICABLE</code> constant otherwise.
     */
    public static Long getDurationVariance(Long duration1, Long duration2) {
    	// Nulls are not accepted. The sentinel is compared by value through Long.equals.
    	if (duration1.equals(DURATION_NOT_APPLICABLE) || duration2.equals(DURATION_NOT_APPLICABLE)) {
    		return DURATION_NOT_APPLICABLE;
    	} else {
    		return Long.valueOf(duration1.longValue() - duration2.longValue());
    	}
    }
    
    /**
     * Return <code>true</code> if the logged on user can view costing.
     * @param db The database connection object.
     * @param con The JDBC connection.
     * @param request Provides information about the user's request to the server. 
     * @return <code>true</code> if the logged on user can view costing.
     * @throws SQLException If a SQL error occurs.
     * @throws ApplicationException If an internal error occurs.
     * @see {@link User.hasPermission}
     */
	public static boolean doesUserHasPermissionToViewCost(IDatabase db,
                                                          Connection con,
                                                          HttpServletRequest request) 
	throws SQLException, ApplicationException {
        return User.hasPermission(db, con, User.getLoggedOnUserId(request), Permission.PERMISSION_VIEW_COSTING.getPermissionId());
	}
	
	/**
	 * Return the difference between the two specified dates as days.  
	 * @param startDate The date.
	 * @param endDate The date.
	 * @return The duration, the constant <code>DURATION_NOT_APPLICABLE</code> otherwise.
	 */
    public static Long getDurationAsDays(Timestamp startDate, Timestamp endDate) {
    	assert startDate != null; // Allow it to be unscheduled.
    	assert endDate != null;
        // If either date is unscheduled, the result is the not-applicable sentinel.
        if (Scheduler.isScheduledDate(startDate) && 
        	Scheduler.isScheduledDate(endDate)) {
        	// A start later than the end yields the sentinel rather than a negative count; equal
        	// dates give 0.
        	if (startDate.compareTo(endDate) > 0) {
        		return DURATION_NOT_APPLICABLE;
        	}
            // 86400000 ms per day. Integer division drops partial days, so 36 hours gives 1.
            return Long.valueOf((endDate.getTime() - startDate.getTime())/ Constants.MILLISECONDS_PER_DAY);			
        } else {
            return DURATION_NOT_APPLICABLE;
        }
    }
       
    /**
     * Gets the <code>ktFilterBaselineDate</code> request param or user property. <br />
     * If baseline date exists and is applicable, then will return this value.<br />
     * Otherwise will return {@link DateUtils#getStartOfDay(GregorianCalendar)} of the current date.
     * The date time component of the date is set to 00:00:000.
     * @param db The database object.
     * @param con The JDBC connection.
     * @param request Provides information about the user's request to the server.
     * @param context Information about the servlet.
     * @param dateParsingArgument Passed through to the date parser.
     * @return Basline date for Baseline report.
     */
    public static Timestamp getBaselineDate(IDatabase db, Connection con,HttpServletRequest request, ServletContext context,String dateParsingArgument) 
    throws SQLException,ApplicationException{
    	
		GregorianCalendar baselineDate = ValueVerifier.parseParameterOrUserPropertyValueAsDate(request,
                                                                                               "ktFilterBaselineDate", 
                                                                                               false,
                                                                                               false,
                                                                                               Admin.getSystemLongDateFormatAsString(db,con),
                                                                                               dateParsingArgument,
                                                                                               Localization.getPreferredSupportedLocaleFromRequest(context,request));
		// A supplied date is cut to the start of its day; without one, the start of the current
		// UTC day is used.
		if (baselineDate != null) {
		     return DateUtils.getStartOfDay(baselineDate);
		}
		return DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendar());
    }
    
    /**
     * If date exists and is applicable, then will return this value.<br />
     * Otherwise will return {@link DateUtils#getStartOfDay(GregorianCalendar)} of the current date.
     * The date time component of the date is set to 00:00:000.
     * @param gregorianCalendar The date.
     * @return Basline date for Baseline report.
     */
    public static Timestamp getBaselineDateHelper(GregorianCalendar gregorianCalendar) {
		if (gregorianCalendar != null) {
		     return DateUtils.getStartOfDay(gregorianCalendar);
		}
		return DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendar());
    }
    /**
     * Extract the milestone id from a <code>projectPlanId_milestoneId</code> option value.
     * @param option The option value.
     * @return The milestone id, or <code>null</code> if the option is empty, has no separator or ends with <code>_ANY</code>.
     */
	public static Integer extractMilestoneIdFromMilestoneOptions(String option) {
    	if (option == null || option.length() == 0) {
    		return null;
    	} else if (option.indexOf(PROJECT_ID_MILESTONE_ID_SEPARATOR) == -1) {
    		return null;
    	} else if ( ! option.endsWith("_ANY")) {
    		// Everything after the first separator is parsed, so '12_34' gives 34 and '1_2_3'
    		// passes '2_3' on. '12_ANY' gives null.
    		return  Utils.getInteger(option.substring(option.indexOf(PROJECT_ID_MILESTONE_ID_SEPARATOR) + 1,
                                                      option.length()));
    	}
    	return null;
    }
	/**
	 * Extract the project plan id from a <code>projectPlanId_milestoneId</code> option value.
	 * @param option The option value.
	 * @return The project plan id, or <code>null</code> if the option is empty or has no separator.
	 */
	public static Integer extractProjectPlanIdFromMilestoneOptions(String option) {
		if (option == null || option.length() == 0) {
    		return null;
    	} else if (option.indexOf(PROJECT_ID_MILESTONE_ID_SEPARATOR) == -1) {
    		return null;
    	}
    	// This searches for '_' directly rather than PROJECT_ID_MILESTONE_ID_SEPARATOR, and the
    	// '_ANY' test is literal too, so all of them must change together. Both '12_34' and
    	// '12_ANY' give 12.
    	return Utils.getInteger(option.substring(0, option.indexOf((int) '_')));
    }
	
}
