package com.valdalor.webapp.ketura.api.scheduler;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.Utils;
import com.belrivex.util.JulianDay;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 Represents the users on a particular project.  The allocation and availability data for each user is stored.
*/
public final class UsersInfo {
	/**
	 * Indexed by user index; holds the template id each user follows, or 0 for a user with no
	 * tblUserAvailabilities row.
	 */
	private final int[]												m_aiUsersAvailabilityTemplates;
	/**
	 * [user index][weekday - 1], with Sunday at 0. It is filled by
	 * getNormalDailyWorkingSecondsForUsers.
	 */
	private final int[][]											m_aiUserNormalDailyWorkingHours;
	/**
	 * The reference is final but the value is not: setFirstAndLastDaysOfInterest and
	 * getAllocationData change it with setTime.
	 */
	private final Timestamp 										m_tsLastDayOfInterest;
	private final Timestamp 										m_tsFirstDayOfInterest;
	/**
	 * Per user index: project plan id to whole MJD to stored allocation. An entry is null for a
	 * user with no allocation rows.
	 */
	private final HashMap<Integer,HashMap<Double,Integer>>[]		m_amapProjectPlanIdToMJDToAllocation;
	/**
	 * Per user index: whole MJD to Availability, or null for a user with no exceptions.
	 */
	private final HashMap<?,?>[]									m_amapUserAvailabilityExceptions;
	private final HashMap<Integer,HashMap<Double,Availability>>		m_mapTemplateAvailabilityExceptions;
	/**
	 * Per user index: whole MJD to Availability for every day from the first to the last day of
	 * interest.
	 */
	private HashMap<Double,Availability>[]				m_amapUserAvailability;
	private final HashMap<Integer,Integer>							m_mapUserIdToIndex;
	private final Integer 											m_iProjectPlanId;
	/**
	 * Project plan id to AlternativeForProjectPlanId; a null value means the plan is not an
	 * alternative.
	 */
	private final HashMap<Integer,Integer>							m_mapProjectIdToAlternativeForProjectPlanId;
	private final Integer 											m_iYear;

	/**
	 * COALESCE takes the user's own value for each weekday and falls back to the template's. A
	 * user with no matching row keeps zeros.
	 */
	public static final String									SQL_GET_USERS_NORMAL_DAILY_WORKING_SECONDS
	=	"SELECT\t\tUserId, "
	+	"\t\tCOALESCE(tblUserAvailabilities.Day1Work,tblAvailabilityTemplates.Day1Work) AS Day1Work, "
	+	"\t\tCOALESCE(tblUserAvailabilities.Day2Work,tblAvailabilityTemplates.Day2Work) AS Day2Work, "
	+	"\t\tCOALESCE(tblUserAvailabilities.Day3Work,tblAvailabilityTemplates.Day3Work) AS Day3Work, "
	+	"\t\tCOALESCE(tblUserAvailabilities.Day4Work,tblAvailabilityTemplates.Day4Work) AS Day4Work, "
	+	"\t\tCOALESCE(tblUserAvailabilities.Day5Work,tblAvailabilityTemplates.Day5Work) AS Day5Work, "
	+	"\t\tCOALESCE(tblUserAvailabilities.Day6Work,tblAvailabilityTemplates.Day6Work) AS Day6Work, "
	+	"\t\tCOALESCE(tblUserAvailabilities.Day7Work,tblAvailabilityTemplates.Day7Work) AS Day7Work "
	+	"FROM "
	+	"\t\ttblUserAvailabilities "
	+	"\t\t\tINNER JOIN tblAvailabilityTemplates on tblUserAvailabilities.AvailabilityTemplateId = tblAvailabilityTemplates.AvailabilityTemplateId "
	+	"WHERE"
	+	"\t\ttblUserAvailabilities.UserId IN (%LIST_OF_USER_IDS%)";

	/**
	 * LEFT JOIN keeps plans that have no matching allocations; those rows arrive with a null Day.
	 */
	private static final String									SQL_GET_USER_ALLOCATIONS_FOR_PROJECT_PLAN
	=	"SELECT"
	+	"\t\ttblProjectPlans.ProjectPlanId, "
	+	"\t\ttblUserAllocations.UserId, "
	+	"\t\ttblUserAllocations.Day, "
	+	"\t\ttblUserAllocations.Allocation,"
	+	"\t\ttblProjectPlans.AlternativeForProjectPlanId "
	+	"\tFROM "
	+	"\t\ttblProjectPlans "
	+	"\t\t\tLEFT JOIN tblUserAllocations ON "
	+	"                IF(tblProjectPlans.AlternativeForProjectPlanId IS NOT NULL,tblProjectPlans.AlternativeForProjectPlanId,tblProjectPlans.ProjectPlanId) = tblUserAllocations.ProjectPlanId AND "
	+	"                 (tblUserAllocations.Day >= ? OR IFNOTNULL(?, ~(tblUserAllocations.Day >= ? AND tblUserAllocations.Day <= ?)~)) AND "
	+	"                 UserId IN (%LIST_OF_USER_IDS%) WHERE     "
	+	" IFNOTNULL(?, ~tblProjectPlans.ProjectPlanId  = ?~)";
	
	
	public static final String									SQL_GET_AVAILABILITY_TEMPLATE_IDS
	=	"SELECT AvailabilityTemplateId FROM tblAvailabilityTemplates ORDER BY AvailabilityTemplateId";
	
	/**
	 * Bound in the same order as the allocation query's first four parameters: now, year start
	 * twice, year end.
	 */
	public static final String									SQL_GET_USER_AVAILABILITY_EXCEPTIONAL
	=	"SELECT \t\t"
	+	"UserId,Day,WorkAvailability,NonWork,ExceptionalDayType "
	+	"\tFROM \t\t"
	+	"tblUserAvailabilityExceptions "
	+	"\tWHERE \t\t"
	+	"UserId IN (%LIST_OF_USER_IDS%) AND "
	+	"    (Day >= ? OR "
	+	"    IFNOTNULL(?, ~(Day >= ? AND Day <= ?)~))";
	
	/**
	 * Not restricted to any user, so it also runs when the instance holds no users.
	 */
	public static final String									SQL_GET_TEMPLATE_AVAILABILITY_EXCEPTIONAL
	=	"SELECT \t\t"
	+	"AvailabilityTemplateId,Day,WorkAvailability,NonWork,ExceptionalDayType "
	+	"\tFROM \t\t"
	+	"tblAvailabilityTemplateExceptions "
	+	"\tWHERE     "
	+	"(Day >= ? OR     "
	+	"IFNOTNULL(?, ~(Day >= ? AND Day <= ?)~))";
	
	private static final String									SQL_GET_USERS_FOLLOWED_TEMPLATES 
	=	"SELECT UserId, AvailabilityTemplateId FROM tblUserAvailabilities WHERE UserId IN (%LIST_OF_USER_IDS%)";

	public static final int 									USER_DOES_NOT_EXIST = -1;
	
	/**
	 Constructs an instance of UsersInfo.  
	 @param db			the database procedure service
	 @param cn			the connection to the database.
	 @param iProjectPlanId the project plan to which you want information or 
	 <i>null</i> if you just want to use the date range parameters for determining the 
	 first and last days of interest and don't need the allocations for a particular project.
	 @param alUsersId the ids of the users to be looked at.
	 @param iYear the year for which information about the users is to be grabbed; 
	 its a 4-digit year value, using GregorianCalendar notation.
	 Make this null if you don't want a specific year.
	*/
	public UsersInfo(IDatabase db, Connection cn, Integer iProjectPlanId, ArrayList<Integer> alUsersId, Integer iYear)
		throws SQLException, ApplicationException {
		m_iProjectPlanId = iProjectPlanId;
		m_iYear = iYear; 
		// Must run first: every later step sizes its arrays with getUserCount and places rows with
		// getUserIndex.
		m_mapUserIdToIndex = getUserIndexes(alUsersId);
		m_tsLastDayOfInterest = new Timestamp(new Date().getTime());
		m_tsFirstDayOfInterest = new Timestamp(new Date().getTime());
		setFirstAndLastDaysOfInterest();
		// Runs after the days of interest are set, because it may move m_tsLastDayOfInterest
		// later.
		InternalAllocationData ad = getAllocationData(db,cn);
		m_amapProjectPlanIdToMJDToAllocation = ad.m_amapAllocation;
		m_mapProjectIdToAlternativeForProjectPlanId = ad.m_mapProjectIdToAlternativeForProjectId;
		// Must run before getUserAvailabilityExceptions, which copies the user's normal seconds
		// for the weekday into each exception.
		m_aiUserNormalDailyWorkingHours = getNormalDailyWorkingSecondsForUsers(db,cn);
		m_amapUserAvailabilityExceptions = getUserAvailabilityExceptions(db,cn);
		m_mapTemplateAvailabilityExceptions = getTemplateAvailabilityExceptions(db,cn);
		m_aiUsersAvailabilityTemplates = getUsersAvailabilityTemplateIds(db,cn);
		// Must come last: it reads the normal seconds, both exception maps, the template ids and
		// the last day of interest as extended by getAllocationData.
		m_amapUserAvailability  = getAvailabilityOfUsers();

	}
	
	
	/**
	 Constructs an instance of UsersInfo where you need to 
	 supply a date range to identify the days that will be used for 
	 processing information.  This is useful if you need some information 
	 on several projects for a specific range of days rather than using a 
	 year; there's no need to construct many objects then doing processing 
	 with each one for a different project.  
	 @param db the database procedure service
	 @param cn the connection to the database.
	 @param iProjectPlanId the project plan to which you want information or 
	 <i>null</i> if you just want to use the date range parameters for determining the 
	 first and last days of interest and don't need the allocations for a particular project.
	 @param alUsersId the ids of the users to be looked at.
	 @param tsFrom the first date to be considered.  This can be any time of day 
	 but not including a time of day earlier than midnight.
	 @param tsUntil the last date to be considered.  This can be any time of day 
	 but not including a time of day later than one second to midnight.
	 @throws NullPointerException if any of <i>cn</i>, <i>db</i>, 
	 <i>alUsersId</i>, <i>tsFrom</i> or <i>tsUntil</i> is null. 
	 @throws IllegalArgumentException if <i>tsFrom</i> falls after 
	 <i>tsUntil</i>.
	*/
	public UsersInfo(IDatabase db, Connection cn, Integer iProjectPlanId, ArrayList<Integer> alUsersId, Timestamp tsFrom, Timestamp tsUntil)
		throws SQLException, ApplicationException {
		if (db == null) {
			throw new NullPointerException("db arguement must not be null.");
		}
		if (cn == null) {
			throw new NullPointerException("cn arguement must not be null.");
		}
		if (alUsersId == null) {
			throw new NullPointerException("alUserId arguement must not be null.");
		}
		if (tsFrom == null) {
			throw new NullPointerException("tsFrom arguement must not be null.");
		}
		if (tsUntil == null) {
			throw new NullPointerException("tsUntil arguement must not be null.");
		}
		if (tsFrom.after(tsUntil)) {
			throw new IllegalArgumentException("tsFrom must be earlier than tsUntil");
		}
		// tsFrom is expected at 00:00:00.000 UTC and tsUntil at 23:59:59.000 UTC. These checks
		// only run when assertions are enabled.
		assert areTimePartsOfCalendarSetToMinimumValues(DateUtils.getNewUTCGregorianCalendar(tsFrom));
		assert(tsFrom.getNanos() == 0);
		assert areTimePartsOfCalendarSetToMaximumValues(DateUtils.getNewUTCGregorianCalendar(tsUntil));
		assert(tsUntil.getNanos() == 0);
		
		m_iProjectPlanId = iProjectPlanId;
		// With no year, getStartOfYear and getEndOfYear return null, and those nulls are what the
		// queries are given.
		m_iYear = null;
		m_mapUserIdToIndex = getUserIndexes(alUsersId);
		
		// The caller's timestamps are copied because getAllocationData moves m_tsLastDayOfInterest
		// with setTime, which would otherwise change tsUntil.
		m_tsFirstDayOfInterest = new Timestamp(tsFrom.getTime());
		m_tsLastDayOfInterest = new Timestamp(tsUntil.getTime());
		InternalAllocationData ad = getAllocationData(db,cn);
		m_amapProjectPlanIdToMJDToAllocation = ad.m_amapAllocation;
		m_mapProjectIdToAlternativeForProjectPlanId = ad.m_mapProjectIdToAlternativeForProjectId;
		m_aiUserNormalDailyWorkingHours = getNormalDailyWorkingSecondsForUsers(db,cn);
		m_amapUserAvailabilityExceptions = getUserAvailabilityExceptions(db,cn);
		m_mapTemplateAvailabilityExceptions = getTemplateAvailabilityExceptions(db,cn);
		m_aiUsersAvailabilityTemplates = getUsersAvailabilityTemplateIds(db,cn);
		m_amapUserAvailability  = getAvailabilityOfUsers();
	}
	
	private static final boolean areTimePartsOfCalendarSetToMinimumValues(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) == cal.getMinimum(Calendar.HOUR_OF_DAY)
				&& cal.get(Calendar.MINUTE) == cal.getMinimum(Calendar.MINUTE)
				&& cal.get(Calendar.SECOND) == cal.getMinimum(Calendar.SECOND)
				&& cal.get(Calendar.MILLISECOND) == cal.getMinimum(Calendar.MILLISECOND);
	}
	
	private static final boolean areTimePartsOfCalendarSetToMaximumValues(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) == cal.getMaximum(Calendar.HOUR_OF_DAY)
				&& cal.get(Calendar.MINUTE) == cal.getMaximum(Calendar.MINUTE)
				&& cal.get(Calendar.SECOND) == cal.getMaximum(Calendar.SECOND)
				&& cal.get(Calendar.MILLISECOND) == 0;
	}
	
	/**
	 Sets first and last days of interest depending on m_iYear; this must be 
	 done before the allocations for each user are grabbed.
	*/
	private void setFirstAndLastDaysOfInterest() {
		if(m_iYear == null) {
			return;
		}
		// The first day moves back to the start of the year only when now is later; for a year
		// still ahead it stays at now.
		if(m_tsFirstDayOfInterest.after(getStartOfYear())) {
			m_tsFirstDayOfInterest.setTime(getStartOfYear().getTime());
		}
		// The last day becomes the last second of the year, 23:59:59.000 UTC.
		m_tsLastDayOfInterest.setTime(getEndOfYear().getTime());
	}
	
	/**
	 Gets the user indexes.  This must be executed before other methods since 
	 other methods depend on the structure of this HashMap for determining 
	 which indexes belong to which users.
	 @param alUserId the user ids to be lined up in the hashmap.
	*/
	private HashMap<Integer,Integer> getUserIndexes(ArrayList<Integer> alUserId) {
		int index = 0;
		HashMap<Integer,Integer> mapUserIdToIndex = new HashMap<Integer,Integer>(alUserId.size());
		for(Iterator<Integer> iter = alUserId.iterator() ; iter.hasNext() ; index++) {
			Integer iUserId = iter.next();
			// A repeated id keeps the position of its first occurrence, and it counts only once in
			// getUserCount.
			if(!mapUserIdToIndex.containsKey(iUserId)) {
				mapUserIdToIndex.put(iUserId, mapUserIdToIndex.size());
			}
		}
		return mapUserIdToIndex;
	}
	
	/**
	 Returns an array the same length as <i>alUserId</i>, with values 
	 referencing the index for a user in the userInfoArray and the index 
	 indicating the week template the user follows and its value is the 
	 template Id.
	 @param db the database procedure service
	 @param cn the connection to the database.
	 @return an array the same length as <i>alUserId</i>, with values 
	 referencing the index of the user in the userInfoArray and the value 
	 indicating the template Id the user follows.
	*/
	private int[] getUsersAvailabilityTemplateIds(IDatabase db, Connection cn)
		throws SQLException, ApplicationException {
		int[] aiUserTemplateIds = new int[getUserCount()];
		// Users without a row keep template id 0, the array default.
		if (getUserCount() == 0) {
			return aiUserTemplateIds;
		}
		// replaceFirst substitutes the only placeholder in the query. The empty case returns
		// above, so the IN list is never empty.
		String SQL 
		= SQL_GET_USERS_FOLLOWED_TEMPLATES.replaceFirst("%LIST_OF_USER_IDS%", Utils.convertArrayToCommaSeperatedList(getUsersInvolvedInProjectPlan()));
		QueryProcedure qProc = new QueryProcedure(SQL, 0); 
		try {
			db.execute(cn, qProc);
			ResultSetRowWalker walker = qProc.getResultSetRowWalker(db);
			while(walker.next()) {
				Integer iUserId = (Integer)walker.getObject("UserId");
				aiUserTemplateIds[getUserIndex(iUserId)] = (Integer)walker.getObject("AvailabilityTemplateId");
			}
		}
		finally {
			qProc.close();
		}
		return aiUserTemplateIds;
	}
	
	/**
	 Setup the array of users availability as specified by user availabilities table along with availabilities exceptions.
	*/
	private HashMap[] getAvailabilityOfUsers() {
		if (getUserCount() == 0) {
			return new HashMap[0];
		}
		HashMap<Double,Availability>[] amapUserAvailability
		= new HashMap[getUserCount()];
		// The last day is rounded up and the first day is floored. A last day of 23:59:59 on MJD
		// 60000 is about 60000.99999, which rounds to 60001, so that following day is also filled.
		// A last day stored exactly at midnight rounds to itself.
		double dLastDayMJD = Math.ceil(new JulianDay(m_tsLastDayOfInterest.getTime()).getMJD());
		//j is used to lookup user availability exceptions hashmap and 
		//the available time on a day of the week for that user
		GregorianCalendar cal;
		for(int j = 0 ; j < getUserCount() ; j++) {
			cal = DateUtils.getNewUTCGregorianCalendar();
			cal.setTimeInMillis(m_tsFirstDayOfInterest.getTime());
			//these indices are day of the week values in the range [1..7] and match 
			//the values from the calendar object (cal) 			
			int	iDayOfWeekIndex = cal.get(GregorianCalendar.DAY_OF_WEEK);
			//the whole MJD of the first day						
			double dDayMJD = Math.floor(new JulianDay(cal.getTimeInMillis()).getMJD());
			//number of days in the range, used as the initial capacity of the map
			double dRelativeIndex = dLastDayMJD - dDayMJD; 	

			while(dDayMJD <= dLastDayMJD) {
				Availability availability;
				//Use the user's exceptional days first, as these will contain exceptional 
				//days of work AND holiday exceptional days, then the template's exceptional days.
				if(m_amapUserAvailabilityExceptions != null
						&& m_amapUserAvailabilityExceptions[j] != null
						&& m_amapUserAvailabilityExceptions[j].containsKey(dDayMJD)) {
					availability = (Availability)m_amapUserAvailabilityExceptions[j].get(dDayMJD);
				}
				else if(m_mapTemplateAvailabilityExceptions != null
						&& m_mapTemplateAvailabilityExceptions.get(m_aiUsersAvailabilityTemplates[j]) != null
						&& m_mapTemplateAvailabilityExceptions.get(m_aiUsersAvailabilityTemplates[j]).containsKey(dDayMJD)) {
					availability = m_mapTemplateAvailabilityExceptions.get(m_aiUsersAvailabilityTemplates[j]).get(dDayMJD);
				}
				else {
					// iDayOfWeekIndex is 1 for Sunday through 7 for Saturday, so subtracting one
					// gives column 0 for Day1Work.
					availability = new Availability(Integer.valueOf(m_aiUserNormalDailyWorkingHours[j][iDayOfWeekIndex-1]));
				}
				
				if(amapUserAvailability[j] == null){
					// The map is created on the first pass of the loop; the loop always runs at
					// least once because the first day does not fall after the last.
					amapUserAvailability[j] = new HashMap<Double,Availability>((int)dRelativeIndex);
				}
				amapUserAvailability[j].put(dDayMJD, availability);
				dDayMJD++;
				// Stepping the weekday by hand keeps it aligned with dDayMJD without asking the
				// calendar for each day.
				if(iDayOfWeekIndex == 7) {
					iDayOfWeekIndex = 1; 
				}
				else {
					iDayOfWeekIndex++;
				}
			}
		}
		return amapUserAvailability;
	}
	
	
	private InternalAllocationData getAllocationData(IDatabase db, Connection cn)
		throws SQLException, ApplicationException {
		InternalAllocationData ad = new InternalAllocationData();
		if (getUserCount() == 0) {
			return ad;
		}
		HashMap<Integer,HashMap<Double,Integer>>[] amapAllocation = new HashMap[getUserCount()];
		String SQL 
		= SQL_GET_USER_ALLOCATIONS_FOR_PROJECT_PLAN.replaceFirst("%LIST_OF_USER_IDS%", 
				Utils.convertArrayToCommaSeperatedList(getUsersInvolvedInProjectPlan()));
		
		QueryProcedure qProc = new QueryProcedure(SQL, 0);
		Timestamp tsYearStartDateTime = getStartOfYear();
		Timestamp tsYearEndDateTime = getEndOfYear();
		
		try {
			// Binding order must match SQL_GET_USER_ALLOCATIONS_FOR_PROJECT_PLAN: now, year start
			// twice, year end, then the project plan id twice.
			db.execute(cn, qProc, new Object[]{
							new Date(),
							tsYearStartDateTime,
							tsYearStartDateTime,
							tsYearEndDateTime,
							m_iProjectPlanId, 
							m_iProjectPlanId});
			ResultSet rs = qProc.getResultSet();
			Timestamp tsDay;
			Double dDayMJD;
			Integer iUserId;
			Integer iProjectPlanId;
			Integer iHoursAllocated;
			while(rs.next()){
				tsDay = rs.getTimestamp("Day",DateUtils.getNewUTCGregorianCalendar());


				iProjectPlanId = (Integer)db.getObject(rs, "ProjectPlanId");
				// A plan with no matching allocation rows still records whether it is an
				// alternative, so isAlternativeProject can answer for it.
				if(tsDay == null){
					//Sometimes the Day field is NULL, this is because an outer join is done with tblUserAllocations.					
					if(ad.m_mapProjectIdToAlternativeForProjectId.containsKey(iProjectPlanId)) {
						//no need to get it if its already here
						continue;
					}					
					ad.m_mapProjectIdToAlternativeForProjectId.put(
							iProjectPlanId, 
							(Integer)db.getObject(rs, "AlternativeForProjectPlanId"));
					continue;
				}
	
				// Pushing the last day of interest out to the latest allocation day makes
				// getAvailabilityOfUsers build availability for every allocated day, which
				// getAllocation then reads. This changes the shared Timestamp in place.
				if(tsDay.after(m_tsLastDayOfInterest)) {
					m_tsLastDayOfInterest.setTime(tsDay.getTime());
				}
								
				iUserId = (Integer)db.getObject(rs, "UserId");
				dDayMJD = Double.valueOf(
						Math.floor(
							(new JulianDay(tsDay.getTime())).getMJD
							()));
				
				iHoursAllocated = (Integer)db.getObject(rs, "Allocation");
				
				
				if(amapAllocation[getUserIndex(iUserId)] == null){
					amapAllocation[getUserIndex(iUserId)] 
						= new HashMap<Integer,HashMap<Double,Integer>>(20);
				}
				if(!amapAllocation[getUserIndex(iUserId)].containsKey(iProjectPlanId)){
					// Allocations are keyed by the plan's own ProjectPlanId, but the join matches
					// rows through AlternativeForProjectPlanId when it is set. So an alternative
					// plan holds the allocations of the plan it is an alternative for, under its
					// own id.
					amapAllocation[getUserIndex(iUserId)].put(
							iProjectPlanId,
							new HashMap<Double,Integer>(400));
				}
				if(!ad.m_mapProjectIdToAlternativeForProjectId.containsKey(iProjectPlanId)) {
					ad.m_mapProjectIdToAlternativeForProjectId.put(
							iProjectPlanId, 
							(Integer)db.getObject(rs, "AlternativeForProjectPlanId"));
				}
				
				assert Scheduler.isIntegerDay(dDayMJD);

				amapAllocation[getUserIndex(iUserId)].get(iProjectPlanId).put(dDayMJD, iHoursAllocated);
			}

		}
		finally {
			qProc.close();
		}
		ad.m_amapAllocation = amapAllocation;
		return ad;
	}

	/**
	 Determines the start of the year (midnight Jan 1st).
	 @return <i>null</i> if m_iYear is null.
	 @see #m_iYear
	*/
	private Timestamp getStartOfYear() {
		Timestamp tsStartOfYear = null;
		if(m_iYear != null) {
			GregorianCalendar cal = DateUtils.getNewUTCGregorianCalendar();
			// getMinimum gives January and day 1, so this is midnight UTC at the start of the
			// year.
			cal.set(m_iYear.intValue(), cal.getMinimum(Calendar.MONTH), cal.getMinimum(Calendar.DATE), 
					cal.getMinimum(GregorianCalendar.HOUR_OF_DAY), cal.getMinimum(GregorianCalendar.MINUTE), cal.getMinimum(GregorianCalendar.SECOND));
			cal.set(GregorianCalendar.MILLISECOND, 0);
			tsStartOfYear = new Timestamp(cal.getTimeInMillis());
		}
		return tsStartOfYear;
	}

	/**
	 @return <i>null</i> if m_iYear is null.
	 @see #m_iYear
	*/
	private Timestamp getEndOfYear() {
		Timestamp tsEndOfYear = null;
		if(m_iYear != null) {
			GregorianCalendar cal = DateUtils.getNewUTCGregorianCalendar();
			// getMaximum gives December and day 31, which December always has.
			cal.set(m_iYear.intValue(), cal.getMaximum(Calendar.MONTH), cal.getMaximum(Calendar.DATE), 
					cal.getMaximum(GregorianCalendar.HOUR_OF_DAY), cal.getMaximum(GregorianCalendar.MINUTE), cal.getMaximum(GregorianCalendar.SECOND));
			cal.set(GregorianCalendar.MILLISECOND, 0);
			tsEndOfYear = new Timestamp(cal.getTimeInMillis());
		}
		return tsEndOfYear;
	}

	/**
	 @return an array indexed by user index; an entry is null if there are no 
	 availability exceptions stored in the database for that user 
	*/
	private HashMap<?,?>[] getUserAvailabilityExceptions(IDatabase db, Connection cn)
		throws SQLException, ApplicationException {
		// Returns before querying when there are no users, so the IN list is never empty.
		HashMap[] amapUserAvailabilityExceptionalDays = new HashMap[getUserCount()];
		if (getUserCount() == 0) {
			return amapUserAvailabilityExceptionalDays;
		}
		String SQL =
				SQL_GET_USER_AVAILABILITY_EXCEPTIONAL.replaceFirst("%LIST_OF_USER_IDS%", Utils.convertArrayToCommaSeperatedList(getUsersInvolvedInProjectPlan()));

		QueryProcedure qProc = new QueryProcedure(SQL, 0); 
		Timestamp tsYearStartDateTime = getStartOfYear();
		Timestamp tsYearEndDateTime = getEndOfYear();
		try {
			db.execute(cn, qProc, new Object[]{
						new Date(),
						tsYearStartDateTime,
						tsYearStartDateTime,
						tsYearEndDateTime});
			ResultSet rs = qProc.getResultSet();
			GregorianCalendar cal = DateUtils.getNewUTCGregorianCalendar();
			while(rs.next()) {
				Integer iUserId = (Integer)db.getObject(rs, "UserId");
				Timestamp tsDay = rs.getTimestamp("Day",cal);
				int iUserIndex = getUserIndex(iUserId);
				if(amapUserAvailabilityExceptionalDays[iUserIndex] == null) {
					amapUserAvailabilityExceptionalDays[iUserIndex] = new HashMap<Double,Availability>(100);
				}
				Double dDayMJD = Double.valueOf(Math.floor(new JulianDay(tsDay.getTime()).getMJD()));
				assert Scheduler.isIntegerDay(dDayMJD);
				cal.setTimeInMillis(tsDay.getTime());
				// The UTC calendar is reused per row; setTimeInMillis puts it on the row's day
				// before the weekday is read.
				int iDayOfWeekIndex = cal.get(GregorianCalendar.DAY_OF_WEEK);
				
				Availability availability 
				= new Availability(
						Integer.valueOf(m_aiUserNormalDailyWorkingHours[iUserIndex][iDayOfWeekIndex-1]),
						(Integer)db.getObject(rs, "WorkAvailability"),
						(Integer)db.getObject(rs, "NonWork"),
						(Integer)db.getObject(rs, "ExceptionalDayType"));
				
				// A second row for the same user and day replaces the first.
				amapUserAvailabilityExceptionalDays[iUserIndex].put(dDayMJD, availability);
			}
		}
		finally {
			qProc.close();
		}
		return amapUserAvailabilityExceptionalDays;
	}


	/**
	 @return a HashMap that is in the form { template id : HashMap{ day : user availability for that day of the template } }
	*/
	public HashMap<Integer,HashMap<Double,Availability>> getTemplateAvailabilityExceptions(IDatabase db, Connection cn)
		throws SQLException, ApplicationException {
		HashMap<Integer,HashMap<Double,Availability>> mapTemplateExceptions
		= new HashMap<Integer,HashMap<Double,Availability>>(1);
		String SQL  =
				SQL_GET_TEMPLATE_AVAILABILITY_EXCEPTIONAL;
		QueryProcedure qProc = new QueryProcedure(SQL, 0); 
		Timestamp startOfCalendarYear = getStartOfYear();
		Timestamp endOfCalendarYear = getEndOfYear();		
		try {
			db.execute(cn, qProc, new Object[]{ 
					new Date(),
					startOfCalendarYear, 
					startOfCalendarYear, 
					endOfCalendarYear });
			ResultSet rs = qProc.getResultSet();
			while(rs.next()) {
				Integer iTemplateID =(Integer)db.getObject(rs, "AvailabilityTemplateId");
				if(!mapTemplateExceptions.containsKey(iTemplateID)) {
					mapTemplateExceptions.put(iTemplateID,new HashMap<Double,Availability>(100));
				}				
				// Unlike user exceptions, this MJD is not floored. A template exception therefore
				// only matches a day in getAvailabilityOfUsers when its Day is stored at midnight
				// UTC.
				Double dDayMJD = new JulianDay(rs.getTimestamp("Day", DateUtils.getNewUTCGregorianCalendar()).getTime()).getMJD();
				
				Availability availability 
				= new Availability(
						(Integer)db.getObject(rs, "WorkAvailability"),
						(Integer)db.getObject(rs, "NonWork"),
						(Integer)db.getObject(rs, "ExceptionalDayType"));				
				mapTemplateExceptions.get(iTemplateID).put(dDayMJD, availability);
			}
		}
		finally {
			qProc.close();
		}		
		return mapTemplateExceptions;
	}	
	
	/**
	 Gets the typical working seconds of each user for each day of the week.
	 @param db			the database procedure service
	 @param cn			the database connection
	 @return an array that holds the typical working hours.  
	 The first index is the user index and the second index is the day of
	 the week; 0 = sunday, 1 = monday, ...	
	*/	
	private int[][] getNormalDailyWorkingSecondsForUsers(IDatabase db, Connection cn)
		throws SQLException, ApplicationException {			
		int [][] userInfoArrayNormalWorkingHours = new int[getUserCount()][7]; 
		//if there are no users in the project plan then the user task allocation 
		// query will return no rows.
		if(getUsersInvolvedInProjectPlan().length == 0) {
			return userInfoArrayNormalWorkingHours;
		}
		String SQL 
		= SQL_GET_USERS_NORMAL_DAILY_WORKING_SECONDS.replaceFirst("%LIST_OF_USER_IDS%", Utils.convertArrayToCommaSeperatedList(getUsersInvolvedInProjectPlan()));
		QueryProcedure qProc = new QueryProcedure(SQL, 0); 
		
		try {
			db.execute(cn, qProc);
			ResultSetRowWalker walker = qProc.getResultSetRowWalker(db);
			int iUserIdIndex = walker.findColumn("UserId");
			int iDay1WorkColumnIndex = walker.findColumn("Day1Work");
			int iDay2WorkColumnIndex = walker.findColumn("Day2Work");
			int iDay3WorkColumnIndex = walker.findColumn("Day3Work");
			int iDay4WorkColumnIndex = walker.findColumn("Day4Work");
			int iDay5WorkColumnIndex = walker.findColumn("Day5Work");
			int iDay6WorkColumnIndex = walker.findColumn("Day6Work");
			int iDay7WorkColumnIndex = walker.findColumn("Day7Work");
			
			while (walker.next())
			{
				int index = getUserIndex((Integer)walker.getObject(iUserIdIndex));
				// Casting a null column to Integer and storing it in an int throws
				// NullPointerException.
				userInfoArrayNormalWorkingHours[index][0] = (Integer)walker.getObject(iDay1WorkColumnIndex);
				userInfoArrayNormalWorkingHours[index][1] = (Integer)walker.getObject(iDay2WorkColumnIndex);
				userInfoArrayNormalWorkingHours[index][2] = (Integer)walker.getObject(iDay3WorkColumnIndex);
				userInfoArrayNormalWorkingHours[index][3] = (Integer)walker.getObject(iDay4WorkColumnIndex);
				userInfoArrayNormalWorkingHours[index][4] = (Integer)walker.getObject(iDay5WorkColumnIndex);
				userInfoArrayNormalWorkingHours[index][5] = (Integer)walker.getObject(iDay6WorkColumnIndex);
				userInfoArrayNormalWorkingHours[index][6] = (Integer)walker.getObject(iDay7WorkColumnIndex);
			}
		}
		finally {
			qProc.close();
		}
		
		return userInfoArrayNormalWorkingHours;
	}
	/**
	 Retrieves seconds allocated for ae provided project on for a particular user going by the indexes allocated
	 to provided user id and project plan id of intrest
	 @param iUserId  	the id of the user, not the array index
	 @param iProjectPlanId the  if of the project from which the allocation id fetched
	 @param  tsDay The time if day which is to be considered on
	 @return 0 if this instance of UserInfo is not aware of the user with id <i>iUserId</i>.
	*/
	public double getAllocation(int iUserId, Timestamp tsDay, Integer iProjectPlanId) {
		double dDayMJD = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsDay);
		
		return getAllocation(iUserId, dDayMJD, iProjectPlanId);
	}
	
	
	/**
	 Retrieves seconds allocated for ae provided project on for a particular user going by the indexes allocated
	 to provided user id and project plan id of intrest
	 @param iUserId  	the id of the user
	 @param aiProjectPlanId  The array of all project plan's uids for which user allocation is required
	 @param  tsDay The time if day which is to be considered on
	 @return HashMap with project id as key and allocation undertaken on that project by that user 
	*/
	public HashMap<Object,Double> getMapOfAllocationTimeForEachProject(int iUserId, Timestamp tsDay, Object[] aiProjectPlanId) {
		HashMap<Object,Double> mapProjectPlanIdToUserAllocationTime
			= new HashMap<Object,Double>();
		// Each entry is cast to Integer, so a non-Integer id throws ClassCastException; map keys
		// stay as given.
		for(int i = 0 ; i < aiProjectPlanId.length ; i++) {
			mapProjectPlanIdToUserAllocationTime.put(
				aiProjectPlanId[i],
				getAllocation(
					iUserId, 
					Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsDay), 
					(Integer)aiProjectPlanId[i]));
		}
		return mapProjectPlanIdToUserAllocationTime;		
	}	
	
	/**
	 Retrieves seconds allocated for ae provided project on for a particular user going by the indexes allocated
	 to provided user id and project plan id of intrest
	 @param iUserId  	the id of the user, not the array index
	 @param dDayMJD the whole MJD of the day which is to be considered on
	 @param iProjectPlanId the  if of the project from which the allocation id fetched
	 @return 0 if this instance of UserInfo is not aware of the user with id <i>iUserId</i>.
	 @throws IllegalArgumentException if <i>dDayMJD</i> is not a whole day.
	*/
	public double getAllocation(int iUserId, double dDayMJD, Integer iProjectPlanId) {
		if(Scheduler.isIntegerDay(dDayMJD) == false) {
			throw new IllegalArgumentException("dDay must be an integer.");
		}
		int iUserIndex = getIndexForUserId(iUserId);
		if(iUserIndex == USER_DOES_NOT_EXIST) {
			return 0;
		}
		if(m_amapProjectPlanIdToMJDToAllocation.length == 0) {
			return 0.0;
		}
		if(m_amapProjectPlanIdToMJDToAllocation[iUserIndex] == null) {
			return 0.0;
		}
		if(m_amapProjectPlanIdToMJDToAllocation[iUserIndex].get(iProjectPlanId) == null) {
			return 0.0;
		}
		if(!m_amapProjectPlanIdToMJDToAllocation[iUserIndex].get(iProjectPlanId).containsKey(dDayMJD)) {
			/*
			 This may happen even for valid days if the instance of this 
			 object was created for a date range rather than a year, and 
			 that range does not include the day dDayMJD.  
			*/
			return 0.0;
		}
		Integer iHoursAllocated = m_amapProjectPlanIdToMJDToAllocation[iUserIndex].get(iProjectPlanId).get(dDayMJD);
		// The availability for the day is divided by 0x100000 and multiplied by the stored
		// allocation: availability 28800 with an allocation of 0x80000 gives 14400.0. The
		// availability lookup relies on dDayMJD lying inside the range built by
		// getAvailabilityOfUsers.
		return ((double)m_amapUserAvailability[iUserIndex].get(dDayMJD).getAvailability().intValue()/0x100000)*iHoursAllocated.intValue();
		
	}
	
	
	public Availability getAvailability(Integer iUserId,Timestamp tsDay) 
		throws ApplicationException {
		return m_amapUserAvailability[getUserIndex(iUserId)].get(Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsDay));
	}
	
	public static class Availability {
		private final Integer m_iNormalWork;
		private final Integer m_iExceptionalWork;
		//values stored here are a value between 0 and 100
		private final Integer m_iExceptionalNonWorkAsPercentageOfDay;
		private final Integer	m_iExceptionalDayType;
		public Availability(Integer iWork) {
			if(iWork == null) {
				throw new IllegalArgumentException("iWork must not be null");
			}
			m_iNormalWork = iWork;
			m_iExceptionalWork = null;
			m_iExceptionalNonWorkAsPercentageOfDay = null;
			m_iExceptionalDayType = null;
		}
		public Availability(
				Integer iNormalWork,
				Integer iExceptionalWork, 
				Integer	iExceptionalNonWorkAsPercentageOfDay, 
				Integer iExceptionalDayType) {
			if(iExceptionalWork == null) {
				throw new IllegalArgumentException("iExceptionalWork must not be null");
			}
			if(iExceptionalNonWorkAsPercentageOfDay == null) {
				throw new IllegalArgumentException("iExceptionalNonWorkAsPercentageOfDay must not be null");
			}
			if(iExceptionalDayType == null) {
				throw new IllegalArgumentException("iExceptionalDayType must not be null");
			}
			//-2 is the WORKS_NORMAL_DAY exceptional day type
			m_iNormalWork = (iExceptionalDayType.intValue() == -2 ? iNormalWork : null);
			if(iExceptionalDayType.intValue() == -2) {
				if(iExceptionalWork != 0) { //should really not happen
					throw new IllegalArgumentException("iExceptionalWork must be zero for an exceptional day of type WORKS_NORMAL_DAY");
				}
				if(iExceptionalNonWorkAsPercentageOfDay.intValue() != 0) { //should really not happen
					throw new IllegalArgumentException("iExceptionalNonWorkAsPercentageOfDay must be zero for an exceptional day of type WORKS_NORMAL_DAY");
				}
			}
			else {
				//-1 is the WORKS_EXCEPTIONAL_HOURS_ONLY exceptional day type
				if((iExceptionalDayType.intValue() == -1) 
						&& iExceptionalNonWorkAsPercentageOfDay.intValue() != 0) { 
					throw new IllegalArgumentException("iExceptionalNonWorkAsPercentageOfDay must be zero for an exceptional day of type WORKS_EXCEPTIONAL_HOURS_ONLY");
				}								
			}
			m_iExceptionalWork = iExceptionalWork;
			m_iExceptionalNonWorkAsPercentageOfDay = iExceptionalNonWorkAsPercentageOfDay;
			m_iExceptionalDayType = iExceptionalDayType;			
		}
		public Availability(Integer iExceptionalWork, Integer iExceptionalNonWorkAsPercentageOfDay, Integer iExceptionalDayType) {
			// The chained constructor runs its checks first; a WORKS_NORMAL_DAY type passed here
			// is rejected only after those checks pass.
			this(null, iExceptionalWork, iExceptionalNonWorkAsPercentageOfDay, iExceptionalDayType);
			if(iExceptionalDayType != null) {
				if(iExceptionalDayType.intValue() == -2) {
					throw new IllegalArgumentException("iExceptionalDayType can not be WORKS_NORMAL_DAY for a template");
				}
			}
		}
		/**
		 Gets the availability.  This may either be the exceptional or 
		 normal availability.
		*/
		public Integer getAvailability() {
			// Normal work wins when present. That happens for plain days and for WORKS_NORMAL_DAY
			// exceptions.
			return (m_iNormalWork == null ? m_iExceptionalWork : m_iNormalWork);
		}
		public Integer getExceptionalDayType() {
			return m_iExceptionalDayType;
		}
		public Integer getExceptionalNonWorkAsPercentageOfDay() {
			return m_iExceptionalNonWorkAsPercentageOfDay;
		}
		public Integer getExceptionalWork() {
			return m_iExceptionalWork;
		}
		public Integer getWork() {
			return m_iNormalWork;
		}
		/**
		 @return the type of working day available to a user: 4 for a normal 
		 working day, 2 for an occupied day, 1 for a reduced working day and 0 otherwise.
		*/
		public int getDayClassType() {
			int iResult = 0;
			// The -2 check comes first, so a WORKS_NORMAL_DAY exception counts as a normal day (4)
			// even if its weekday has zero seconds.
			if(m_iExceptionalDayType != null 
					&& m_iExceptionalDayType.intValue() == -2) {
				iResult = 4;
			}
			else if(
					(m_iNormalWork != null && this.getWork().intValue() == 0)
							|| (m_iExceptionalWork != null && m_iExceptionalWork.intValue() == 0)) {
				iResult = 2;					
			}
			else if(m_iNormalWork != null 
					&& m_iExceptionalWork == null) {
				iResult = 4;
			}
			else if(m_iNormalWork == null 
					&& m_iExceptionalDayType.intValue() == -1) {
				iResult = 1;
			}
			else {
				iResult = 0;
			}			
			return iResult;
		}
	}
	

	
	
	/**
	 Determines if there are no allocations for the project for this user 
	 that are on or after the date passed into this method.
	 @param dDayMJD the date, which must be a whole day number that is inclusive of the actual day.
	 @return <i>true</i> if there are no allocations on or past the date 
	 passed in <i>dDayMJD</i>.
	*/	
	public boolean isNoAllocationOnOrAfter(double dDayMJD, int iUserIndex, Integer iProjectPlanId) {
		//this would indicate m_iUserToIndex was not properly set up 
		assert(getIndexForUserId(Integer.valueOf(iUserIndex)) != USER_DOES_NOT_EXIST);

		//there is nothing after dDayMJD, its the end.
		if(m_amapProjectPlanIdToMJDToAllocation[getIndexForUserId(iUserIndex)] == null) {
			return true; 
		}
		// Flooring makes a fractional day count from the start of that day: 60000.7 checks from
		// 60000.
		dDayMJD = Math.floor(dDayMJD); //make it whole
		if(m_amapProjectPlanIdToMJDToAllocation[getIndexForUserId(iUserIndex)].get(iProjectPlanId) == null) {
			return true;
		}
		for(Iterator<Double> iter = m_amapProjectPlanIdToMJDToAllocation[getIndexForUserId(iUserIndex)].get(iProjectPlanId).keySet().iterator() ; iter.hasNext() ; ) {
			double iAllocatedDay = iter.next().doubleValue();
			if(iAllocatedDay >= dDayMJD) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 @return the number of users in UsersInfo
	*/	
	public int getUserCount(){
		assert(m_mapUserIdToIndex != null);
		return m_mapUserIdToIndex.size(); 
	}
	

	/**
	 Gets the index for a particular user.  This index should be used with other 
	 methods of this class that require a user.  The id of the user can be 
	 used for the same purpose, but arrays are zero based and so the index this 
	 method provides can be used as an index for an array of users.
	 @param iUserId the id of the user for which you want an index
	 @return <i>USER_DOES_NOT_EXIST</i> if there is no index associates to 
	 the user with id <i>iUserId</i>; otherwise the index for the user is 
	 returned
	*/	
	public int getIndexForUserId(Integer iUserId){
		assert(m_mapUserIdToIndex != null);
		Integer iResult = m_mapUserIdToIndex.get(iUserId);
		if (iResult == null){
			return USER_DOES_NOT_EXIST;
		}
		else{
			return iResult.intValue();
		}
	}
	
	/**
	 @param iUserId if this object has information on the user
	 @return <i>true</i> if this object is aware of the user with id 
	 <i>iUserId</i>.
	*/
	public boolean doesUserExist(Integer iUserId) {
		assert(m_mapUserIdToIndex != null);
		Integer iResult 
		= m_mapUserIdToIndex.get(iUserId);
		if(iResult == null) {
			return false;
		}
		return true;
	}
	
	/**
	 Convenience method that does the same thing as 
	 UsersInfo.getIndexForUserId(..) but this method 
	 throws an ApplicationException if this instance of this 
	 object is not aware of the user.  <i>getIndexForUserId</i>
	 returns -1 for this error condition.
	 @param iUserId the id of the user for which you want an index
	 @return the index for the user
	 @throws ApplicationException if there is no index associated to 
	 the user with id <i>iUserId</i>
	*/	
	public Integer getUserIndex(Integer iUserId) 
		throws ApplicationException {
		// Unlike getIndexForUserId, an unknown id raises error -10000 instead of returning -1.
		if(!m_mapUserIdToIndex.containsKey(iUserId)) {
			throw new ApplicationException(
					-10000, 
					"This instance of the object is not aware of the user id in iUserId.");
		}
		return m_mapUserIdToIndex.get(iUserId);
	}

	/**
	 @return an Object array holding the ids of all users
	 involved in the project plan.
	 @see #getProjectPlanId()
	*/	
	public Object[] getUsersInvolvedInProjectPlan(){
		// Order follows the HashMap, not the list given to the constructor; the IN lists built
		// from this do not depend on order.
		return m_mapUserIdToIndex.keySet().toArray();
	}

	
	/**
	 Gets the project plan Id that was provided to the constructor.
	 @return <i>null</i> if the constructor provided a <i>null</i> id.
	*/	
	public Integer getProjectPlanId() {
		return m_iProjectPlanId;
	}
	
	/**
	 @param iUserId userId of the user, remaining allocation of which is to be calculated
	 @param iProjectPlanId projectPlanId of the project on which the scheduling on this class instance is being performed
	 @return remaining allocation from tomorrow onwards for a particular project and user. 
	*/	
	public long getRemainingAllocation(Integer iUserId, Integer iProjectPlanId)
		throws ApplicationException {

		double dTodayIndex = Scheduler.getMidnightUTCTodayAsMJD() + 1;
		if(m_amapProjectPlanIdToMJDToAllocation[getUserIndex(iUserId)] == null) {
			return 0;
		}
		HashMap<Double,Integer> mapMJDToAllocationForUser = m_amapProjectPlanIdToMJDToAllocation[getUserIndex(iUserId)].get(iProjectPlanId);
		if(mapMJDToAllocationForUser == null) {
			return 0;
		}
		double dRemainingAllocation = 0;
		for(Iterator<Map.Entry<Double,Integer>> iter = mapMJDToAllocationForUser.entrySet().iterator() ; iter.hasNext() ; ) {
			Map.Entry<Double,Integer> entry = iter.next();
			double dDayMJD = entry.getKey().doubleValue();
			// Only days from the day after Scheduler.getMidnightUTCTodayAsMJD() onwards are
			// summed.
			if(dDayMJD >= dTodayIndex) {
				// Fractions are kept in the sum and dropped once, when the total is returned.
				dRemainingAllocation 
				+= getAllocation(iUserId.intValue(), dDayMJD, iProjectPlanId);						
			}
		}
		return (long)dRemainingAllocation; 
	}
	
	public double getAllocationForOtherProjects(Integer iUserId ,double dIndex, Integer iProjectPlanId) 
		throws ApplicationException {
		double iAllocationForOtherProjects = 0;
		HashMap<Integer,HashMap<Double,Integer>> mapProjectPlanIdToAllocationForUser = m_amapProjectPlanIdToMJDToAllocation[getUserIndex(iUserId)];
		if(mapProjectPlanIdToAllocationForUser == null) {
			return 0.0;
		}
		for(Iterator<Map.Entry<Integer,HashMap<Double,Integer>>> iter = mapProjectPlanIdToAllocationForUser.entrySet().iterator() ; iter.hasNext() ; ) {
			Map.Entry<Integer,HashMap<Double,Integer>> entry = iter.next();
			Integer iProjectPlanIdFromEntry = entry.getKey();
			boolean bNoAlternativeOrMainProjectShouldNotCount = false;
			// The requested plan itself is skipped. Another plan counts only if it is not an
			// alternative and the requested plan is known and either is not an alternative or is
			// an alternative of some other plan. So the main plan of an alternative is left out,
			// and alternative plans never count.
			if(iProjectPlanId.intValue() != iProjectPlanIdFromEntry.intValue() ) {
				if((m_mapProjectIdToAlternativeForProjectPlanId.containsKey(iProjectPlanIdFromEntry)) 
						&& m_mapProjectIdToAlternativeForProjectPlanId.get(iProjectPlanIdFromEntry) == null) {
					if(m_mapProjectIdToAlternativeForProjectPlanId.containsKey(iProjectPlanId)
						&& (m_mapProjectIdToAlternativeForProjectPlanId.get(iProjectPlanId) == null 
						|| m_mapProjectIdToAlternativeForProjectPlanId.get(iProjectPlanId).intValue() !=  iProjectPlanIdFromEntry.intValue())) {
						bNoAlternativeOrMainProjectShouldNotCount = true;
					}
				}

			}

			else { 
				continue;
			}
			if(bNoAlternativeOrMainProjectShouldNotCount) {
				// Each counted project's allocation is added to the total.
				iAllocationForOtherProjects += getAllocation(iUserId, dIndex, iProjectPlanIdFromEntry);
			}
		}
		return iAllocationForOtherProjects;
	}


	public Availability getAvailability(Integer iUserId,double dIndex)
		throws ApplicationException
	{
		// dIndex must be a whole MJD to match a stored key.
		return m_amapUserAvailability[getUserIndex(iUserId)].get(Double.valueOf(dIndex));
	}
	/**
	 @param db the database procedure service
	 @param cn the database connection 
	 @param iUserId the if for the id in which you want the allocation time
	 @param tsFrom from which day
	 @param tsUntil until which day
	 @return the allocation times for each of the projects id on a user worked between the two dates.
	*/
	public static HashMap<Integer,Double> getHashMapOfProjectsToAllocatedTimeInSecondsForAUser(
		IDatabase db, Connection cn, Integer iUserId, Timestamp tsFrom, Timestamp tsUntil)
		throws SQLException, ApplicationException {
		if(db == null) {
			throw new NullPointerException("Arguement db must not be null");
		}
		if(cn == null) {
			throw new NullPointerException("Arguement cn must not be null");
		}
		if(iUserId == null) {
			throw new NullPointerException("Arguement iUserId must not be null");
		}
		if(tsFrom == null) {
			throw new NullPointerException("Arguement tsFrom must not be null");
		}
		if(tsUntil == null) {
			throw new NullPointerException("Arguement tsUntil must not be null");
		}
		ArrayList<Integer> alUserId 
		= new ArrayList<Integer>(1);
		alUserId.add(iUserId);
		// Builds a one-user instance without a project plan, so allocations of every plan are
		// loaded.
		UsersInfo ui = new UsersInfo(db, cn, null, alUserId, tsFrom, tsUntil);
		return ui.getHashMapOfProjectsToAllocatedTimeInSecondsForAUserUsingThisObject(iUserId, tsFrom, tsUntil);
	}
	
	private HashMap<Integer,Double> getHashMapOfProjectsToAllocatedTimeInSecondsForAUserUsingThisObject(
			int iUserId, Timestamp tsFrom, Timestamp tsUntil) {
		int iUserIndex = getIndexForUserId(iUserId);
		if(iUserIndex == USER_DOES_NOT_EXIST) {
			// Returns null for an unknown user but an empty map for a known user without
			// allocations.
			return null;
		}
		assert areTimePartsOfCalendarSetToMinimumValues(DateUtils.getNewUTCGregorianCalendar(tsFrom));
		assert(tsFrom.getNanos() == 0);
		assert areTimePartsOfCalendarSetToMaximumValues(DateUtils.getNewUTCGregorianCalendar(tsUntil));
		assert(tsUntil.getNanos() == 0);
		if(m_amapProjectPlanIdToMJDToAllocation[iUserIndex] == null) {
			return new HashMap<Integer,Double>();
		}
		HashMap<Integer,HashMap<Double,Integer>> mapProjectPlanIdToAllocation 
			= m_amapProjectPlanIdToMJDToAllocation[iUserIndex];
		double dFromMJD = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsFrom);
		double dUntilMJD = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsUntil);
		HashMap<Integer,Double> mapResult 
		= new HashMap<Integer,Double>(mapProjectPlanIdToAllocation.size());
		for(Integer iProjectPlanId : mapProjectPlanIdToAllocation.keySet()) {
			double dAllocation = 0;
			// Both ends are inclusive: 60000 through 60002 sums three days.
			for(double d = dFromMJD ; d <= dUntilMJD ; d++) {
				dAllocation += getAllocation(iUserId, d, iProjectPlanId);
			}
			mapResult.put(iProjectPlanId, dAllocation);
		}
		return mapResult;
	}	
	
	/**
	 @param tsFrom from which day
	 @param tsUntil until which day
	 @return the rounded allocation times of each user on the project plan of this 
	 object between the two dates; zero for every user if the project is an alternative.
	*/
	public HashMap<Integer,Long> getHashMapOfUsersToAllocationTimeInSecondsForAProject(
			Timestamp tsFrom, Timestamp tsUntil) {
		assert(tsFrom != null);
		assert(tsUntil != null);
		Iterator<Integer> iter = m_mapUserIdToIndex.keySet().iterator();
		double dFromMJD = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsFrom);
		double dUntilMJD = Utils.getMJDForTimestampDayWithTimeSetToMidnightUTC(tsUntil);
		HashMap<Integer,Long> mapResult 
		= new HashMap<Integer,Long>(m_mapUserIdToIndex.size());
		// Throws NullPointerException when the instance was built without a project plan id.
		boolean bAlternativeProject = isAlternativeProject(m_iProjectPlanId);
		while(iter.hasNext()) {
			Integer iUserId = iter.next();
			double dAllocation = 0;
			if(!bAlternativeProject) {
				for(double d = dFromMJD ; d <= dUntilMJD ; d++) {
					dAllocation += getAllocation(iUserId.intValue(), d, m_iProjectPlanId);
				}
			}
			// Each user's total is rounded to the nearest whole value; users on an alternative
			// project get 0.
			mapResult.put(iUserId, Math.round(dAllocation));
		}
		return mapResult;
	}
	
	/**
	 @return <i>true</i> if the project is an alternative and false otherwise
	*/
	public boolean isAlternativeProject(Integer iProjectPlanId) {
		if(iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null");
		}
		assert(m_mapProjectIdToAlternativeForProjectPlanId.containsKey(iProjectPlanId));
		// A plan missing from the map also reports false when assertions are off.
		if(m_mapProjectIdToAlternativeForProjectPlanId.get(iProjectPlanId) == null) {
			return false;
		}
		return true;		
	}
	
	public static UsersInfo getNewInstanceOfUsersInfoUsingDateRange(
			IDatabase db, Connection cn, Integer iUserId, Timestamp tsFrom, Timestamp tsUntil) 
		throws SQLException, ApplicationException {
		ArrayList<Integer> alUserId 
		= new ArrayList<Integer>(1);
		alUserId.add(iUserId);
		return new UsersInfo(db, cn, null, alUserId, tsFrom, tsUntil);		
	}
	
	
	/**
	 * Carries both results of getAllocationData. The alternative map always exists, even when
	 * there are no users.
	 */
	private static class InternalAllocationData {
		public HashMap<Integer,HashMap<Double,Integer>>[] m_amapAllocation;
		public HashMap<Integer,Integer> m_mapProjectIdToAlternativeForProjectId 
		= new HashMap<Integer,Integer>(3);
		InternalAllocationData() {
			
		}		
	}
}
