/*
 * Writes user recordset columns as SAX output and adjusts two of them before handing them to the
 * base formatter. The work journal lock date is moved back one calendar day. The hourly cost
 * integer is scaled and formatted as text, or replaced by a permission-not-granted item when the
 * column is not to be output. All other columns pass to the base formatter unchanged. The hourly
 * cost number format is built once in the constructor from the cached global properties and reused
 * for every item.
 */
package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Formatter for user output.
 */

public class UserFormatter extends KeturaSAXFormatterImpl {
  /**
   * Number format for the scaled hourly cost, fixed at construction from the global properties.
   */
  final DecimalFormat m_dfHourlyCostFormatter;
  
  public UserFormatter(IDatabase database, Connection connection, Locale locale, String excludedColumns[]) throws SQLException, ApplicationException {
    super(database, connection, locale, excludedColumns);
    m_dfHourlyCostFormatter = XMLGeneratorUtils.getHourlyCostFormatter(GlobalProperty.getGlobalPropertiesCached(database, connection));    
  }


  /**
   * Shows the work journal lock date one day earlier and the hourly cost (stored in hundredths) as a formatted amount.
   */
  public void formatItem(ContentHandler ch, int index, String columnName, Object objValue) throws SQLException, ApplicationException, SAXException{
      if (columnName.equalsIgnoreCase("WorkJournalLockDate")) {
          // The value is cast straight to Timestamp, so this column must hold one.
          GregorianCalendar gcTimestamp = DateUtils.getNewUTCGregorianCalendar((Timestamp) objValue);
          // Subtracting through the calendar rolls over month and year boundaries, e.g. 1 March
          // becomes 28 or 29 February.
          gcTimestamp.add(Calendar.DAY_OF_MONTH, -1);
          super.formatDate(ch, columnName, new Timestamp(gcTimestamp.getTimeInMillis()));
      }else if (columnName.equalsIgnoreCase("HourlyCost")) {
          // The output check applies only to this column here; when it fails, a placeholder item
          // is written instead of the value.
          if (shouldColumnBeOutput("HourlyCost")) {
              double value = ((Integer)objValue).doubleValue();
              // Divides the stored integer by the precision constant, e.g. with a precision of 100
              // a stored 2550 becomes 25.5 before formatting.
              value = value/Constants.HOURLY_COST_PRECISION;
              super.formatItem(ch, index, columnName, m_dfHourlyCostFormatter.format(value));
          } else {
              formatItemPermissionNotGranted(ch, "HourlyCost");
          }
      }else{
          super.formatItem(ch, index, columnName, objValue);
      }
  }






}
