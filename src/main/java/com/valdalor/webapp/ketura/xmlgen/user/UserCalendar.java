package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Availability;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.scheduler.UsersInfo;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class UserCalendar implements IXMLRecordGenerator {

	private static final String SQL_GET_AVAILABILITY_TEMPLATE_EXCEPTIONAL_DAYS = "SELECT * FROM tblAvailabilityTemplateExceptions WHERE AvailabilityTemplateId = -1 AND (Day >= ? AND Day <= ?)";

	private static final double ADJUSTMENT_VALUE = 20971.52;
	private static final String SQL_GET_ACTIVE_PROJECT_PLAN_LIST = "Select ProjectPlanId, Name From tblProjectPlans WHERE Active = 1 ORDER BY Name";

	/**
	 * This key is used to put the UserInfo object into the current requests attribute list, for access by the calling function. Value = {@value}
	 */
	public static final String OBJECT_USERS_INFO = UserCalendar.class
			.getName()
			+ "#UsersInfoObject";

	/**
	 * Position of the work value in the vector returned by getMapOfTemplateExceptionalDays(). The data type of this object will be an Integer.
	 */
	public static final int WORK_INDEX_IN_VECTOR = 0;

	/**
	 * Position of the non work value in the vector returned by getMapOfTemplateExceptionalDays(). The data type of this object will be an Integer.
	 */
	public static final int NON_WORK_INDEX_IN_VECTOR = 1;

	/**
	 * Position of the exceptional day type in the vector returned by getMapOfTemplateExceptionalDays(). The data type of this object will be an Integer.
	 */
	public static final int EXCEPTIONAL_DAY_TYPE_INDEX_IN_VECTOR = 2;

	private static final int EXCEPTIONAL_DAY_TYPE_DROP_DOWN_NOT_NEEDED = -1;

	public PermissionBase[] getRequiredPermissions(ServletContext application,
			HttpServletRequest request, Element dataParent) {
		return new PermissionBase[] { Permission.PERMISSION_VIEW_USERS_ALLOCATIONS, Permission.PERMISSION_VIEW_USERS_AVAILABILITIES };
	}

	public void generate(IDatabase db, Connection conn, Element dataParent, ServletContext application, HttpServletRequest request, HttpServletResponse response, boolean skipQueries) throws SQLException, ApplicationException {
		// When queries are skipped, nothing is added, not even an empty CalendarObjects item.
		if (skipQueries)
			return;

		// A missing or unknown user id yields null, which selects the global template view below
		// instead of failing.
		Integer iUserId = getUserId(db, conn, request);

		String sSelectedDays = ValueVerifier.parseParameterOrUserPropertyValueAsString(request, "npSelectedDays", 4000, false, false); // Always a string

		Integer iYear = XMLGeneratorUtils.getYear(db, conn, request);

		if (iUserId == null) {
			// We should now provide a Users availability, the same as the global availability table would represent
			generateRecordForUsersAvailabilityAndAllocation(db, conn, dataParent, iYear, sSelectedDays);
		} else {
			// We should now get the resulting Availability of only one user
			Object[] iProjectPlans = getArrayOfActiveProjectPlanIds(db, conn);

			ArrayList<Integer> uniqueIds = new ArrayList<Integer>();
			uniqueIds.add(iUserId);
			// The UsersInfo is built for a one-element user list and the whole year. The same
			// object is later exposed to the caller under OBJECT_USERS_INFO.
			UsersInfo prefetchedInfo = new UsersInfo(db, conn, null, uniqueIds, iYear);

			generateRecordForUserAvailabilityAndAllocation(dataParent, iUserId, prefetchedInfo, sSelectedDays, iProjectPlans, iYear);
			// This is set only after generation succeeds, so an exception above leaves no
			// attribute on the request.
			request.setAttribute(OBJECT_USERS_INFO, prefetchedInfo);
		}

	}

	/**
	 * Returns the UserId given in the request, if that user exists. Otherwise, returns null.
	 * 
	 * @param db
	 * @param conn
	 * @param request
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	protected static Integer getUserId(IDatabase db, Connection conn, HttpServletRequest request) throws SQLException, ApplicationException {
		// Get the data out of the request parameters
		Integer iUserId = ValueVerifier.parseParameterOrUserPropertyValueAsOption(request, "npFilterUserId", false);

		// Check to see if the user exists
		if (!com.valdalor.webapp.ketura.api.User.userExists(db, conn, iUserId)) {
			iUserId = null;
		}
		return iUserId;
	}

	/**
	 * This function wraps the iUserId. It collects the data for this UserCalendar and adds it into the DOM for transmission to the client.
	 * 
	 * @param dataParent
	 * @param iUserId
	 * @param prefetchedInfo
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	protected void generateRecordForUserAvailabilityAndAllocation(Element dataParent, Integer iUserId, UsersInfo prefetchedInfo, String sSelectedDays, Object[] iProjectPlans, Integer iYear) throws SQLException,
			ApplicationException {
		// Calculate the maximum number of days in the year specified
		Calendar calendar = DateUtils.getNewUTCGregorianCalendar();
		calendar.set(Calendar.YEAR, iYear.intValue());
		// This is one past the last day of the year and serves as the exclusive loop bound: 366 in
		// a common year and 367 in a leap year, so days run 1 to 365 or 366.
		int iMaximumWeekday = calendar.getActualMaximum(Calendar.DAY_OF_YEAR) + 1;

		// Get a string array of all the project plans that are active
		String strProjectPlanIds = Utils.convertArrayToCommaSeperatedList(iProjectPlans); // Get a string http parameter from all of the project plans that are currently active

		// Workflow
		// For each day in the year
		// Get the availability of the user on that day
		// Get the exceptional adjustment
		// Get the allocation hours for each project plan
		// Get if the user is over/under allocated
		// Place this data into an XML object for transmission back to the client

		StringBuffer strbXML = new StringBuffer();

		// The last day, iMaximumWeekday - 1, gets no trailing comma. The result is a
		// comma-separated list of object literals with no enclosing brackets.
		for (int iNumberWeekday = 1; iNumberWeekday < iMaximumWeekday; iNumberWeekday++) {

			// Set up the the DAY_OF_YEAR static calendar
			calendar.set(Calendar.DAY_OF_YEAR, iNumberWeekday);

			// Get if this user is in work or non work on this day
			UsersInfo.Availability availabilityClass = prefetchedInfo.getAvailability(iUserId, new Timestamp(calendar.getTimeInMillis()));
			// Assertions are usually disabled, so a null here fails on the next line with a
			// NullPointerException.
			assert (availabilityClass != null);

			// Fetch data items required for the javascript object
			Integer iAvailabilityOnThisDay = availabilityClass.getAvailability(); // Never null if returned by getAvailability()
			Integer iNonWorkAdjustment = availabilityClass.getExceptionalNonWorkAsPercentageOfDay() == null ? new Integer(0) : availabilityClass.getExceptionalNonWorkAsPercentageOfDay(); // Nonwork can sometimes be null.  
																																																																				// The JS client controller
																																																																				// cannot cope with null in nonwork

			//Not used at the client but we might as well return it
			Integer iExceptionalDayType = availabilityClass.getExceptionalDayType(); // Exceptional day types can sometimes be null.

			// Ensure that if exceptional day type is null, or one of the drop down states (-1 or -2),
			// that the exceptional day type is set to EXCEPTIONAL_DAY_TYPE_DROP_DOWN_NOT_NEEDED

			if (iExceptionalDayType == null || iExceptionalDayType == EXCEPTIONAL_DAY_TYPE_DROP_DOWN_NOT_NEEDED || iExceptionalDayType == Constants.ExceptionalDayTypes.WORKS_NORMAL_DAY) {
				// Null is tested first because the later comparisons unbox the Integer. Null, -1
				// and -2 all collapse to -1, so the client always receives a number.
				iExceptionalDayType = EXCEPTIONAL_DAY_TYPE_DROP_DOWN_NOT_NEEDED;
			}

			HashMap<Object, Double> mapOfAllocationTimeForEachProjectPlan = prefetchedInfo.getMapOfAllocationTimeForEachProject(iUserId, new Timestamp(calendar.getTimeInMillis()), iProjectPlans);
			// Values are written in the order of iProjectPlans, so they line up with
			// aiProjectPlans. A plan missing from the map is written as null.
			String strProjectPlanAllocations = getStringValueOfProjectPlanAllocationFromHashMap(iProjectPlans, mapOfAllocationTimeForEachProjectPlan);

			String sDayId = (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.DAY_OF_MONTH); // (eg) June 1st would be 6_1
			String sDayClassType = String.valueOf(availabilityClass.getDayClassType());
			boolean fSelectedDay = isDaySelected(sSelectedDays, sDayId);
			boolean fCurrentlyUnderAllocated = doesThisDayHaveAllocationLeft(mapOfAllocationTimeForEachProjectPlan, iAvailabilityOnThisDay);

			// Output the JS object describing the above data for use by the client controller
			strbXML.append( //
					"{ " + //
							"id:\"" + sDayId + "\"" + //
							", iWork:" + iAvailabilityOnThisDay.toString() + //
							",  iNonWork:" + iNonWorkAdjustment.toString() + //
							", iExceptionalDayType:" + iExceptionalDayType.toString() + //
							", iClass:" + sDayClassType + //
							",  fUnAllocatedTimeFlag:" + fCurrentlyUnderAllocated + //
							", fSelectState:" + fSelectedDay + //
							",  aiProjectPlans:[" + strProjectPlanIds + "]" + //
							",  aiProjectPlanAllocations:[" + strProjectPlanAllocations + "]" + //
							" }" + //
							( // Adds a , if it is not the last item
							(iNumberWeekday != iMaximumWeekday - 1) ? "," : "" //
							) //
					);
		}
		XMLAddData.addDataItem(dataParent, "CalendarObjects", strbXML.toString());
	}

	/**
	 * Determines if a certain day is selected AKA highlighted AKA selected by the user or specified in the selected days in the XML GET parameters
	 * 
	 * @param sSelectedDays
	 * @param sDayId
	 * @return
	 */
	private boolean isDaySelected(String sSelectedDays, String sDayId) {
		boolean fSelectedDay = false;

		if (sSelectedDays != null && sSelectedDays.length() != 0) {
			// The default StringTokenizer delimiters are whitespace, so days must be space
			// separated, as in "6_1 6_2". A comma-separated "6_1,6_2" is one token and selects
			// nothing. Matching is exact, so "1_1" does not select "1_10".
			StringTokenizer strTokSelectedDays = new StringTokenizer(sSelectedDays);
			while (strTokSelectedDays.hasMoreTokens()) {
				String sCurrentToken = strTokSelectedDays.nextToken();
				if (sDayId.equals(sCurrentToken.trim())) { 
					fSelectedDay = true;
					break;
				}
			}
		}

		return fSelectedDay;
	}

	/**
	 * Returns an array of all the active project plans
	 * 
	 * @param db
	 * @param conn
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	protected Object[] getArrayOfActiveProjectPlanIds(IDatabase db, Connection conn) throws SQLException, ApplicationException {
		QueryProcedure proc = new QueryProcedure(SQL_GET_ACTIVE_PROJECT_PLAN_LIST, 0);
		ArrayList<Object> listOfIds = new ArrayList<Object>();
		InMemoryResultSet memRs = null;

		try {
			db.execute(conn, proc);
			memRs = proc.getInMemoryResultSet(db);

			for (int iCurrentRowIndex = 0; iCurrentRowIndex < memRs.getCountRows(); iCurrentRowIndex++) {
				listOfIds.add(memRs.getObject(iCurrentRowIndex, "ProjectPlanId"));
			}
		} finally {
			// The procedure is closed in finally so it is released even when execute or reading
			// fails.
			proc.close();
		}

		// Return an array of project plan ids not the in memory result set
		return listOfIds.toArray();
	}

	/**
	 * This function generates the XML record for the user availability, that is it is used on the Users Availability page
	 * 
	 * @param dataParent
	 * @param db
	 * @param conn
	 * @param iYear
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	protected void generateRecordForUsersAvailabilityAndAllocation(IDatabase db, Connection conn, Element dataParent, Integer iYear, String sSelectedDays) throws SQLException, ApplicationException {
		// Get the template for the default user
		HashMap<Integer, Integer> mapOfDefaultAvailabilityTemplate = Availability.getMapOfDefaultAvailabilityTemplate(db, conn);

		// Get all the exceptional day types in a particular year
		HashMap<Integer, Vector<Integer>> mapOfTemplateExceptionalDays = getMapOfTemplateExceptionalDays(db, conn, iYear);

		// Calculate the maximum number of days in the year specified
		Calendar calendar = DateUtils.getNewUTCGregorianCalendar();
		calendar.set(Calendar.YEAR, iYear.intValue());
		int iMaximumWeekday = calendar.getActualMaximum(Calendar.DAY_OF_YEAR) + 1;

		// For each day in the year, get the availability of the user on that day and place this data into an XML object for transmission back to the client
		StringBuffer strbXML = new StringBuffer();

		int iWorkTotal = 0;
		int iNonWorkTotal = 0;
		int iExceptionalDaysTotal = 0;

		for (int iNumberWeekday = 1; iNumberWeekday < iMaximumWeekday; iNumberWeekday++) {

			// Set up the the DAY_OF_YEAR static calendar
			calendar.set(Calendar.DAY_OF_YEAR, iNumberWeekday);

			// Declare variables
			int iClassForThisDayType = 0; // Used for highlighting. Example potential values are 0, 1, 2, 3... 
			int iWorkAvailabilityForThisDay = 0; // Day of one of the user... 0 to 100%, could be any number 0 to a large number
			int iNonWorkAvailabilityForThisDay = 0; // Day of one of non day for the user... 0 to 100%, could be any number 0 to a large number
			// -1 equals EXCEPTIONAL_DAY_TYPE_DROP_DOWN_NOT_NEEDED and is kept for every day not
			// found in the exception map.
			int iExceptionalDayType = -1; // The exceptional day type

			/* We get the day and then proceed to get: Whether the day is an exceptional day. The map returns the availability of the exceptional day as well as
			* whether the day is an exceptional day. Class type is based on the work and non work values returned from getMapOfTemplateExceptionalDays.
			*/
			if (mapOfTemplateExceptionalDays.containsKey(iNumberWeekday)) {
				Vector<Integer> vecExceptionDayAndConstraint = mapOfTemplateExceptionalDays.get(iNumberWeekday);
				iWorkAvailabilityForThisDay = vecExceptionDayAndConstraint.get(WORK_INDEX_IN_VECTOR).intValue();
				iNonWorkAvailabilityForThisDay = vecExceptionDayAndConstraint.get(NON_WORK_INDEX_IN_VECTOR).intValue();
				iExceptionalDayType = vecExceptionDayAndConstraint.get(EXCEPTIONAL_DAY_TYPE_INDEX_IN_VECTOR).intValue();

				// Exceptional days get class 2 when there is no work, class 1 when there is work
				// but no non-work, and class 0 when both are non-zero.
				if (iWorkAvailabilityForThisDay == 0) {
					iClassForThisDayType = 2;
				} else 
				if (iNonWorkAvailabilityForThisDay == 0) {
					iClassForThisDayType = 1;
				}
			} else {
				// Get the template for the user, instead of the exceptional day, keyed by day of the week.
				iWorkAvailabilityForThisDay = mapOfDefaultAvailabilityTemplate.get(calendar.get(Calendar.DAY_OF_WEEK)).intValue();
				// Weekly template days carry no non-work time. The template map is keyed by
				// Calendar.DAY_OF_WEEK (1 = Sunday to 7 = Saturday), and a missing key fails when
				// the value above is unboxed.
				iNonWorkAvailabilityForThisDay = 0;

				// Template days get class 4 when working and class 2 when not; exceptional days
				// never get class 4.
				iClassForThisDayType = (iWorkAvailabilityForThisDay == 0) ? 2 : 4;
			}

			String sDayId = (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.DAY_OF_MONTH); // (eg) June 1st would be 6_1
			boolean fSelectedDay = isDaySelected(sSelectedDays, sDayId);

			// Output the JS object describing the above data for use by the client controller
			strbXML.append( //
					"{ " + //
							"id:\"" + sDayId + "\"" + //
							", iWork:" + iWorkAvailabilityForThisDay + //
							",  iNonWork:" + iNonWorkAvailabilityForThisDay + //
							", iExceptionalDayType:" + iExceptionalDayType + //
							", iClass:" + iClassForThisDayType + //
							", fSelectState:" + fSelectedDay + //
							"}" + //
							( // Adds a , if it is not the last item
							(iNumberWeekday != iMaximumWeekday - 1) ? "," : "" //
							) //
					);
		}

		XMLAddData.addDataItem(dataParent, "CalendarObjects", strbXML.toString());

	}

	/**
	 * Returns the exceptional days of the default availability template for the specified year. The returned map contains all the exceptional days for the specified year, where the key is the day of the year, as an Integer value, and
	 * the value is a Vector of Integers representing the work, non work and exceptional day type of the exception day.
	 * 
	 * @param db
	 * @param conn
	 * @param iYear
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	@SuppressWarnings("unchecked")
	private HashMap<Integer, Vector<Integer>> getMapOfTemplateExceptionalDays(IDatabase db, Connection conn, Integer iYear) throws SQLException, ApplicationException {
		if (iYear == null)
			throw new NullPointerException("iYear must not be null");

		HashMap<Integer, Vector<Integer>> mapOfTemplateExceptionalDaysTemp = new HashMap<Integer, Vector<Integer>>();
		QueryProcedure proc = new QueryProcedure(SQL_GET_AVAILABILITY_TEMPLATE_EXCEPTIONAL_DAYS, 0);

		try {

			// The bounds span the whole year in UTC, and the query treats both as inclusive.
			Timestamp tsStartTimeOfYear = DateUtils.getStartOfDay(DateUtils.getNewUTCGregorianCalendar(iYear.intValue(), 1, 1, 0, 0, 0));
			Timestamp tsEndTimeOfYear = DateUtils.getEndOfDay(DateUtils.getNewUTCGregorianCalendar(iYear.intValue(), 12, 31, 0, 0, 0));
			db.execute(conn, proc, new Object[] { tsStartTimeOfYear, tsEndTimeOfYear });
			ResultSetRowWalker rsTemplateExceptions = proc.getResultSetRowWalker(db);

			Calendar calendar;
			// A null row walker is treated as a year with no exceptions.
			while ((rsTemplateExceptions != null) && (rsTemplateExceptions.next())) {
				/* Data structure of the map of the result set rows
				 * 
				 * <exceptional day index of the year>, <Vector<work, nonwork, exception day type id>>
				 * [1] = <50 50, exception day Type id>
				 * [244] = <20, 50, exception day Type id>
				 */
				calendar = DateUtils.getNewUTCGregorianCalendar();
				// Day is read through a UTC calendar so its DAY_OF_YEAR matches the UTC calendar
				// that drives the output loop.
				calendar.setTimeInMillis(((Timestamp) rsTemplateExceptions.getObject("Day")).getTime());

				Vector<Integer> vecExceptionDayAndConstraint = new Vector<Integer>(3);
				// Elements must be added in index order 0, 1, 2, matching the *_INDEX_IN_VECTOR
				// constants, because Vector.add(index, ...) rejects an index beyond the current
				// size. Each value is truncated to an int.
				vecExceptionDayAndConstraint.add(WORK_INDEX_IN_VECTOR, new Integer(Utils.getNumber(rsTemplateExceptions.getObject("WorkAvailability")).intValue()));
				vecExceptionDayAndConstraint.add(NON_WORK_INDEX_IN_VECTOR, new Integer(Utils.getNumber(rsTemplateExceptions.getObject("NonWork")).intValue()));
				vecExceptionDayAndConstraint.add(EXCEPTIONAL_DAY_TYPE_INDEX_IN_VECTOR, new Integer(Utils.getNumber(rsTemplateExceptions.getObject("ExceptionalDayType")).intValue()));

				// If two rows fall on the same day, the later one replaces the earlier.
				mapOfTemplateExceptionalDaysTemp.put(new Integer(calendar.get(Calendar.DAY_OF_YEAR)), vecExceptionDayAndConstraint);
			}
		} finally {
			proc.close();
		}

		return mapOfTemplateExceptionalDaysTemp;
	}

	/**
	 * Provides a string such as "260,840,0" which represents the total allocation on the specified day by project plan id
	 * 
	 * @param iProjectPlans
	 * @param mapOfAllocationTimeForEachProjectPlan
	 * @return
	 */
	private String getStringValueOfProjectPlanAllocationFromHashMap(Object[] iProjectPlans, HashMap<Object, Double> mapOfAllocationTimeForEachProjectPlan) {
		StringBuffer strbProjectAllocations = new StringBuffer();
		// Output the above data
		for (int iCurrentProjectPlanIndex = 0; iCurrentProjectPlanIndex < iProjectPlans.length; iCurrentProjectPlanIndex++) {
			strbProjectAllocations.append(mapOfAllocationTimeForEachProjectPlan.get(iProjectPlans[iCurrentProjectPlanIndex]) + ",");
		}

		// This drops the trailing comma; an empty plan array gives an empty string.
		return (strbProjectAllocations.length() == 0) ? "" : strbProjectAllocations.substring(0, strbProjectAllocations.length() - 1);
	}

	/**
	 * This code fragment will calculate if the day is currently under allocated, the function accepts the following parameters:
	 * 
	 * @param mapOfAllocationTimeForEachProjectPlan
	 * @param iAvailabilityOnThisDay
	 */
	private boolean doesThisDayHaveAllocationLeft(HashMap<Object, Double> mapOfAllocationTimeForEachProjectPlan, Integer iAvailabilityOnThisDay) {
		// Get the total allocation on this day
		double iTotalAllocation = 0;

		for (Iterator<Map.Entry<Object, Double>> iteAllProjectPlanAllocations = mapOfAllocationTimeForEachProjectPlan.entrySet().iterator(); iteAllProjectPlanAllocations.hasNext();) {
			Map.Entry<Object, Double> entCurrentProjectPlanAllocation = iteAllProjectPlanAllocations.next();
			// Each allocation is summed with its fractional part, and a null value in the map
			// fails here. An empty map gives a total of zero.
			iTotalAllocation += entCurrentProjectPlanAllocation.getValue().doubleValue();
		}

		// With zero availability the day counts as fully allocated, and returning early also keeps
		// the division below from giving infinity or NaN. Otherwise the total is scaled to a base
		// of 1048576 and compared with 1027604.48, which is 98% of that base. For example,
		// availability 100 with 97 allocated gives 1017118.72, so the result is true; with 98
		// allocated it equals the threshold, so the result is false.
		if (iAvailabilityOnThisDay.intValue() == 0)
			return false;
		// Scale the allocation relative to the availability of the day
		iTotalAllocation = (iTotalAllocation / iAvailabilityOnThisDay.doubleValue()) * Constants.USER_ALLOCATION_AS_FRACTION_OF;

		// Under allocated while below 98% of the availability
		return iTotalAllocation < 1027604.48;
	}
	
}
