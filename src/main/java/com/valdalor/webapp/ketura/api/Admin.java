package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.session.UserPropertiesRemover;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * This class essentially provides miscellaneous functions available to the system administrator.
 */
@SuppressWarnings("unchecked")
public class Admin {

/**
 * Runs before the insert so that one template never holds two exceptions for the same day. It
 * matches on Day by exact equality, so it only finds rows whose Day was stored with the same
 * normalised midnight value.
 */
public static final String SQL_DELETE_AVAILABILITY_TEMPLATE_EXCEPTION = "DELETE FROM tblAvailabilityTemplateExceptions WHERE AvailabilityTemplateId = ? AND Day = ?";

/**
 * Column order here must match the parameter array built in setAvailabilityTemplate: template,
 * day, work seconds, non-work percentage, exceptional day type.
 */
public static final String SQL_SET_AVAILABILITY_TEMPLATE_EXCEPTION = "INSERT INTO tblAvailabilityTemplateExceptions (AvailabilityTemplateId, Day, WorkAvailability, NonWork, ExceptionalDayType) VALUES (?, ?, ?, ?, ?)";

	/**********************************************************
	 *********************  SQL STATEMENTS ********************
     **********************************************************/

	private static final String SQL_INSERT_AVAILABILITY_TEMPLATE = "INSERT INTO tblAvailabilityTemplates (Day1Work, Day2Work, Day3Work, Day4Work, Day5Work, Day6Work, Day7Work) VALUES (?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The seven DayNWork columns come back in the order they were written by
	 * SQL_INSERT_AVAILABILITY_TEMPLATE, Sunday first, so Day1Work is Sunday and Day7Work is
	 * Saturday.
	 */
	private static final String SQL_GET_AVAILABILITY_TEMPLATE = "SELECT AvailabilityTemplateId, Day1Work, Day2Work, Day3Work, Day4Work, Day5Work, Day6Work, Day7Work FROM tblAvailabilityTemplates WHERE AvailabilityTemplateId = ?";

	/**
	 * Any single matching row is enough to block the delete, and deleteIssueSeverityType then
	 * throws -11019.
	 */
	private static final String SQL_CHECK_ISSUE_SEVERITY_TYPE_ASSOCIATED_WITH_ANY_ISSUES = "SELECT * FROM tblIssues WHERE Severity = ?";
	
	/**
	 * Any single matching row is enough to block the delete, and deleteIssueType then throws
	 * -11024.
	 */
	private static final String SQL_CHECK_ISSUE_TYPE_ASSOCIATED_WITH_ANY_ISSUES = "SELECT * FROM tblIssues WHERE IssueType = ?";	
	
	/**
	 * Any single matching row is enough to block the delete, and deleteIssueStateType then throws
	 * -11022.
	 */
	private static final String SQL_CHECK_ISSUE_STATE_TYPE_ASSOCIATED_WITH_ANY_ISSUES = "SELECT * FROM tblIssues WHERE State = ?";

	//  Delete any transitions the record is a 'from' and 'to' state for
	private static final String SQL_DELETE_ISSUE_STATE_TRANSITIONS = "DELETE FROM tblIssueStateTransitions WHERE FromState = ? OR ToState = ?";
		
	//  Delete any task sets associated with this state
	private static final String SQL_DELETE_ISSUE_STATE_TASKSET = "DELETE FROM tblIssueStateTaskSet WHERE IssueState = ?";
		
	/**
	 * Runs only after the issue check finds no rows and after the name has been read. The event
	 * log needs the name, and the name can no longer be looked up once the row is gone.
	 */
	private static final String SQL_DELETE_AN_ISSUE_SEVERITY_TYPE = "DELETE FROM tblIssueSeverityTypes WHERE Severity = ?";

	/**
	 * Runs only after the issue check finds no rows and after the name has been read, because the
	 * event log needs the name of the deleted row.
	 */
	private static final String SQL_DELETE_AN_ISSUE_TYPE = "DELETE FROM tblIssueTypes WHERE IssueType = ?";

	/**
	 * Runs last among the state deletes, after transitions, task sets and component associations
	 * that refer to the state have been removed.
	 */
	private static final String SQL_DELETE_AN_ISSUE_STATE_TYPE = "DELETE FROM tblIssueStateTypes WHERE State = ?";
	
	/**
	 * Used only when strict data checking is enabled. Otherwise nothing in this class stops two
	 * severity types from sharing a name.
	 */
	private static final String SQL_CHECK_ISSUE_SEVERITY_TYPE_NAME_IS_UNIQUE_FOR_INSERT = "SELECT Name FROM tblIssueSeverityTypes WHERE Name = ?";

	/**
	 * Used only when strict data checking is enabled. Otherwise nothing in this class stops two
	 * issue types from sharing a name.
	 */
	private static final String SQL_CHECK_ISSUE_TYPE_NAME_IS_UNIQUE_FOR_INSERT = "SELECT Name FROM tblIssueTypes WHERE Name = ? ";

	/**
	 * Used only when strict data checking is enabled. Otherwise nothing in this class stops two
	 * state types from sharing a name.
	 */
	private static final String SQL_CHECK_ISSUE_STATE_TYPE_NAME_IS_UNIQUE_FOR_INSERT = "SELECT Name FROM tblIssueStateTypes WHERE Name = ?";

	/**
	 * Parameter order is name, description, weight. The description may be null.
	 */
	private static final String SQL_INSERT_ISSUE_SEVERITY_TYPE = "INSERT INTO tblIssueSeverityTypes (Name,Description,Weight) VALUES (?,?,?)";

	/**
	 * Parameter order is name, description, default issue description. The default is trimmed
	 * before it reaches this statement.
	 */
	private static final String SQL_INSERT_ISSUE_TYPE = "INSERT INTO tblIssueTypes (Name,Description, IssueDescriptionDefault) VALUES (?,?,?)";

	/**
	 * Parameter order is name, description, active flag.
	 */
	private static final String SQL_INSERT_ISSUE_STATE_TYPE = "INSERT INTO tblIssueStateTypes (Name,Description,IsActive) VALUES (?,?,?)";

	/**
	 * The cross join with tblComponents yields one row per component, each with
	 * MarkExistingTasksAsComplete set to 0. The IsActive = 1 filter means an inactive state
	 * inserts no rows at all, even if this statement is called. If there are no components,
	 * nothing is inserted.
	 */
	private static final String SQL_INSERT_COMPONENTS_ACTIVE_ISSUE_STATES =
		"INSERT INTO " +
		"    tblComponentIssueStates " +
		"        (ComponentId,IssueState,MarkExistingTasksAsComplete) " +
	    "            SELECT " +
		"                tblComponents.ComponentId, " +
		"                tblIssueStateTypes.State, " +
		"                0 " +
		"            FROM " +
		"                tblIssueStateTypes, " +
		"                tblComponents " +
		"            WHERE " +
		"                tblIssueStateTypes.State = ? AND tblIssueStateTypes.IsActive = 1";
	
	/**
	 * Must match the alias after AS in SQL_EARLIEST_DATE_IN_DATABASE, because the value is read
	 * back by this column name.
	 */
	private static final String COLNAME_EARLIEST_DATE = "EarliestDate";
	
	/**
	 * MIN over an empty tblEvents still returns one row, holding NULL. This is how
	 * getTimestampOfEarliestUseOfDatabase comes to return null before any event has been logged.
	 */
	private static final String SQL_EARLIEST_DATE_IN_DATABASE = 
		"\t\tSELECT MIN(tblEvents.DateTimestamp) AS EarliestDate" +
		"\t\tFROM tblEvents";
	

	/**********************************************************
	 ***************** PUBLIC METHODS *************************
	 **********************************************************/

	/** No instantiation */
	private Admin() {}


	/**
	 *
	 * Gets the record in tblAvailabilityTemplates for the specified template.
	 * @param db
	 * @param cn
	 * @param iAvailabilityTemplateId
	 * @return
	 */
	public static InMemoryResultSet getAvailabilityTemplate(
		final IDatabase db,
		final Connection cn,
		final Integer iAvailabilityTemplateId)
	throws ApplicationException, SQLException
	{
		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn cannot be null.");
		// The id is checked before any query runs, so a null id never reaches the database.
		if (iAvailabilityTemplateId == null)
			throw new NullPointerException("iAvailabilityTemplateId cannot be null.");

		return Utils.getInMemoryResultSet(db, cn, SQL_GET_AVAILABILITY_TEMPLATE, new Object[] { iAvailabilityTemplateId }, true);
	}


	/**
	 * Creates a new availability template. The work availability for each day of the week is given in
	 * seconds and must lie between 0 and the system configured hours per day.
	 *
	 * @param db
	 * @param cn
	 * @param iSundayAvailability
	 * @param iMondayAvailability
	 * @param iTuesdayAvailabilityTemplate
	 * @param iWednesdayAvailability
	 * @param iThursdayAvailability
	 * @param iFridayAvailability
	 * @param iSaturdayAvailability
	 * @return Unique identifier of created availability template
	 */
	public static Integer createAvailabilityTemplate(
		final IDatabase db,
		final Connection cn,
		final Integer iSundayAvailability,
		final Integer iMondayAvailability,
		final Integer iTuesdayAvailabilityTemplate,
		final Integer iWednesdayAvailability,
		final Integer iThursdayAvailability,
		final Integer iFridayAvailability,
		final Integer iSaturdayAvailability
		)
	throws SQLException, ApplicationException
	{
		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn cannot be null.");

		// Checks the parameters to create an availability template
		validateCreateAvailabilityTemplateParameters(db, cn, iSundayAvailability, iMondayAvailability, iTuesdayAvailabilityTemplate, iWednesdayAvailability,
				iThursdayAvailability, iFridayAvailability, iSaturdayAvailability);

		//  Create a new availability template
		return Utils.executeUpdateProcedureAndReturnIdentity(
			db,
			cn,
			SQL_INSERT_AVAILABILITY_TEMPLATE,
			new Object[] {iSundayAvailability, iMondayAvailability, iTuesdayAvailabilityTemplate, iWednesdayAvailability, iThursdayAvailability, iFridayAvailability, iSaturdayAvailability}
		);
	}


	/**
	 * Checks the parameters to create an availability template
	 * @param db
	 * @param cn
	 * @param iSundayAvailability
	 * @param iMondayAvailability
	 * @param iTuesdayAvailabilityTemplate
	 * @param iWednesdayAvailability
	 * @param iThursdayAvailability
	 * @param iFridayAvailability
	 * @param iSaturdayAvailability
	 */
	private static void validateCreateAvailabilityTemplateParameters(
		final IDatabase db,
		final Connection cn,
		final Integer iSundayAvailability,
		final Integer iMondayAvailability,
		final Integer iTuesdayAvailabilityTemplate,
		final Integer iWednesdayAvailability,
		final Integer iThursdayAvailability,
		final Integer iFridayAvailability,
		final Integer iSaturdayAvailability)
	throws SQLException, ApplicationException
	{
		//  Get system configured hours per day for a full working day
		final String sHoursPerDay = GlobalProperty.getGlobalPropertyCached(db, cn, "HoursPerDay");
		// HoursPerDay is stored as text and may be fractional. For example, "7.5" gives 7.5 × 3600
		// = 27000 seconds. A value that is not a number makes Double.parseDouble throw, so no
		// template can be created until the property is fixed.
		final int iSecondsPerDay = (int) Math.round(Double.parseDouble(sHoursPerDay)*60.0*60.0);

		// Each day accepts 0 through iSecondsPerDay inclusive, and null is rejected. With 7.5
		// hours per day, both 0 and 27000 pass, and 27001 fails. The same rule applies to every
		// following day.
		if (iSundayAvailability == null || iSundayAvailability.intValue()< 0 || iSundayAvailability.intValue() > iSecondsPerDay )
			throw new IllegalArgumentException("iSundayAvailability cannot be null. And must be > 0 and < "+iSecondsPerDay+ " (The system specified hours per day)");

		if (iMondayAvailability == null || iMondayAvailability.intValue()< 0 || iMondayAvailability.intValue() > iSecondsPerDay )
			throw new IllegalArgumentException("iMondayAvailability cannot be null. And must be > 0 and < " + iSecondsPerDay + " (The system specified hours per day)");

		if (iTuesdayAvailabilityTemplate == null || iTuesdayAvailabilityTemplate.intValue()< 0 || iTuesdayAvailabilityTemplate.intValue() > iSecondsPerDay )
			throw new IllegalArgumentException("iTuesdayAvailability cannot be null. And must be > 0 and < " + iSecondsPerDay + " (The system specified hours per day)");

		if (iWednesdayAvailability == null || iWednesdayAvailability.intValue()< 0 || iWednesdayAvailability.intValue() > iSecondsPerDay )
			throw new IllegalArgumentException("iWednesdayAvailability cannot be null. And must be > 0 and < " + iSecondsPerDay + " (The system specified hours per day)");

		if (iThursdayAvailability == null || iThursdayAvailability.intValue()< 0 || iThursdayAvailability.intValue() > iSecondsPerDay )
			throw new IllegalArgumentException("iThursdayAvailability cannot be null. And must be > 0 and < " + iSecondsPerDay + " (The system specified hours per day)");

		if (iFridayAvailability == null || iFridayAvailability.intValue()< 0 || iFridayAvailability.intValue() > iSecondsPerDay )
			throw new IllegalArgumentException("iFridayAvailability cannot be null. And must be > 0 and < " + iSecondsPerDay + " (The system specified hours per day)");

		if (iSaturdayAvailability == null || iSaturdayAvailability.intValue()< 0 || iSaturdayAvailability.intValue() > iSecondsPerDay )
			throw new IllegalArgumentException("iSaturdayAvailability cannot be null. And must be > 0 and "+iSecondsPerDay+" (The system specified hours per day)");


	}


	/**
	 * Sets or resets a particular exception day for a particular availability template.
	 * Any existing exception for the same template and day in tblAvailabilityTemplateExceptions
	 * is deleted before the new one is inserted.
	 *
	 * @param db
	 * @param cn
	 * @param iAvailabilityTemplateId	Unique identifier for an availability template
	 * @param tsDay	The day of the exception. Its time portion is zeroed out (in UTC).
	 * @param iWorkAvailability	The available working time in seconds for the particular day
	 * @param iNonWork		The non-working part of the day as a percentage (0..100)
	 * @param iExceptionalDayType	Unique identifier for an exceptional day type
	 */
	public static void setAvailabilityTemplate(
		final IDatabase db,
		final Connection cn,
		final Integer iAvailabilityTemplateId,
		final Timestamp tsDay,
		final Integer iWorkAvailability,
		final Integer iNonWork,
		final Integer iExceptionalDayType)
	throws ApplicationException, SQLException
	{
		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn must not be null.");

		//  If the day being dealt with is null do not proceed
		if (tsDay == null)
			throw new NullPointerException("tsDay must not be null.");

		//  Check the work availability parameter for correctness
		if (iWorkAvailability == null || iWorkAvailability.intValue() < 0 || iWorkAvailability.intValue() > com.valdalor.webapp.ketura.constants.Constants.SECONDS_IN_24_HOURS)
			throw new NullPointerException("iAvailability must not be null and cannot be less than 0 or greater than 24 hours");

		//  Check the non-availability parameter for correctness
		if (iNonWork == null || iNonWork.intValue() < 0 || iNonWork.intValue() > 100)
			throw new IllegalArgumentException("iNonAvailability must not be null and must be within the range 0..100 to represent a percentage of a day.");

		//  Exception type must not be null
		if (iExceptionalDayType == null)
			throw new NullPointerException("iExceptionDayType must not be null.");

		//  Normalise the incoming date into UTC date with zeroed-out time portion
		final GregorianCalendar utcCalendar = DateUtils.getNewUTCGregorianCalendar();
		// The day is taken in UTC, so the stored day is the UTC calendar day of tsDay. For a
		// caller in another time zone this can differ from the local calendar day.
		utcCalendar.setTime(tsDay);
		// HOUR_OF_DAY is set rather than HOUR, so afternoon times also reset to midnight. For
		// example, 14:30:05.250 becomes 00:00:00.000 on the same UTC day.
		utcCalendar.set(Calendar.HOUR_OF_DAY,0);
		utcCalendar.set(Calendar.MINUTE,0);
		utcCalendar.set(Calendar.SECOND,0);
		utcCalendar.set(Calendar.MILLISECOND,0);
		// This writes back into the caller's Timestamp, so the caller sees the normalised value
		// afterwards. Because the millisecond part is zeroed, the nanosecond field set by setTime
		// is zero as well. The delete and the insert that follow both use this same normalised
		// value.
		tsDay.setTime(utcCalendar.getTimeInMillis());

		//  Delete any existing exception for this template and day
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_DELETE_AVAILABILITY_TEMPLATE_EXCEPTION,
			new Object[] { iAvailabilityTemplateId, tsDay },
			false
		);
						
		//  Add a new exception
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_SET_AVAILABILITY_TEMPLATE_EXCEPTION,
			new Object[] { iAvailabilityTemplateId, tsDay , iWorkAvailability, iNonWork, iExceptionalDayType},
			true
		);

	}


	/**
	 * Gets the current system SHORT date format
	 * The system short Date format is used for input of dates on forms.
	 * @param db
	 * @param cn
	 * @param withLocale
	 * @return
	 */
	public static SimpleDateFormat getSystemShortDateFormat(
		final IDatabase db,
		final Connection cn,
		final Locale withLocale
		)
		throws SQLException, ApplicationException
	{
		// Both properties come from the cached global properties. A change to the format or
		// separator is therefore seen only when that cache is refreshed.
		return getSystemShortDateFormat(GlobalProperty.getGlobalPropertyCached(db, cn, "ShortDateFormat"), GlobalProperty.getGlobalPropertyCached(db, cn, "DateFormatSeparator"),withLocale );
	}


	/**
	 * Gets the current system SHORT date format
	 * The system short Date format is used for input of dates on forms.
	 * @param sDateFormatWithoutSeparators The date format (with '-' as placeholder separators)
	 * @param sSeparator The separator to use (As in day-month-year)
	 * @param withLocale To localise the date String
	 * @return
	 */
	public static SimpleDateFormat getSystemShortDateFormat(
		final String sDateFormatWithoutSeparators,
		final String sSeparator,
		final Locale withLocale
		)
	{
		//  Replace each '-' between the date parts with the separator supplied
		final String sParts= sDateFormatWithoutSeparators.replaceAll("-", sSeparator);
		// replaceAll treats sSeparator as a regex replacement, so a '$' or '\' in it is not copied
		// literally. Every '-' in the pattern is replaced, including any inside quoted literal
		// text. For example, "dd-MM-yyyy" with "/" gives "dd/MM/yyyy".
		return DateUtils.getUTCSimpleDateFormat(sParts, withLocale);
	}

	/**
	 * Gets the current system LONG date format
	 * The system Long Date format is used for displaying of dates on forms.
	 * @param db   Database
	 * @param cn  Connection
	 * @param withLocale The locale for the date format
	 * @return
	 */
	public static SimpleDateFormat getSystemLongDateFormat(
			final IDatabase db,
			final Connection cn,
			final Locale withLocale)
		throws SQLException, ApplicationException {

		// Both properties come from the cached global properties. The separator is shared with the
		// short date format.
		return getSystemLongDateFormat(GlobalProperty.getGlobalPropertyCached(db, cn, "LongDateFormat"), GlobalProperty.getGlobalPropertyCached(db, cn, "DateFormatSeparator"),withLocale );
	}

	/**
	 * Gets the current system LONG date format
	 * The system long Date format is used for displaying of dates on forms.
	 * @param sDateFormatWithoutSeparators The date format (with '-' as placeholder separators)
	 * @param sSeparator The separator to use (As in day-month-year)
	 * @param withLocale The Locale
	 * @return
	 */
	public static SimpleDateFormat getSystemLongDateFormat(final String sDateFormatWithoutSeparators, final String sSeparator, final Locale withLocale)
	{
		//  Replace each '-' between the date parts with the separator supplied
		final String sParts= sDateFormatWithoutSeparators.replaceAll("-", sSeparator);
		// The same replacement rules apply as for the short format: every '-' is replaced, and '$'
		// or '\' in the separator are treated as regex replacement syntax.
		return DateUtils.getUTCSimpleDateFormat(sParts, withLocale);
	}

	/**
	 * Gets the current system LONG date format as a pattern string
	 * The system Long Date format is used for displaying of dates on forms.
	 * @param sDateFormatWithoutSeparators The date format (with '-' as placeholder separators)
	 * @param sSeparator The separator to use (As in day-month-year)
	 * @return
	 */
	public static String getSystemLongDateFormatAsString(final String sDateFormatWithoutSeparators, final String sSeparator) {
		//  Replace each '-' between the date parts with the separator supplied
		return sDateFormatWithoutSeparators.replaceAll("-", sSeparator);
	}

	/**
	 * Gets the current system LONG date format as a pattern string
	 * The system Long Date format is used for displaying of dates on forms.
	 * @param db   Database
	 * @param cn  Connection
	 * @return
	 */
	public static String getSystemLongDateFormatAsString(
		final IDatabase db,
		final Connection cn)
	throws SQLException, ApplicationException
	{
		// This returns the same pattern text that getSystemLongDateFormat builds its formatter
		// from, but without creating a formatter.
		return getSystemLongDateFormatAsString(
			GlobalProperty.getGlobalPropertyCached(db, cn, "LongDateFormat"),
			GlobalProperty.getGlobalPropertyCached(db, cn, "DateFormatSeparator"));
	}

	/**
	 * Create an issue severity type.
	 * If strict data checking is enabled the name of the new severity type must be unique.
	 * The description may be null.
	 *
	 * @param db
	 * @param cn
	 * @param iPerformedBy			Optional reference to a user. Can be null but <i>must</i> be specified if the system is to figure out who performed the action.
	 * @param sName				Name of the issue severity to create
	 * @param sDescription			Description of the issue severity to create
	 * @param iWeight				The weight for the severity type
	 * @return	The unique identifier of the created severity type
	 */
	public static int createIssueSeverityType(
		final IDatabase db,
		final Connection cn,
		final Integer iPerformedBy,
		final String sName,
		final String sDescription,
		final int iWeight)
	throws ApplicationException, SQLException
	{
		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn cannot be null.");

		//  Check supplied name length
		Utils.checkIfValidParameter(sName, 64);

		// The name length is validated before this check, so an invalid name fails before any
		// query runs. A duplicate name is reported as -11002.
		if (Configuration.isStrictDataCheckingEnabled()) {

			//  Ensure a severity type does not already exist with the same name
			if (Utils.recordExists(db, cn, SQL_CHECK_ISSUE_SEVERITY_TYPE_NAME_IS_UNIQUE_FOR_INSERT, new Object[] { sName }))
				throw new ApplicationException(-11002);
		}

		//  Insert the severity type into the database
		final int iSeverityType = Utils.executeUpdateProcedureAndReturnIdentity(
			db,
			cn,
			SQL_INSERT_ISSUE_SEVERITY_TYPE,
			new Object[] { sName, sDescription, iWeight }
		);

		//  Log the event
		Event.log(
			db,
			cn,
			iPerformedBy,
			EventType.EVENT_ISSUE_SEVERITY_TYPE_CREATED,
			Integer.valueOf(iSeverityType),
			sName,
			null,
			null,
			null
		);

		//  Return the new severity type
		return iSeverityType;
	}


	/**
	 * Creates a new issue state type. If strict data checking is enabled the new state type must
	 * not have the same name as any existing state type.
	 * If the new state type is active, an association between it and every component is created.
	 *
	 * @param db
	 * @param cn
	 * @param iPerformedBy			Optional reference to a user. Can be null but <i>must</i> be specified if the system is to figure out who performed the action.
	 * @param sName					The unique name of the state type
	 * @param sDescription			The description of the state (Can be <code>null</code>).
	 * @param bIsActive				True if the state considered an active state, False otherwise
	 * @return						The unique identifier of the created issue state type.
	 */
	public static int createIssueStateType(
		final IDatabase db,
		final Connection cn,
		final Integer iPerformedBy,
		final String sName,
		final String sDescription,
		final Boolean bIsActive)
	throws ApplicationException, SQLException
	{
		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn cannot be null.");

		//  Check supplied name length
		Utils.checkIfValidParameter(sName, 64);

		// The name length is validated first, then uniqueness, and only then is anything written.
		// A duplicate name is reported as -11002.
		if (Configuration.isStrictDataCheckingEnabled()) {

			//  Ensure a state type does not already exist with the same name
			if (Utils.recordExists(db, cn, SQL_CHECK_ISSUE_STATE_TYPE_NAME_IS_UNIQUE_FOR_INSERT, new Object[] { sName }))
				throw new ApplicationException(-11002);
		}

		  //  Insert new the issue state type into the database
	      final int iNewIssueStateType =
	          Utils.executeUpdateProcedureAndReturnIdentity(
	                  db,
	                  cn,
	                  SQL_INSERT_ISSUE_STATE_TYPE,
	                  new Object[] {
	                          sName,
	                          sDescription,
	                          bIsActive
                          }
                  );

	      // bIsActive is unboxed here, so a null value throws NullPointerException. Only active
	      // states are tied to the existing components.
	      if (bIsActive) {
	    	//  The new issue should be tied to all components if and only if the new
	    	//  issue state is considered active
	        Utils.executeUpdateProcedureAndReturnRowCount(
	            db,
	            cn,
	            SQL_INSERT_COMPONENTS_ACTIVE_ISSUE_STATES,
	            new Object[] { Integer.valueOf(iNewIssueStateType) },
	            false
            );
      }

	  // The event is logged after the component associations are written, so it is the final step
	  // of creation.
	  Event.log(
			  db,
			  cn,
			  iPerformedBy,
			  EventType.EVENT_ISSUE_STATE_TYPE_CREATED,
			  Integer.valueOf(iNewIssueStateType),
			  sName,	//  The state type name
			  null,	//  --
			  null,	//  --
			  null	//  --
			  );

	  //  Return the new State type
	  return iNewIssueStateType;
	}


	/**
	 * Create an issue type.
	 * If strict data checking is enabled the name of the new issue type must not be the same as an
	 * existing one. A description of the issue type and a default issue description may be specified.
	 *
	 * @param db
	 * @param cn
	 * @param iPerformedBy			Optional reference to a user. Can be null but <i>must</i> be specified if the system is to figure out who performed the action.
	 * @param sName					The unique name of the issue type
	 * @param sDescription			The broad description of the issue type (Can be null).
	 * @param sIssueDescriptionDefault	The optional default issue description (Can be null)
	 * @return						The unique identity of the new issue type
	 */
	public static int createIssueType(
		final IDatabase db,
		final Connection cn,
		final Integer iPerformedBy,
		final String sName,
		final String sDescription,
		String sIssueDescriptionDefault)
	throws ApplicationException, SQLException
	{
		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn cannot be null.");

		//  Check supplied name length
		Utils.checkIfValidParameter(sName, 64);
		
		// Trim the default issue description if one was supplied
		if (sIssueDescriptionDefault != null) {
			// Only the default issue description is trimmed; the name and description are stored
			// as given. A default that is all whitespace becomes an empty string, not null.
			String sIssueDescriptionTrimmed = sIssueDescriptionDefault.trim();
			sIssueDescriptionDefault = sIssueDescriptionTrimmed;
		}
		
		// A duplicate name is reported as -11002, the same code used for severity and state types.
		if (Configuration.isStrictDataCheckingEnabled()) {

			//  Ensure an issue type does not already exist with the same name
			if (Utils.recordExists(db, cn, SQL_CHECK_ISSUE_TYPE_NAME_IS_UNIQUE_FOR_INSERT, new Object[] { sName }))
				throw new ApplicationException(-11002);
		}

		//  Insert the issue type into the database
		final int iCreatedIssueType = Utils.executeUpdateProcedureAndReturnIdentity(
			db,
			cn,
			SQL_INSERT_ISSUE_TYPE,
			new Object[] { sName, sDescription, sIssueDescriptionDefault }
		);

		//  Log the event
		Event.log(
			db,
			cn,
			iPerformedBy,
			EventType.EVENT_ISSUE_TYPE_CREATED,
			Integer.valueOf(iCreatedIssueType),
			sName,
			null,
			null,
			null
		);

		return iCreatedIssueType;
	}


	/**
	 * Delete the specified issue severity type.
	 * Saved filters referring to it are removed too. If any issue uses this severity type
	 * an exception is thrown.
	 *
	 * @param db
	 * @param cn
	 * @param iPerformedBy				Optional reference to a user. Can be null but <i>must</i> be specified if the system is to figure out who performed the action.
	 * @param iIssueSeverityType		Unique identifier for the issue severity type we want to delete.
	 *
	 * @throws ApplicationException		Error code -11019 if the specified issue severity type is associated with
	 * 					any issues already and deletion will cause referential integrity to be violated.
	 */
	public static void deleteIssueSeverityType(
		final IDatabase db,
		final Connection cn,
		final Integer iPerformedBy,
		final Integer iIssueSeverityType)
	throws ApplicationException, SQLException
	{
		//  The parameters cannot be null
		if (db == null)
			throw new NullPointerException("db cannot be null.");
		// db and cn are checked separately so that the message names the one that is missing. Both
		// checks happen before any database access.
		if (cn == null)
			throw new NullPointerException("cn cannot be null.");

		//  If the severity type being dealt with is null do not proceed
		if (iIssueSeverityType == null)
			throw new NullPointerException("iIssueSeverityType must not be null");

		//  Issues with this issue severity type association exist?
		if (
			Utils.recordExists(
				db,
				cn,
				SQL_CHECK_ISSUE_SEVERITY_TYPE_ASSOCIATED_WITH_ANY_ISSUES,
				new Object[] { iIssueSeverityType }
		))
			throw new ApplicationException(-11019);


		//  Get the name of the severity type being deleted
		final String sName = Issue.getIssueSeverityTypeName(db, cn, iIssueSeverityType);


		//  Delete the selected severity type
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_DELETE_AN_ISSUE_SEVERITY_TYPE,
			new Object[] { iIssueSeverityType },
			true
		);

		//  Remove any saved filters matching the recently deleted entry
		UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(
			db,
			cn,
			UserPropertiesRemover.USER_PROPERTIES_REMOVER,
			Constants.FILTER_PREFIXES,
			iIssueSeverityType.toString()
		);
		
		//  Log the event
		Event.log(
			db,
			cn,
			iPerformedBy,
			EventType.EVENT_ISSUE_SEVERITY_TYPE_DELETED,
			iIssueSeverityType,
			sName,	//  The issue severity name
			null,	//  --
			null,	//  --
			null	//  --
		);
	}


	/**
	 * Delete a specified issue state type.
	 * Its transitions, task sets, component associations and saved filters are also deleted.
	 * If any issue is in this state an exception is thrown.
	 *
	 * @param db
	 * @param cn
	 * @param iPerformedBy				Optional reference to a user. Can be null but <i>must</i> be specified if the system is to figure out who performed the action.
	 * @param iIssueStateType			The unique identifier for the state type to delete
	 *
	 * @throws ApplicationException		Error code -11022 if the specified issue state type is associated with
	 * 					any issues already and deletion will cause referential integrity to be violated.
	 */
	public static void deleteIssueStateType(
	        final IDatabase db,
	        final Connection cn,
	        final Integer iPerformedBy,
	        final Integer iIssueStateType)
	throws ApplicationException, SQLException
	{
		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn cannot be null.");

		//  If the state type being dealt with is null do not proceed
		if (iIssueStateType == null)
			throw new NullPointerException("iIssueStateType must not be null");

		//  Issues with this issue state type association exist?
		if (Utils.recordExists(db, cn,SQL_CHECK_ISSUE_STATE_TYPE_ASSOCIATED_WITH_ANY_ISSUES, new Object[] { iIssueStateType }))
				throw new ApplicationException(-11022);

		//  Grab the name of the issue state type
	    final String sIssueStateTypeName = Issue.getIssueStateTypeName(db, cn, iIssueStateType);
	      
		//  Delete any transitions the record is a 'from' and 'to' state for
	    Utils.executeUpdateProcedureAndReturnRowCount(
	            db,
	            cn,
	            SQL_DELETE_ISSUE_STATE_TRANSITIONS,
	            new Object[] { iIssueStateType, iIssueStateType },
	            false
            );
	      
		//  Delete any task sets associated with this state
	    Utils.executeUpdateProcedureAndReturnRowCount(
	            db,
	            cn,
	            SQL_DELETE_ISSUE_STATE_TASKSET,
	            new Object[] { iIssueStateType },
	            false
            );

	    //  Delete any component-state associations for this state
	    Utils.executeUpdateProcedureAndReturnRowCount(
	            db,
	            cn,
	            "DELETE FROM tblComponentIssueStates WHERE IssueState = ?",
	            new Object[] { iIssueStateType },
	            false
        );
	    
		//  Delete the selected state type
	    Utils.executeUpdateProcedureAndReturnRowCount(
            db,
            cn,
            SQL_DELETE_AN_ISSUE_STATE_TYPE,
            new Object[] { iIssueStateType },
            true
        );

	  //  Remove any saved filters matching the recently deleted entry
	  UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(
		  db,
		  cn,
		  UserPropertiesRemover.USER_PROPERTIES_REMOVER,
		  Constants.FILTER_PREFIXES,
		  iIssueStateType.toString()
	  );

	  //  Log the event
	  Event.log(
		  db,
		  cn,
		  iPerformedBy,
		  EventType.EVENT_ISSUE_STATE_TYPE_DELETED,
		  iIssueStateType,
		  sIssueStateTypeName,
		  null,	//  --
		  null,	//  --
		  null	//  --
		);
	}


	/**
	 * Delete the specified issue type. Saved filters referring to it are removed too.
	 * If any issue uses this type an exception is thrown.
	 *
	 * @param db
	 * @param cn
	 * @param iPerformedBy				Optional reference to a user. Can be null but <i>must</i> be specified if the system is to figure out who performed the action.
	 * @param iIssueTypeId				Unique identifier for the issue type we want to delete.
	 *
	 * @throw ApplicationException		Error code -11024 if the specified issue type is associated with
	 * 					any issues already and deletion will cause referential integrity to be violated.
	 */
	public static void deleteIssueType(
		final IDatabase db,
		final Connection cn,
		final Integer iPerformedBy,
		final Integer iIssueTypeId)
	throws ApplicationException, SQLException
	{
		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn cannot be null.");

		//  If the issue type being dealt with is null do not proceed
		if (iIssueTypeId == null)
			throw new NullPointerException("iIssueType must not be null");

		//  Issues with this issue type association exist?
		if (Utils.recordExists(db, cn, SQL_CHECK_ISSUE_TYPE_ASSOCIATED_WITH_ANY_ISSUES, new Object[] { iIssueTypeId }))
			throw new ApplicationException(-11024);

		//  The name of the issue type being deleted
		final String sName = Issue.getIssueTypeName(db, cn, iIssueTypeId);

		//  Delete selected the issue type
		Utils.executeUpdateProcedureAndReturnRowCount(
			db,
			cn,
			SQL_DELETE_AN_ISSUE_TYPE,
			new Object[] { iIssueTypeId },
			true
		);

		//  Remove any saved filters matching the recently deleted entry
		UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(
			db,
			cn,
			UserPropertiesRemover.USER_PROPERTIES_REMOVER,
			Constants.FILTER_PREFIXES,
			iIssueTypeId.toString()
		);

		//  Log the operation
		Event.log(
			db,
			cn,
			iPerformedBy,
			EventType.EVENT_ISSUE_TYPE_DELETED,
			iIssueTypeId,	//  The issue type being deleted
			sName,			//  The name of the issue type being deleted
			null,
			null,
			null
    	);
	}


	/**
	 * Returns the digit grouping separator from the global properties. The digit grouping separator must be a single
	 * character.
	 * @param db
	 * @param cn
	 * @return
	 * @throws SQLException
	 */
	public static char getDigitGroupingSeparator(final IDatabase db, final Connection cn) throws SQLException, ApplicationException {

		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and cn must not be null.");

		//  Get the digit grouping separator string
		final String sDigitGroupingSeparator = GlobalProperty.getGlobalPropertyCached(db, cn, "DigitGroupingSeparator");

		//  The separator should be just a single character
		if (sDigitGroupingSeparator == null || sDigitGroupingSeparator.length() != 1)
			throw new ApplicationException(-10000, "sDigitGroupingSeparator should be a single character.");

		// The rule is exactly one character, so an empty string or a multi-character value such as
		// "  " fails with -10000 instead of being cut down to its first character.
		return sDigitGroupingSeparator.charAt(0);
	}

	/**
	 * Returns the decimal separator from the global properties. The decimal separator must be a single
	 * character.
	 * @param db
	 * @param cn
	 * @return
	 * @throws SQLException
	 */
	public static char getDecimalSeparator(final IDatabase db, final Connection cn) throws SQLException, ApplicationException {

		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and cn must not be null.");

		//  Get the decimal separator string
		final String sDecimalSeparator = GlobalProperty.getGlobalPropertyCached(db, cn, "DecimalSeparator");

		//  The separator should be just a single character
		if (sDecimalSeparator == null || sDecimalSeparator.length() != 1)
			throw new ApplicationException(-10000, "sDecimalSeparator should be a single character.");

		// The rule is exactly one character, so an empty string or a multi-character value fails
		// with -10000 instead of being cut down to its first character.
		return sDecimalSeparator.charAt(0);
	}


	/**
	 * Returns the currency symbol/string to use throughout the application
	 * @param db
	 * @param cn
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static String getCurrencySymbol(final IDatabase db, final Connection cn) throws SQLException, ApplicationException {
	
		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and cn must not be null.");
	
		//  Get the currency symbol string
		return GlobalProperty.getGlobalPropertyCached(db, cn, "Currency");
	}

	
	/**
	 * Returns the timestamp of the first use of the system. This is assumed to be the 
	 * earliest timestamp of the events stored in tblEvents.
	 * 
	 * @param db
	 * @param cn
	 * @return The timestamp on the first event. Can return null if no event entry exists yet.
	 */
	public static Timestamp getTimestampOfEarliestUseOfDatabase(final IDatabase db, final Connection cn) throws SQLException, ApplicationException {

		//  The parameters cannot be null
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn cannot be null.");

		// The cast relies on MIN over DateTimestamp returning a Timestamp. When there are no
		// events the value is null and is returned as null.
		return (Timestamp)Utils.getRecordItem(db, cn, SQL_EARLIEST_DATE_IN_DATABASE, null, COLNAME_EARLIEST_DATE);
	}

	/**
	 * Gets the timestamp of the first use of the database or if nothing is found returns the current date
	 * and time.
	 *
	 * @param db
	 * @param cn
	 * @return A Timestamp containing either a timestamp of the first use of the system or the current date time.
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static Timestamp getTimestampOfEarliestUseOfDatabaseOrNow(final IDatabase db, final Connection cn) throws SQLException, ApplicationException {

		//  If the earliest date cannot be found the current date time is used
		final Timestamp ts;
		// The lookup runs once; its result is kept in ts and compared with null. When tblEvents is
		// empty, the current date and time is returned instead, so this method never returns null.
		return (ts = getTimestampOfEarliestUseOfDatabase(db, cn)) == null ? DateUtils.getCurrentDateTimeAsTimestamp() : ts;
	}


	/**
	 * Returns a String representation of a Timestamp that is suitable for inputting into the audit trail description stored against
	 * an event in the system.
	 * @param db
	 * @param cn
	 * @param ts
	 * @return
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static String getStringRepresentationOfATimestampSuitableForAuditTrailDescriptionInApplicationTimeZone(
			final IDatabase db,
			final Connection cn,
			final Timestamp ts
			) throws SQLException, ApplicationException
	{
		//  Parameter checking
		if (db == null || cn == null)
			throw new NullPointerException("db and/or cn must not be null.");
		// ts is checked before the property map is read, so a null ts fails without any lookup.
		if (ts == null)
			throw new NullPointerException("ts must not be null.");

		// The whole cached map is fetched once, and the three formats are then read from it,
		// rather than looking up each property separately.
		final Map mGlobalProperties = GlobalProperty.getGlobalPropertiesCached(db, cn);

		//  Get the long date format
		final SimpleDateFormat oLongDateFormat = Admin.getSystemLongDateFormat((String)mGlobalProperties.get("LongDateFormat"), (String)mGlobalProperties.get("DateFormatSeparator"),Locale.UK );

		//  Get the time format
		final SimpleDateFormat oTimeFormat = DateUtils.getApplicationSimpleDateFormat((String)mGlobalProperties.get("TimeFormat"));
		oLongDateFormat.setTimeZone(oTimeFormat.getTimeZone());

		// The result has the form "<long date> <time>" with a single space between the parts. The
		// date is always formatted with Locale.UK, whatever the user's locale, so month and day
		// names in the long date are UK English.
		final StringBuffer sb = new StringBuffer();
		sb.append(oLongDateFormat.format(ts));
		sb.append(" ");
		sb.append(oTimeFormat.format(ts));

		// The date and time come from two separately built formatters. Each part follows its own
		// formatter's settings, not a single combined pattern.
		return sb.toString();

	}

}
