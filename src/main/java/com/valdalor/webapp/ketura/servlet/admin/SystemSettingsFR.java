/*
 * Processes the three submit actions of the system settings form (general, time and regional),
 * storing each changed field as a global property. Each handler parses both the submitted and the
 * original value of every field, checks the global-system-properties permission, runs any
 * cross-field checks, writes through updateSystemSetting and updateDateFormat, commits and
 * redirects to the matching section of the settings page. The writers compare the new value with
 * the original, skip unchanged ones and pass both values to
 * GlobalProperty.updateGlobalPropertyWithIntegrityCheck. Numbers are compared as two-decimal
 * strings. A decimal-separator change also rewrites the digit grouping separator, and the date
 * format field carries a long and a short pattern in one value.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class SystemSettingsFR extends AuthenticatedArticleServlet {

    /**
     * Names the single request parameter that holds both date patterns. updateDateFormat splits it
     * on colons.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_DATE_FORMAT = "DateFormat";

    /**
     * Range bounds for WorkEffortDisplayUnits, passed to the integer range parser for both the
     * submitted and the original value.
     */
    private static final int WORK_EFFORT_DISPLAY_UNITS_MIN = 0;
    private static final int WORK_EFFORT_DISPLAY_UNITS_MAX = 4;

    /**
     * Bounds for hours per day. These are public, unlike the other bounds here.
     */
    public static final int HOURS_PER_DAY_MIN = 1;
    public static final int HOURS_PER_DAY_MAX = 24;
    private static final int HOURS_PER_WEEK_MIN = 1;
    private static final int HOURS_PER_WEEK_MAX = 168;
    /**
     * One distinct abbreviation each is expected for minute, hour, day, week and month, so the
     * distinct-key count must reach this value.
     */
    private static final int EXPECTED_NUMBER_OF_ABBREVIATIONS = 5;

    /** Minimum for number of days in month. */
    private static final int DAYS_PER_MONTH_MIN = 1;

    /** Maximum for number of days in month. */
    private static final int DAYS_PER_MONTH_MAX = 31;

    @Override
    protected void doRequest(IDatabase dbObj,Connection connection,HttpServletRequest request,HttpServletResponse response)
                    throws ApplicationException, SQLException, ServletException, IOException
    {
        // Each action name maps to one handler. Any other value raises error -101.
        String sFormSubmitAction = RequestUtilities.getFormSubmitAction(request);
        if (sFormSubmitAction.equals("Apply"))
        {
            handleGeneralApplyAction(dbObj,connection,request,response);
        }
        else if (sFormSubmitAction.equals("ApplyTime"))
        {
            handleTimeApplyAction(dbObj,connection,request,response);
        }
        else if (sFormSubmitAction.equals("ApplyRegionalSettings"))
        {
            handleRegionalSettingsApplyAction(dbObj,connection,request,response);
        }
        else
        {
            throw new ApplicationException(-101);
        }
    }

    protected void handleTimeApplyAction(IDatabase dbObj,Connection connection,HttpServletRequest request,HttpServletResponse response)
                throws ApplicationException, IOException, SQLException
    {
        // form input verification
        ValueVerifier.parseParameterValueAsIntegerWithinRange(request,"WorkEffortDisplayUnits",true,true,
                                                        WORK_EFFORT_DISPLAY_UNITS_MIN,WORK_EFFORT_DISPLAY_UNITS_MAX,
                                                        Admin.getDigitGroupingSeparator(dbObj,connection));
        // Both parsed integers are discarded, so these calls only validate. The value is read
        // again as a string by updateSystemSetting.
        ValueVerifier.parseOriginalParameterValueAsIntegerWithinRange(request,"WorkEffortDisplayUnits",true,true,
                                                        WORK_EFFORT_DISPLAY_UNITS_MIN,WORK_EFFORT_DISPLAY_UNITS_MAX,
                                                        Admin.getDigitGroupingSeparator(dbObj,connection));

        // Each double parse is wrapped so that any ApplicationException is replaced by a code for
        // that field. Hours per day gives -12024, hours per week -12025 and days per month -12026,
        // whichever of the submitted or original values fails.
        Double dHoursPerDay = null;
        try
        {
             dHoursPerDay = ValueVerifier.parseParameterValueAsDoubleWithinRange(request,"HoursPerDay",true,true,
                                                HOURS_PER_DAY_MIN,HOURS_PER_DAY_MAX,
                                                Admin.getDecimalSeparator(dbObj,connection),
                                                Admin.getDigitGroupingSeparator(dbObj,connection));
        }
        catch (ApplicationException ex)
        {
            throw new ApplicationException(-12024);
        }

        // The original values are kept so updateSystemSetting can skip unchanged fields and pass
        // the old value along with the new one.
        Double dHoursPerDayOriginal = null;
        try
        {
             dHoursPerDayOriginal = ValueVerifier.parseOriginalParameterValueAsDoubleWithinRange(request,"HoursPerDay",true,true,
                                                HOURS_PER_DAY_MIN,HOURS_PER_DAY_MAX,
                                                Admin.getDecimalSeparator(dbObj,connection),
                                                Admin.getDigitGroupingSeparator(dbObj,connection));
        }
        catch (ApplicationException ex)
        {
            throw new ApplicationException(-12024);
        }

        Double dHoursPerWeek = null;
        try
        {
            dHoursPerWeek = ValueVerifier.parseParameterValueAsDoubleWithinRange(request,"HoursPerWeek",true,true,
                                                HOURS_PER_WEEK_MIN,HOURS_PER_WEEK_MAX,
                                                Admin.getDecimalSeparator(dbObj,connection),
                                                Admin.getDigitGroupingSeparator(dbObj,connection));
        }
        catch (ApplicationException ex)
        {
            throw new ApplicationException(-12025);
        }

        Double dHoursPerWeekOriginal = null;
        try
        {
            dHoursPerWeekOriginal = ValueVerifier.parseOriginalParameterValueAsDoubleWithinRange(request,"HoursPerWeek",true,true,
                                                HOURS_PER_WEEK_MIN,HOURS_PER_WEEK_MAX,
                                                Admin.getDecimalSeparator(dbObj,connection),
                                                Admin.getDigitGroupingSeparator(dbObj,connection));
        }
        catch (ApplicationException ex)
        {
            throw new ApplicationException(-12025);
        }

        Double dDaysPerMonth = null;
        try
        {
            dDaysPerMonth =
                    ValueVerifier.parseParameterValueAsDoubleWithinRange(request, "DaysPerMonth", true, true,
                                        DAYS_PER_MONTH_MIN, DAYS_PER_MONTH_MAX, Admin.getDecimalSeparator(dbObj, connection),
                                        Admin.getDigitGroupingSeparator(dbObj, connection));
        }
        catch (ApplicationException ex)
        {
            throw new ApplicationException(-12026);
        }

        Double dDaysPerMonthOriginal = null;
        try
        {
            dDaysPerMonthOriginal =
                    ValueVerifier.parseOriginalParameterValueAsDoubleWithinRange(request, "DaysPerMonth", true, true,
                                                DAYS_PER_MONTH_MIN, DAYS_PER_MONTH_MAX, Admin.getDecimalSeparator(dbObj, connection),
                                                Admin.getDigitGroupingSeparator(dbObj, connection));

        }
        catch (ApplicationException ex)
        {
            throw new ApplicationException(-12026);
        }

        // permission checking
        User.checkUserHasPermission(dbObj,connection,request,Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

        // The two doubles are turned into strings and parsed again inside the check. For example,
        // 8.0 per day and 40.0 per week pass, while 10.0 per day and 8.0 per week raise -12062.
        verifyHoursPerWeekIsGreaterThanHoursPerDay(String.valueOf(dHoursPerDay),String.valueOf(dHoursPerWeek));

        // WorkEffortDisplayUnits goes through the string overload, so it is compared and stored as
        // submitted text, not as a formatted number.
        updateSystemSetting(dbObj,connection,request,"WorkEffortDisplayUnits");
        updateSystemSetting(dbObj,connection,request,"HoursPerDay",dHoursPerDay,dHoursPerDayOriginal);
        updateSystemSetting(dbObj,connection,request,"HoursPerWeek",dHoursPerWeek,dHoursPerWeekOriginal);
        updateSystemSetting(dbObj, connection, request, "DaysPerMonth", dDaysPerMonth, dDaysPerMonthOriginal);

        // Commit happens only after every parse, the permission check, the hours check and all
        // four updates succeed.
        dbObj.commit(connection);
        sendRedirectResponseWithChangesAppliedNotice(request,response,URIs.getLocation(request,"/Admin/SystemSettingsF.xml"),"Time",null);
    }

    protected void handleGeneralApplyAction(IDatabase dbObj,Connection connection,HttpServletRequest request,HttpServletResponse response)
                    throws ApplicationException, IOException, SQLException
    {
        // form input verification
        ValueVerifier.parseParameterValueAsString(request,"ApplicationTitle",64,true,true);
        // The title is limited to 64 characters here. The later string update re-reads it with a
        // 100-character limit, so this check is the one that binds.
        ValueVerifier.parseOriginalParameterValueAsString(request,"ApplicationTitle",64,true,true);

        // permission checking
        User.checkUserHasPermission(dbObj,connection,request,Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

        updateSystemSetting(dbObj,connection,request,"ApplicationTitle");

        dbObj.commit(connection);
        sendRedirectResponseWithChangesAppliedNotice(request,response,URIs.getLocation(request,"/Admin/SystemSettingsF.xml"),"General",null);
    }

    protected void handleRegionalSettingsApplyAction(IDatabase dbObj,Connection connection,HttpServletRequest request,HttpServletResponse response)
                    throws ApplicationException, IOException, SQLException
    {
        // Keys are the trimmed, upper-cased abbreviations, so entries that differ only in case or
        // surrounding spaces collapse to one key.
        HashMap<String,String> mapAbbreviations = new HashMap<String,String>();


        // form input verification
        ValueVerifier.parseOriginalParameterValueAsString(request,"DecimalSeparator",3,true,true);
        ValueVerifier.parseParameterValueAsString(request,"DecimalSeparator",3,true,true);

        String sAbbreviation=ValueVerifier.parseParameterValueAsString(request,"MinuteAbbreviation",3,true,true);
        // For example, "min" and " MIN" both produce the key "MIN", leaving the map one entry
        // short.
        mapAbbreviations.put(sAbbreviation.trim().toUpperCase(),sAbbreviation);
        ValueVerifier.parseOriginalParameterValueAsString(request,"MinuteAbbreviation",3,true,true);

        sAbbreviation=ValueVerifier.parseParameterValueAsString(request,"HourAbbreviation",3,true,true);
        mapAbbreviations.put(sAbbreviation.trim().toUpperCase(),sAbbreviation);
        ValueVerifier.parseOriginalParameterValueAsString(request,"HourAbbreviation",3,true,true);

        sAbbreviation=ValueVerifier.parseParameterValueAsString(request,"DayAbbreviation",3,true,true);
        mapAbbreviations.put(sAbbreviation.trim().toUpperCase(),sAbbreviation);
        ValueVerifier.parseOriginalParameterValueAsString(request,"DayAbbreviation",3,true,true);

        sAbbreviation=ValueVerifier.parseParameterValueAsString(request,"WeekAbbreviation",3,true,true);
        mapAbbreviations.put(sAbbreviation.trim().toUpperCase(),sAbbreviation);
        ValueVerifier.parseOriginalParameterValueAsString(request,"WeekAbbreviation",3,true,true);

        sAbbreviation=ValueVerifier.parseParameterValueAsString(request,"MonthAbbreviation",3,true,true);
        mapAbbreviations.put(sAbbreviation.trim().toUpperCase(),sAbbreviation);
        ValueVerifier.parseOriginalParameterValueAsString(request,"MonthAbbreviation",3,true,true);

        // The time format is kept for the pattern check, which runs after the permission check.
        String sTimeFormat=ValueVerifier.parseParameterValueAsString(request,"TimeFormat",100,true,true);
        ValueVerifier.parseOriginalParameterValueAsString(request,"TimeFormat",100,true,true);

        ValueVerifier.parseParameterValueAsString(request,"Currency",3,true,true);
        ValueVerifier.parseOriginalParameterValueAsString(request,"Currency",3,true,true);

        ValueVerifier.parseParameterValueAsString(request,"CurrencyPosition",32,true,true);
        ValueVerifier.parseOriginalParameterValueAsString(request,"CurrencyPosition",32,true,true);

        // The separator is kept for the single-character check below.
        String sDateFormatSeparator=ValueVerifier.parseParameterValueAsString(request,"DateFormatSeparator",3,true,true);
        ValueVerifier.parseOriginalParameterValueAsString(request,"DateFormatSeparator",3,true,true);

        ValueVerifier.parseParameterValueAsOption(request,"CurrencyAccuracy",true);
        ValueVerifier.parseOriginalParameterValueAsOption(request,"CurrencyAccuracy",true);

        //Verify that the Date Format Separator is a single nonnumeric character
        boolean isDateFormatSeparatorNonnumeric = (sDateFormatSeparator.trim().length()==1
                                                            && !Character.isDigit(sDateFormatSeparator.trim().charAt(0)));
        // The separator is trimmed before checking. "/" passes, " . " passes as ".", and "1" or
        // "--" raise -12013.
        if (!isDateFormatSeparatorNonnumeric)
        {
            throw new ApplicationException(-12013);
        }

        //Verify that the elements of mapAbbreviations are unique (i.e., their keys compress to the same number of map elements)
        if (mapAbbreviations.size()!=EXPECTED_NUMBER_OF_ABBREVIATIONS)
        {
            // For example, the abbreviations "m", "h", "d", "w", "D" give only four distinct keys,
            // so this raises -12075.
            throw new ApplicationException(-12075);
        }

        // permission checking
        User.checkUserHasPermission(dbObj,connection,request,Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

        //Check the validity of sTimeFormat
        ensureTimeFormatPatternIsValid(sTimeFormat);

        // No setting is written until every validation, the permission check and the time-pattern
        // check have passed. The DecimalSeparator update may also write DigitGroupingSeparator.
        updateSystemSetting(dbObj,connection,request,"DecimalSeparator");
        updateSystemSetting(dbObj,connection,request,"MinuteAbbreviation");
        updateSystemSetting(dbObj,connection,request,"HourAbbreviation");
        updateSystemSetting(dbObj,connection,request,"DayAbbreviation");
        updateSystemSetting(dbObj,connection,request,"WeekAbbreviation");
        updateSystemSetting(dbObj,connection,request,"MonthAbbreviation");
        updateSystemSetting(dbObj,connection,request,"TimeFormat");
        updateSystemSetting(dbObj,connection,request,"Currency");
        updateSystemSetting(dbObj,connection,request,"CurrencyPosition");
        updateSystemSetting(dbObj,connection,request,"DateFormatSeparator");
        updateSystemSetting(dbObj,connection,request,"CurrencyAccuracy");
        // The date format is written through its own method because one field holds two
        // properties.
        updateDateFormat(dbObj,connection,request);

        dbObj.commit(connection);
        sendRedirectResponseWithChangesAppliedNotice(request,response,URIs.getLocation(request,"/Admin/SystemSettingsF.xml"),"Regional",null);
    }

    /**
     * Checks that the given time format pattern is one of the supported patterns.
     *
     * @param pattern The pattern to be ensured.
     *
     * @throws NullPointerException If the given pattern is <code>null</code>.
     * @throws ApplicationException If the given pattern is not one of the supported patterns.
     */
    private void ensureTimeFormatPatternIsValid(String pattern)
    throws ApplicationException
    {
        if (pattern == null)
            throw new NullPointerException("sTimeFormatPattern must not be null.");

        // Only these four exact strings are accepted. Matching is case-sensitive and treats spaces
        // as significant, so "HH:mm " or "hh:mm A" raise -12063.
        if( !(     pattern.equals("HH:mm")
                || pattern.equals("H:mm")
                || pattern.equals("hh:mm a")
                || pattern.equals("h:mm a") ) )
            throw new ApplicationException(-12063);
    }

    /**
     * Verify that the user-supplied value for hours per week is not less than the value for
     * hours per day.
     *
     * @param hoursPerDay Value of hours per day.
     * @param hoursPerWeek Hours per week.
     *
     * @exception ApplicationException thrown if the value for hours per week is less than hours per day.
     */
    private static void verifyHoursPerWeekIsGreaterThanHoursPerDay(String hoursPerDay,String hoursPerWeek)
        throws ApplicationException
    {
        // A null or empty string counts as 0.0. Only a strictly smaller weekly value throws, so 24
        // per day and 24 per week pass.
        double hpd = ((hoursPerDay==null) || (hoursPerDay.length() == 0) ? 0.0 : Double.valueOf(hoursPerDay).doubleValue() );
        double hpw = ((hoursPerWeek==null) || (hoursPerWeek.length() == 0) ? 0.0 : Double.valueOf(hoursPerWeek).doubleValue() );
        if (hpw < hpd)
        {
            throw new ApplicationException(-12062);
        }
    }

    private void updateDateFormat(IDatabase dbObj,Connection connection,HttpServletRequest request)
                    throws ApplicationException, SQLException
    {
        String sDateFormat = ValueVerifier.parseParameterValueAsString(request,
                REQUEST_PARAMETER_NAME_FOR_DATE_FORMAT, 100, true, true);

        String sDateFormatOriginal = ValueVerifier.parseOriginalParameterValueAsString(request,
                REQUEST_PARAMETER_NAME_FOR_DATE_FORMAT, 100, true, true);

        // This and the token-count asserts are checked only when assertions are enabled.
        assert (sDateFormat != null && sDateFormatOriginal != null);

        // If the combined value is unchanged, neither date property is written.
        if (!sDateFormat.equals(sDateFormatOriginal))
        {
            StringTokenizer st = null;

            // StringTokenizer treats "::" as a set of delimiter characters, so any run of colons
            // splits the value. For example, "MMMM d, yyyy::M/d/yy" gives "MMMM d, yyyy" and
            // "M/d/yy", but a pattern that itself contains a colon would split into extra tokens.
            st = new StringTokenizer(sDateFormat,"::");
            assert(st.countTokens()==2);
            String sLDFPattern = st.nextToken();
            String sSDFPattern = st.nextToken();

            st = new StringTokenizer(sDateFormatOriginal,"::");
            assert(st.countTokens()==2);
            String sLDFPatternOriginal = st.nextToken();
            String sSDFPatternOriginal = st.nextToken();

            // Both properties are written whenever the combined value changed, even if only one of
            // the two patterns differs.
            GlobalProperty.updateGlobalPropertyWithIntegrityCheck(dbObj,connection,User.getLoggedOnUserId(request),"LongDateFormat",sLDFPattern,sLDFPatternOriginal);
            GlobalProperty.updateGlobalPropertyWithIntegrityCheck(dbObj,connection,User.getLoggedOnUserId(request),"ShortDateFormat",sSDFPattern,sSDFPatternOriginal);
        }
    }



    private void updateSystemSetting(IDatabase dbObj,Connection connection,HttpServletRequest request,String sGPropName,Double param,Double paramOriginal)
                    throws ApplicationException, SQLException
    {
        // Both values go through the same non-localized two-decimal formatter. Inputs that differ
        // only beyond two decimals or in trailing zeros then compare equal and cause no write, and
        // the formatted string is what gets stored.
        DecimalFormat df = XMLGeneratorUtils.getNonLocalizedFormatterForNumberToTwoDecimalPlaces(false);

        String str_param = df.format(param);
        String str_paramOriginal = df.format(paramOriginal);

        // Compare the original and current values and if they are the same then do not save it.
        if (str_paramOriginal.equals(str_param))
            return;

        GlobalProperty.updateGlobalPropertyWithIntegrityCheck(dbObj,connection,User.getLoggedOnUserId(request),sGPropName,str_param,str_paramOriginal);
    }



    private void updateSystemSetting(IDatabase dbObj,Connection connection,HttpServletRequest request,String sGPropName)
                    throws ApplicationException, SQLException
    {
        // Every setting read here is limited to 100 characters, whatever limit its handler checked
        // earlier.
        String sParameter = ValueVerifier.parseParameterValueAsString(request,sGPropName,100,true,true);
        String sParameterOriginal = ValueVerifier.parseOriginalParameterValueAsString(request,sGPropName,100,true,true);

        // Compare the original and current values and if they are the same then do not save it.
        if (StringUtils.equals(sParameter,sParameterOriginal))
            return;

        GlobalProperty.updateGlobalPropertyWithIntegrityCheck(dbObj,connection,User.getLoggedOnUserId(request),sGPropName,sParameter,sParameterOriginal);

        // Update the digit grouping separator to match the new decimal separator
        if (sGPropName.equals("DecimalSeparator"))
        {
            // The grouping separator becomes "," when the new decimal separator is ".", and "."
            // for any other separator. The expected original is the opposite character. For
            // example, changing the decimal separator from "." to "," writes "." with expected
            // original ",".
            GlobalProperty.updateGlobalPropertyWithIntegrityCheck(dbObj,connection,User.getLoggedOnUserId(request),"DigitGroupingSeparator",(sParameter.equals(".") ? "," : "."),(sParameter.equals(".") ? "." : ","));
        }
    }
}
