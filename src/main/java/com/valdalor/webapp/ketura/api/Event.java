/*
 * Writes audit-trail rows into tblEvents, reads event-notification subscriptions and
 * event-to-component lookups, and purges old events. Single-row logging runs through the
 * ten-argument log, which the shorter overload and logIfChanged both call; logIfChanged first
 * compares old and new values with hasFieldValueChanged and turns non-null values into strings.
 * Batch logging takes rows of seven values, positioned by the LOG_AS_BATCH_INDEX constants, and
 * expands each into the ten columns of SQL_LOG_EVENT. Purging counts older events, deletes them in
 * two passes, then logs an event recording the deletion. Methods that open a procedure themselves
 * close it in a finally block.
 */
package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DefaultDatabaseImpl;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.event.EventNotifications;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only static members, and the private constructor prevents instances.
 */
public final class Event
{
	private Event() {}
	
	/**
	 * The inner joins attach each subscriber's contact email as UserEmail, so a subscription whose
	 * user or contact row is absent is not returned.
	 */
	private static final String SQL_GET_EVENT_NOTIFICATIONS =
	"SELECT NotificationId,tblEventNotifications.UserId, Email as UserEmail,EventTypeId,CreatedByOnly, ComponentId FROM tblEventNotifications "+
	"INNER JOIN tblUsers ON tblEventNotifications.UserId = tblUsers.UserId INNER JOIN tblContacts ON tblUsers.ContactId = tblContacts.ContactId";


	/**
	 * Every logging path fills these ten placeholders in this order: timestamp, event type id,
	 * object id, object name, field name, new value, old value, user id, user name, second object
	 * id.
	 */
	public static final String SQL_LOG_EVENT	=
		"INSERT INTO tblEvents (DateTimestamp, EventTypeId, ObjectId, ObjectName, FieldName,NewFieldValue,OldFieldValue,UserId, UserName, ObjectId2) " +
		"VALUES (?,?,?,?,?,?,?,?,?,?)";

	/**
	 * First purge pass removes old events whose type lies outside -1999..-1000, and only when
	 * Cleared is null or 1; a type of -500 or -2000 qualifies, while -1500 does not.
	 */
	private static final String SQL_DELETE_EVENTS_PRIOR_TO_SPECIFIED_DATE_STEP_1 =
		"DELETE FROM  tblEvents " +
		"WHERE  DateTimestamp < ? " +
		"AND  (   tblEvents.EventTypeId > -1000   OR tblEvents.EventTypeId < -1999) " +
		"AND (tblEvents.Cleared IS NULL OR tblEvents.Cleared = 1)";

	/**
	 * Second purge pass removes old events with a type in -1999..-1000 only when ObjectId no
	 * longer matches any IssueId, so events of issues that still exist are kept.
	 */
	private static final String SQL_DELETE_EVENTS_PRIOR_TO_SPECIFIED_DATE_STEP_2 =
		"DELETE FROM  tblEvents " +
		"WHERE  DateTimestamp < ? " +
		"AND   (tblEvents.EventTypeId <= -1000    AND tblEvents.EventTypeId >= -1999    AND ObjectId NOT IN (SELECT IssueId FROM tblIssues)) " +
		"AND (tblEvents.Cleared IS NULL OR tblEvents.Cleared = 1)";

	/**
	 * Counts every row older than the cutoff, with no type or Cleared filter, so a non-zero count
	 * does not mean either purge pass will delete anything.
	 */
	private static final String SQL_COUNT_EVENTS_PRIOR_TO_SPECIFIED_DATE =
		"SELECT COUNT(*) as CountEvents FROM tblEvents WHERE DateTimestamp < ?";

	/**
	 * The LEFT JOIN keeps the event even when no issue matches, and ComponentId is then null;
	 * events with a type outside -1999..-1000 return no row.
	 */
	private static final String
	SQL_GET_COMPONENT_ID_FOR_AN_EVENT = "SELECT EventTypeId, ComponentId FROM tblEvents LEFT JOIN tblIssues ON tblEvents.ObjectId=tblIssues.IssueId WHERE tblEvents.EventId=? AND tblEvents.EventTypeId <= "+String.valueOf(-1000)+" AND  tblEvents.EventTypeId >= " + String.valueOf(-1999);
	
	/**
	 * Each row must hold exactly seven values in LOG_AS_BATCH_INDEX order. Elements 0 and 2 must
	 * be Integer and element 1 an EventType, and none of them may be null, because getClass is
	 * called on them; elements 3 to 6 may be null or String. An empty array returns before any
	 * database call. Rows are checked while the insert array is built, so a bad row at any index
	 * throws before anything is written.
	 */
	public static void log(IDatabase db, Connection cn, Object[][] aaobjParameters) throws SQLException, ApplicationException
	{
		if((db==null)||(cn==null))
		{
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if(aaobjParameters==null)
		{
			throw new NullPointerException("aaobjParameters cannot be null");
		}
		if(aaobjParameters.length==0)
		{
			return;
		}
		Object[][] aaobjUpdateParameters = new Object[aaobjParameters.length][10];
		for(int i = 0; i < aaobjParameters.length; i++)
		{
			if(aaobjParameters[i].length!=7)
			{
				throw new NullPointerException("aaobjParameters["+i+"] should have 7 elements, instead it has: "+aaobjParameters[i].length);
			}
			if(!aaobjParameters[i][0].getClass().getName().equals(Integer.class.getName()))
			{
				throw new IllegalArgumentException("aaobjParameters["+i+"][Event.LOG_AS_BATCH_INDEX_FOR_USER_ID] should be of type Integer.");
			}
			if(!aaobjParameters[i][1].getClass().getName().equals(EventType.class.getName()))
			{
				throw new IllegalArgumentException("aaobjParameters["+i+"][Event.LOG_AS_BATCH_INDEX_FOR_EVENT_TYPE] should be of type EventType.");
			}
			if(!aaobjParameters[i][2].getClass().getName().equals(Integer.class.getName()))
			{
				throw new IllegalArgumentException("aaobjParameters["+i+"][Event.LOG_AS_BATCH_INDEX_FOR_OBJECT_ID] should be of type Integer.");
			}
			if((aaobjParameters[i][3]!=null)&&(!aaobjParameters[i][3].getClass().getName().equals(String.class.getName())))
			{
				throw new IllegalArgumentException("aaobjParameters["+i+"][Event.LOG_AS_BATCH_INDEX_FOR_OBJECT_NAME] should be of type String.");
			}
			if((aaobjParameters[i][4]!=null)&&(!aaobjParameters[i][4].getClass().getName().equals(String.class.getName())))
			{
				throw new IllegalArgumentException("aaobjParameters["+i+"][Event.LOG_AS_BATCH_INDEX_FOR_FIELD_NAME] should be of type String.");
			}
			if((aaobjParameters[i][5]!=null)&&(!aaobjParameters[i][5].getClass().getName().equals(String.class.getName())))
			{
				throw new IllegalArgumentException("aaobjParameters["+i+"][Event.LOG_AS_BATCH_INDEX_FOR_NEW_FIELD_VALUE] should be of type String.");
			}
			if((aaobjParameters[i][6]!=null)&&(!aaobjParameters[i][6].getClass().getName().equals(String.class.getName())))
			{
				throw new IllegalArgumentException("aaobjParameters["+i+"][Event.LOG_AS_BATCH_INDEX_FOR_OLD_FIELD_VALUE] should be of type String.");
			}
			Integer iUserId = (Integer)aaobjParameters[i][0];
			EventType eventType = (EventType)aaobjParameters[i][1];
			Integer iObjectId = (Integer)aaobjParameters[i][2];
			String oObjectName = (String)aaobjParameters[i][3];
			String oFieldName = (String)aaobjParameters[i][4];
			String oNewFieldValue = (String)aaobjParameters[i][5];
			String oOldFieldValue = (String)aaobjParameters[i][6];
			if(oObjectName!=null)
			{
				// With 256 characters or more, ApplicationException -10000 is thrown and no row of
				// the batch is inserted, since the batch runs only after the loop.
				if(oObjectName.length()>255)
				{
					throw new ApplicationException(-10000, "Attempt has been made to create a event log entry with an object name that is too large for the object name field.");
				}
			}	
			// Each row takes its own timestamp when it is built, so rows in one batch can differ
			// by a few milliseconds.
			aaobjUpdateParameters[i][0] = new Timestamp((new Date()).getTime());
			aaobjUpdateParameters[i][1] = eventType.getEventTypeId();
			aaobjUpdateParameters[i][2] = iObjectId;
			aaobjUpdateParameters[i][3] = oObjectName;
			aaobjUpdateParameters[i][4] = oFieldName;
			// Null old and new values are sent as the NULL_CLOB marker rather than as a plain
			// null.
			aaobjUpdateParameters[i][5] = oNewFieldValue==null?DefaultDatabaseImpl.NULL_CLOB:oNewFieldValue;
			aaobjUpdateParameters[i][6] = oOldFieldValue==null?DefaultDatabaseImpl.NULL_CLOB:oOldFieldValue;
			aaobjUpdateParameters[i][7] = iUserId;
			// The user name is looked up separately for every row, even when all rows share one
			// user.
			aaobjUpdateParameters[i][8] = iUserId==null?null:User.getUserName(db, cn, iUserId);
			// Batch entries never carry a second object id.
			aaobjUpdateParameters[i][9] = null;
		}
		// All rows are sent together in one batch call.
		Utils.executeBatchUpdateProcedureAndReturnRowCounts(db, cn, SQL_LOG_EVENT, aaobjUpdateParameters, true);
	}
	
	

	/**
	 * Same as the full overload, with no second object id.
	 */
	public static void log(IDatabase db, Connection cn, Integer iUserId, EventType eventType, Integer iObjectId, String oObjectName, String oFieldName, String oNewFieldValue, String oOldFieldValue) throws SQLException, ApplicationException
	{
		log(db, cn, iUserId, eventType, iObjectId, oObjectName, oFieldName, oNewFieldValue, oOldFieldValue, null);
	}
	
	/**
	 * eventType is not checked but is dereferenced, so a null event type throws
	 * NullPointerException. The object name has the same 255-character limit as the batch path.
	 */
	public static void log(IDatabase db, Connection cn, Integer iUserId, EventType eventType, Integer iObjectId, String oObjectName, String oFieldName, String oNewFieldValue, String oOldFieldValue,Integer iObjectId2) throws SQLException, ApplicationException
	{
		if(db==null)
		{
			throw new NullPointerException("db cannot be null.");
		}
		if(cn==null)
		{
			throw new NullPointerException("cn cannot be null.");
		}
		if(oObjectName!=null)
		{
			if(oObjectName.length()>255)
			{
				throw new ApplicationException(-10000, "Attempt has been made to create a event log entry with an object name that is too large for the object name field.");
			}
		}
		// The user name is resolved only when a user id is given, otherwise it is stored as null.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_LOG_EVENT, new Object[] {new Timestamp((new Date()).getTime()), eventType.getEventTypeId(), iObjectId, oObjectName, oFieldName, oNewFieldValue==null?DefaultDatabaseImpl.NULL_CLOB:oNewFieldValue, oOldFieldValue==null?DefaultDatabaseImpl.NULL_CLOB:oOldFieldValue, iUserId, (iUserId==null?null:User.getUserName(db, cn, iUserId)),iObjectId2}, true);
	}
	
	// Conditionally logs an event if the values specified are different
	public static void logIfChanged(IDatabase db, Connection cn, Integer iUserId, EventType eventType, Integer iObjectId, String oObjectName, String oFieldName, Object oNewFieldValue, Object oOldFieldValue) throws SQLException, ApplicationException
	{
		// Delegates with a null second object id.
		logIfChanged(db, cn, iUserId, eventType, iObjectId, oObjectName, oFieldName, oNewFieldValue, oOldFieldValue,null);
	}
	
	public static void logIfChanged(IDatabase db, Connection cn, Integer iUserId, EventType eventType, Integer iObjectId, String oObjectName, String oFieldName, Object oNewFieldValue, Object oOldFieldValue, Integer iObjectId2) throws SQLException, ApplicationException
	{
		
		// Values are compared before conversion to text, so an Integer 5 and a Long 5 count as
		// changed and are logged as "5" and "5".
		if(!hasFieldValueChanged(oNewFieldValue, oOldFieldValue))
		{
			return;
		}
		
		String oOldFieldValueAsString = null;
		String oNewFieldValueAsString = null;
		// Only non-null values are converted; a null stays null and log then stores it as
		// NULL_CLOB.
		if(oNewFieldValue!=null)
		{
			oNewFieldValueAsString = oNewFieldValue.toString();
		}
		if(oOldFieldValue!=null)
		{
			oOldFieldValueAsString = oOldFieldValue.toString();
		}
		
		log(db, cn, iUserId, eventType, iObjectId, oObjectName, oFieldName, oNewFieldValueAsString, oOldFieldValueAsString,iObjectId2);
	}
	
	/**
	 * Returns true when exactly one side is null or when equals reports a difference: (null, null)
	 * gives false, ("a", null) gives true, ("a", "a") gives false.
	 */
	public static boolean hasFieldValueChanged(Object oNewFieldValue, Object oOldFieldValue)
	{
		if(oNewFieldValue==null)
		{
			return (oOldFieldValue!=null);
		}
		else if(oOldFieldValue==null)
		{
			return true;
		}
		else if(!oNewFieldValue.equals(oOldFieldValue))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the ComponentId of the first row, or null when the event is missing, its type is
	 * outside the issue range, or no issue matches its object id.
	 */
	public static Integer getComponentIdForEventId(IDatabase db, Connection cn, Integer iEventId) throws SQLException, ApplicationException {
		if((db==null)||(cn==null)) {
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if(iEventId==null) {
			throw new NullPointerException("iEventId cannot be null.");
		}
		QueryProcedure p = null;
		Integer iComponentId = null;
		p = new QueryProcedure(SQL_GET_COMPONENT_ID_FOR_AN_EVENT, 0);
		try {
			db.execute(cn, p, new Object[] {iEventId});
			InMemoryResultSet irs = p.getInMemoryResultSet(db);
			if(irs!=null&&irs.getCountRows()>0) {
				// Casting to Integer assumes the driver returns the column as an Integer.
				iComponentId = (Integer)irs.getObject(0, "ComponentId");
			}
		}
		finally {
			p.close();
		}
		return iComponentId;
	}
	
	/**
	 * Builds one notification entry for each joined row; a null row walker leaves the returned set
	 * empty rather than failing.
	 */
	public static EventNotifications getEventNotifications(IDatabase db, Connection cn) throws SQLException, ApplicationException {
		if((db==null) || (cn==null)) {
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		EventNotifications eventNotifications = new EventNotifications();
		Procedure p = new QueryProcedure(SQL_GET_EVENT_NOTIFICATIONS, 0);
		try {
			db.execute(cn, p);
			ResultSetRowWalker EventNotificationRecords = p.getResultSetRowWalker(db);
			while(EventNotificationRecords!=null && EventNotificationRecords.next()) {
				eventNotifications.addNotification(
				(Integer)EventNotificationRecords.getObject("NotificationId"),
				(Integer)EventNotificationRecords.getObject("UserId"),
				(String)EventNotificationRecords.getObject("UserEmail"),
				(Integer)EventNotificationRecords.getObject("EventTypeId"),
				(Integer)EventNotificationRecords.getObject("CreatedByOnly"),
				(Integer)EventNotificationRecords.getObject("ComponentId"));
			}
		}
		finally {
			p.close();
		}
		return eventNotifications;
	}
	
	/**
	 * Returns without deleting or logging when no event is older than the cutoff. Otherwise it
	 * runs both purge passes and then writes an EVENT_AUDIT_TRAIL_SECTION_DELETED event whose old
	 * value is the cutoff, formatted with the system long date format for loc.
	 */
	public static void deleteEventsPriorToSpecifiedDate(IDatabase db, Connection cn, Locale loc, Integer iUserId, Timestamp timestamp) throws SQLException, ApplicationException
	{
		if(db==null)
		{
			throw new NullPointerException("db cannot be null.");
		}
		if(cn==null)
		{
			throw new NullPointerException("cn cannot be null.");
		}
		if(getNumberOfEvents(db, cn, timestamp)==0)
		{
			return;
		}
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_EVENTS_PRIOR_TO_SPECIFIED_DATE_STEP_1, new Object[] {timestamp}, false);
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_EVENTS_PRIOR_TO_SPECIFIED_DATE_STEP_2, new Object[] {timestamp}, false);
		
		// Record that part of the audit trail has been deleted
		String sDateDisplay = Admin.getSystemLongDateFormat(db, cn, loc).format(new Date(timestamp.getTime()));
		// The new event is stamped with the current time, which is after the cutoff, so this
		// call's purge passes cannot remove it.
		log(db, cn, iUserId, EventType.EVENT_AUDIT_TRAIL_SECTION_DELETED,null,null,null,null, sDateDisplay);
	}
	
	/**
	 * Returns 0 when the query yields no row; Utils.getNumber lets the count's numeric type vary
	 * before it is narrowed to int.
	 */
	public static int getNumberOfEvents(IDatabase db, Connection cn, Timestamp timestamp) throws SQLException, ApplicationException
	{
		int iCountEvents = 0;
		Procedure p = new QueryProcedure(SQL_COUNT_EVENTS_PRIOR_TO_SPECIFIED_DATE, 0);
		try
		{
			db.execute(cn, p, new Object[] {timestamp});
			ResultSetRowWalker o = p.getResultSetRowWalker(db);
			if((o!=null)&&(o.next()))
			{
				iCountEvents = Utils.getNumber(o.getObject("CountEvents")).intValue();
			}
		}
		finally
		{
			p.close();
		}
		return iCountEvents;
	}

	/**
	 * Positions of the seven values within each row passed to the batch log.
	 */
	public static final int LOG_AS_BATCH_INDEX_FOR_USER_ID			= 0;
	public static final int LOG_AS_BATCH_INDEX_FOR_EVENT_TYPE		= 1;
	public static final int LOG_AS_BATCH_INDEX_FOR_OBJECT_ID		= 2;
	public static final int LOG_AS_BATCH_INDEX_FOR_OBJECT_NAME		= 3;
	public static final int LOG_AS_BATCH_INDEX_FOR_FIELD_NAME		= 4;
	public static final int LOG_AS_BATCH_INDEX_FOR_NEW_FIELD_VALUE	= 5;
	public static final int LOG_AS_BATCH_INDEX_FOR_OLD_FIELD_VALUE	= 6;

	/**
	 * Writes one event per date. The name for iObjectId goes into ObjectName, each date formatted
	 * as dd-MMM-yyyy becomes the new value, and the old value is NULL_CLOB. The batch runs through
	 * an UpdateProcedure that is closed in a finally block.
	 */
	public static void logAvailabilityAndAllocationEventsAsBatch(IDatabase db, Connection cn,
		Integer iUserId, EventType eventType,	Integer iObjectId, Object[] aDates) throws SQLException, ApplicationException
	{
		ArrayList aRows = new ArrayList();
		// The acting user's name is resolved once and reused for every row.
		String oUserName = User.getUserName(db, cn, iUserId);
		String oTeamMemberName = iObjectId==null?null:User.getUserName(db, cn, iObjectId);
		SimpleDateFormat sdf = DateUtils.getApplicationSimpleDateFormat("dd-MMM-yyyy");
		for(int i = 0; i < aDates.length; i++)
		{
			aRows.add(new Object[] {new Timestamp((new Date()).getTime()), 
									Integer.valueOf(eventType.getEventTypeId()), iObjectId, 
									oTeamMemberName, null, 
									sdf.format(aDates[i]), DefaultDatabaseImpl.NULL_CLOB, iUserId, 
									oUserName, null});
		}
		UpdateProcedure upd = new UpdateProcedure(SQL_LOG_EVENT,false);
		try
		{
			// The pre-sized ten-column array makes toArray return Object[][] in SQL_LOG_EVENT
			// parameter order.
			db.executeBatch(cn, upd, (Object[][])aRows.toArray(new Object[aRows.size()][10]));
		}
		finally
		{
			upd.close();
		}
	
	}
}
