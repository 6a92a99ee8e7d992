/*
 * Publishes application-wide settings and the current date as a flat series of named SAX data
 * items, with no permission check. generateSAX reads the cached global properties once and uses
 * them for the currency, the display units, the date formats and the day abbreviation. A single
 * calendar holding today's date is changed in place, first to the start and then to the end of the
 * month, so the date items must be emitted in their current order. The private helper adds the
 * schedule-cache update time, and the host operating system selects the support product id.
 */
package com.valdalor.webapp.ketura.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.servlet.svg.GanttChartSVGRenderer;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class Application implements IXMLSAXRecordGenerator {

	/**
   * This method should return PermissionBase[] containing names of permissions and their requested access
   * which the current user should have in order to execute the XMLGenerator.
   */
  public PermissionBase[] getRequiredPermissions(ServletContext sc, HttpServletRequest request, KtDataItem customData) {
    // Any caller may run this generator; no permission is requested.
    return NO_PERMISSION_REQUIRED;
  }

  /**
   * <code>generateSAX()</code> should generate the entire SAX output.
   */
  public void generateSAX(IDatabase db, Connection cn, KtDataItem customData, ContentHandler ch,
                          ServletContext sc, HttpServletRequest request, HttpServletResponse response, boolean schemaOnly) throws
    SQLException, ApplicationException, SAXException {

    // A schema-only request emits no items at all.
    if (schemaOnly) {

      return;
    }

    // One map lookup serves every item below; the schedule-cache helper fetches the map again for
    // itself.
    Map<String, String> globalPropertiesCached = GlobalProperty.getGlobalPropertiesCached(db, cn);

    XMLSAXAddData.addDataItem(ch, "Title", Utils.getApplicationTitle(sc, request, globalPropertiesCached));
    // A missing key yields null from Map.get, which is passed on as the item value.
    XMLSAXAddData.addDataItem(ch, "Currency", globalPropertiesCached.get("Currency"));

    // Units in which work effort is displayed
    XMLSAXAddData.addDataItem(ch, "WorkEffortDisplayUnits", XMLGeneratorUtils.timeUnitsString(globalPropertiesCached,
        Integer.parseInt((globalPropertiesCached.get("WorkEffortDisplayUnits")))));

    // Chart sizing constants are sent as text so the client can size the Gantt chart to match the
    // renderer.
    XMLSAXAddData.addDataItem(ch, "GanttChartFixedCy", String.valueOf(GanttChartSVGRenderer.getChartFixedCy()));
    XMLSAXAddData.addDataItem(ch, "GanttChartPerBarCy",String.valueOf(GanttChartSVGRenderer.getChartPerBarCy()) );

    // The same calendar is later moved to the first and last day of the month, so every item that
    // needs today's date must be added before those changes.
    final GregorianCalendar currentDate = DateUtils.getNewApplicationGregorianCalendar();

    XMLSAXAddData.addDataItem(ch, "CurrentDateYear", String.valueOf(currentDate.get(Calendar.YEAR)));
    // Calendar.MONTH is zero-based, so March gives 2 and "3" is emitted.
    XMLSAXAddData.addDataItem(ch, "CurrentDateMonth", String.valueOf(currentDate.get(Calendar.MONTH) + 1));
    XMLSAXAddData.addDataItem(ch, "CurrentDateDay", String.valueOf(currentDate.get(Calendar.DAY_OF_MONTH)));
    
    // This is the length of the current month in its own year, e.g. 29 for February 2024 and 28
    // for February 2023.
    XMLSAXAddData.addDataItem(ch, "CountDaysInCurrentMonth", Integer.toString(currentDate.getActualMaximum(Calendar.DAY_OF_MONTH)));

    // The system long date format.
    XMLSAXAddData.addDataItem(ch, "LongDateFormat",
			Admin.getSystemLongDateFormatAsString(globalPropertiesCached.get("LongDateFormat"),
						  globalPropertiesCached.get("DateFormatSeparator")));

    // The locale from the request only affects the text of the long-format dates below, not the
    // pattern taken from the global properties.
    final Locale locale = Localization.getPreferredSupportedLocaleFromRequest(sc, request);
    XMLSAXAddData.addDataItem(ch, "CurrentDateInLongDateFormat",
      Admin.getSystemLongDateFormat(globalPropertiesCached.get("LongDateFormat"), globalPropertiesCached.get("DateFormatSeparator"), locale).format(currentDate.getTime()));

    // With the 17th as today, the calendar now holds the 1st of the same month.
    currentDate.set(Calendar.DAY_OF_MONTH, 1);

    XMLSAXAddData.addDataItem(ch, "FirstDayOfCurrentMonthInLongDateFormat",
      Admin.getSystemLongDateFormat(globalPropertiesCached.get("LongDateFormat"), globalPropertiesCached.get("DateFormatSeparator"), locale).format(currentDate.getTime()));

    // The month is unchanged by the previous step, so for April this sets the day to 30.
    currentDate.set(Calendar.DAY_OF_MONTH, currentDate.getActualMaximum(Calendar.DAY_OF_MONTH));

    XMLSAXAddData.addDataItem(ch, "LastDayOfCurrentMonthInLongDateFormat",
      Admin.getSystemLongDateFormat(globalPropertiesCached.get("LongDateFormat"), globalPropertiesCached.get("DateFormatSeparator"), locale).format(currentDate.getTime()));

    // ServletContext returns null when this init parameter is not configured.
    XMLSAXAddData.addDataItem(ch, "DatabaseSchemaVersion", sc.getInitParameter("DatabaseSchemaVersion"));
    XMLSAXAddData.addDataItem(ch, "DayAbbreviation", globalPropertiesCached.get("DayAbbreviation"));

    // Needs a non-null database and connection, otherwise it throws NullPointerException.
    this.addScheduleCachesLastUpdatedAsTime(db, cn, ch);

    // The support product id depends on the host operating system.
    if (Utils.isRunningMacOSX()) {
      
      XMLSAXAddData.addDataItem(ch, "SupportProductId", "MacKetura");
    }
    else if (Utils.isRunningWindows()) {
    
      XMLSAXAddData.addDataItem(ch, "SupportProductId", "WinKetura");
    }
    else {
      
      XMLSAXAddData.addDataItem(ch, "SupportProductId", "OtherKetura");
    }
  }

  /**
   * Adds ScheduleCachesLastUpdatedTime, formatted with the TimeFormat global property, or an empty
   * string when no update time is recorded. It throws NullPointerException when db, cn or ch is
   * null.
   */
  private void addScheduleCachesLastUpdatedAsTime(IDatabase db, Connection cn, ContentHandler ch) throws SAXException, SQLException,
    ApplicationException {

    if (db != null && cn != null) {

      // We check that the ContentHandler object is valid.
      if (ch == null) throw new NullPointerException("ch must not be null");

      final Timestamp lastUpdateTimeForScheduleCaches = ProjectPlan.getLastUpdateTimeForScheduleCaches();

      if (lastUpdateTimeForScheduleCaches != null) {

        final Map<String, String> globalPropertiesCached = GlobalProperty.getGlobalPropertiesCached(db, cn);

        final SimpleDateFormat sdf = DateUtils.getApplicationSimpleDateFormat(globalPropertiesCached.get("TimeFormat"));

        XMLSAXAddData.addDataItem(ch, "ScheduleCachesLastUpdatedTime", sdf.format(lastUpdateTimeForScheduleCaches));
      }
      else {

        // An empty value is still emitted so the item is always present in the output.
        XMLSAXAddData.addDataItem(ch, "ScheduleCachesLastUpdatedTime", "");
      }
    }
    else
      throw new NullPointerException("db and/or cn must not be null");
  }
}
