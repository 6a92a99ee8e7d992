package com.valdalor.webapp.ketura.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.xmlgen.ItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class contains default XML date/item formatting
 */
public class KeturaFormatterImpl extends ItemFormatterImpl {
	protected Locale				m_locale;
	protected Map<String, String>	m_mapOfSystemProperties;
	
	protected int		m_iWorkEffortDisplayUnits;
	protected String	m_sWorkEffortDisplayUnits;

	/**
	 * SimpleDateFormat keeps mutable state while formatting, so one instance of this class should
	 * be used from one thread at a time.
	 */
	private SimpleDateFormat	m_sdfSystemDateFormatApplicationTimeZone;
	private SimpleDateFormat	m_sdfSystemDateFormatUTCTimeZone;	
	private SimpleDateFormat	m_sdfSystemTimeFormatApplicationTimeZone;
	
	/**
	 * Formats timestamps in JDBC escape syntax, in UTC.
	 */
	private SimpleDateFormat	m_sdfJDBCEscapeFormatUTCTimeZone		= DateUtils.getUTCSimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
	
	private DecimalFormat	m_currencyFormatter;
	
	protected DecimalFormat	m_dfVarianceTimeUnit;							
	protected DecimalFormat	m_dfNumberToTwoDecimalPlacesExcludingDecimalPlaceIfZero;
	protected DecimalFormat	m_dfTimeUnit;
	
	/**
	 * The literal 'Z' is only correct because this formatter is fixed to UTC, e.g.
	 * "2006-07-13T15:25:02Z".
	 */
	private SimpleDateFormat	m_sdfRFC3339FormatUTCTimeZone		= DateUtils.getUTCSimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
	
	/**
	 * This constructor builds the formatting objects and Java objects that contain 
	 * system properties.
	 * 
	 * @param db IDatabase
	 * @param connection Connection
	 * @param locale Locale
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public KeturaFormatterImpl(IDatabase db, Connection connection, Locale locale) throws SQLException, ApplicationException {
		super();
		
		m_locale = locale;

		// All formatters built below take their patterns and units from this map at construction
		// time.
		m_mapOfSystemProperties = GlobalProperty.getGlobalPropertiesCached( db, connection ); 

		m_iWorkEffortDisplayUnits = XMLGeneratorUtils.getDesiredWorkEffortTimeUnitForFormatting( m_mapOfSystemProperties );
		m_sWorkEffortDisplayUnits = XMLGeneratorUtils.timeUnitsString( m_mapOfSystemProperties, m_iWorkEffortDisplayUnits );
		
		// Two separate instances are built from the same pattern because setTimeZone changes the
		// formatter itself. Sharing one instance would leave both fields in whichever zone was set
		// last.
		m_sdfSystemDateFormatApplicationTimeZone = Admin.getSystemLongDateFormat( m_mapOfSystemProperties.get( "LongDateFormat" ), m_mapOfSystemProperties.get( "DateFormatSeparator" ), m_locale );
		m_sdfSystemDateFormatApplicationTimeZone.setTimeZone( DateUtils.getApplicationTimeZone() );
		
		m_sdfSystemDateFormatUTCTimeZone = Admin.getSystemLongDateFormat( m_mapOfSystemProperties.get( "LongDateFormat" ), m_mapOfSystemProperties.get( "DateFormatSeparator" ), m_locale );
		m_sdfSystemDateFormatUTCTimeZone.setTimeZone( DateUtils.getUTCSimpleTimeZone() );
		
		m_sdfSystemTimeFormatApplicationTimeZone = DateUtils.getApplicationSimpleDateFormat( m_mapOfSystemProperties.get( "TimeFormat" ) );
		
		m_dfVarianceTimeUnit = XMLGeneratorUtils.getVarianceFormatterForTimeUnit( m_mapOfSystemProperties );
		m_dfNumberToTwoDecimalPlacesExcludingDecimalPlaceIfZero = XMLGeneratorUtils.getFormatterForNumberToTwoDecimalPlaces( m_mapOfSystemProperties, false );
		m_dfTimeUnit = XMLGeneratorUtils.getFormatterForTimeUnit( m_mapOfSystemProperties );
	}
	
	/**
	 * @see com.valdalor.appserver.xmlgen.ItemFormatterImpl#formatItem(org.w3c.dom.Element, int, java.lang.String, java.lang.Object)
	 */
	@Override
	public void formatItem( Element elementRecord, int iColumn, String sMetaDataColumnName, Object oData ) throws SQLException, ApplicationException {
		// Any java.util.Date handed in must be a Timestamp. With assertions off, another Date
		// subclass such as java.sql.Date skips formatDate and goes through the generic path below.
		assert ( !( oData instanceof Date ) || ( oData instanceof Timestamp ) );
		if ( oData instanceof Timestamp ) {
			// Every Timestamp column routed here must be date only (midnight UTC), because
			// formatDate throws IllegalArgumentException otherwise. Date-and-time columns need
			// formatDateAndTime instead.
			formatDate( elementRecord, sMetaDataColumnName, (Timestamp) oData );
		} else {
			super.formatItem( elementRecord, iColumn, sMetaDataColumnName, oData );
			
			// This is a substring match on the lower-cased name, so "Email", "ManagerEmailAddress"
			// and "EMAIL2" all get the extra item.
			final int	email = sMetaDataColumnName.toLowerCase().indexOf( "email" );
			
			// Null, empty and whitespace-only values get no "URL" item. The plain item is still
			// written by the super call above.
			if ( ( email != -1 ) && ( oData != null ) && ( oData.toString().trim().length() != 0 ) ) {
				try {
					XMLAddData.addDataItem( elementRecord, sMetaDataColumnName + "URL", URLEncoder.encode( oData.toString().trim(), "UTF-8" ) );
				} catch ( UnsupportedEncodingException ignored ) {
					// Every Java platform must support UTF-8, so this branch is not expected to
					// run.
					throw new ApplicationException(-10000);
				}
	
			}
		}
	}
	
	/**
	 * Output the literal string NO_PERMISSION in the sMetaDataColumnName element  
	 * @param elementRecord Element
	 * @param sMetaDataColumnName String
	 * @throws SQLException
	 * @throws ApplicationException
	 * @throws SAXException
	 */
	public void formatItemPermissionNotGranted( Element elementRecord, String sMetaDataColumnName ) throws SQLException, ApplicationException, SAXException {
		// The column index -1 marks a value that does not come from a result-set column.
		super.formatItem( elementRecord, -1, sMetaDataColumnName, "NO_PERMISSION" );
	}
	
	/**
	 * Formats one simple currency item.
	 * 
	 * @param elementParent 	Element in which to record field; must not be <code>null</code>
	 * @param sMetaDataColumnName 		Name of field or sub-element in which to insert value
	 * @param dCurrencyAmount 	Amount to be formatted or <code>null</code>
	 * @throws SAXException
	 */
	public final void formatCurrencyItem( Element elementParent, String sMetaDataColumnName, Number dCurrencyAmount ) throws SAXException {
		// The arguments are checked before a null amount is handled, so a null element or name
		// throws even when the amount is null.
		if ( elementParent == null )			 throw new NullPointerException( "elementParent must not be null" );
		if ( sMetaDataColumnName == null )			 throw new NullPointerException( "sColumnName must not be null" );
		// A null amount still writes the element with no value, so the record keeps the same set
		// of children.
		if ( dCurrencyAmount == null ) {
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName, (String) null );
			
			return;
		}

		// The formatter is built lazily on first use and then reused, so it reflects the
		// properties held when the first currency item is formatted.
		if ( m_currencyFormatter == null ) {
			m_currencyFormatter = XMLGeneratorUtils.getCurrencyItemFormatter( m_mapOfSystemProperties );
		}

		// The amount is formatted as a double, so any Number type, including BigDecimal, passes
		// through double precision first.
		XMLAddData.addDataItem( elementParent, sMetaDataColumnName, m_currencyFormatter.format( dCurrencyAmount.doubleValue() ) );
	}

	/**
	 * Formats one simple work item (a time measure). It is also necessary to write units.
	 * 
	 * @param elementParent 			element where data should be added
	 * @param sMetaDataColumnName 				name of item
	 * @param workValueInSecondsOrString work to be formatted
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public final void formatWorkItem(Element elementParent, String sMetaDataColumnName, long workValueInSecondsOrString ) throws SQLException, ApplicationException {
		// The value and its Units item are always written as a pair. The units follow
		// m_iWorkEffortDisplayUnits, which is fixed in the constructor.
		XMLAddData.addDataItem( elementParent, sMetaDataColumnName, XMLGeneratorUtils.formatWorkValue( m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, workValueInSecondsOrString ) );
		XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Units", m_sWorkEffortDisplayUnits );
	}

	/**
	 * Formats a time unit difference in work field.
	 * 
	 * @param elementParent 			element where data should be added
	 * @param sMetaDataColumnName 				name of difference item
	 * @param varianceInSecondsOrString work to be formatted
	 * @throws SAXException
	 */
	public final void formatWorkVarianceItem(Element elementParent, String sMetaDataColumnName, long varianceInSecondsOrString ) throws SAXException {
		// This uses the variance formatter, which may differ from the time formatter used by
		// formatWorkItem. The Units item is written the same way.
		XMLAddData.addDataItem( elementParent, sMetaDataColumnName, XMLGeneratorUtils.formatWorkVarianceValue( m_dfVarianceTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, varianceInSecondsOrString ) );
		XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Units", m_sWorkEffortDisplayUnits );
	}
	
	/**
	 * Formats a percentage difference in work field.
	 * 
	 * @param elementParent 			element where data should be added
	 * @param sMetaDataColumnName 				name of percentage difference item
	 * @param iPercentOrString 			percentage to be formatted
	 * @throws SAXException
	 */
	public final void formatWorkVariancePercentageItem(Element elementParent, String sMetaDataColumnName, int iPercentOrString ) throws SAXException {
		XMLAddData.addDataItem( elementParent, sMetaDataColumnName, XMLGeneratorUtils.formatPercentageVarianceValue( iPercentOrString ) );
	}
	
	/**
	 * Formats one date (time must be the start of the day, UTC).<br>
	 * If tsValue is not null the following data is recorded :<br>
	 * <ul>
	 * <li>	[Metadata Column Name]Year		(e.g. 2003)</li>
	 * <li>	[Metadata Column Name]Month		(e.g. 1 for January, to 12 for December)</li>
	 * <li> [Metadata Column Name]Day		(e.g. 1 for 1st, to 31 for 31st) </li>
	 * <li> [Metadata Column Name]DatePart 	(e.g. 01/01/2003) </li>
	 * <li> [Metadata Column Name]Timestamp 	(e.g. 2004-03-01 00:00:00.000, UTC)</li> 
	 * </ul>
	 * If tsValue is null the following items are recorded empty :<br>
	 * <ul>
	 * <li>	[Metadata Column Name]Year
	 * <li>	[Metadata Column Name]Month
	 * <li> [Metadata Column Name]Day
	 * <li> [Metadata Column Name]DatePart
	 * <li> [Metadata Column Name]Timestamp
	 * </ul>
	 * 
	 * 
	 * @param elementParent Element
	 * @param sMetaDataColumnName String
	 * @param tsValue Timestamp
	 */
	public void formatDate( Element elementParent, String sMetaDataColumnName, Timestamp tsValue ) {
		if ( elementParent == null )		 throw new NullPointerException( "Argument elementParent must not be null" );
		if ( sMetaDataColumnName == null )	 throw new NullPointerException( "Argument sColumnName must not be null" );
		// A null value passes this check and produces empty items. A non-null value with any time
		// of day other than midnight UTC is rejected.
		if ( !DateUtils.isSetToStartOfDayUTCOrNull( tsValue ) )	 throw new IllegalArgumentException( "tsValue should represent a date only and therefore must have its time set to the start of the day (UTC)." );
	
		if ( tsValue != null ) {
			// The calendar and the DatePart formatter both use UTC, so a midnight-UTC value keeps
			// its own day. In a zone at UTC-5, 2004-03-01 00:00 UTC would otherwise read as 29
			// February.
			final GregorianCalendar	c = DateUtils.getNewUTCGregorianCalendar( tsValue );
		
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Year", String.valueOf( c.get( Calendar.YEAR ) ) );
			// Calendar.MONTH is zero-based, so January (0) is written as 1 and December (11) as
			// 12.
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Month", String.valueOf( c.get( Calendar.MONTH ) + 1 ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Day", String.valueOf( c.get( Calendar.DAY_OF_MONTH ) ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "DatePart", m_sdfSystemDateFormatUTCTimeZone.format( c.getTime() ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Timestamp", m_sdfJDBCEscapeFormatUTCTimeZone.format( tsValue ) );
		} else {
			// The same five items are written when the value is null, so consumers always find
			// each child present, only empty.
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Year", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Month", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Day", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "DatePart", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Timestamp", (String) null );
		}
	}

	/**
	 * Formats one date and time as an extended format string (RFC 3339)
	 * The tsValue must not be null.
	 * sMetaDataColumnName contains a string containing the date and time in the format
	 * 2006-07-13T15:25:02Z, where Z represents "zero meridian", i.e., GMT
	 * @param elementParent Element
	 * @param sMetaDataColumnName String
	 * @param tsValue Timestamp
	 */
	protected void formatDateAndTimeInRFC3339Format( Element elementParent, String sMetaDataColumnName, Timestamp tsValue ) {
		if ( elementParent == null )		 throw new NullPointerException( "Argument elementParent must not be null" );
		if ( sMetaDataColumnName == null )	 throw new NullPointerException( "Argument sColumnName must not be null" );
		if ( tsValue == null )	 throw new IllegalArgumentException( "tsValue must not be null" );

		// Unlike formatDate, a null value here throws instead of writing an empty item.
		XMLAddData.addDataItem( elementParent, sMetaDataColumnName, m_sdfRFC3339FormatUTCTimeZone.format( tsValue ) );		
	}
	
	/**
	 * Formats one date and time.<br>
	 * If tsValue is not null the following data is recorded :<br>
	 * <ul>
	 * <li> [Metadata Column Name]Year		(e.g. 2003)</li> 
	 * <li> [Metadata Column Name]Month		(e.g. 1 for January, to 12 for December)</li>
	 * <li> [Metadata Column Name]Day		(e.g. 1 for 1st, to 31 for 31st) </li>
	 * <li> [Metadata Column Name]Hour		(e.g. 15 for 3pm)</li> 
	 * <li> [Metadata Column Name]Minutes	(e.g. 5 for 5 minutes) </li>
	 * <li> [Metadata Column Name]DatePart 	(e.g. 01/01/2003) </li>
	 * <li> [Metadata Column Name]TimePart 	(e.g. 15:29) </li>
	 * <li> [Metadata Column Name]Timestamp 	(e.g. 2004-03-01 17:36:53.000, UTC)</li> 
	 * </ul>
	 * If tsValue is null the following items are recorded empty :<br>
	 * <ul>
	 * <li> [Metadata Column Name]Year </li> 
	 * <li> [Metadata Column Name]Month</li>
	 * <li> [Metadata Column Name]Day</li> 
	 * <li> [Metadata Column Name]Hour</li> 
	 * <li> [Metadata Column Name]Minutes</li> 
	 * <li> [Metadata Column Name]DatePart</li> 
	 * <li> [Metadata Column Name]TimePart</li> 
	 * <li> [Metadata Column Name]Timestamp</li> 
	 * </ul>
	 * 
	 * @param elementParent Element
	 * @param sMetaDataColumnName String
	 * @param tsValue Timestamp
	 */
	protected void formatDateAndTime( Element elementParent, String sMetaDataColumnName, Timestamp tsValue ) {
		if ( elementParent == null )		 throw new NullPointerException( "Argument elementParent must not be null" );
		if ( sMetaDataColumnName == null )	 throw new NullPointerException( "Argument sColumnName must not be null" );

		if ( tsValue != null ) {
			// The Year to TimePart parts use the application time zone, while the Timestamp item
			// below stays in UTC. The two can therefore show different days near midnight.
			final GregorianCalendar		c = DateUtils.getNewApplicationGregorianCalendar( tsValue );
		
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Year", String.valueOf( c.get( Calendar.YEAR ) ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Month", String.valueOf( c.get( Calendar.MONTH ) + 1 ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Day", String.valueOf( c.get( Calendar.DAY_OF_MONTH ) ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Hour", String.valueOf( c.get( Calendar.HOUR_OF_DAY ) ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Minutes", String.valueOf( c.get( Calendar.MINUTE ) ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "DatePart", m_sdfSystemDateFormatApplicationTimeZone.format( c.getTime() ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "TimePart", m_sdfSystemTimeFormatApplicationTimeZone.format( c.getTime() ) );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Timestamp", m_sdfJDBCEscapeFormatUTCTimeZone.format( tsValue ) );
		} else {
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Year", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Month", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Day", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Hour", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Minutes", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "DatePart", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "TimePart", (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Timestamp", (String) null );
		}
	}
	
	/**
	 * This method formats a date based on whether it has a valid entry 
	 * 
	 * @param elementRecord Element
	 * @param tsValueFromDatabase Timestamp
	 * @param iDateFieldIndex int
	 * @param hasUnassignedWorkEffort boolean
	 */
	public void formatActualOrScheduledDate( Element elementRecord, Timestamp tsValueFromDatabase, int iDateFieldIndex, boolean hasUnassignedWorkEffort ) {
		// iDateFieldIndex indexes the KeturaSAXFormatterImpl type-name arrays, so it must be
		// within their length. The callers in this class pass 0 to 5.
		if ( tsValueFromDatabase == null ) {
			// Null and NOT_APPLICABLE_TO_SCHEDULE set the same flag.
			XMLAddData.addDataItem( elementRecord, KeturaSAXFormatterImpl.SCHEDULE_NOT_APPLICABLE_TYPE[iDateFieldIndex], String.valueOf( true ) );					
		} else if ( tsValueFromDatabase.equals( Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE ) ) {
			XMLAddData.addDataItem( elementRecord, KeturaSAXFormatterImpl.SCHEDULE_NOT_ENOUGH_ALLOCATION_TYPE[iDateFieldIndex], String.valueOf( true ) );					
		} else if ( tsValueFromDatabase.equals( Scheduler.NOT_APPLICABLE_TO_SCHEDULE ) ) {
			XMLAddData.addDataItem( elementRecord, KeturaSAXFormatterImpl.SCHEDULE_NOT_APPLICABLE_TYPE[iDateFieldIndex], String.valueOf( true ) );					
		} else if ( tsValueFromDatabase.equals( Scheduler.UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK ) ) {
			XMLAddData.addDataItem( elementRecord, KeturaSAXFormatterImpl.SCHEDULE_MILESTONE_SLACK_TYPE[iDateFieldIndex], String.valueOf( true ) );					
		}
		
		// Indices 4 and 5 are the baseline end and start columns, as mapped by
		// formatItemsIncludingActualOrScheduledDates. Only those indices set the baseline flag;
		// indices 0 to 3 set the scheduled flag.
		if ( ( (iDateFieldIndex == 5) || (iDateFieldIndex == 4) ) && hasUnassignedWorkEffort ) {
			XMLAddData.addDataItem( elementRecord, "BaselineDateHasUnassignedWorkRemaining", String.valueOf( true ) );
		} else if ( hasUnassignedWorkEffort ) {
			XMLAddData.addDataItem( elementRecord, "ScheduledDateHasUnassignedWorkRemaining", String.valueOf( true ) );
		}
		
		// The date is formatted even for the sentinel values matched above. Those sentinels must
		// therefore be at midnight UTC, or formatDate throws.
		formatDate( elementRecord, KeturaSAXFormatterImpl.SCHEDULE_ACTUAL_OR_SCHEDULED_TYPE[iDateFieldIndex], tsValueFromDatabase );						
	}
	
	/**
	 * @see #formatActualOrScheduledDate
	 * @param elementRecord Element
	 * @param slstrMetadataColumnNames String[]
	 * @param vectorOfDBColumnValues Object[]
	 * @throws SQLException
	 * @throws ApplicationException
	 * @throws SAXException
	 */
	protected void formatItemsIncludingActualOrScheduledDates( Element elementRecord,
			String[] slstrMetadataColumnNames, 
			Object[] vectorOfDBColumnValues 
			) throws SAXException, SQLException, ApplicationException {
		// The flags are gathered in a separate pass first, so they are known before any date
		// column is formatted, whatever the column order.
		boolean hasUnassignedScheduledWork = false;
		boolean hasUnassignedBaselineWork = false;
		// Both arrays are indexed together, so vectorOfDBColumnValues must be at least as long as
		// slstrMetadataColumnNames.
		for ( int stringIndex = 0; stringIndex < slstrMetadataColumnNames.length; stringIndex++ ) {
			// A column with one of these names must hold a Boolean or null. Any other type fails
			// the cast with ClassCastException.
			if ( slstrMetadataColumnNames[stringIndex].equalsIgnoreCase("HasUnassignedWorkRemaining") && ( vectorOfDBColumnValues[stringIndex] != null ) && ( (Boolean) vectorOfDBColumnValues[stringIndex] ).booleanValue() ) {
				hasUnassignedScheduledWork = true;
			}
			
			if ( slstrMetadataColumnNames[stringIndex].equalsIgnoreCase("BaselineHasUnassignedWorkRemaining") && ( vectorOfDBColumnValues[stringIndex] != null ) && ( (Boolean) vectorOfDBColumnValues[stringIndex] ).booleanValue() ) {
				hasUnassignedBaselineWork = true;
			}
		}
		
		for ( int stringIndex = 0; stringIndex < slstrMetadataColumnNames.length; stringIndex++ ) {
			if ( slstrMetadataColumnNames[stringIndex].equalsIgnoreCase("ActualOrExpectedStartDateTime") ) {
				formatActualOrScheduledDate( elementRecord, (Timestamp) vectorOfDBColumnValues[stringIndex], 0, hasUnassignedScheduledWork );
			} else if ( slstrMetadataColumnNames[stringIndex].equalsIgnoreCase("ActualOrExpectedEndDateTime") ) {
				formatActualOrScheduledDate( elementRecord, (Timestamp) vectorOfDBColumnValues[stringIndex], 1, hasUnassignedScheduledWork );				
			} else if ( slstrMetadataColumnNames[stringIndex].equalsIgnoreCase("ActualOrPlannedStartDateTime") ) {
				formatActualOrScheduledDate( elementRecord, (Timestamp) vectorOfDBColumnValues[stringIndex], 2, hasUnassignedScheduledWork );
			} else if ( slstrMetadataColumnNames[stringIndex].equalsIgnoreCase("ActualOrPlannedEndDateTime") ) {
				formatActualOrScheduledDate( elementRecord, (Timestamp) vectorOfDBColumnValues[stringIndex], 3, hasUnassignedScheduledWork );
			} else if ( slstrMetadataColumnNames[stringIndex].equalsIgnoreCase("ActualOrBaselineEndDateTime") ) {
				formatActualOrScheduledDate( elementRecord, (Timestamp) vectorOfDBColumnValues[stringIndex], 4, hasUnassignedBaselineWork );
			} else if ( slstrMetadataColumnNames[stringIndex].equalsIgnoreCase("ActualOrBaselineStartDateTime") ) {
				formatActualOrScheduledDate( elementRecord, (Timestamp) vectorOfDBColumnValues[stringIndex], 5, hasUnassignedBaselineWork );
			} else {
				// The column index passed on is one-based, so the first name is reported as column
				// 1.
				formatItem( elementRecord, stringIndex + 1, slstrMetadataColumnNames[stringIndex], vectorOfDBColumnValues[stringIndex] );
			}
		}
	}

	/**
	 * @param elementParent element where task data should be added
	 * @param sMetaDataColumnName Metadata column name
	 * @param lDuration duration to be formatted
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public final void formatDurationFromScheduler( Element elementParent, String sMetaDataColumnName, Long lDuration ) throws SQLException, ApplicationException {
		// Null and DURATION_NOT_APPLICABLE both produce an empty value and an empty Units item.
		if ( ( lDuration != null ) && !lDuration.equals( XMLGeneratorUtils.DURATION_NOT_APPLICABLE ) ) {
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName, lDuration.toString() );
			// The units come from the fixed argument 2, not from the configured work-effort
			// display units used by formatWorkItem.
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Units", XMLGeneratorUtils.timeUnitsString( m_mapOfSystemProperties, 2 ) );
		} else {
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName, (String) null );
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName + "Units", (String) null );
		}
	}

	/**
	 * Formats a duration difference field the same way as a duration.
	 * 
	 * @param elementParent element where task data should be added
	 * @param sMetaDataColumnName Metadata column name
	 * @param lDurationVarianceOrString duration difference to be formatted
	 * @throws SAXException
	 */
	public final void formatDurationVarianceFromScheduler( Element elementParent, String sMetaDataColumnName, Long lDurationVarianceOrString ) throws SAXException, SQLException, ApplicationException {
		// The output is identical to a duration, including the empty items for null or
		// DURATION_NOT_APPLICABLE.
		formatDurationFromScheduler( elementParent, sMetaDataColumnName, lDurationVarianceOrString );
	}

	/**
	 * Formats a percentage difference in duration field.
	 * 
	 * @param elementParent element where task data should be added
	 * @param sMetaDataColumnName Metadata column name
	 * @param iPercentOrString percentage to be formatted
	 * @throws SAXException
	 */
	public final void formatDurationVariancePercentageFromScheduler( Element elementParent, String sMetaDataColumnName, Integer iPercentOrString ) throws SAXException {
		// Null and PERCENTAGE_NOT_APPLICABLE both write the element with no value. Any other value
		// is written as its plain integer text.
		if ( ( iPercentOrString != null ) && !iPercentOrString.equals( XMLGeneratorUtils.PERCENTAGE_NOT_APPLICABLE ) ) {
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName, iPercentOrString.toString() );
		} else {
			XMLAddData.addDataItem( elementParent, sMetaDataColumnName, (String) null );
		}
	}
}
