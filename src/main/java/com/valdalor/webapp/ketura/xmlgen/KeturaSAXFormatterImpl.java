package com.valdalor.webapp.ketura.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.SAXException;

/**
  * Provides formatting methods for all required datatypes used by the Ketura
  * product.
*/
public class KeturaSAXFormatterImpl extends com.valdalor.appserver.xmlgen.SAXItemFormatterImpl
{
  // The locale specifying how the data will be formatted.
  protected java.util.Locale m_locale;

  // The global system properties that provide extra qualifying values to help
  // format the data correctly.
  protected java.util.Map<String, String> m_mapOfSystemProperties;

  // The work effort time units used to format any work effort values.
  protected int    m_iWorkEffortDisplayUnits;
  /**
   * This is the display text for m_iWorkEffortDisplayUnits, fixed at construction. It is written
   * as every work Units item.
   */
  protected String m_sWorkEffortDisplayUnits;

  // Array of column names which should not be displayed by the formatter.
  protected String m_asColumnsNotToBeOutput[];

  // The various formatters which are created and cached at the time of
  // construction.
  private java.text.SimpleDateFormat
    m_sdfSystemDateFormatApplicationTimeZone,
    m_sdfSystemDateFormatUTCTimeZone,
    m_sdfSystemTimeFormatApplicationTimeZone;
  /**
   * This is created on first use by formatCurrencyItem. SimpleDateFormat and DecimalFormat keep
   * mutable state, so a single instance must not format from several threads at once.
   */
  private java.text.DecimalFormat m_currencyFormatter;

  // The item name built into the XML for scheduled dates to indicate the
  // resource allocation has not been filled.
  public static final String SCHEDULE_DATE_HAS_UNASSIGNED_WORK_REMAINING   = "ScheduledDateHasUnassignedWorkRemaining";
  public static final String BASELINE_DATE_HAS_UNASSIGNED_WORK_REMAINING   = "BaselineDateHasUnassignedWorkRemaining";
  /**
   * These two are names of input columns read by formatItemsIncludingActualOrScheduledDates. The
   * two above are names of output items.
   */
  public static final String HAS_UNASSIGNED_WORK_REMAINING                 = "HasUnassignedWorkRemaining";
  public static final String BASELINE_HAS_UNASSIGNED_WORK_REMAINING        = "BaselineHasUnassignedWorkRemaining";

  /*----------------------------------------------------------------------------

  NAME
    KeturaSAXFormatterImpl - constructor.

  PARAMETERS
    db           - the database used to obtain the global system properties.
    connDatabase - the connection from which the global system properties are
                   read.
    loc          - the locale specifying how the data will be formatted.
    asColumnsNotToBeOutput
                 - the array of column names that should not be displayed by
                   the formatter.
  ----------------------------------------------------------------------------*/
  public KeturaSAXFormatterImpl(IDatabase db, Connection connDatabase, Locale loc, String[] asColumnsNotToBeOutput)
      throws SQLException, ApplicationException
  {
    m_locale = loc;

    // Obtain the current system properties.
    m_mapOfSystemProperties = GlobalProperty.getGlobalPropertiesCached(db, connDatabase);

    // Determine the work effort display units to use.
    m_iWorkEffortDisplayUnits = XMLGeneratorUtils.getDesiredWorkEffortTimeUnitForFormatting(m_mapOfSystemProperties);

    // Obtain the actual string units work effort is based in.
    m_sWorkEffortDisplayUnits = XMLGeneratorUtils.timeUnitsString(m_mapOfSystemProperties, m_iWorkEffortDisplayUnits);

    // Create the various formatters required that will be used for creating
    // string representations for the data.
    m_sdfSystemDateFormatApplicationTimeZone = Admin.getSystemLongDateFormat(m_mapOfSystemProperties.get("LongDateFormat"), m_mapOfSystemProperties.get("DateFormatSeparator"), m_locale);
    // Two formatters are built from the same pattern because setTimeZone changes the instance
    // itself. Sharing one object would let the UTC setting below overwrite the application zone.
    m_sdfSystemDateFormatApplicationTimeZone.setTimeZone(DateUtils.getApplicationTimeZone());

    m_sdfSystemDateFormatUTCTimeZone = Admin.getSystemLongDateFormat(m_mapOfSystemProperties.get("LongDateFormat"), m_mapOfSystemProperties.get("DateFormatSeparator"), m_locale);
    m_sdfSystemDateFormatUTCTimeZone.setTimeZone(DateUtils.getUTCSimpleTimeZone());

    // The time part of formatDateAndTime comes from the "TimeFormat" property, separate from the
    // long date format.
    m_sdfSystemTimeFormatApplicationTimeZone = DateUtils.getApplicationSimpleDateFormat(m_mapOfSystemProperties.get("TimeFormat"));

    // Save off any columns not to be displayed.
    m_asColumnsNotToBeOutput = asColumnsNotToBeOutput;

    // Create the variance time unit formatter.
    m_dfVarianceTimeUnit = XMLGeneratorUtils.getVarianceFormatterForTimeUnit(m_mapOfSystemProperties);

    // Create the number formatter to show a number to two decimal places.
    m_dfNumberToTwoDecimalPlacesExcludingDecimalPlaceIfZero = XMLGeneratorUtils.getFormatterForNumberToTwoDecimalPlaces(m_mapOfSystemProperties, false);

    // Create the time unit formatter.
    m_dfTimeUnit = XMLGeneratorUtils.getFormatterForTimeUnit(m_mapOfSystemProperties);
  }

  /*----------------------------------------------------------------------------

  NAME
    KeturaSAXFormatterImpl - constructor.

  PARAMETERS
    db           - the database used to obtain the global system properties.
    connDatabase - the connection from which the global system properties are
                   read.
    loc          - the locale specifying how the data will be formatted.
  ----------------------------------------------------------------------------*/
  public KeturaSAXFormatterImpl(IDatabase db, Connection connDatabase, Locale loc)
      throws SQLException, ApplicationException
  {
    // Constructor to use when all columns should be output.
    this(db, connDatabase, loc, new String[0]);
  }

  /**
    * Will generate the appropriate data items for the column name and value
    * specified.
    * <p>
    * More specialized formatting is performed for fields such as email and date.
    *
    * @param     ch              the <tt>ContentHandler</tt> to which the SAX data
    *                            is output.
    * @param     iSequence       the sequence ID of the column name being formatted.
    * @param     sColumnName     the column name of the value to be formatted.
    * @param     val             the actual value associated with the column specified.
  */
  public void formatItem(org.xml.sax.ContentHandler ch, int iSequence, String sColumnName, Object val)
      throws SQLException, ApplicationException, SAXException
  {
    // A hidden column is not omitted. It still produces one item, whose value is "NO_PERMISSION".
    // This check comes before the Timestamp test, so a hidden date column produces that single
    // item instead of the five date items.
    if (!shouldColumnBeOutput(sColumnName))
    {
      // The permission was not granted to view this item.
      formatItemPermissionNotGranted(ch, sColumnName);
      return;
    }

    // Ensure our system only invokes the method with data types that support a
    // time. The date does not exist on its own.
    assert(!(val instanceof Date) || (val instanceof Timestamp));

    // Check for some data items that require more specialized formatting
    if (val instanceof Timestamp)
    {
      // Only date-only Timestamps are accepted here. A value with a time portion makes formatDate
      // throw IllegalArgumentException.
      formatDate(ch, sColumnName, (Timestamp) val);
    }
    else
    {
      // Assume this is handled by the base class. The base class performs opaque
      // formatting.
      super.formatItem(ch, iSequence, sColumnName, val);

      // Apply any specialized rules for the column names specified.

      if ((sColumnName.toLowerCase().indexOf("email") != -1) &&
          (val != null) &&
          (val.toString().trim().length() != 0))
      {
        // Add a variant of the email address using a URL-encoded format which
        // will help the receiving UI correctly fill in the email address.
        try
        {
          XMLSAXAddData.addDataItem(ch, sColumnName + "URL",
                                    URLEncoder.encode(val.toString().trim(), "UTF-8"));
        }
        catch (java.io.UnsupportedEncodingException usee)
        {
          // Every Java platform must support UTF-8, so this branch is not expected to run.
          throw new ApplicationException(-10000);
        } // catch (java.io.UnsupportedEncodingException usee)
      } // if ((sColumnName.toLowerCase().indexOf("email") != -1) && ...
    } // else [i.e., the formatting for items is not Timestamp specific]
  } // method formatItem

  /**
    * This method will generate a special value representing that the {@code sColumnName}
    * should not be displayed because no permission had been granted.
    *
    * @param      ch               the {@link org.xml.sax.ContentHandler org.xml.sax.ContentHandler}
    *                              object to which the column information will be made for
    *                              the {@code sColumnName} specified.
    *
    * @param      sColumnName      the column name which permission was not granted to view.
    *                              This column name will be displayed.
    *
    * @exception  java.sql.SQLException
    *             when an issue occurred communicating with the database.
    *
    * @exception  com.valdalor.application.ApplicationException
    *             when some validation failure occurred.
    *
    * @exception  org.xml.sax.SAXException
    *             when it becomes impossible to write some information.
    *
    * @see        java.sql.SQLException
    * @see        com.valdalor.application.ApplicationException
    * @see        org.xml.sax.SAXException
  */
  public void formatItemPermissionNotGranted(org.xml.sax.ContentHandler ch, String sColumnName)
      throws SQLException, ApplicationException, SAXException
  {
    // Invoke the permission not granted method for the superclass.
    super.formatItem(ch, -1, sColumnName, "NO_PERMISSION");
  }

  /*----------------------------------------------------------------------------

  NAME
    formatCurrencyItem - formats the currency item specified.

  PARAMETERS
    ch           - the SAX ContentHandler to which the formatted info will be
                   written out to.
    sColumnName  - the column name which represents the item to be formatted.
    val          - the Number representing the currency value.
  ----------------------------------------------------------------------------*/
  public final void formatCurrencyItem(org.xml.sax.ContentHandler ch, String sColumnName, Number val)
      throws org.xml.sax.SAXException
  {
    if (ch == null)
      throw new NullPointerException("ch must not be null");
    if (sColumnName == null)
      throw new NullPointerException("sColumnName must not be null");

    // A null value writes an item with a null value and never creates the formatter.
    if (val == null)
      XMLSAXAddData.addDataItem(ch, sColumnName, null);
    else
    {
      if (m_currencyFormatter == null)
        m_currencyFormatter = XMLGeneratorUtils.getCurrencyItemFormatter(m_mapOfSystemProperties);

      // The value is converted to double first. A BigDecimal or a long beyond double precision is
      // rounded before formatting.
      String sFormatted = m_currencyFormatter.format(val.doubleValue());

      XMLSAXAddData.addDataItem(ch, sColumnName, sFormatted);
    } // else [i.e., val is not null]
  } // method formatCurrencyItem

  /*----------------------------------------------------------------------------

  NAME
    formatWorkItem - given a work item value, this will output the data item.

  DESCRIPTION
    This method will output the data item passed in using the specified column
    name (sColumnName). Additional rows are added containing field information
    about the work item. For example, if the original column name was
    'WorkDays', then additional data items are added like 'WorkDaysUnits' which
    contain the unit type of the work item.

  PARAMETERS
    ch          - the SAX ContentHandler used to generate the contents.
    sColumnName - the column name of this item.
    lVal        - the work value.
  ----------------------------------------------------------------------------*/
  public final void formatWorkItem(org.xml.sax.ContentHandler ch, String sColumnName, long lVal)
      throws org.xml.sax.SAXException, SQLException, ApplicationException
  {
    // The value is converted to the unit fixed when the formatter was built. The Units item then
    // names that same unit.
    XMLSAXAddData.addDataItem(ch, sColumnName, XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, lVal));
    XMLSAXAddData.addDataItem(ch, sColumnName + "Units", m_sWorkEffortDisplayUnits);
  }

  /*----------------------------------------------------------------------------

  NAME
    formatWorkVarianceItem - given a work item variance value, this will output
      the data item.

  DESCRIPTION
    This method will output the data item passed in using the specified column
    name (sColumnName). Additional rows are added containing field information
    about the work item. For example, if the original column name was
    'AWorkVariance', then additional data items are added like
    'AWorkVarianceUnits' which contain the unit type of the work item.

  PARAMETERS
    ch          - the SAX ContentHandler used to generate the contents.
    sColumnName - the column name of this item.
    lVal        - the work value.
  ----------------------------------------------------------------------------*/
  public final void formatWorkVarianceItem(org.xml.sax.ContentHandler ch, String sColumnName, long lVal)
      throws org.xml.sax.SAXException
  {
    // The variance uses its own formatter but the same display unit as formatWorkItem.
    XMLSAXAddData.addDataItem(ch, sColumnName, XMLGeneratorUtils.formatWorkVarianceValue(m_dfVarianceTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, lVal));
    XMLSAXAddData.addDataItem(ch, sColumnName +"Units", m_sWorkEffortDisplayUnits);
  }

  /*----------------------------------------------------------------------------

  NAME
    formatWorkVariancePercentageItem - given a work item variance percentage
      value, this will output the data item.

  DESCRIPTION
    This method will output the data item passed in using the specified column
    name (sColumnName).

  PARAMETERS
    ch          - the SAX ContentHandler used to generate the contents.
    sColumnName - the column name of this item.
    iVal        - the work value.
  ----------------------------------------------------------------------------*/
  public final void formatWorkVariancePercentageItem(org.xml.sax.ContentHandler ch, String sColumnName, int iVal)
      throws org.xml.sax.SAXException
  {
    // A percentage has no Units item.
    XMLSAXAddData.addDataItem(ch, sColumnName, XMLGeneratorUtils.formatPercentageVarianceValue(iVal));
  }

  /*----------------------------------------------------------------------------

  NAME
    formatDurationFromScheduler - given a duration item from something like a
      task, this will output the data item.

  DESCRIPTION
    This method will output the data item passed in using the specified column
    name (sColumnName). Additional rows are added containing field information
    about the work item. For example, if the original column name was
    'TaskDuration', then additional data items are added like 'TaskDurationUnits'
    which contain the unit type of the work item.

    If the duration passed is null or XMLGeneratorUtils.DURATION_NOT_APPLICABLE
    then null is output for the data item along with null set as the units.

  PARAMETERS
    ch          - the SAX ContentHandler used to generate the contents.
    sColumnName - the column name of this item.
    duration    - the work value.
  ----------------------------------------------------------------------------*/
  public final void formatDurationFromScheduler(org.xml.sax.ContentHandler ch, String sColumnName, Long duration)
      throws org.xml.sax.SAXException, SQLException, ApplicationException
  {
    if ((duration == null) || (duration.equals(XMLGeneratorUtils.DURATION_NOT_APPLICABLE)))
    {
      // The duration is not known, so output null for both the duration and
      // its units.
      XMLSAXAddData.addDataItem(ch, sColumnName, null);
      // The Units item is written even when null, so the same two names are always present.
      XMLSAXAddData.addDataItem(ch, sColumnName + "Units", null);
    }
    else
    {
      XMLSAXAddData.addDataItem(ch, sColumnName, duration.toString());
      // The duration is written as given, without conversion. It is labelled with time unit 2, not
      // the configured work effort unit used by formatWorkItem.
      XMLSAXAddData.addDataItem(ch, sColumnName + "Units", XMLGeneratorUtils.timeUnitsString(m_mapOfSystemProperties, 2));
    }
  }

  /*----------------------------------------------------------------------------

  NAME
    formatDurationVarianceFromScheduler - given a duration item from something
      like a task, this will output the data item.

  DESCRIPTION
    This method will output the data item passed in using the specified column
    name (sColumnName). Additional rows are added containing field information
    about the work item. For example, if the original column name was
    'TaskDurationVariance', then additional data items are added like
    'TaskDurationVarianceUnits' which contain the unit type of the work item.

    If the duration passed is null or XMLGeneratorUtils.DURATION_NOT_APPLICABLE
    then null is output for the data item along with null set as the units.

  PARAMETERS
    ch          - the SAX ContentHandler used to generate the contents.
    sColumnName - the column name of this item.
    duration    - the work value.
  ----------------------------------------------------------------------------*/
  public final void formatDurationVarianceFromScheduler(org.xml.sax.ContentHandler ch, String sColumnName, Long duration)
      throws org.xml.sax.SAXException, SQLException, ApplicationException
  {
    // The variance is formatted exactly as a duration, including the not-applicable handling and
    // the fixed unit.
    formatDurationFromScheduler(ch, sColumnName, duration);
  }

  /*----------------------------------------------------------------------------

  NAME
    formatDurationVariancePercentageFromScheduler - given a duration variance
      percentage item from something like a task, this will output the data
      item.

  DESCRIPTION
    This method will output the data item passed in using the specified column
    name (sColumnName). If duration is null or
    XMLGeneratorUtils.PERCENTAGE_NOT_APPLICABLE then null is output.

  PARAMETERS
    ch          - the SAX ContentHandler used to generate the contents.
    sColumnName - the column name of this item.
    duration    - the work value.
  ----------------------------------------------------------------------------*/
  public final void formatDurationVariancePercentageFromScheduler(org.xml.sax.ContentHandler ch, String sColumnName, Integer duration)
      throws org.xml.sax.SAXException
  {
    // Only one item is written, with no Units companion.
    if ((duration == null) || (duration.equals(XMLGeneratorUtils.PERCENTAGE_NOT_APPLICABLE)))
    {
      XMLSAXAddData.addDataItem(ch, sColumnName, null);
    }
    else
    {
      XMLSAXAddData.addDataItem(ch, sColumnName, duration.toString());
    }
  }

  /**
    * This method will output a tsValue representing a date-only value by
    * exporting the date into several items: Year, Month, Day, DatePart and
    * Timestamp.
    * <p>
    * Since the value passed in only represents a date (and not the time) the
    * time portion of the Timestamp must be set to the start of the day (UTC).
    *
    * @param      ch              the the ContentHandler used to write the data
    *                             items to the stream.
    * @param      sColumnName     the name of the column to which the date value
    *                             belongs.
    * @param      tsValue         the Timestamp representing a date to export.
    * @exception  org.xml.sax.SAXException when some issue occurred writing the data items.
    */
  public final void formatDate(org.xml.sax.ContentHandler ch, String sColumnName, java.sql.Timestamp tsValue)
      throws org.xml.sax.SAXException
  {
    if (ch == null)
      throw new NullPointerException("Argument name ch must not be null");
    if (sColumnName == null)
      throw new NullPointerException("Argument name sColumnName must not be null");
    // A null value passes this check, so the null branch below can be reached. Any non-null
    // Timestamp with a time portion throws here. Because formatItem sends every Timestamp to this
    // method, Timestamp columns given to formatItem must hold date-only values.
    if (!DateUtils.isSetToStartOfDayUTCOrNull(tsValue))
      throw new IllegalArgumentException("tsValue should represent a date only and therefore must have its time set to the start of the day (UTC).");

    if (tsValue != null)
    {
      // Use a UTC calendar as the date needs to be exported as UTC.
      java.util.GregorianCalendar gc = DateUtils.getNewUTCGregorianCalendar(tsValue);

      // The Year, Month and Day values are not zero-padded, so the third month of the year is
      // written as "3".
      XMLSAXAddData.addDataItem(ch, sColumnName + "Year",  String.valueOf(gc.get(java.util.Calendar.YEAR)));
      // Calendar.MONTH is zero-based, so January, which is 0, is written as "1".
      XMLSAXAddData.addDataItem(ch, sColumnName + "Month", String.valueOf(gc.get(java.util.Calendar.MONTH) + 1));
      XMLSAXAddData.addDataItem(ch, sColumnName + "Day",   String.valueOf(gc.get(java.util.Calendar.DAY_OF_MONTH)));
      // DatePart uses the UTC formatter to match the UTC calendar above. With the application-zone
      // formatter, midnight UTC would show as the previous day in zones west of UTC. At UTC-5, for
      // example, it would be 19:00 of the day before.
      XMLSAXAddData.addDataItem(ch, sColumnName + "DatePart",
                                 (m_sdfSystemDateFormatUTCTimeZone.format(gc.getTime())));
      // The result has the form "yyyy-MM-dd 00:00:00.000". The time is always midnight because of
      // the start-of-day check.
      XMLSAXAddData.addDataItem(ch, sColumnName + "Timestamp",
                                 m_sdfJDBCEscapeFormatUTCTimeZone.format(tsValue));
    } // if (tsValue != null)
    else
    {
      // The null case writes the same five names with null values, so readers see a fixed set of
      // items.
      XMLSAXAddData.addDataItem(ch, sColumnName + "Year",  null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "Month", null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "Day",   null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "DatePart", null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "Timestamp", null);
    }
  } // method formatDate

  /**
    * This method will output a date and time value by exporting the date into
    * several items, Year, Month, Day and DatePart, the time into Hour, Minutes
    * and TimePart, and the whole value into Timestamp.
    *
    * @param      ch              the {@code ContentHandler ContentHandler} used to write the data
    *                             items to the stream.
    *
    * @param      sColumnName     the name of the column to which the date value
    *                             belongs.
    *
    * @param      tsValue         the Timestamp representing a date and time to export.
    *
    * @exception  org.xml.sax.SAXException when some issue occurred writing the data items.
    */
  public final void formatDateAndTime(org.xml.sax.ContentHandler ch, String sColumnName, java.sql.Timestamp tsValue)
      throws org.xml.sax.SAXException
  {
    // Unlike formatDate, this method accepts any time of day.
    if (ch == null)
      throw new NullPointerException("Argument name ch must not be null");
    if (sColumnName == null)
      throw new NullPointerException("Argument name sColumnName must not be null");

    if (tsValue != null)
    {
      // Use a GregorianCalendar that is using the application time zone as the
      // date and time should be exported to the application time zone.
      java.util.GregorianCalendar gc = DateUtils.getNewApplicationGregorianCalendar(tsValue);

      XMLSAXAddData.addDataItem(ch, sColumnName + "Year",  String.valueOf(gc.get(java.util.Calendar.YEAR)));
      XMLSAXAddData.addDataItem(ch, sColumnName + "Month", String.valueOf(gc.get(java.util.Calendar.MONTH) + 1));
      XMLSAXAddData.addDataItem(ch, sColumnName + "Day",   String.valueOf(gc.get(java.util.Calendar.DAY_OF_MONTH)));
      // HOUR_OF_DAY runs from 0 to 23. Hour and Minutes are not zero-padded.
      XMLSAXAddData.addDataItem(ch, sColumnName + "Hour",  String.valueOf(gc.get(java.util.Calendar.HOUR_OF_DAY)));
      XMLSAXAddData.addDataItem(ch, sColumnName + "Minutes", String.valueOf(gc.get(java.util.Calendar.MINUTE)));

      XMLSAXAddData.addDataItem(ch, sColumnName + "DatePart",
                                 (m_sdfSystemDateFormatApplicationTimeZone.format(gc.getTime())));
      XMLSAXAddData.addDataItem(ch, sColumnName + "TimePart",
                                 (m_sdfSystemTimeFormatApplicationTimeZone.format(gc.getTime())));

      // This item is written in UTC, but the other items of this method use the application time
      // zone. The two can therefore disagree on the date. For example, with the application zone
      // at UTC+2, a value of 23:30 UTC gives Day as the following day and Hour as 1, while
      // Timestamp still shows 23:30.
      XMLSAXAddData.addDataItem(ch, sColumnName + "Timestamp",
                                 (m_sdfJDBCEscapeFormatUTCTimeZone.format(tsValue)));
    } // if (tsValue != null)
    else
    {
      // The null case writes the same eight names with null values, matching the non-null branch.
      XMLSAXAddData.addDataItem(ch, sColumnName + "Year",  null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "Month", null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "Day",   null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "Hour",  null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "Minutes", null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "DatePart", null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "TimePart", null);
      XMLSAXAddData.addDataItem(ch, sColumnName + "Timestamp", null);
    }
  } // method formatDateAndTime

  // The item name built into the XML for scheduled dates to indicate that the
  // date is not applicable to scheduled for this certain field.
  public static final String EXPECTED_START_DATE_NOT_APPLICABLE = "ExpectedStartDateNotApplicable";
  public static final String EXPECTED_END_DATE_NOT_APPLICABLE = "ExpectedEndDateNotApplicable";
  public static final String PLANNED_START_DATE_NOT_APPLICABLE = "PlannedStartDateNotApplicable";
  public static final String PLANNED_END_DATE_NOT_APPLICABLE = "PlannedEndDateNotApplicable";
  public static final String BASELINE_END_DATE_NOT_APPLICABLE = "BaselineEndDateNotApplicable";
  public static final String BASELINE_START_DATE_NOT_APPLICABLE = "BaselineStartDateNotApplicable";
  /**
   * This is indexed by the SCHEDULE_DATE_TYPE_ constants, so its order must follow them.
   */
  public static final String[] SCHEDULE_NOT_APPLICABLE_TYPE = {
    EXPECTED_START_DATE_NOT_APPLICABLE,
    EXPECTED_END_DATE_NOT_APPLICABLE,
    PLANNED_START_DATE_NOT_APPLICABLE,
    PLANNED_END_DATE_NOT_APPLICABLE,
    BASELINE_END_DATE_NOT_APPLICABLE,
    BASELINE_START_DATE_NOT_APPLICABLE
  };

  // The item name built into the XML for scheduled dates to indicate that there
  // was not enough allocation to schedule the date.
  public static final String NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_EXPECTED_START_DATE = "NotEnoughAllocationToScheduleExpectedStart";
  public static final String NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_EXPECTED_END_DATE = "NotEnoughAllocationToScheduleExpectedEnd";
  public static final String NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_PLANNED_START_DATE = "NotEnoughAllocationToSchedulePlannedStart";
  public static final String NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_PLANNED_END_DATE = "NotEnoughAllocationToSchedulePlannedEnd";
  public static final String NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_BASELINE_END_DATE = "NotEnoughAllocationToScheduleBaselineEnd";
  public static final String NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_BASELINE_START_DATE = "NotEnoughAllocationToScheduleBaselineStart";
  public static final String[] SCHEDULE_NOT_ENOUGH_ALLOCATION_TYPE = {
    NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_EXPECTED_START_DATE,
    NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_EXPECTED_END_DATE,
    NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_PLANNED_START_DATE,
    NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_PLANNED_END_DATE,
    NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_BASELINE_END_DATE,
    NOT_ENOUGH_ALLOCATION_TO_SCHEDULE_BASELINE_START_DATE,
  };

  // The item name built into the XML for scheduled dates to indicate that the
  // scheduled related to the date in question was unable to be scheduled due to
  // slack concerning another milestone.
  public static final String DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_EXPECTED_START_DATE = "DueToMilestoneSlackUnableToScheduleExpectedStart";
  public static final String DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_EXPECTED_END_DATE = "DueToMilestoneSlackUnableToScheduleExpectedEnd";
  public static final String DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_PLANNED_START_DATE = "DueToMilestoneSlackUnableToSchedulePlannedStart";
  public static final String DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_PLANNED_END_DATE = "DueToMilestoneSlackUnableToSchedulePlannedEnd";
  public static final String DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_BASELINE_END_DATE = "DueToMilestoneSlackUnableToScheduleBaselineEnd";
  public static final String DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_BASELINE_START_DATE = "DueToMilestoneSlackUnableToScheduleBaselineStart";
  /**
   * This is indexed by the SCHEDULE_DATE_TYPE_ constants, so its order must follow them.
   */
  public static final String[] SCHEDULE_MILESTONE_SLACK_TYPE = {
    DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_EXPECTED_START_DATE,
    DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_EXPECTED_END_DATE,
    DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_PLANNED_START_DATE,
    DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_PLANNED_END_DATE,
    DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_BASELINE_END_DATE,
    DUE_TO_MILESTONE_SLACK_UNABLE_TO_SCHEDULE_BASELINE_START_DATE,
  };

  // The item names built into the XML for both scheduled and actual dates.
  // This is a convenient and structured was to display both information.
  public static final String ACTUAL_OR_EXPECTED_START_DATE_TIME = "ActualOrExpectedStartDateTime";
  public static final String ACTUAL_OR_EXPECTED_END_DATE_TIME = "ActualOrExpectedEndDateTime";
  public static final String ACTUAL_OR_PLANNED_START_DATE_TIME = "ActualOrPlannedStartDateTime";
  public static final String ACTUAL_OR_PLANNED_END_DATE_TIME = "ActualOrPlannedEndDateTime";
  public static final String ACTUAL_OR_BASELINE_END_DATE_TIME = "ActualOrBaselineEndDateTime";
  public static final String ACTUAL_OR_BASELINE_START_DATE_TIME = "ActualOrBaselineStartDateTime";
  /**
   * This is indexed by the SCHEDULE_DATE_TYPE_ constants. Each entry also serves as the column
   * name that formatItemsIncludingActualOrScheduledDates matches.
   */
  public static final String[] SCHEDULE_ACTUAL_OR_SCHEDULED_TYPE = {
    ACTUAL_OR_EXPECTED_START_DATE_TIME,
    ACTUAL_OR_EXPECTED_END_DATE_TIME,
    ACTUAL_OR_PLANNED_START_DATE_TIME,
    ACTUAL_OR_PLANNED_END_DATE_TIME,
    ACTUAL_OR_BASELINE_END_DATE_TIME,
    ACTUAL_OR_BASELINE_START_DATE_TIME,
  };

  // The item name built into the XML for both scheduled and actual dates that
  // determines whether or not the date represents an actual value or not.
  public static final String EXPECTED_START_DATE_IS_ACTUAL = "ExpectedStartDateIsActual";
  public static final String EXPECTED_END_DATE_IS_ACTUAL = "ExpectedEndDateIsActual";
  public static final String PLANNED_START_DATE_IS_ACTUAL = "PlannedStartDateIsActual";
  public static final String PLANNED_END_DATE_IS_ACTUAL = "PlannedEndDateIsActual";
  public static final String BASELINE_END_DATE_IS_ACTUAL = "BaselineEndDateIsActual";
  public static final String BASELINE_START_DATE_IS_ACTUAL = "BaselineStartDateIsActual";
  /**
   * This is indexed by the SCHEDULE_DATE_TYPE_ constants, so its order must follow them.
   */
  public static final String SCHEDULE_IS_ACTUAL_TYPE[] = {
    EXPECTED_START_DATE_IS_ACTUAL,
    EXPECTED_END_DATE_IS_ACTUAL,
    PLANNED_START_DATE_IS_ACTUAL,
    PLANNED_END_DATE_IS_ACTUAL,
    BASELINE_END_DATE_IS_ACTUAL,
    BASELINE_START_DATE_IS_ACTUAL,
  };

  /**
   * These values index SCHEDULE_NOT_APPLICABLE_TYPE, SCHEDULE_NOT_ENOUGH_ALLOCATION_TYPE,
   * SCHEDULE_MILESTONE_SLACK_TYPE, SCHEDULE_ACTUAL_OR_SCHEDULED_TYPE and SCHEDULE_IS_ACTUAL_TYPE
   * directly. Renumbering a constant or reordering any of those arrays changes which item name is
   * written. A value outside the array bounds throws ArrayIndexOutOfBoundsException.
   */
  public static final int SCHEDULE_DATE_TYPE_EXPECTED_START_DATE = 0;
  public static final int SCHEDULE_DATE_TYPE_EXPECTED_END_DATE = 1;
  public static final int SCHEDULE_DATE_TYPE_PLANNED_START_DATE = 2;
  public static final int SCHEDULE_DATE_TYPE_PLANNED_END_DATE = 3;
  public static final int SCHEDULE_DATE_TYPE_BASELINE_END_DATE = 4;
  public static final int SCHEDULE_DATE_TYPE_BASELINE_START_DATE = 5;

  /**
    * This method provides a special format for actual OR scheduled values,
    * so that a user-interface can tell which kind of value it is displaying.
    * <p>
    * The following items are output for the date type specified by
    * {@code iDateScheduledType}:
    * <ul>
    *   <li> the "not applicable" item, if {@code tsValue} is {@code null} or
    *        {@code Scheduler.NOT_APPLICABLE_TO_SCHEDULE};
    *   <li> the "not enough allocation" item, if {@code tsValue} is
    *        {@code Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE};
    *   <li> the "milestone slack" item, if {@code tsValue} is
    *        {@code Scheduler.UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK};
    *   <li> the "is actual" item, which is {@code true} if and only if
    *        {@code tsValue} is a scheduled date (per
    *        {@code Scheduler.isScheduledDate()}) that lies before tomorrow (UTC);
    *   <li> the "has unassigned work remaining" item for baseline or scheduled
    *        dates, if {@code bHasUnassignedWorkRemaining} is {@code true};
    *   <li> the date items produced by {@link #formatDate} for the matching
    *        actual or scheduled column name.
    * </ul>
    *
    * @param  ch               the ContentHandler used to generate the contents.
    * @param  tsValue          the actual or scheduled date value to be output.
    * @param  iDateScheduledType
    *                          the type of the date being inserted, one of the
    *                          SCHEDULE_DATE_TYPE_ constants.
    * @param  bHasUnassignedWorkRemaining
    *                          flags whether the date being exported had work
    *                          unassigned against it.
    * @exception org.xml.sax.SAXException
    *            when some issue occurred writing the stream.
    */
  public final void formatActualOrScheduledDate(org.xml.sax.ContentHandler ch, java.sql.Timestamp tsValue, int iDateScheduledType, boolean bHasUnassignedWorkRemaining)
      throws org.xml.sax.SAXException
  {
    // A null value and Scheduler.NOT_APPLICABLE_TO_SCHEDULE both produce the same "not applicable"
    // item. The three marker items are only ever written as "true". When a marker is absent, it
    // means false.
    if (tsValue == null)
    {
      // The time value has not been populated as the date is not applicable.
      XMLSAXAddData.addDataItem(ch, SCHEDULE_NOT_APPLICABLE_TYPE[iDateScheduledType], String.valueOf(true));
    }
    else
    {
      if (tsValue.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE))
      {
        // Mark the information as a not enough allocation.
        XMLSAXAddData.addDataItem(ch, SCHEDULE_NOT_ENOUGH_ALLOCATION_TYPE[iDateScheduledType], String.valueOf(true));
      }
      else if (tsValue.equals(Scheduler.NOT_APPLICABLE_TO_SCHEDULE))
      {
        // Mark the information as a not applicable date.
        XMLSAXAddData.addDataItem(ch, SCHEDULE_NOT_APPLICABLE_TYPE[iDateScheduledType], String.valueOf(true));
      }
      else if (tsValue.equals(Scheduler.UNABLE_TO_SCHEDULE_DUE_TO_SCHEDULE_SLACK))
      {
        // Mark the information as an unable to schedule due to milestone slack not available.
        XMLSAXAddData.addDataItem(ch, SCHEDULE_MILESTONE_SLACK_TYPE[iDateScheduledType], String.valueOf(true));
      }
    } // else [i.e., tsValue is not null]

    // This gives the start of today in UTC. After the add below it is the start of tomorrow. If
    // today is day D, a value at D 00:00 UTC counts as actual, while D+1 00:00 does not.
    java.util.GregorianCalendar gcDefaultToBeNotActual = DateUtils.getNewUTCGregorianCalendarWithClearedTime();

    // Advance the date to the start of tomorrow (UTC).
    gcDefaultToBeNotActual.add(java.util.Calendar.DAY_OF_MONTH, 1);

    // The date counts as actual if it is a scheduled date lying before tomorrow.
    boolean bIsActual = ((tsValue != null) && Scheduler.isScheduledDate(tsValue) &&
                 (DateUtils.getNewUTCGregorianCalendar(tsValue).before(gcDefaultToBeNotActual)));

    XMLSAXAddData.addDataItem(ch, SCHEDULE_IS_ACTUAL_TYPE[iDateScheduledType], String.valueOf(bIsActual));

    // The else-if ensures at most one unassigned-work item per date. Baseline types write the
    // baseline item, and every other type writes the scheduled item.
    if (((iDateScheduledType == SCHEDULE_DATE_TYPE_BASELINE_START_DATE) ||
         (iDateScheduledType == SCHEDULE_DATE_TYPE_BASELINE_END_DATE)) &&
         (bHasUnassignedWorkRemaining))
    {
      // Indicate that the date is a baseline date which has work unassigned against it.
      XMLSAXAddData.addDataItem(ch, BASELINE_DATE_HAS_UNASSIGNED_WORK_REMAINING, String.valueOf(true));
    }
    else if (bHasUnassignedWorkRemaining)
    {
      // This date is a non-baseline date.
      XMLSAXAddData.addDataItem(ch, SCHEDULE_DATE_HAS_UNASSIGNED_WORK_REMAINING, String.valueOf(true));
    } // if (bHasUnassignedWorkRemaining)

    // This runs whatever branch was taken above, so marker values are also passed to formatDate.
    // The date items use the actual-or-scheduled column name, not the input column name.
    formatDate(ch, SCHEDULE_ACTUAL_OR_SCHEDULED_TYPE[iDateScheduledType], tsValue);
  } // method formatActualOrScheduledDate

  /**
    * This method will examine the column names and provided values to see if any such columns represent
    * Timestamps corresponding to actual or scheduled dates.
    * <p>
    * If so, then a special format is provided that will allow user-interfaces to distinguish dates which
    * have not been scheduled against from ones which are not applicable to scheduling and others which are
    * not available due to a lack of resource allocation.
    * <br>For more information, please refer to the method {@link #formatActualOrScheduledDate}.
    * <p>
    * The columns "HasUnassignedWorkRemaining" and "BaselineHasUnassignedWorkRemaining" determine whether
    * work is flagged as unassigned for the scheduled and baseline dates respectively.
    * <p>
    * The following columns are formatted as actual or scheduled dates:
    * <ul>
    *  <li> "ActualOrExpectedStartDateTime"
    *  <li> "ActualOrExpectedEndDateTime"
    *  <li> "ActualOrPlannedStartDateTime"
    *  <li> "ActualOrPlannedEndDateTime"
    *  <li> "ActualOrBaselineEndDateTime"
    *  <li> "ActualOrBaselineStartDateTime"
    * </ul>
    * All other items are formatted by calling the method {@link #formatItem} instead.
    *
    * @param      ch                       the ContentHandler used to
    *                                      generate the contents.
    * @param      sColumnNames             the column names from the Item to be formatted.
    * @param      vValues                  the column values from the Item to be formatted.
    * @exception  org.xml.sax.SAXException when some issue occurred while outputting the XML.
    * @exception  java.sql.SQLException when some database issue occurred while formatting an item.
    * @exception  com.valdalor.application.ApplicationException when some application error occurred while formatting an item.
    */
  protected void formatItemsIncludingActualOrScheduledDates(org.xml.sax.ContentHandler ch, String[] sColumnNames, Object[] vValues)
      throws org.xml.sax.SAXException, SQLException, ApplicationException
  {
    // The flags are gathered in a first pass because the flag columns may come after the date
    // columns in the row. If there are duplicates, any true value wins. Null counts as false.
    boolean bHasUnassignedWorkRemaining = false;
    boolean bBaselineHasUnassignedWorkRemaining = false;

    for (int i = 0; i < sColumnNames.length; ++i)
    {
      // A non-null value that is not a Boolean throws ClassCastException here. The flag columns
      // are not removed from the row, so the second loop also outputs them as ordinary items
      // through formatItem.
      if (sColumnNames[i].equalsIgnoreCase(HAS_UNASSIGNED_WORK_REMAINING) && (vValues[i] != null) && (((Boolean) vValues[i]).booleanValue()))
      {
        // This assumed field should always be defined as boolean. Otherwise it is a bug.
        bHasUnassignedWorkRemaining = true;
      }

      if (sColumnNames[i].equalsIgnoreCase(BASELINE_HAS_UNASSIGNED_WORK_REMAINING) && (vValues[i] != null) && (((Boolean) vValues[i]).booleanValue()))
      {
        // This assumed field should always be defined as boolean. Otherwise it is a bug.
        bBaselineHasUnassignedWorkRemaining = true;
      }
    }

    // Date columns are matched case-insensitively. Only the final else branch goes through
    // formatItem, so only that branch applies shouldColumnBeOutput and the "NO_PERMISSION"
    // substitution.
    for (int i = 0; i < sColumnNames.length; ++i)
    {
      if (sColumnNames[i].equalsIgnoreCase(ACTUAL_OR_EXPECTED_START_DATE_TIME))
      {
        // A value in these columns that is neither null nor a Timestamp throws ClassCastException.
        formatActualOrScheduledDate(ch, (Timestamp) vValues[i], SCHEDULE_DATE_TYPE_EXPECTED_START_DATE, bHasUnassignedWorkRemaining);
      }
      else if (sColumnNames[i].equalsIgnoreCase(ACTUAL_OR_EXPECTED_END_DATE_TIME))
      {
        formatActualOrScheduledDate(ch, (Timestamp) vValues[i], SCHEDULE_DATE_TYPE_EXPECTED_END_DATE, bHasUnassignedWorkRemaining);
      }
      else if (sColumnNames[i].equalsIgnoreCase(ACTUAL_OR_PLANNED_START_DATE_TIME))
      {
        formatActualOrScheduledDate(ch, (Timestamp) vValues[i], SCHEDULE_DATE_TYPE_PLANNED_START_DATE, bHasUnassignedWorkRemaining);
      }
      else if (sColumnNames[i].equalsIgnoreCase(ACTUAL_OR_PLANNED_END_DATE_TIME))
      {
        formatActualOrScheduledDate(ch, (Timestamp) vValues[i], SCHEDULE_DATE_TYPE_PLANNED_END_DATE, bHasUnassignedWorkRemaining);
      }
      else if (sColumnNames[i].equalsIgnoreCase(ACTUAL_OR_BASELINE_END_DATE_TIME))
      {
        // Baseline dates take the baseline flag, and all other dates take the scheduled flag.
        formatActualOrScheduledDate(ch, (Timestamp) vValues[i], SCHEDULE_DATE_TYPE_BASELINE_END_DATE, bBaselineHasUnassignedWorkRemaining);
      }
      else if (sColumnNames[i].equalsIgnoreCase(ACTUAL_OR_BASELINE_START_DATE_TIME))
      {
        formatActualOrScheduledDate(ch, (Timestamp) vValues[i], SCHEDULE_DATE_TYPE_BASELINE_START_DATE, bBaselineHasUnassignedWorkRemaining);
      }
      else
      {
        // Sequence numbers are one-based, so the first column is sequence 1.
        // formatItemPermissionNotGranted uses -1 instead.
        formatItem(ch, i + 1, sColumnNames[i], vValues[i]);
      } // else [i.e., the item being formatted does not represent a scheduled date]
    } // for (int i = 0; i < sColumnNames.length; ++i)
  } // method formatItemsIncludingActualOrScheduledDates

  /**
    * Check to see if the column should be output or not.
    *
    * @param      sColumnName  the column name to check.
    * @return                  true if the column should be output otherwise false.
    */
  public boolean shouldColumnBeOutput(String sColumnName)
  {
    // The array and its entries must be non-null, or this throws NullPointerException. A null
    // sColumnName never matches, so it counts as output. The match ignores case.
    for (int i = 0; i < m_asColumnsNotToBeOutput.length; ++i)
      if (m_asColumnsNotToBeOutput[i].equalsIgnoreCase(sColumnName))
        return false;

    return true;
  } // method shouldColumnBeOutput

  /**
    * Checks to is the number of digits shown after the currency is two.
    * <p>
    * @return {@code true} if the currency values should be to two decimal places, otherwise {@code false}.
    */
  public boolean shouldCurrencyValuesBeOutputToTwoDecimalPlaces()
  {
    // This throws NullPointerException if the "CurrencyAccuracy" property is missing. The
    // comparison is on exact text, so values such as "2.0" or " 2" give false.
    return(m_mapOfSystemProperties.get("CurrencyAccuracy").equals("2"));
  }

  // The DateFormat used when exporting JDBC escaped strings. This date format
  // uses the UTC timezone for exporting the date. The UTC timezone should be
  // used since any date and time values requiring export will be Timestamp date
  // and time values that do not have time zones themselves.
  protected SimpleDateFormat
    m_sdfJDBCEscapeFormatUTCTimeZone = DateUtils.getUTCSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  // The variance time unit formatter.
  protected java.text.DecimalFormat m_dfVarianceTimeUnit;

  // The number formatter to show a number to two decimal places, excluding
  // the decimal place if the remaining value is zero.
  protected java.text.DecimalFormat m_dfNumberToTwoDecimalPlacesExcludingDecimalPlaceIfZero;

  // The time unit formatter.
  protected java.text.DecimalFormat m_dfTimeUnit;

  // No column name items are output by default.
  public static final String[] COLUMNS_NOT_TO_BE_OUTPUT_NONE = new String[0];
}
