/*
 * Produces one record per user giving that user's time off in the selected year, totalled per
 * exceptional day type. It loads template exceptions keyed by availability template id and user
 * exceptions keyed by user id, each as a map from day to {type, NonWork}. For each user it then
 * merges in the template days the user has not overridden. NonWork values of days with a
 * non-negative type are summed into ten type buckets and a total, then divided by 100 and
 * formatted to two decimals. A closing meta item records the number of users.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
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
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Get a list of users with their time-off totals in days, per exceptional day type,
 * for the selected year. The unit comes from the "DayAbbreviation" property.
 */
public class UserTimeOff implements IXMLRecordsetGenerator {
  private static final PermissionBase[] REQUIRED_PERMISSIONS = new PermissionBase[] { Permission.PERMISSION_VIEW_USERS };

  /**
   * getAvailabilityExceptions reads the id column, Day, NonWork and ExceptionalDayType by name, so
   * both exception queries must return them. The two date placeholders bound the range
   * inclusively.
   */
  protected static final String SQL_GET_AVAILABILITY_TEMPLATE_EXCEPTIONS = "SELECT AvailabilityTemplateId, Day, NonWork, ExceptionalDayType FROM tblAvailabilityTemplateExceptions WHERE Day >= ? AND Day <= ?";

  protected static final String SQL_GET_USER_AVAILABILITY_EXCEPTIONS = "SELECT UserId, Day, NonWork, ExceptionalDayType FROM tblUserAvailabilityExceptions WHERE Day >= ? AND Day <= ?";

  /**
   * The inner join on availabilities lists only users with an availability row. Two fixed ids are
   * excluded, and rows are ordered by user name.
   */
  protected static final String SQL_GET_USERS = "SELECT" + 
    "\t\ttblUsers.UserId," + 
    "\t\tUserName," + 
    "\t\tFirstName," + 
    "\t\tLastName," + 
    "\t\ttblUserAvailabilities.AvailabilityTemplateId" + 
    "\tFROM" + 
    "\t\ttblUsers" + 
    "\t\t\tINNER JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId" + 
    "\t\t\tINNER JOIN tblUserAvailabilities ON tblUsers.UserId = tblUserAvailabilities.UserId" + 
    "\tWHERE" + 
    "\t\ttblUsers.UserId <>999" +
    "     AND tblUsers.UserId <> 998" + 
    "\tORDER BY" + 
    "\tUserName";

  /**
   * Initial capacity hints for the hash maps; exceeding them only makes the maps grow.
   */
  protected static final int LIKELY_NUMBER_OF_USERS = 20;
  protected static final int LIKELY_NUMBER_OF_AVAILABILITY_TEMPLATES = 5;
  protected static final int LIKELY_NUMBER_OF_EXCEPTIONAL_DAYS_IN_A_YEAR = 50;
  /**
   * Also sets the length of the per-type counter array, so day types must lie between 0 and 9,
   * matching the ten output columns.
   */
  protected static final int LIKELY_NUMBER_OF_EXCEPTIONAL_DAY_TYPES = 10;
  
  public void generate(IDatabase database, Connection connection, Element elRoot, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, int countLimit, int countSkip, boolean schemaOnly) throws SQLException, ApplicationException {
    // This generator writes no schema, so a schema-only request produces no output.
    if (schemaOnly) {
      return;
    } 
    
    DecimalFormat formatterForNumberToTwoDecimalPlaces = XMLGeneratorUtils.getFormatterForNumberToTwoDecimalPlaces(GlobalProperty.getGlobalPropertiesCached(database, connection), false);

    Integer nYearToCalculateTimeOffFor = XMLGeneratorUtils.getYear(database, connection, request);
    // Year bounds are the first and last day of the selected year at 00:00:00, used as inclusive
    // limits by both exception queries.
    Date startOfYear = DateUtils.getNewUTCGregorianCalendar(nYearToCalculateTimeOffFor.intValue(), 1, 1,0,0,0).getTime();
    Date endOfYear = DateUtils.getNewUTCGregorianCalendar(nYearToCalculateTimeOffFor.intValue(), 12, 31,0,0,0).getTime();
    // Unit label copied unchanged onto every record.
    String sUnitDays = GlobalProperty.getGlobalPropertyCached(database, connection, "DayAbbreviation");

    // Each map has the shape id -> (day -> {ExceptionalDayType, NonWork}).
    Map mAvailabilityTemplateExceptions = getAvailabilityExceptions(database, connection, startOfYear, endOfYear, SQL_GET_AVAILABILITY_TEMPLATE_EXCEPTIONS, "AvailabilityTemplateId");
    Map mUserAvailabilityExceptions = getAvailabilityExceptions(database, connection, startOfYear, endOfYear, SQL_GET_USER_AVAILABILITY_EXCEPTIONS, "UserId");
    
    InMemoryResultSet rsUsers = Utils.getInMemoryResultSet(database, connection, null, SQL_GET_USERS);    
    for (int nUserResultSet = 0; nUserResultSet < rsUsers.getCountRows(); ++nUserResultSet) {
      Integer nUserId = (Integer) rsUsers.getObject(nUserResultSet, "UserId");
      Integer nAvailabilityTemplateId = (Integer) rsUsers.getObject(nUserResultSet, "AvailabilityTemplateId");  
      
      // Either lookup is null when the user or the template has no exceptions in the year.
      Map mUserExceptionalDays = (Map) mUserAvailabilityExceptions.get(nUserId);
      Map mAvailabilityTemplateExceptionalDays = (Map) mAvailabilityTemplateExceptions.get(nAvailabilityTemplateId);
      
      // Add any exceptional days from Availability Template, not overridden by User Exceptional Days
      if (mAvailabilityTemplateExceptionalDays != null) {
        Iterator itKeys = mAvailabilityTemplateExceptionalDays.entrySet().iterator();
        while (itKeys.hasNext()) {
          Map.Entry entry = (Map.Entry) itKeys.next();
          Timestamp day = (Timestamp) entry.getKey();
          Object aValues[] = (Object[]) entry.getValue();
          
          // A user's own entry for a day wins over the template entry. Template days are put into
          // the user's map taken from mUserAvailabilityExceptions, so that map is changed in
          // place.
          if (mUserExceptionalDays == null || !mUserExceptionalDays.containsKey(day)) {
            if (mUserExceptionalDays == null) {
              // Created only when the template has days and the user has none; this new map is not
              // stored back into mUserAvailabilityExceptions.
              mUserExceptionalDays = new HashMap(LIKELY_NUMBER_OF_EXCEPTIONAL_DAYS_IN_A_YEAR);
            }
            mUserExceptionalDays.put(day, aValues);
          }
        }
      }
            
      // Total the exceptional days in this year for this user, per exceptional day type
      long arrCount[] = new long[LIKELY_NUMBER_OF_EXCEPTIONAL_DAY_TYPES];
      // Counts every non-negative type, so it equals the sum of the ten buckets.
      long nTotal = 0;
      
      if (mUserExceptionalDays != null) {
        Iterator it = mUserExceptionalDays.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry entry = (Map.Entry) it.next();
          Object aValues[] = (Object[]) entry.getValue();
          
          // aValues is {ExceptionalDayType, NonWork} as built in getAvailabilityExceptions, so
          // index 0 is the type and index 1 the amount.
          int nExceptionalDayType = ((Integer) aValues[0]).intValue();
          
          // Negative day types are not counted
          if (nExceptionalDayType >= 0) {
            // Only checked when assertions are enabled; without them, a type of 10 or more fails
            // at the array index on the next line.
            assert nExceptionalDayType < LIKELY_NUMBER_OF_EXCEPTIONAL_DAY_TYPES;
            // NonWork is summed as stored, e.g. days of 100, 100 and 50 give 250, which
            // convertToDays turns into 2.5.
            arrCount[nExceptionalDayType] += ((Integer)aValues[1]).longValue();  
            nTotal += ((Integer)aValues[1]).longValue();
          }
        }
      }
      
      Element elTimeOffUser = XMLAddData.addRecordElement(elRoot);
      XMLAddData.addDataItem(elTimeOffUser, "UserId", String.valueOf(nUserId));
      XMLAddData.addDataItem(elTimeOffUser, "UserName", (String) rsUsers.getObject(nUserResultSet, "UserName"));
      XMLAddData.addDataItem(elTimeOffUser, "FirstName", (String) rsUsers.getObject(nUserResultSet, "FirstName"));
      XMLAddData.addDataItem(elTimeOffUser, "LastName", (String) rsUsers.getObject(nUserResultSet, "LastName"));
      // Buckets map to output columns by index, from 0 for PublicHoliday through 9 for
      // OtherNonWorkTime.
      XMLAddData.addDataItem(elTimeOffUser, "PublicHoliday", convertToDays(arrCount[0], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "EmployeeVacation", convertToDays(arrCount[1], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "SickLeave", convertToDays(arrCount[2], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "Training", convertToDays(arrCount[3], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "UnpaidLeave", convertToDays(arrCount[4], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "MaternityPaternityLeave", convertToDays(arrCount[5], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "CompanyHoliday", convertToDays(arrCount[6], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "SuspendedWithPay", convertToDays(arrCount[7], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "SuspendedWithoutPay", convertToDays(arrCount[8], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "OtherNonWorkTime", convertToDays(arrCount[9], formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "TotalTimeOff", convertToDays(nTotal, formatterForNumberToTwoDecimalPlaces));
      XMLAddData.addDataItem(elTimeOffUser, "Unit", sUnitDays);
    }
    
    // The count is the number of user rows, which equals the number of records added above.
    XMLAddData.addMetaItem(elRoot, rsUsers.getCountRows());
  }
  
  /**
   * Runs the query over the range from dateStart to dateEnd and groups rows first by the integer
   * column idName, then by Day. For a repeated id and day only the first row is kept. The
   * procedure is closed in the finally block even if execution or reading throws. An empty result
   * returns an empty map, not null.
   */
  protected static Map<Integer, HashMap<Timestamp, Object[]>> getAvailabilityExceptions(IDatabase database, Connection connection, Date dateStart, Date dateEnd, String query, String idName) throws SQLException, ApplicationException {
    HashMap<Integer, HashMap<Timestamp,Object[]>> mTemplateExceptionalDays = new HashMap<Integer, HashMap<Timestamp,Object[]>>(LIKELY_NUMBER_OF_USERS);
    
    QueryProcedure qpAvailabilityTemplateExceptions = new QueryProcedure(query, 0);
    Object queryParams1[] = new Object[] { dateStart, dateEnd };
    
    try {
      database.execute(connection, qpAvailabilityTemplateExceptions, queryParams1);
      
      ResultSetRowWalker rsAvailabilityTemplateExceptions = qpAvailabilityTemplateExceptions.getResultSetRowWalker(database);
      while (rsAvailabilityTemplateExceptions.next()) {
        Integer nAvailabilityTemplateId = (Integer) rsAvailabilityTemplateExceptions.getObject(idName);
        Timestamp day = (Timestamp) rsAvailabilityTemplateExceptions.getObject("Day");
        Integer nonWork = (Integer) rsAvailabilityTemplateExceptions.getObject("NonWork");
        Integer exceptionalDayType = (Integer) rsAvailabilityTemplateExceptions.getObject("ExceptionalDayType");
        // Creates the inner day map the first time an id is seen, so the get below is never null.
        if (!mTemplateExceptionalDays.containsKey(nAvailabilityTemplateId)) {
          mTemplateExceptionalDays.put(nAvailabilityTemplateId, new HashMap(UserTimeOff.LIKELY_NUMBER_OF_EXCEPTIONAL_DAYS_IN_A_YEAR));
        }
        HashMap hmExceptionalDays = (HashMap) mTemplateExceptionalDays.get(nAvailabilityTemplateId);
        // The first row wins for a duplicate day, and the query has no ORDER BY, so which row
        // comes first is left to the database.
        if (!hmExceptionalDays.containsKey(day)) {
          hmExceptionalDays.put(day, new Object[] { exceptionalDayType, nonWork });
        }
      }
    } finally {
      qpAvailabilityTemplateExceptions.close();
    }
    
    return mTemplateExceptionalDays;
  }
  
  /**
   * Divides by 100 in floating point before formatting, e.g. 150 gives 1.5 and 0 gives 0.0.
   */
  protected static String convertToDays(long nOverwriteDays, DecimalFormat dfScaleToTwoDecimalPlaces) {
    return dfScaleToTwoDecimalPlaces.format(((double) nOverwriteDays / 100.0));
  }
  
  public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element elRoot) {
    return REQUIRED_PERMISSIONS;
  }  
}
