/*
 * Handles the user availability calendar form and dispatches on the submitted action to one of
 * three handlers. A filter action records the chosen year and user and returns to the calendar
 * tab. An apply-exceptions action turns the selected days into normal, non-working,
 * exceptional-hours or split days, for one user or for the default template. An update action
 * rewrites the seven weekly working-hour values. Both write paths check the modify permission
 * before writing, then commit, queue a scheduler date recache for all projects, and redirect to
 * the calendar tab with parameters that redisplay the result.
 */
package com.valdalor.webapp.ketura.servlet.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Availability;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the availability calendar tab; its handlers share only the request, the database
 * connection and the constant parameter names below.
 */
public class UserAvailabilityFR extends AuthenticatedArticleServlet {

    /**
     * Form parameter names and values read from or echoed to the calendar page; option values such
     * as NormalWorkingHours are compared against npSelectedOption, while the np-prefixed names are
     * request or redirect parameters.
     */
    private static final String SELECTED_OPTION = "npSelectedOption";
    private static final String SELECTED_DAYS = "npSelectedDays";
    private static final String SET_DAY_TO_NORMAL = "NormalWorkingHours";
    private static final String SET_DAY_TO_NON_WORKING_DAY = "NonWorkingDayType";
    private static final String EXCEPTIONAL_DAY_TYPE = "npExceptionalDayType";

    private static final String SET_DAY_TO_EXCEPTIONAL_WORKING_DAY = "ExceptionalWorkingHours";
    private static final String EXCEPTIONAL_WORK = "npExceptionalWork";

    private static final String SET_DAY_TO_SPLIT_DAY = "SplitWorkingHours";
    private static final String SPLIT_NON_WORK = "npNonWorkingHoursForSplitDay";
    private static final String SPLIT_WORK = "npWorkingHoursForSplitDay";
    private static final String SPLIT_EXCEPTIONAL_DAY_TYPE = "npNonWorkingDayTypeForSplitDay";

    /**
     * Submit-action values tested by doRequest; each one selects exactly one handler.
     */
    private static final String APPLY_NORMAL_DAILY_WORKING_HOURS = "ApplyDailyWokingHours";
    private static final String APPLY_EXCEPTION_TO_NORMAL_DAILY_WORKING_HOURS = "ApplyUserAvailability";
    private static final String USER_ID = "FilterUserId";
    private static final String YEAR = "FilterYear";
    private static final String DISPLAY_AVAILABILY_CALENDAR_FOR_USER_ID = "Filter";
    private static final String HOURS_PER_DAY = "HoursPerDay";
    private static final String DAY_TYPE = "npDayType";
    /**
     * Redirect parameters that let the page reselect the option just applied: the radio index, the
     * work value, the non-work percentage and the day type.
     */
    private static final String RADIO_BUTTON = "npRadioButton";
    private static final String WORK = "npWork";
    private static final String NON_WORK = "npNonWork";
    private static final String AVAILABILITY_TYPE = "AvailabilityType";
    private static final String DEFAULT_WORKING_HOURS = "DefaultWorkingHours";
    /**
     * Length cap shared by npSelectedOption and AvailabilityType.
     */
    private static final int MAX_SELECTED_OPTION_LENGTH = 80;
    private static final String AVAILABILITY_CALENDAR_TAB_NAME = "AvailabilityCalendar";

    /**
     * Sets the exceptions to default user availability calendar for selected days for a user identified <tt>npFilterUserId</tt>.
     * Request parameters:
     * <dl>
     * 	<dt>npFilterYear</dt><dd>the year of the selected days</dd>
     * 	<dt>npFilterUserId</dt><dd>filters the availability calendar for user with a specific id (no id sets the exceptions to default availability calendar)</dd>
     * 	<dt>npSelectedDays</dt><dd>specifies which days should have the availability exceptions set.</dd>
     * 	<dt>npSelectedOption</dt><dd>specifies which option has been selected to apply exception type to all the days in <tt>npSelectedDays</tt>.<br>
     * possible values are:<ul>
     * 	<li>NormalWorkingHours - resets availability to normal, default availability hours</li>
     * 	<li>NonWorkingDayType - changes the selected days in <tt>npSelectedDays</tt> to non working day and sets the <tt>non working day type</tt> to the one specified by <tt>npExceptionalDayType</tt></li>
     * 	<li>ExceptionalWorkingHours - changes the selected days in <tt>npSelectedDays</tt> to working days with a specified working time</li>
     * 	<li>SplitWorkingHours - changes the selected days in <tt>npSelectedDays</tt> to working days with a specified working time and non working time split by a specified non working day type</li>
     * </ul>
     *  </dd>
     * </dl>
     */
    @Override
    protected void doRequest(IDatabase iDatabase, Connection dbConnection,
                             HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException,
            ServletException, IOException
    {
        // the submitted form action decides what to perform
        String act = RequestUtilities.getFormSubmitAction(request);

        // The comparisons run in order and the first match wins; any other action, including one
        // that matches none of the three constants, ends with ApplicationException -101 and
        // nothing is written.
        if ( act.equals(DISPLAY_AVAILABILY_CALENDAR_FOR_USER_ID) )
            handleCalendarFilterAction( iDatabase, dbConnection, request, response);
        else if ( act.equals(APPLY_NORMAL_DAILY_WORKING_HOURS))
            handleUpdateAvailabilityAction( iDatabase, dbConnection, request, response);
        else if ( act.equals(APPLY_EXCEPTION_TO_NORMAL_DAILY_WORKING_HOURS))
            handleAvailabilityExceptionsAction( iDatabase, dbConnection, request, response);
        else
        	throw new ApplicationException(-101);
    }
    
    /**
     * Only stores filter choices and redirects; it writes no availability data and does not
     * commit.
     */
    protected void handleCalendarFilterAction( IDatabase iDatabase, Connection dbConnection,
            						HttpServletRequest request, HttpServletResponse response)
    		throws ApplicationException,  IOException, SQLException
    {
        // check if the user has permission to view availabilities of other users
        Integer filterUserId = ValueVerifier.parseParameterValueAsOption(request, "npFilterUserId", true);
        if (filterUserId != null) // only check permission if we plan on displaying availabilities for other users
        {
            // The view permission is checked only when a user id is given, so viewing the template
            // calendar needs no extra permission.
            User.checkUserHasPermission(iDatabase, dbConnection, request, Permission.PERMISSION_VIEW_USERS_AVAILABILITIES.getPermissionId() );
        }

        // record the "Filter" parameters and go back to the Availability Calendar Tab
        User.setUserPropertiesForPage(request, "/Users/UsersF.xml", new String[] { "npFilterYear", "npFilterUserId" });

        // reset the properties recording the highlighted days in the calendar
        User.setUserProperty(request, SELECTED_DAYS, "",
                RequestUtilities.getReferrerURI(request, false), false);

        // validated values. Redirect to calendar tab
        sendRedirectResponseWithSelectedTab( request, response, URIs.getLocation(request,"/Users/UsersF.xml"), AVAILABILITY_CALENDAR_TAB_NAME, null);
    }

    /**
     * Flow: parse inputs, check the permission, parse the dates, apply the one chosen option, log
     * events, commit, queue a recache, then redirect with display parameters.
     */
    protected void handleAvailabilityExceptionsAction(IDatabase iDatabase, Connection dbConnection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException,
            SQLException, ServletException, IOException
    {
        // The year is needed because each token in npSelectedDays is parsed together with it into
        // a full date.
        Integer filterYear = ValueVerifier.parseParameterValueAsOption(request, "npFilterYear", true);
        Integer filterUserId = ValueVerifier.parseParameterValueAsOption(request, "npFilterUserId", true);
        // The selected-day list can be very long, hence the 15728640-character limit, compared
        // with 80 for the option name.
        String selectedDays = ValueVerifier.parseParameterValueAsString(request, SELECTED_DAYS, 15728640, true,true);
        String selectedOption = ValueVerifier.parseParameterValueAsString(request, SELECTED_OPTION, MAX_SELECTED_OPTION_LENGTH, true, true);

        // A missing user id means the default template is edited; the template is addressed as
        // user id -1 in every call below.
        boolean isTemplate = filterUserId == null;
        Integer affectedUserId = isTemplate ? -1 : filterUserId;
        // The permission check runs before any date is parsed or any row is written.
        checkAvailabilityPermission(iDatabase, dbConnection, request, affectedUserId);

        // parse dates
        StringTokenizer st = new StringTokenizer(selectedDays);
        // The capacity of 90 only presizes the list; more tokens simply grow it.
        ArrayList<java.util.Date> listExceptionDays = new ArrayList<java.util.Date>( 90 );
        // Filled by whichever set* helper runs, then extended below and passed to the redirect.
        HashMap<String, Object> redirectUrlParam = new HashMap<String, Object>();

        // StringTokenizer splits on whitespace, so the days arrive as one space-, tab- or
        // newline-separated string; a token that does not parse fails in Availability.parseDate
        // before anything is written.
        while (st.hasMoreTokens())
        {
            listExceptionDays.add( Availability.parseDate( st.nextToken(), String.valueOf(filterYear)));
        }

        // With no selected days nothing is changed, but events are still logged with an empty
        // array, the commit still runs and the redirect still happens.
        if (!listExceptionDays.isEmpty())
        {
            // An option that matches none of the four values changes nothing and raises no error.
            if ( selectedOption.equals(SET_DAY_TO_NORMAL) )
            {
                // Note that this helper takes the user flag before the day list, while the other
                // three helpers take it after; keep the order when editing calls.
                setDaysToNormalWorkingDays( iDatabase, dbConnection, request, affectedUserId, !isTemplate, listExceptionDays, redirectUrlParam );
            } else if (selectedOption.equals(SET_DAY_TO_NON_WORKING_DAY) )
            {
                setDaysToNonWorkingDays( iDatabase, dbConnection, request, affectedUserId, listExceptionDays, !isTemplate, redirectUrlParam );
            } else if (selectedOption.equals(SET_DAY_TO_EXCEPTIONAL_WORKING_DAY) )
            {
                setDaysToExceptionalWorkingDays( iDatabase, dbConnection, request, affectedUserId, listExceptionDays, !isTemplate, redirectUrlParam );
            } else if (selectedOption.equals(SET_DAY_TO_SPLIT_DAY) )
            {
                setDaysToSplitDays( iDatabase, dbConnection, request, affectedUserId, listExceptionDays, !isTemplate, redirectUrlParam );
            }

        }

        // log the events
        EventType availabilityEventType = isTemplate ? EventType.EVENT_DEFAULT_USERS_AVAILABILITY_TEMPLATE_MODIFIED : EventType.EVENT_USER_AVAILABILITY_EXCEPTION_MODIFIED;

        // For the template no user id is logged, and each selected date is passed as one element
        // of the batch.
        Event.logAvailabilityAndAllocationEventsAsBatch(iDatabase, dbConnection, User.getLoggedOnUserId(request), availabilityEventType, isTemplate ? null : affectedUserId, listExceptionDays.toArray());

        // Committing after both the availability writes and the event rows puts them in one
        // transaction.
        iDatabase.commit(dbConnection);

        //recache dates
        SchedulerDateCacheUpdater.addProjectToRecacheQueue(SchedulerDateCacheUpdater.ALL_PROJECTS);

        // Stores npSelectedDays as a page property for the referring page, so the calendar keeps
        // the same days highlighted after the redirect.
        User.setUserPropertiesForPage(request, RequestUtilities.getLocalReferrerURI(request, false), new String[] { SELECTED_DAYS });

        redirectUrlParam.put("npDaySelected", "true"); // this is used for display
        redirectUrlParam.put("npCalendar", "calendarAvailability"); // this is used for display

        // Unlike the filter action, this redirect also shows the changes-applied notice.
        sendRedirectResponseWithChangesAppliedNotice( request, response, URIs.getLocation(request,"/Users/UsersF.xml"), AVAILABILITY_CALENDAR_TAB_NAME, redirectUrlParam);
    }

    /**
     * Removes existing exceptions on the given days, then for a real user copies back any template
     * exceptions on those same days. So resetting a user means returning to the template,
     * exceptions included, while resetting the template leaves the days plainly normal.
     */
    private void setDaysToNormalWorkingDays(IDatabase iDatabase, Connection dbConnection, HttpServletRequest request,
            Integer affectedUserId, boolean isUserAvailability, ArrayList<java.util.Date> listExceptionDays, HashMap<String, Object> redirectUrlParam) throws ApplicationException,
            SQLException
    {
        // Clearing must come first, or the copied template exceptions would sit alongside the
        // user's old ones.
        Availability.clearAvailability( iDatabase, dbConnection, affectedUserId, listExceptionDays, isUserAvailability);

        if (isUserAvailability)
        {
            // copy exceptions from default availability calendar
            Availability.setAvailabilityExceptions( iDatabase, dbConnection, affectedUserId,
                    Availability.getListOfDaysInAvailabilityTemplateExceptions( iDatabase, dbConnection, listExceptionDays ), 0, 0, Constants.ExceptionalDayTypes.WORKS_NORMAL_DAY, isUserAvailability );
        }
        // Radio index 4 reselects the normal-hours option on the redisplayed page.
        redirectUrlParam.put(RADIO_BUTTON, String.valueOf(4));
    }

    /**
     * A split day has part working time and part non-working time of a given day type. The user
     * may enter the working time, the non-working fraction, or both; a missing value is derived
     * from HoursPerDay.
     */
    private void setDaysToSplitDays(IDatabase iDatabase, Connection dbConnection, HttpServletRequest request, Integer affectedUserId, ArrayList<java.util.Date> listExceptionDays, boolean isUserAvailability, HashMap<String, Object> redirectUrlParam) throws ApplicationException, SQLException
    {
        // The day type for the non-working part is saved as entered and echoed back in the
        // redirect.
        Integer nonWorkingDayTypeForSplitDay =  ValueVerifier.parseParameterValueAsOption(request, SPLIT_EXCEPTIONAL_DAY_TYPE, true);
        Long workingTimeForSplitDay = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValueAsWorkValue(iDatabase, dbConnection, request, SPLIT_WORK, false, true,
                Admin.getDigitGroupingSeparator(iDatabase, dbConnection));
        Double nonWorkingTimeForSplitDay = null;

        try
        {
            // The fraction must lie between 0.1 and 0.99; any parse or range failure, whatever its
            // type, becomes ApplicationException -12055.
            nonWorkingTimeForSplitDay = ValueVerifier.parseParameterValueAsDoubleWithinRange(request, SPLIT_NON_WORK, false, true, 0.1, 0.99,
                    Admin.getDecimalSeparator(iDatabase, dbConnection), Admin.getDigitGroupingSeparator(iDatabase, dbConnection));
        } catch (Exception e)
        {
            throw new ApplicationException(-12055);
        }

        long workingTimeForSplitDayInSec;
        int nonWorkingTimeForSplitDayPercentage;
        // HoursPerDay is a global property stored as text; a value Double.parseDouble cannot read
        // makes it throw here.
        double workingHoursPerDay = Double.parseDouble(GlobalProperty.getGlobalPropertyCached(iDatabase, dbConnection, HOURS_PER_DAY));
        double convertedWorkingTime = workingHoursPerDay * Constants.SECONDS_PER_HOUR;
        // Three cases: only the fraction given, only the working time given, or both given. If
        // neither is given, -12055 is thrown.
        if (workingTimeForSplitDay == null || nonWorkingTimeForSplitDay == null)
        {
            if (workingTimeForSplitDay == null)
            {
                if (nonWorkingTimeForSplitDay == null)
                    throw new ApplicationException(-12055);
                // Example: with 8 hours per day, 3600 seconds per hour and a fraction of 0.25,
                // convertedWorkingTime is 28800, so 28800 - 8*0.25*3600 = 21600 seconds of work
                // and a non-work percentage of 25.
                workingTimeForSplitDayInSec = (int) (convertedWorkingTime - workingHoursPerDay * nonWorkingTimeForSplitDay * Constants.SECONDS_PER_HOUR);
                nonWorkingTimeForSplitDayPercentage = Double.valueOf(nonWorkingTimeForSplitDay * 100).intValue();

            }
            else

            {

                // Given working time may not exceed one standard working day in seconds; otherwise
                // ApplicationException -12056 is thrown.
                if (workingTimeForSplitDay.doubleValue() > convertedWorkingTime)
                {
                    throw new ApplicationException(-12056);

                }

                workingTimeForSplitDayInSec = workingTimeForSplitDay;
                // Example: 14400 seconds entered with convertedWorkingTime 28800 gives (1 - 0.5) *
                // 100 = 50 percent non-working. intValue truncates rather than rounds.
                nonWorkingTimeForSplitDayPercentage = Double.valueOf((1.0 - workingTimeForSplitDay.doubleValue() / convertedWorkingTime) * 100.0).intValue();

            }
        }

        else

        {
            // When both values are given, each is used as entered and no check ties them to each
            // other or to the working-day length.
            workingTimeForSplitDayInSec = workingTimeForSplitDay;
            nonWorkingTimeForSplitDayPercentage = Double.valueOf(nonWorkingTimeForSplitDay * 100).intValue();

        }
        // The working seconds are narrowed to int for storage, and the same values apply to every
        // selected day.
        Availability.setAvailabilityExceptions( iDatabase, dbConnection, affectedUserId, listExceptionDays, (int) workingTimeForSplitDayInSec, nonWorkingTimeForSplitDayPercentage,
                nonWorkingDayTypeForSplitDay, isUserAvailability );
        // Radio index 0 is the split option; the work value, percentage and day type are echoed so
        // the form shows what was applied.
        redirectUrlParam.put(RADIO_BUTTON, String.valueOf(0));
        redirectUrlParam.put(WORK, String.valueOf(workingTimeForSplitDayInSec));
        redirectUrlParam.put(NON_WORK, String.valueOf(nonWorkingTimeForSplitDayPercentage));
        redirectUrlParam.put(DAY_TYPE, String.valueOf(nonWorkingDayTypeForSplitDay));
    }

    /**
     * Sets the selected days to a fixed working time, with no non-working share.
     */
    private void setDaysToExceptionalWorkingDays(IDatabase iDatabase, Connection dbConnection, HttpServletRequest request, Integer affectedUserId, ArrayList<java.util.Date> listExceptionDays,
            boolean isUserAvailability, HashMap<String, Object> redirectUrlParam) throws ApplicationException, SQLException
    {
        int workingTimeException;
        Long exceptionalWork = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValueAsWorkValue(iDatabase, dbConnection, request, EXCEPTIONAL_WORK, false, true,
                Admin.getDigitGroupingSeparator(iDatabase, dbConnection));
        // A missing value and a value of zero are both rejected with -12013, and the message
        // echoes the raw parameter.
        if (exceptionalWork == null || exceptionalWork.intValue() == 0)
            throw new ApplicationException(-12013, "Unexpected NumberFormatException when parsing value: \""
                    + RequestUtilities.getUnsafeRequestParameter(request, EXCEPTIONAL_WORK) + "\".");
        else
        {
            // The upper bound is SECONDS_IN_24_HOURS; a larger value is rejected with -12061, the
            // same code the weekly-hours parser uses.
            if (exceptionalWork.intValue() > Constants.SECONDS_IN_24_HOURS)

                throw new ApplicationException(-12061);
            else
                workingTimeException = exceptionalWork.intValue();
        }
        Availability.setAvailabilityExceptions( iDatabase, dbConnection, affectedUserId, listExceptionDays, workingTimeException, 0, Constants.ExceptionalDayTypes.WORKS_EXCEPTIONAL_HOURS_ONLY, isUserAvailability );
        // Radio index 1 is the exceptional-hours option.
        redirectUrlParam.put(RADIO_BUTTON, String.valueOf(1));
        redirectUrlParam.put(WORK, String.valueOf(exceptionalWork));
    }

    /**
     * Marks the selected days as fully non-working with the chosen day type.
     */
    private void setDaysToNonWorkingDays(IDatabase iDatabase, Connection dbConnection, HttpServletRequest request, Integer affectedUserId, ArrayList<java.util.Date> listExceptionDays,
            boolean isUserAvailability, HashMap<String, Object> redirectUrlParam) throws ApplicationException, SQLException
    {
        String exceptionalDayType;
        // The day type arrives as a string of at most 64 characters and must be numeric, because
        // it is converted with Integer.valueOf below, which throws NumberFormatException
        // otherwise.
        exceptionalDayType = ValueVerifier.parseParameterValueAsString(request, EXCEPTIONAL_DAY_TYPE, 64, false, true);

        // Zero working seconds paired with NON_WORK_VALUE_FOR_NON_WORKING_DAY is what marks a
        // whole day as non-working.
        Availability.setAvailabilityExceptions( iDatabase, dbConnection, affectedUserId, listExceptionDays, 0, Constants.NON_WORK_VALUE_FOR_NON_WORKING_DAY, Integer.valueOf(exceptionalDayType),
                isUserAvailability );
        // Radio index 2 is the non-working option; the day type is echoed as the raw string.
        redirectUrlParam.put(RADIO_BUTTON, String.valueOf(2));
        redirectUrlParam.put(DAY_TYPE, exceptionalDayType);
    }

    /**
     * Requires the modify-availabilities permission for the logged-on user.
     */
    private void checkAvailabilityPermission(IDatabase iDatabase, Connection dbConnection, HttpServletRequest request, Integer affectedUserId) throws ApplicationException,
            SQLException
    {
        // check if the user has permission to modify availabilities
        User.checkUserHasPermission(iDatabase, dbConnection, request, Permission.PERMISSION_MODIFY_USERS_AVAILABILITIES.getPermissionId() );
    }

    /**
     * Updates the seven weekly working-hour values. With no user id it updates the template; with
     * a user id and AvailabilityType DefaultWorkingHours it resets that user to the default;
     * otherwise it stores the submitted values for that user.
     */
    protected void handleUpdateAvailabilityAction(IDatabase iDatabase, Connection dbConnection,
            					HttpServletRequest request, HttpServletResponse response)
    		throws ApplicationException, IOException, SQLException
    {
        // get and validate form params        
        Integer day1Work = parseDailyWorkingHours(iDatabase, dbConnection, request, "Day1Work");
        // Every day is parsed before the permission check, so a bad value fails with -12061 even
        // for a user without permission.
        Integer day2Work = parseDailyWorkingHours(iDatabase, dbConnection, request, "Day2Work");
        Integer day3Work = parseDailyWorkingHours(iDatabase, dbConnection, request, "Day3Work");
        Integer day4Work = parseDailyWorkingHours(iDatabase, dbConnection, request, "Day4Work");
        Integer day5Work = parseDailyWorkingHours(iDatabase, dbConnection, request, "Day5Work");
        Integer day6Work = parseDailyWorkingHours(iDatabase, dbConnection, request, "Day6Work");
        Integer day7Work = parseDailyWorkingHours(iDatabase, dbConnection, request, "Day7Work");
        // Each DayNWorkSeconds value is passed alongside the matching DayNWork value into every
        // update call below.
        Integer day1WorkSeconds = parseOrigDailyWorkingHours(iDatabase, dbConnection, request, "Day1WorkSeconds");
        Integer day2WorkSeconds = parseOrigDailyWorkingHours(iDatabase, dbConnection, request, "Day2WorkSeconds");
        Integer day3WorkSeconds = parseOrigDailyWorkingHours(iDatabase, dbConnection, request, "Day3WorkSeconds");
        Integer day4WorkSeconds = parseOrigDailyWorkingHours(iDatabase, dbConnection, request, "Day4WorkSeconds");
        Integer day5WorkSeconds = parseOrigDailyWorkingHours(iDatabase, dbConnection, request, "Day5WorkSeconds");
        Integer day6WorkSeconds = parseOrigDailyWorkingHours(iDatabase, dbConnection, request, "Day6WorkSeconds");
        Integer day7WorkSeconds = parseOrigDailyWorkingHours(iDatabase, dbConnection, request, "Day7WorkSeconds");
        
        // AvailabilityType is only consulted when a user id is present.
        String availabilityType = ValueVerifier.parseParameterValueAsString(request, AVAILABILITY_TYPE, MAX_SELECTED_OPTION_LENGTH, false, false);
        
        // check if the user who requested this has permission to modify other users availability
        User.checkUserHasPermission(iDatabase, dbConnection, request, Permission.PERMISSION_MODIFY_USERS_AVAILABILITIES.getPermissionId() );
        // validate values
        Integer filterUserId = ValueVerifier.parseParameterValueAsOption(request, "npFilterUserId", true);
        // Carries only npFilterUserId, so the redirected page reopens on the same user.
        HashMap<String, Object> redirectUrlParams = new HashMap<String, Object>();
        
        if ( filterUserId == null )
            User.updateDefaultAvailabilityTemplate( iDatabase, dbConnection, User.getLoggedOnUserId(request),
                    day1Work, day1WorkSeconds, day2Work, day2WorkSeconds, day3Work, day3WorkSeconds,
                    day4Work, day4WorkSeconds, day5Work, day5WorkSeconds, day6Work, day6WorkSeconds, 
                    day7Work, day7WorkSeconds);
        else if (availabilityType.equals(DEFAULT_WORKING_HOURS))
            User.setDailyWorkingHoursForUserIdToDefault( iDatabase, dbConnection, User.getLoggedOnUserId(request),
                    filterUserId, null, null, null, null, null,
                    null, null);
        else
            User.setDailyWorkingHoursForUserId( iDatabase, dbConnection, User.getLoggedOnUserId(request),
                    filterUserId, day1Work, day1WorkSeconds, day2Work, day2WorkSeconds, day3Work, day3WorkSeconds,
                    day4Work, day4WorkSeconds, day5Work, day5WorkSeconds, day6Work, day6WorkSeconds, 
                    day7Work, day7WorkSeconds);           
                        
        // Commit before queuing the recache so the recache reads the new hours.
        iDatabase.commit(dbConnection);

        //recache dates
        SchedulerDateCacheUpdater.addProjectToRecacheQueue(SchedulerDateCacheUpdater.ALL_PROJECTS);

        // add user id for refresh
        redirectUrlParams.put("npFilterUserId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "npFilterUserId"));
        
        // Clears the stored day selection for the referring page, since it no longer matches the
        // changed calendar.
        User.setUserProperty(request, SELECTED_DAYS, "", RequestUtilities.getReferrerURI(request, false), false);
        
        // validated values. Redirect.
        sendRedirectResponseWithChangesAppliedNotice( request, response, URIs.getLocation(request,"/Users/UsersF.xml"), AVAILABILITY_CALENDAR_TAB_NAME, redirectUrlParams );
    }

	/**
	 * Parses one day's working time as a work value bounded from 0 to SECONDS_IN_24_HOURS; any
	 * exception from parsing, range checking or unboxing is turned into ApplicationException
	 * -12061.
	 */
	private Integer parseDailyWorkingHours(IDatabase iDatabase, Connection dbConnection, HttpServletRequest request, String parameterName) throws ApplicationException
	{
		try
		{
			Long work = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValueAsWorkValueWithinRange(iDatabase, dbConnection, request, parameterName, true, true, Admin.getDigitGroupingSeparator(iDatabase, dbConnection), 0,
					Constants.SECONDS_IN_24_HOURS);
			// Narrowing to int is lossless here because the value is bounded by the seconds in a
			// day.
			return work.intValue();
		} catch (Exception e)
		{
			throw new ApplicationException(-12061);
		}
	}

    /**
     * Reads the DayNWorkSeconds parameter as an integer using the configured digit grouping
     * separator; unlike parseDailyWorkingHours, errors from the parser propagate unchanged.
     */
    private Integer parseOrigDailyWorkingHours(IDatabase iDatabase, Connection dbConnection, HttpServletRequest request, String parameterName) throws ApplicationException,
            SQLException
    {
        return ValueVerifier.parseParameterValueAsInteger(request, parameterName, true, true, Admin.getDigitGroupingSeparator(iDatabase, dbConnection)).intValue();
    }
}
