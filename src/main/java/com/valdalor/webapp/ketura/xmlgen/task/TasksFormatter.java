package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class is responsible for formatting the data returned by any database query thus producing XML like that
 * described in <b>XMLXSDTasks.xsd</b>.
 */
public class TasksFormatter extends KeturaSAXFormatterImpl
{
  /**
   * Constructor.
   * 
   * @param database The database api to format in the context of.
   * @param conn The connection to format in the context of.
   * @param locale The locale in which the formatting should be performed.
   */
  public TasksFormatter(IDatabase database, Connection conn, Locale locale) throws SQLException, ApplicationException
  {
    super(database, conn, locale);
  }

  /**
   * Format and output the data in a specific order.
   */
  @Override
  public void formatItems(ContentHandler contentHandler, String asItemNames[], Object aobjItemValues[]) throws SAXException, SQLException,
      ApplicationException
  {
    // These default to 0 so a missing or null work column counts as no work, unlike the totals
    // formatter, which needs every column present.
    long lWorkPlanned = 0L, lWorkDone = 0L, lWorkRemaining = 0L;

    // These stay null when the column is absent. A null DateForOrdering skips the
    // today-or-tomorrow check and makes both must-by flags false.
    Timestamp tsDateForOrdering = null, tsMustStartByDate = null, tsMustEndByDate = null;
    if (asItemNames.length != aobjItemValues.length)
      throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");

    // Get the WorkPlanned, WorkDone and WorkRemaining values
    for (int idx = 0; idx < asItemNames.length; idx++)
    {
      // A null value counts as 0 here but is still passed unchanged to formatItem.
      if (asItemNames[idx].equalsIgnoreCase("WorkPlanned"))
        lWorkPlanned = (null != aobjItemValues[idx]) ? ((Number) aobjItemValues[idx]).longValue() : 0L;
      if (asItemNames[idx].equalsIgnoreCase("WorkDone"))
        lWorkDone = (null != aobjItemValues[idx]) ? ((Number) aobjItemValues[idx]).longValue() : 0L;
      if (asItemNames[idx].equalsIgnoreCase("WorkRemaining"))
        lWorkRemaining = (null != aobjItemValues[idx]) ? ((Number) aobjItemValues[idx]).longValue() : 0L;

      // Get the DateForOrdering so we can later compare with the MustStartByDate and MustEndByDate
      if (asItemNames[idx].equalsIgnoreCase("DateForOrdering"))
        tsDateForOrdering = (Timestamp) aobjItemValues[idx];

      // Get the MustStartByDate so we can later compare with the DateForOrdering
      if (asItemNames[idx].equalsIgnoreCase("MustStartByDate"))
        tsMustStartByDate = (Timestamp) aobjItemValues[idx];

      // Get the MustEndByDate so we can later compare with the DateForOrdering
      if (asItemNames[idx].equalsIgnoreCase("MustEndByDate"))
        tsMustEndByDate = (Timestamp) aobjItemValues[idx];

      // Every column is written in query order, whatever was captured above.
      formatItem(contentHandler, idx + 1, asItemNames[idx], aobjItemValues[idx]);
    }

    if (null != tsDateForOrdering)
    {
      // Work out if the difference between now and then is zero or one day
      long lDayDifference = Scheduler.dateDifferenceInModifiedJulianDays(new Timestamp(new Date().getTime()), tsDateForOrdering);
      // Only a difference of 0 or 1 days qualifies. The item is written only when true and never
      // as false.
      if (lDayDifference == 0 || lDayDifference == 1)
        XMLSAXAddData.addDataItem(contentHandler, "ScheduledForDateIsTodayOrTomorrow", Boolean.toString(true));
    }

    // Work out important effort values

    // WorkVariance is the work done plus the work remaining minus the work planned. Add PercentComplete if work done
    // plus work remaining != 0
    XMLSAXAddData.addDataItem(contentHandler, "WorkVariance", XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties,
        m_iWorkEffortDisplayUnits, (lWorkDone + lWorkRemaining - lWorkPlanned)));
    XMLSAXAddData.addDataItem(contentHandler, "WorkVarianceUnits", m_sWorkEffortDisplayUnits);

    // This is left out when done plus remaining, the denominator, is 0. For example, done 3 and
    // remaining 1 give 3 of 4.
    if ((lWorkRemaining + lWorkDone) != 0)
      XMLSAXAddData.addDataItem(contentHandler, "PercentComplete", String.valueOf(XMLGeneratorUtils.roundedPercentage(lWorkDone,
          lWorkRemaining + lWorkDone)));

    // Include whether this task is a must start by or must end by date
    boolean bMustStartByDate = (null != tsMustStartByDate && tsMustStartByDate.equals(tsDateForOrdering));
    // Must-start wins: when both dates equal DateForOrdering, only IsMustStartByDate is true.
    // Timestamp.equals compares down to nanoseconds.
    XMLSAXAddData.addDataItem(contentHandler, "IsMustStartByDate", Boolean.toString(bMustStartByDate));
    XMLSAXAddData.addDataItem(contentHandler, "IsMustEndByDate", Boolean
        .toString((!bMustStartByDate) && (null != tsMustEndByDate) && tsMustEndByDate.equals(tsDateForOrdering)));
  }

  /**
   * @see com.valdalor.webapp.ketura.xmlgen.IKeturaSAXFormatter#formatItem(org.xml.sax.ContentHandler, String, Object)
   */
  @Override
  public void formatItem(ContentHandler contentHandler, int iColumnIndex, String sItemName, Object oItemValue) throws SQLException,
      ApplicationException, SAXException
  {
    if (sItemName.equalsIgnoreCase("WorkBaseline") || sItemName.equalsIgnoreCase("WorkPlanned") || sItemName.equalsIgnoreCase("WorkDone") || sItemName.equalsIgnoreCase("WorkRemaining"))
    {
      // Each work column yields three items: the raw value with a Seconds suffix, the formatted
      // value (both null when the value is null) and the units.
      XMLSAXAddData.addDataItem(contentHandler, sItemName + "Seconds", (null == oItemValue) ? null : String.valueOf(oItemValue));
      XMLSAXAddData.addDataItem(contentHandler, sItemName, (null == oItemValue) ? null
          : XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,
              ((Number) oItemValue).longValue()));
      XMLSAXAddData.addDataItem(contentHandler, sItemName + "Units", m_sWorkEffortDisplayUnits);
    }
    else
    {
      super.formatItem(contentHandler, iColumnIndex, sItemName, oItemValue);
    }
  }

}
