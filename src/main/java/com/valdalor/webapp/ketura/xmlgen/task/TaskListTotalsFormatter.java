package com.valdalor.webapp.ketura.xmlgen.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class is responsible for formatting the data returned by the TaskListTotals query thus producing XML like that
 * described in <b>XMLXSDTaskListTotals.xsd</b>.
 */
public class TaskListTotalsFormatter extends KeturaSAXFormatterImpl
{
  /**
   * Constructor.
   * 
   * @param database The database api to format in the context of.
   * @param conn The connection to format in the context of.
   * @param locale The locale in which the formatting should be performed.
   */
  public TaskListTotalsFormatter(IDatabase database, Connection conn, Locale locale) throws SQLException, ApplicationException
  {
    super(database, conn, locale);
  }

  /**
   * Format and output the data in a specific order.
   */
  @Override
  public void formatItems(ContentHandler contentHandler, String asItemNames[], Object aobjItemValues[]) throws SQLException, SAXException,
      ApplicationException
  {
    // These stay null until the matching column is seen. All three columns must be present, or the
    // unboxing after the loop throws NullPointerException.
    Long lTotalWorkPlanned = null, lTotalWorkDone = null, lTotalWorkRemaining = null;
    if (asItemNames.length != aobjItemValues.length)
      throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");

    for (int idx = 0; idx < asItemNames.length; idx++)
    {
      // Each column is written first, then its value is kept for the derived items.
      formatItem(contentHandler, idx + 1, asItemNames[idx], aobjItemValues[idx]);

      // Names are matched to the SQL aliases without regard to case.
      if (asItemNames[idx].equalsIgnoreCase("TotalWorkPlanned"))
      {
        lTotalWorkPlanned = Utils.getNumber(aobjItemValues[idx]).longValue();
      }
      if (asItemNames[idx].equalsIgnoreCase("TotalWorkDone"))
      {
        lTotalWorkDone = Utils.getNumber(aobjItemValues[idx]).longValue();
      }
      if (asItemNames[idx].equalsIgnoreCase("TotalWorkRemaining"))
      {
        lTotalWorkRemaining = Utils.getNumber(aobjItemValues[idx]).longValue();
      }
    }

    // Add work variance items
    XMLSAXAddData.addDataItem(contentHandler, "TotalWorkVariance", XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties,
        m_iWorkEffortDisplayUnits, (lTotalWorkDone.longValue() + lTotalWorkRemaining.longValue() - lTotalWorkPlanned.longValue())));
    // For example, planned 10, done 6 and remaining 6 give a variance of 2. Percent complete is
    // taken from done over done plus remaining, and is left out when that sum is 0.
    XMLSAXAddData.addDataItem(contentHandler, "WorkVarianceUnits", m_sWorkEffortDisplayUnits);

    // Add percent complete
    if ((lTotalWorkRemaining.longValue() + lTotalWorkDone.longValue()) != 0L)
      XMLSAXAddData.addDataItem(contentHandler, "TotalPercentComplete", String.valueOf(XMLGeneratorUtils.roundedPercentage(lTotalWorkDone
          .longValue(), lTotalWorkRemaining.longValue() + lTotalWorkDone.longValue())));
  }

  /**
   * @see com.valdalor.webapp.ketura.xmlgen.IKeturaSAXFormatter#formatItem(org.xml.sax.ContentHandler, String, Object)
   */
  @Override
  public void formatItem(ContentHandler contentHandler, int iColumnIndex, String sItemName, Object oItemValue) throws SQLException,
      ApplicationException, SAXException
  {
    // Work columns are converted to long and written through formatWorkItem. iColumnIndex is used
    // only for the other columns.
    if (sItemName.equalsIgnoreCase("TotalWorkBaseline") || sItemName.equalsIgnoreCase("TotalWorkPlanned") || sItemName.equalsIgnoreCase("TotalWorkDone") || sItemName.equalsIgnoreCase("TotalWorkRemaining"))
    {
      formatWorkItem(contentHandler, sItemName, Utils.getNumber(oItemValue).longValue());
    }
    else
    {
      super.formatItem(contentHandler, iColumnIndex, sItemName, oItemValue);
    }
  }
}
