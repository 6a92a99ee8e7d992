/*
 * An abstract JUnit 3 test case that checks assorted helpers against fixed expected values:
 * duration variance percentages, time zone offsets as day fractions, timestamp, date and time
 * parsing, work-value parsing, SQL dialect rewriting, date ranges, global properties and a Gantt
 * chart render. Most tests use the database instance and the connection m_cn supplied by
 * APIBaseTestCase. Global properties are written through that connection, and several tests set
 * the process-wide application time zone, so later tests see whatever zone was last set. The
 * timestamp round trip goes through three private helpers that must run in order: empty the table,
 * insert, then read back.
 */
package com.valdalor.webapp.ketura.test.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
import com.valdalor.webapp.ketura.servlet.svg.GanttChartBar;
import com.valdalor.webapp.ketura.servlet.svg.GanttChartSVGRenderer;
import com.valdalor.webapp.ketura.servlet.svg.LegendItem;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import junit.framework.Assert;

/**
 * Being abstract, the class runs only through a concrete subclass; each public method whose name
 * starts with test is one JUnit 3 test.
 */
abstract public class Misc extends APIBaseTestCase {

  // Used for testUseOfTimestampsInDatabase()
  private static final String SQL_INSERT_TIMESTAMP = "INSERT INTO tblCacheUserScheduleDates (UserId,IssueId,ScheduledForDateTime) VALUES (?,?,?)";
  /**
   * The two placeholders are bound in the order UserId, IssueId, matching the array built in
   * getTimestampFromDatabase.
   */
  private static final String SQL_GET_TIMESTAMP = "SELECT ScheduledForDateTime FROM  tblCacheUserScheduleDates WHERE UserId = ? AND IssueId = ?";
  /**
   * Has no WHERE clause, so every row in the table is removed, not just the ones for the test's
   * user and issue.
   */
  private static final String SQL_DELETE_ROWS_FROM_TIMESTAMP_TABLE = "DELETE FROM tblCacheUserScheduleDates";

  /**
   * The expected values agree with the difference taken as a percentage of the first duration:
   * (1000 - 500) / 1000 * 100 = 50.
   */
  public void testGetDurationVariancePercentage() throws ApplicationException {
    Long duration1 = new Long(1000);
    Long duration2 = new Long(500);
    assertEquals("Should have correct duration variance.", new Integer(50), XMLGeneratorUtils.getDurationVariancePercentage(duration1, duration2));

    // A first duration marked as not applicable makes the result the not-applicable percentage
    // marker rather than a number.
    duration1 = XMLGeneratorUtils.DURATION_NOT_APPLICABLE;
    duration2 = new Long(500);
    assertEquals("Should have correct duration variance.", XMLGeneratorUtils.PERCENTAGE_NOT_APPLICABLE, XMLGeneratorUtils.getDurationVariancePercentage(duration1, duration2));

    // When both durations are zero the result is null, so a zero base yields no percentage and no
    // exception.
    duration1 = new Long(0);
    duration2 = new Long(0);
    assertEquals("Should have correct duration variance.", null, XMLGeneratorUtils.getDurationVariancePercentage(duration1, duration2));

    duration1 = new Long(0);
    duration2 = new Long(0);
    assertEquals("Should have correct duration variance.", null, XMLGeneratorUtils.getDurationVariancePercentage(duration1, duration2));

    // A nonzero first duration against zero gives 100: (10 - 0) / 10 * 100.
    duration1 = new Long(10);
    duration2 = new Long(0);
    assertEquals("Should have correct duration variance.", new Integer(100), XMLGeneratorUtils.getDurationVariancePercentage(duration1, duration2));
  }

  /**
   * The offset is expressed as a fraction of a day: 6 hours / 24 = 0.25 and 12 / 24 = 0.5. Zones
   * west of UTC give negative values. The delta of 0.0 demands an exact match.
   */
  public void testGetApplicationToUTCMJDOffset() {
    TimeZone originalTimeZone = DateUtils.getApplicationTimeZone();

    // Changes the shared application time zone; the original is saved above and put back at the
    // end of the method.
    DateUtils.setApplicationTimeZone(TimeZone.getTimeZone("GMT+6"));
    assertEquals("MJD offset should represent 6 hours difference", 0.25, Utils.getApplicationToUTCMJDOffset(), 0.0);
    DateUtils.setApplicationTimeZone(TimeZone.getTimeZone("GMT+12"));
    assertEquals("MJD offset should represent 6 hours difference", 0.5, Utils.getApplicationToUTCMJDOffset(), 0.0);

    DateUtils.setApplicationTimeZone(TimeZone.getTimeZone("GMT-12"));
    assertEquals("MJD offset should represent 6 hours difference", -0.5, Utils.getApplicationToUTCMJDOffset(), 0.0);
    DateUtils.setApplicationTimeZone(TimeZone.getTimeZone("GMT-6"));
    assertEquals("MJD offset should represent 6 hours difference", -0.25, Utils.getApplicationToUTCMJDOffset(), 0.0);

    // Put back the original time zone.
    DateUtils.setApplicationTimeZone(originalTimeZone);
  }

  /**
   * Both a null argument and the current UTC calendar must produce a baseline date at midnight
   * UTC.
   */
  public void testGetBaselineDate() {
    assertTrue("The baseline date should be set to the start of the day.", DateUtils.isSetToStartOfDayUTC(XMLGeneratorUtils
        .getBaselineDateHelper(null)));
    assertTrue("The baseline date should be set to the start of the day.", DateUtils.isSetToStartOfDayUTC(XMLGeneratorUtils
        .getBaselineDateHelper(DateUtils.getNewUTCGregorianCalendar())));
  }

  /**
   * The accepted form carries both date and time down to milliseconds.
   */
  public void testParseUTCTimestamp() throws ApplicationException {
    GregorianCalendar calendar = DateUtils.parseUTCTimestamp("2005-05-25 10:36:22.319");
    // Check if the dates have been set correctly.
    assertEquals(2005, calendar.get(Calendar.YEAR));
    // Calendar months are zero based, so May is 4.
    assertEquals(4, calendar.get(Calendar.MONTH));
    assertEquals(25, calendar.get(Calendar.DATE));
    assertEquals(10, calendar.get(Calendar.HOUR_OF_DAY));
    assertEquals(36, calendar.get(Calendar.MINUTE));
    assertEquals(22, calendar.get(Calendar.SECOND));
    assertEquals(319, calendar.get(Calendar.MILLISECOND));

    // A date with no time part is rejected with error code -112.
    try {
      calendar = DateUtils.parseUTCTimestamp("2005-05-25");
      fail("An incomplete timestamp should throw an exception");
    } catch (ApplicationException ae) {
      // Any other ApplicationException code fails the test. Exceptions of other types propagate
      // and fail it as well.
      if (ae.getErrorCode() != -112) {
        fail("Should throw correct exception.");
      }
    }

    // A time with no date part is rejected with the same code.
    try {
      calendar = DateUtils.parseUTCTimestamp("10:36:22.319");
      fail("An incomplete timestamp should throw an exception");
    } catch (ApplicationException ae) {
      if (ae.getErrorCode() != -112) {
        fail("Should throw correct exception.");
      }
    }

    // An empty string gives null instead of throwing, unlike the partial timestamps above.
    assertNull(DateUtils.parseUTCTimestamp(""));
  }

  /**
   * Invokes the utility method in DbUtils with different SQL strings to make sure the SQL Standard keyword for double is
   * replaced with SQL Server keyword.
   */
  public void testConvertSQLStandardDoubleKeywordToSQLServerDoublePrecisionKeywordMethod() {
    // The lower-case input below also becomes upper-case DOUBLE PRECISION, so the keyword is
    // matched without regard to case.
    assertEquals("double keyword should be converted", "SELECT CAST (1 AS DOUBLE PRECISION)", DbUtils
        .convertSQLStandardDoubleKeywordToSQLServerDoublePrecisionKeyword("SELECT CAST (1 AS DOUBLE)"));
    assertEquals("double keyword should be converted", "SELECT CAST (1 AS DOUBLE PRECISION)", DbUtils
        .convertSQLStandardDoubleKeywordToSQLServerDoublePrecisionKeyword("SELECT CAST (1 AS double)"));
  }

  /**
   * Client 1000 is the client id the separator is stored under.
   */
  public void testGetFormatterForTimeUnitMethod() throws SQLException, ApplicationException {
    Integer clientID = 1000;

    // "~" is included to show that the formatter takes whatever character is configured, not just
    // a locale's usual one.
    for (int i = 0; i < DECIMAL_SEPARATORS.length; i++) {
      String decimalSeparator = DECIMAL_SEPARATORS[i];
      GlobalProperty.setGlobalProperty(getDatabaseInstance(), m_cn, clientID, "DecimalSeparator", decimalSeparator);
      // The properties are read uncached so that a cached copy cannot hide the value just written.
      Map globalProperties = GlobalProperty.getGlobalPropertiesUncached(getDatabaseInstance(), m_cn);
      // Check if the decimal separator has been set correctly.

      assertEquals("Should equal the system set decimal separator.", decimalSeparator.charAt(0), XMLGeneratorUtils.getFormatterForTimeUnit(
          globalProperties).getDecimalFormatSymbols().getDecimalSeparator());
    }
  }

  /**
   * The expected second counts come from the configured global properties rather than constants,
   * so the test follows HoursPerDay, DaysPerMonth and HoursPerWeek.
   */
  public void testParseWorkValueMethod() throws ApplicationException, SQLException {
    Map globalProperties = GlobalProperty.getGlobalPropertiesUncached(getDatabaseInstance(), m_cn);

    // HoursPerDay is parsed as a float because a working day may be fractional; the other two
    // values are whole numbers.
    float hoursInADay = Float.parseFloat((String) globalProperties.get("HoursPerDay"));
    int daysInAMonth = Integer.parseInt((String) globalProperties.get("DaysPerMonth"));
    int hoursInAWeek = Integer.parseInt((String) globalProperties.get("HoursPerWeek"));

    // Need to use an int so as to only use whole numbers as we are dealing with seconds.
    int secondsInADay = (int) (hoursInADay * 3600.0F);
    // A month is days per month times seconds per day. For example, 8 hours and 20 days give 28800
    // * 20 = 576000.
    int secondsInAMonth = secondsInADay * daysInAMonth;
    // A week comes straight from HoursPerWeek, not from days per week, so it need not equal a
    // whole number of configured days.
    int secondsInAWeek = hoursInAWeek * 3600;

    // The unit suffixes are the configured abbreviations, so the inputs below match whatever units
    // are set up.
    String monthAbbreviation = (String) globalProperties.get("MonthAbbreviation");
    String dayAbbreviation = (String) globalProperties.get("DayAbbreviation");
    String weekAbbreviation = (String) globalProperties.get("WeekAbbreviation");
    String hourAbbreviation = (String) globalProperties.get("HourAbbreviation");
    String minuteAbbreviation = (String) globalProperties.get("MinuteAbbreviation");

    // The configured separator is used to build the valid inputs, keeping them correct whichever
    // separator is stored.
    char seperator = Admin.getDecimalSeparator(getDatabaseInstance(), m_cn);

    // A lone non-numeric character is rejected with an ApplicationException.
    try {
      ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "-");
      fail("Should throw an application exception as there is only a single invalid character.");
    } catch (ApplicationException ae) {
      // Expect to throw an application exception just a single hypen is not a number.
    }
    try {
      ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "a");
      fail("Should throw an application exception as there is only a single invalid character.");
    } catch (ApplicationException ae) {
      // Expect to throw an application exception just a single letter is not a number.
    }
    // An empty string gives IllegalArgumentException, a different type from the
    // ApplicationException thrown for a single space below.
    try {
      ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "");
      fail("Should throw illegal argument exception as there is no value, just an empty string.");
    } catch (IllegalArgumentException iae) {
      // Expect to throw an illegal argument exception as there is no value.
    }
    try {
      ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, " ");
      fail("Should throw exception as there is no value, just a unit.");
    } catch (ApplicationException ae) {
      // Expect to throw an application exception as there is no value.
    }
    try {
      ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "jibberish");
      fail("Should throw exception as there is only non numeric characters.");
    } catch (ApplicationException ae) {
      // Expect to throw an application exception as there is no value.
    }
    try {
      ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "d");
      fail("Should throw exception as there is no value, just a unit.");
    } catch (ApplicationException ae) {
      // Expect to throw an application exception as there is no value.
    }
    // Two separators in one number are rejected.
    try {
      ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "23.3.2d");
      fail("Should throw exception if there is more than one decimal separator.");
    } catch (ApplicationException ae) {
      // Expect to throw an application exception as they have used 2 decimal separators.
    }
    try {
      ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, ".");
      fail("Should throw exception if there is only a decimal separator.");
    } catch (ApplicationException ae) {
      // There is no value.
    }
    // "1*0" is rejected because "*" is not accepted as a separator.
    try {
      ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1*0");
      fail("Should throw exception if decimal separator is not recognized.");
    } catch (ApplicationException ae) {
      // the decimal separator is incorrect.
    }

    // Leading whitespace, a separator with no fraction digits and a space before the unit are all
    // tolerated: " 1. d" is one day.
    assertEquals("Should parse value correctly", secondsInADay, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, " 1" + seperator + " "
        + dayAbbreviation));
    assertEquals("Should parse value correctly", secondsInADay, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1" + seperator + " "
        + dayAbbreviation));

    assertEquals("Should parse value correctly", secondsInADay, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1" + seperator
        + dayAbbreviation));

    // "1.0" followed by the month suffix equals one configured month.
    assertEquals("Should parse value correctly", secondsInAMonth, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1" + seperator + "0"
        + monthAbbreviation));
    assertEquals("Should parse value correctly", secondsInADay, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1" + seperator + "0"
        + dayAbbreviation));
    assertEquals("Should parse value correctly", secondsInAWeek, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1" + seperator + "0"
        + weekAbbreviation));
    // Hours and minutes do not depend on configuration: one hour is 3600 seconds and one minute is
    // 60.
    assertEquals("Should parse value correctly", 3600, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1" + seperator + "0"
        + hourAbbreviation));
    assertEquals("Should parse value correctly", 60, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1" + seperator + "0"
        + minuteAbbreviation));
    assertEquals("Should parse value correctly", secondsInADay, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1" + dayAbbreviation));
    assertEquals("Should parse value correctly", secondsInADay, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "1" + seperator
        + dayAbbreviation));

    // A bare "8", with or without a trailing separator, is expected to equal one working day.
    // Unlike the other cases this is tied to the configured values rather than derived from them.
    assertEquals("Should parse value correctly", secondsInADay, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "8"));
    assertEquals("Should parse value correctly", secondsInADay, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "8" + seperator));
    // A non-breaking space (U+00A0) between value and unit is accepted, and a zero value parses to
    // 0 seconds.
    assertEquals("Should parse value with non breaking space character correctly", 0, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "0" + '\u00A0'
        + hourAbbreviation));
    // Zero with no unit is valid and gives 0, not an exception.
    assertEquals("Should parse value correctly", 0, ValueVerifier.parseWorkValue(getDatabaseInstance(), m_cn, "0"));
  }

  // -------------------------------------------------------------------------------------------

  public void testGetStartOfDayDateUtilityMethod() {
    // The calendar starts with its time cleared, and only year, month and day are set: 1 January
    // 2005, month 0.
    GregorianCalendar calendar = DateUtils.getNewUTCGregorianCalendarWithClearedTime();
    calendar.set(Calendar.YEAR, 2005);
    calendar.set(Calendar.MONTH, 0);
    calendar.set(Calendar.DATE, 1);

    Timestamp date = DateUtils.getStartOfDay(calendar);
    // The result is formatted in UTC; ".S" prints the milliseconds, so "0" means none.
    assertEquals("01-01-2005 00:00:00.0", DateUtils.getUTCSimpleDateFormat("dd-MM-yyyy HH:mm:ss.S").format(date));
  }

  // -------------------------------------------------------------------------------------------

  public void testGetEndOfDayDateUtilityMethod() {
    GregorianCalendar calendar = DateUtils.getNewUTCGregorianCalendarWithClearedTime();
    calendar.set(Calendar.YEAR, 2005);
    calendar.set(Calendar.MONTH, 0);
    calendar.set(Calendar.DATE, 1);

    Timestamp date = DateUtils.getEndOfDay(calendar);
    // The end of the day is 23:59:59 with zero milliseconds, so it stops at the whole second
    // rather than at 999 ms.
    assertEquals("01-01-2005 23:59:59.0", DateUtils.getUTCSimpleDateFormat("dd-MM-yyyy HH:mm:ss.S").format(date));
  }

  public void testUseOfTimestampsInDatabase() throws SQLException, ApplicationException {
    // Months here are 1-based. The January and July dates check the round trip at both ends of the
    // year, where a zone with summer time would shift one date but not the other.
    doTimestampTest(2005, 1, 1, 0, 0, 0);
    doTimestampTest(2005, 7, 1, 0, 0, 0);
  }

  /**
   * The inserted time is always midnight. hour, minutes and seconds are only the values expected
   * back, so callers pass zeros.
   */
  private void doTimestampTest(int year, int month, int day, int hour, int minutes, int seconds) throws SQLException, ApplicationException {
    Integer userID = new Integer(1000);
    Integer issueID = new Integer(1000);

    // Building the instant from a UTC calendar keeps the stored value independent of the JVM's
    // default zone. The test passes only if this method reads month as 1-based, since the check
    // compares Calendar.MONTH to month - 1.
    GregorianCalendar anyoldGregorian = DateUtils.getNewUTCGregorianCalendar(year, month, day, 0, 0, 0);
    Timestamp dateToInsert = new Timestamp(anyoldGregorian.getTimeInMillis());

    // The table is emptied first so that the lookup for user 1000 and issue 1000 finds only the
    // row inserted next.
    ensureTimestampTableIsEmpty();
    putTimestampIntoDatabase(userID, issueID, dateToInsert);

    Timestamp fromDb = getTimestampFromDatabase(userID, issueID);
    // The value read back is placed in a UTC calendar so that its fields compare in UTC.
    GregorianCalendar dbGregorian = DateUtils.getNewUTCGregorianCalendar(fromDb);
    assertGregorianCalendar(dbGregorian, year, month, day, hour, minutes, seconds);
  }

  /**
   * Callers pass 1-based months, so the month check subtracts one to match the zero-based
   * Calendar.MONTH.
   */
  private void assertGregorianCalendar(GregorianCalendar dbGregorian, int year, int month, int date, int hour, int minute, int seconds) {
    assertEquals("Year should be 2005.", year, dbGregorian.get(
        Calendar.YEAR));
    assertEquals("Month should be 0 (as 0 based).", month - 1, dbGregorian.get(
        Calendar.MONTH));
    assertEquals("Day should be 1.", date, dbGregorian.get(
        Calendar.DATE));
    assertEquals("Hour should be 0.", hour, dbGregorian.get(
        Calendar.HOUR_OF_DAY));
    assertEquals("Minutes should be 0.", minute, dbGregorian.get(
        Calendar.MINUTE));
    assertEquals("Seconds should be 0.", seconds, dbGregorian.get(
        Calendar.SECOND));
  }

  /**
   * Walks every returned row and keeps the last value, returning null when no row matches.
   */
  private Timestamp getTimestampFromDatabase(Integer userID, Integer issueID) throws SQLException, ApplicationException {
    Timestamp gregorianCalendar = null;
    QueryProcedure queryProcedure = new QueryProcedure(SQL_GET_TIMESTAMP, 0);
    try {
      getDatabaseInstance().execute(m_cn, queryProcedure, new Object[] {userID, issueID});
      InMemoryResultSet results = queryProcedure.getInMemoryResultSet(getDatabaseInstance());
      for (int x = 0; x < results.getCountRows(); x++) {
        gregorianCalendar = (Timestamp) results.getObject(x, 1);
      }
    } finally {
      // Closed in finally so the procedure is released even when the query or the read throws.
      queryProcedure.close();
    }
    return gregorianCalendar;
  }

  /**
   * The parameters bind in column order UserId, IssueId, ScheduledForDateTime.
   */
  private void putTimestampIntoDatabase(Integer userID, Integer issueID, Timestamp dateToInsert) throws SQLException, ApplicationException {
    UpdateProcedure updateProcedure = new UpdateProcedure(SQL_INSERT_TIMESTAMP, false);
    try {
      getDatabaseInstance().execute(m_cn, updateProcedure, new Object[] {userID, issueID, dateToInsert});
    } finally {
      updateProcedure.close();
    }
  }

  /**
   * Runs the unconditional delete with no parameters.
   */
  private void ensureTimestampTableIsEmpty() throws SQLException, ApplicationException {
    UpdateProcedure updateProcedure = new UpdateProcedure(SQL_DELETE_ROWS_FROM_TIMESTAMP_TABLE, false);
    try {
      getDatabaseInstance().execute(m_cn, updateProcedure);
    } finally {
      updateProcedure.close();
    }
  }

  /**
   * The property is stored with a null client id and committed before the cached read, so the read
   * sees the new value.
   */
  public void testSetAndGetGlobalProperty() throws ApplicationException, SQLException {
    String name = "Wibble";
    String value = "Wobble";
    String nameNotAvailable = "Wibbley";
    GlobalProperty.setGlobalProperty(getDatabaseInstance(), m_cn, null, name, value);
    getDatabaseInstance().commit(m_cn);
    assertEquals("Global property should have correct value.", value, GlobalProperty.getGlobalPropertyCached(getDatabaseInstance(), m_cn, name));
    // Writing the same name and value a second time must succeed and still read back the single
    // value.
    GlobalProperty.setGlobalProperty(getDatabaseInstance(), m_cn, null, name, value);
    getDatabaseInstance().commit(m_cn);
    assertEquals("Global property should have correct value.", value, GlobalProperty.getGlobalPropertyCached(getDatabaseInstance(), m_cn, name));

    // A name that was never set gives null rather than an exception.
    assertNull("Global property value should be null", GlobalProperty.getGlobalPropertyCached(getDatabaseInstance(), m_cn, nameNotAvailable));
  }

  /**
   * Renders a chart with one bar that starts now and has null for its other dates. The only check
   * is that no ArithmeticException, such as an integer divide by zero, escapes the render.
   */
  public void testMilestoneGanttChartCase1() throws SQLException, ApplicationException {
    Locale locale = new Locale("en");
    Date openedDateTime = new Date();
    LegendItem items[] = new LegendItem[] {
        new LegendItem(L10n.getResourceString(locale, "503"), 0, 1),
        new LegendItem(L10n.getResourceString(locale, "504"), L10n.getResourceInteger(locale, "506").intValue(), 3)};
    GanttChartBar gcb[] = new GanttChartBar[] {new GanttChartBar(openedDateTime, null, null,
        I18nUtils.replace(L10n.getResourceString(locale, "501"), new Integer(23), "Test", String.valueOf(40)), "/index.xml", true)};
    Date closedDateTime;
    closedDateTime = null;

    try {
      // The output goes to standard out at 320 by 200, using the system long and short date
      // formats for Locale.UK.
      GanttChartSVGRenderer renderer = new GanttChartSVGRenderer(new PrintWriter(System.out), "Title", "Sub Title", items, 320, 200, gcb, locale,
          Admin.getSystemLongDateFormat(getDatabaseInstance(), m_cn, Locale.UK), Admin.getSystemShortDateFormat(
              getDatabaseInstance(), m_cn, Locale.UK));
      renderer.render();
    } catch (ArithmeticException ae) {
      fail("Should not throw an arithmetic exception.");
    }
  }

  /**
   * Each output is Date.toString, which prints in the JVM default zone, so the "UTC" strings hold
   * only when that default is UTC.
   */
  public void testParseDate() throws SQLException, ApplicationException {
    String[] inputs = new String[] {"2004-01-20", // yyyy-mm-dd => 20 jan 2004
        "20-01-2004", //  dd-mm-yyyy => 20 jan 2004
        "20/01/2004", // dd/mm/yyyy => 20 jan 2004
        "2/01/2004", // d/mm/yyyy => 2 jan 2004
        "2-01-2004", // d-mm-yyyy => 2 jan 2004
        "2-FEB-2004", // d-mmm-yyyy => 2 feb 2004
        "20-FEB-2004", // dd-mmm-yyyy => 20 feb 2004
        "2004-FEB-01", // yyyy-mmm-dd => 1 feb 2004
        "2004-FEB-1", // yyyy-mmm-d => 1 feb 2004
        "2004/FEB/01", // yyyy/mmm/dd => 1 feb 2004
        "2004/FEB/1", // yyyy/mmm/d => 1 feb 2004
        "01 February 2004", // dd mmmmmmm yyyy => 1 feb 2004
        "1 February 2004", // d mmmmmmm yyyy => 1 feb 2004
        "01 Feb 2004", // dd mmm yyyy => 1 feb 2004
        "1 Feb 2004" // d mmm yyyy => 1 feb 2004
    };
    String[] outputs = new String[] {"Tue Jan 20 00:00:00 UTC 2004", "Tue Jan 20 00:00:00 UTC 2004", "Tue Jan 20 00:00:00 UTC 2004",
        "Fri Jan 02 00:00:00 UTC 2004", "Fri Jan 02 00:00:00 UTC 2004", "Mon Feb 02 00:00:00 UTC 2004", "Fri Feb 20 00:00:00 UTC 2004",
        "Sun Feb 01 00:00:00 UTC 2004", "Sun Feb 01 00:00:00 UTC 2004", "Sun Feb 01 00:00:00 UTC 2004", "Sun Feb 01 00:00:00 UTC 2004",
        "Sun Feb 01 00:00:00 UTC 2004", "Sun Feb 01 00:00:00 UTC 2004", "Sun Feb 01 00:00:00 UTC 2004", "Sun Feb 01 00:00:00 UTC 2004"};
    // This assert, at the beginning of the testParseDate() method, will help ensure that the "inputs" and "output" arrays are
    // kept synchronized and the lengths should never be allowed to be different.
    Assert.assertTrue(inputs.length == outputs.length);
    // The appserver ValueVerifier is named in full because the servlet ValueVerifier is imported
    // under the same simple name.
    GregorianCalendar[] calendars = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValuesAsDatesHelper(inputs, "DummyParameterName", true, true, Admin.getSystemLongDateFormatAsString(
        getDatabaseInstance(), m_cn), Locale.UK);

    // One calendar comes back per input, in the same order, and is checked against the matching
    // output.
    Assert.assertTrue((inputs.length == calendars.length));

    for (int x = 0; x < calendars.length; x++) {
      GregorianCalendar calendar = calendars[x];
      assertEquals(outputs[x], calendar.getTime().toString());
    }

    // Test invalid date.
    try {
      // An ordinal day such as "23rd" is not among the accepted forms, so parsing fails with
      // ApplicationException.
      com.valdalor.appserver.http.request.ValueVerifier.parseParameterValuesAsDatesHelper(new String[] {"23rd October 2010"}, "DummyParameterName", true, true, Admin
          .getSystemLongDateFormatAsString(getDatabaseInstance(), m_cn), Locale.UK);
      fail("Should throw an ApplicationException as the date should not be able to be parsed.");
    } catch (ApplicationException ae) {
      // This is to be expected.
    }
  }

  public void testParseTime() throws ApplicationException {
    TimeZone timeZone = DateUtils.getUTCSimpleTimeZone();
    // Sets the process-wide application zone to UTC for the first group of checks.
    DateUtils.setApplicationTimeZone(timeZone);
    // The expected results fall on 1 January, which matches the month being read as 1-based:
    // FEBRUARY has the value 1 and gives January. MAY (4) gives April below in the same way.
    GregorianCalendar dateUTC = DateUtils.getNewApplicationGregorianCalendar(2000, GregorianCalendar.FEBRUARY, 1, 0, 0, 0);
    // Covers 12-hour forms with am and pm, 24-hour forms with and without seconds, and a bare
    // hour; "12am" is midnight.
    assertEquals("Sat Jan 01 14:00:00 UTC 2000", DateUtils.parseTime(dateUTC, "2pm", false).getTime().toString());
    assertEquals("Sat Jan 01 22:00:00 UTC 2000", DateUtils.parseTime(dateUTC, "10pm", false).getTime().toString());
    assertEquals("Sat Jan 01 13:23:23 UTC 2000", DateUtils.parseTime(dateUTC, "13:23:23", false).getTime().toString());
    assertEquals("Sat Jan 01 09:11:00 UTC 2000", DateUtils.parseTime(dateUTC, "09:11", false).getTime().toString());
    assertEquals("Sat Jan 01 23:00:00 UTC 2000", DateUtils.parseTime(dateUTC, "23", false).getTime().toString());
    assertEquals("Sat Jan 01 14:30:00 UTC 2000", DateUtils.parseTime(dateUTC, "2:30pm", false).getTime().toString());
    assertEquals("Sat Jan 01 00:00:00 UTC 2000", DateUtils.parseTime(dateUTC, "12am", false).getTime().toString());

    // In January London time equals UTC, so times parsed with the flag set come out unchanged.
    timeZone = TimeZone.getTimeZone("Europe/London");
    DateUtils.setApplicationTimeZone(timeZone);

    // Verify that UTC is conserved i.e. that a time specified now will match the time at which it was parsed and saved.
    GregorianCalendar dateUK = DateUtils.getNewApplicationGregorianCalendar(2000, GregorianCalendar.FEBRUARY, 1, 0, 0, 0);
    assertEquals("Sat Jan 01 14:00:00 UTC 2000", DateUtils.parseTime(dateUK, "2pm", true).getTime().toString());
    assertEquals("Sat Jan 01 22:00:00 UTC 2000", DateUtils.parseTime(dateUK, "10pm", true).getTime().toString());
    assertEquals("Sat Jan 01 13:23:23 UTC 2000", DateUtils.parseTime(dateUK, "13:23:23", true).getTime().toString());
    assertEquals("Sat Jan 01 09:11:00 UTC 2000", DateUtils.parseTime(dateUK, "09:11", true).getTime().toString());
    assertEquals("Sat Jan 01 23:00:00 UTC 2000", DateUtils.parseTime(dateUK, "23", true).getTime().toString());

    timeZone = TimeZone.getTimeZone("Europe/London");
    DateUtils.setApplicationTimeZone(timeZone);

    // Verify that UTC is conserved i.e. that a time specified now will match the time at which it was parsed and saved.
    dateUK = DateUtils.getNewApplicationGregorianCalendar(2000, GregorianCalendar.MAY, 1, 0, 0, 0);
    // In April London is on summer time (UTC+1), so a local "2pm" is stored as 13:00 UTC.
    assertEquals("Sat Apr 01 13:00:00 UTC 2000", DateUtils.parseTime(dateUK, "2pm", true).getTime().toString());
    assertEquals("Sat Apr 01 21:00:00 UTC 2000", DateUtils.parseTime(dateUK, "10pm", true).getTime().toString());
    assertEquals("Sat Apr 01 12:23:23 UTC 2000", DateUtils.parseTime(dateUK, "13:23:23", true).getTime().toString());
    assertEquals("Sat Apr 01 08:11:00 UTC 2000", DateUtils.parseTime(dateUK, "09:11", true).getTime().toString());
    assertEquals("Sat Apr 01 22:00:00 UTC 2000", DateUtils.parseTime(dateUK, "23", true).getTime().toString());

    // An empty string and an unrecognised string both throw ApplicationException.
    try {
      DateUtils.parseTime(dateUK, "", true);
      fail("Should thrown an application exception as there is no time to parse.");
    } catch (ApplicationException ae) {
      // This is the exception that is supposed to be thrown.
    }
    try {
      DateUtils.parseTime(dateUK, "JIBBERISH", true);
      fail("Should thrown an application exception this isn't a vaild time format.");
    } catch (ApplicationException ae) {
      // This is the exception that is supposed to be thrown.
    }
  }

  public void testReplaceNonBreakingSpacesWithASCIISpaces() throws ApplicationException {
    String nullString = null;
    // A null input gives null back rather than throwing.
    assertNull(com.valdalor.appserver.http.request.ValueVerifier.replaceNonBreakingSpacesWithASCIISpaces(nullString));
  }

  /**
   * Arguments are the period name, year, zero-based month and day: (2004, 2, 12) is 12 March 2004,
   * so "lastmonth" spans all of February, including the leap day 29.
   */
  public final void testGetDateRangeControlFromAndToDates() throws ApplicationException {
    assertEquals("2004-02-01 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("lastmonth", 2004, 2, 12).toString());
    assertEquals("2004-02-29 23:59:59.0", ValueVerifier.getToDateForTimePeriod("lastmonth", 2004, 2, 12).toString());
    assertEquals("2004-02-01 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("thismonth", 2004, 1, 29).toString());
    assertEquals("2004-02-29 23:59:59.0", ValueVerifier.getToDateForTimePeriod("thismonth", 2004, 1, 29).toString());
    // Weeks run Sunday to Saturday. 12 January 2004 falls in the week of 11 January, so the
    // previous week is 4 to 10 January.
    assertEquals("2004-01-04 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("lastweek", 2004, 0, 12).toString());
    assertEquals("2004-01-10 23:59:59.0", ValueVerifier.getToDateForTimePeriod("lastweek", 2004, 0, 12).toString());

    assertEquals("2004-01-04 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("thisweek", 2004, 0, 8).toString());
    assertEquals("2004-01-10 23:59:59.0", ValueVerifier.getToDateForTimePeriod("thisweek", 2004, 0, 8).toString());

    // 8 February 2004 is a Sunday and opens its own week; 14 February, a Saturday, falls in the
    // same week, while the Monday 16 February starts from 15 February.
    assertEquals("2004-02-08 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("thisweek", 2004, 1, 8).toString());
    assertEquals("2004-02-14 23:59:59.0", ValueVerifier.getToDateForTimePeriod("thisweek", 2004, 1, 8).toString());

    assertEquals("2004-02-15 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("thisweek", 2004, 1, 16).toString());
    assertEquals("2004-02-21 23:59:59.0", ValueVerifier.getToDateForTimePeriod("thisweek", 2004, 1, 16).toString());

    assertEquals("2004-02-08 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("thisweek", 2004, 1, 14).toString());
    assertEquals("2004-02-14 23:59:59.0", ValueVerifier.getToDateForTimePeriod("thisweek", 2004, 1, 14).toString());
    // From 1 January 2004, "lastyear" is the whole of 2003.
    assertEquals("2003-01-01 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("lastyear", 2004, 0, 1).toString());
    assertEquals("2003-12-31 23:59:59.0", ValueVerifier.getToDateForTimePeriod("lastyear", 2004, 0, 1).toString());
    assertEquals("2004-03-12 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("today", 2004, 2, 12).toString());
    assertEquals("2004-03-12 23:59:59.0", ValueVerifier.getToDateForTimePeriod("today", 2004, 2, 12).toString());
    // "alltime" gives fixed bounds of 2001 to 2009, whatever the given date.
    assertEquals("2001-01-01 00:00:00.0", ValueVerifier.getFromDateForTimePeriod("alltime", 2004, 2, 12).toString());
    assertEquals("2009-12-31 23:59:59.0", ValueVerifier.getToDateForTimePeriod("alltime", 2004, 2, 12).toString());

  }

  /**
   * Only testGetFormatterForTimeUnitMethod uses these; "." is written last, so it is the separator
   * left stored for client 1000.
   */
  private static final String[] DECIMAL_SEPARATORS = new String[] {"~", "."};

  /**
   * Constructor used to run test methods.
   * 
   * @param name String the name of the method to be run.
   */
  public Misc(String name) {
    // JUnit 3 uses the name to choose which test method this instance runs.
    super(name);
  }

  /**
   * Each IF(condition, a, b) becomes CASE WHEN condition THEN a ELSE b END, padded with a space on
   * each side. Both IF calls in one statement are rewritten, and the columns between them are left
   * unchanged.
   */
  public void testConvertMckoiIfStatementToSqlServerStatement() throws SQLException, ApplicationException {
    String input = "SELECT IF(1=0,'wibble','wobble') AS Test, '1' as WIBBLE, IF(A=ddd,'qqq','eee') AS test2";
    String expected = "SELECT  CASE WHEN 1=0 THEN 'wibble' ELSE 'wobble' END  AS Test, '1' as WIBBLE,  CASE WHEN A=ddd THEN 'qqq' ELSE 'eee' END  AS test2";
    String output = DbUtils.convertMckoiIfStatementsToSQLServerCaseStatements(input);
    assertEquals(expected, output);
  }

}

/*
 * Local variables: c-basic-offset: 2 End:
 */
