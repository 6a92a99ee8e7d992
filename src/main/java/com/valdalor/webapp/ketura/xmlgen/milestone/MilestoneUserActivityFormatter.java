/*
 * Formats each per-user activity row and appends a UserWorkDoneCost item computed from the row's
 * summed work and the user's hourly cost. The UserWorkDone value is rendered as a work duration,
 * not as a raw number. When the exclusion list passed to the constructor contains the cost column,
 * the cost item is still emitted, but it carries a "NO_PERMISSION" marker instead of an amount.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/*
 * Formatter.
 */

class MilestoneUserActivityFormatter extends KeturaSAXFormatterImpl {
  /**
   * These names are taken from MilestoneUserActivity, so the SQL aliases and the names looked up
   * here cannot drift apart.
   */
  public static final String COLNAME_USER_ID = MilestoneUserActivity.COLNAME_USER_ID;
  public static final String COLNAME_USER_NAME = MilestoneUserActivity.COLNAME_USER_NAME;
  public static final String COLNAME_FIRST_NAME = MilestoneUserActivity.COLNAME_FIRST_NAME;
  public static final String COLNAME_LAST_NAME = MilestoneUserActivity.COLNAME_LAST_NAME;
  public static final String COLNAME_USER_WORK_DONE = MilestoneUserActivity.COLNAME_USER_WORK_DONE;
  /**
   * No SQL column carries this name; its value is computed in formatItems.
   */
  public static final String COLNAME_USER_WORK_DONE_COST = "UserWorkDoneCost";

  private static final Set<String> EFFORT_COLUMN_NAMES = new HashSet<String>(1, 1f);
  static {
    EFFORT_COLUMN_NAMES.add(COLNAME_USER_WORK_DONE);
  }

  /**
   * The excluded columns passed here are what shouldColumnBeOutput checks later.
   */
  public MilestoneUserActivityFormatter(final IDatabase db,
                                final Connection conn,
                                final Locale userPreferredLocale,
                                final String[] asColumnsToBeExcluded) throws SQLException, ApplicationException {
    super(db, conn, userPreferredLocale, asColumnsToBeExcluded);
  } // MilestoneUserActivityFormatter().

  /**
   * Runs once per record.
   */
  public void formatItems(final org.xml.sax.ContentHandler contentHandler,
                          final String[] items, final Object[] oItemValues)
          throws SQLException, ApplicationException, SAXException {
    // The base class writes the row's own items first, so the cost item always follows them.
    super.formatItems(contentHandler, items, oItemValues);

    // Retrieve UserWorkDone and UserHourlyCost values from array.
    final Number userWorkDone = com.valdalor.webapp.ketura.api.Utils.getNumber(oItemValues[indexFromItemName(COLNAME_USER_WORK_DONE, items)]);
    // The cast requires the driver to return HourlyCost as an Integer; any other numeric type
    // throws ClassCastException. A null work total or rate counts as 0, so the cost is then
    // computed from 0.
    final Integer userHourlyCost = (Integer) oItemValues[indexFromItemName(MilestoneUserActivity.COLNAME_USER_HOURLY_COST, items)];

    // Output UserWorkDoneCost column value.
    addWorkDoneCostColumn(
            contentHandler,
            XMLGeneratorUtils.calculateCurrencyRoundedCost(userWorkDone == null ? 0 : userWorkDone.longValue(),
                    userHourlyCost == null ? 0 : userHourlyCost.intValue(),
                    shouldCurrencyValuesBeOutputToTwoDecimalPlaces()));
  } // formatItems().

  /**
   * The element is always written. Only its content depends on permission: a currency amount, or
   * the "NO_PERMISSION" text.
   */
  private void addWorkDoneCostColumn(final org.xml.sax.ContentHandler contentHandler,
                                     final double dCost)
          throws SQLException, ApplicationException, SAXException {
    if (shouldColumnBeOutput(COLNAME_USER_WORK_DONE_COST))
      formatCurrencyItem(contentHandler, COLNAME_USER_WORK_DONE_COST, dCost);
    else
      XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_DONE_COST, "NO_PERMISSION");
  }

  /**
   * The name comparison ignores case, so an alias returned in a different case still matches. The
   * SQL's IS NOT NULL filter keeps this value present, and longValue truncates any fractional sum.
   */
  public void formatItem(final ContentHandler contentHandler,
                         final int iRecordIndex,
                         final String sItemName,
                         final Object oItemValue)
          throws NumberFormatException, SAXException, SQLException, ApplicationException {
    if (sItemName.toLowerCase().equals(MilestoneUserActivityFormatter.COLNAME_USER_WORK_DONE.toLowerCase()))
      formatWorkItem(contentHandler, sItemName, com.valdalor.webapp.ketura.api.Utils.getNumber(oItemValue).longValue());
    else
      super.formatItem(contentHandler, iRecordIndex, sItemName, oItemValue);
  } // formatItem().
} // class MilestoneUserActivityFormatter.
