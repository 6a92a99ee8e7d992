/*
 * Sums one year of non-work time over the users returned by the user query and writes one total
 * per exceptional day type, a grand total and a unit label as data items. Exceptions are loaded
 * twice, keyed by availability template id and by user id. For each user row, the template's days
 * fill any day the user lacks, and each merged day's amount is added to the slot for its type.
 * Amounts are converted and formatted to two decimals only at output.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class UserTimeOffTotal implements IXMLRecordGenerator {
	/**
	 * Shared by every call to getRequiredPermissions; only the view-users permission is needed.
	 */
	private static final PermissionBase[] REQUIRED_PERMISSIONS = new PermissionBase[] {Permission.PERMISSION_VIEW_USERS};
	
	@Override
	public void generate(
		IDatabase db,
		Connection conn,
		Element xmlDataSet,
		ServletContext cx,
		HttpServletRequest request,
		HttpServletResponse response,
		boolean skipDataOutput
	) throws SQLException, ApplicationException {
		// When data output is skipped nothing at all is added, because this generator writes no
		// schema.
		if ( skipDataOutput )
			return;
		DecimalFormat formatterTo2DecimalPlaces	= XMLGeneratorUtils.getFormatterForNumberToTwoDecimalPlaces(GlobalProperty.getGlobalPropertiesCached(db, conn), false);
		Integer year = XMLGeneratorUtils.getYear(db, conn, request);
		// Both bounds are midnight UTC, so both exception queries cover 1 January to 31 December
		// of the chosen year.
		Date fromDate = DateUtils.getNewUTCGregorianCalendar(year, 1, 1, 0, 0, 0).getTime();
		Date toDate = DateUtils.getNewUTCGregorianCalendar(year, 12, 31, 0, 0, 0).getTime();
		String    dayAbbrev = GlobalProperty.getGlobalPropertyCached(db, conn, "DayAbbreviation");
		// The outer key is the column named in the last argument; each inner map goes from day to
		// the cached Object[] read in the summing loop.
		Map<Integer, HashMap<Timestamp, Object[]>> templateExceptionsMap =
		  UserTimeOff.getAvailabilityExceptions(
			  db, 
			  conn,
			  fromDate,
			  toDate,
			  "SELECT AvailabilityTemplateId, Day, NonWork, ExceptionalDayType FROM tblAvailabilityTemplateExceptions WHERE Day >= ? AND Day <= ?",
			  "AvailabilityTemplateId"
		  );
		Map<Integer, HashMap<Timestamp, Object[]>> userExceptionsMap =
		  UserTimeOff.getAvailabilityExceptions(
			  db, 
			  conn,
			  fromDate,
			  toDate,
			  "SELECT UserId, Day, NonWork, ExceptionalDayType FROM tblUserAvailabilityExceptions WHERE Day >= ? AND Day <= ?",
			  "UserId"
		  );
		
		// Because both joins are inner, only users with a contact row and an availability row
		// appear, and a user with several availability rows yields one row per template; the sort
		// order does not affect the sums.
		InMemoryResultSet    result    = Utils.getInMemoryResultSet(
			db,
			conn,
			null,
			  "SELECT"
			+ "		tblUsers.UserId,"
			+ "		UserName,"
			+ "		FirstName,"
			+ "		LastName,"
			+ "		tblUserAvailabilities.AvailabilityTemplateId"
			+ "	FROM"
			+ "		tblUsers"
			+ "			INNER JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId"
			+ "			INNER JOIN tblUserAvailabilities ON tblUsers.UserId = tblUserAvailabilities.UserId"
			+ "	WHERE"
			+ "		tblUsers.UserId <>999" // exclude reserved user ids
			+ "     AND tblUsers.UserId <> 998"
			+ "	ORDER BY"
			+ "	UserName"
		);
		// One slot per exceptional day type 0 to 9, in the order of the items written at the end;
		// totalTimeOffDays adds up every counted amount.
		long[] totalArr=new long[10];
		long totalTimeOffDays=0;
		for ( int index = 0; index < result.getCountRows(); index++ ) {
			Integer                     userId                  = (Integer) result.getObject(index, "UserId");;
			Integer                     availabilityTemplateId  = (Integer) result.getObject(index, "AvailabilityTemplateId");;
			// Either lookup is null when that user or template has no exceptions in the year.
			Map<Timestamp, Object[]>  userExceptions        = userExceptionsMap.get(userId);
			Map<Timestamp, Object[]>  templateExceptions    = templateExceptionsMap.get(availabilityTemplateId);
			/*
			 * Copy the default template exceptions into the 'userExceptions' if there
			 * is not a different value for an exception that is already in 'userExceptions'.
			 */
			if ( templateExceptions != null ) {
				for ( Map.Entry<Timestamp, Object[]> exc : templateExceptions.entrySet() ) {
					Timestamp  day       = exc.getKey();
					Object[]   dayCache  = exc.getValue();
					// A day the user already has keeps the user's values, so a user entry
					// overrides the template for that day.
					if ( userExceptions != null && userExceptions.containsKey(day) )
						continue;
					// Without a user map a new one is made; otherwise template days go into the
					// same map held in userExceptionsMap for that user.
					if ( userExceptions == null )
						userExceptions = new HashMap<Timestamp, Object[]>(50);
					userExceptions.put(day, dayCache);
				}
			}
			/*
			 * Now add up the totals for non-work time.
			 */
			if ( userExceptions != null ) {
				for ( Map.Entry<Timestamp, Object[]> exc : userExceptions.entrySet() ) {
					Object[]  dayCache              = exc.getValue();
					// Index 0 holds the day type and index 1 the amount; for example a day of type
					// 2 with amount 8 adds 8 to totalArr[2] and 8 to totalTimeOffDays.
					int       exceptionalDayTypeId  = ((Integer) dayCache[0]).intValue();
					// Negative day types are left out of both the category totals and the grand
					// total.
					if ( exceptionalDayTypeId >= 0 ) {
						// With assertions off, a type of 10 or more throws
						// ArrayIndexOutOfBoundsException on the next line instead.
						assert exceptionalDayTypeId < totalArr.length;
						totalArr[exceptionalDayTypeId] += ((Integer) dayCache[1]).longValue();
						totalTimeOffDays+=((Integer) dayCache[1]).longValue();
					}
				}
			}
		}
		// Slots 0 to 9 map in order onto these ten items, each converted with the shared
		// formatter.
		XMLAddData.addDataItem(xmlDataSet, "TotalPublicHoliday", UserTimeOff.convertToDays(totalArr[0],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalEmployeeVacation", UserTimeOff.convertToDays(totalArr[1],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalSickLeave", UserTimeOff.convertToDays(totalArr[2],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalTraining", UserTimeOff.convertToDays(totalArr[3],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalUnpaidLeave", UserTimeOff.convertToDays(totalArr[4],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalMaternityPaternityLeave", UserTimeOff.convertToDays(totalArr[5],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalCompanyHoliday", UserTimeOff.convertToDays(totalArr[6],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalSuspendedWithPay", UserTimeOff.convertToDays(totalArr[7],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalSuspendedWithoutPay", UserTimeOff.convertToDays(totalArr[8],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalOtherNonWorkTime",UserTimeOff.convertToDays(totalArr[9],formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TotalTimeOff", UserTimeOff.convertToDays(totalTimeOffDays,formatterTo2DecimalPlaces));
		XMLAddData.addDataItem(xmlDataSet, "TimeOffUnits", dayAbbrev);
	}
	
	public PermissionBase[] getRequiredPermissions(ServletContext cx, HttpServletRequest request, Element xmlDataSet) {
		return REQUIRED_PERMISSIONS;
	}
}
