/*
 * Renders the two milestone total values. The work total is formatted as a work duration. The cost
 * total is formatted as currency, or as a permission-not-granted item when that column is
 * excluded. Any other name, and any null value, falls through to the base formatter. A static
 * helper adds matching schema entries to a DOM schema.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/*
 * Formatter.
 */

class MilestoneUserActivityTotalFormatter extends KeturaSAXFormatterImpl {
  /**
   * These names are taken from MilestoneUserActivityTotal, so the producer and this formatter use
   * identical names.
   */
  public final static String COLNAME_TOTAL_USER_WORK_DONE = MilestoneUserActivityTotal.COLNAME_TOTAL_USER_WORK_DONE;
  public final static String COLNAME_TOTAL_USER_WORK_DONE_COST = MilestoneUserActivityTotal.COLNAME_TOTAL_USER_WORK_DONE_COST;

  /**
   * Membership in this set selects work-duration formatting in formatItem.
   */
  private static final Set<String> EFFORT_COLUMN_NAMES = new HashSet<String>(1, 1f);
  static {
    EFFORT_COLUMN_NAMES.add(COLNAME_TOTAL_USER_WORK_DONE);
  }

  /**
   * Membership in this set selects currency formatting, subject to the permission check.
   */
  private static final Set<String> CURRENCY_COLUMN_NAMES = new HashSet<String>(1, 1f);
  static {
    CURRENCY_COLUMN_NAMES.add(COLNAME_TOTAL_USER_WORK_DONE_COST);
  }

  /**
   * The exclusion list passed here decides whether the cost column is shown.
   */
  public MilestoneUserActivityTotalFormatter(final IDatabase db,
                                     final Connection conn,
                                     final Locale userPreferredLocale,
                                     final String[] asColumnsToBeExcluded) throws SQLException, ApplicationException {
    super(db, conn, userPreferredLocale, asColumnsToBeExcluded);
  } // MilestoneUserActivityTotalFormatter().

  /**
   * Name matching against the sets is case-sensitive. A null value skips both special branches and
   * goes to the base formatter.
   */
  public void formatItem(final ContentHandler contentHandler,
                         final int iRecordIndex,
                         final String sItemName,
                         final Object oItemValue)
          throws NumberFormatException,
                 SAXException,
                 SQLException,
                 ApplicationException {
    if (EFFORT_COLUMN_NAMES.contains(sItemName) && oItemValue != null)
      formatWorkItem(contentHandler, sItemName, ((Number) oItemValue).longValue());
    else if (CURRENCY_COLUMN_NAMES.contains(sItemName) && oItemValue != null) {
      // This is checked only when assertions are enabled; otherwise a non-Number value fails at
      // the cast below.
      assert oItemValue instanceof Number;

      // An excluded cost column still produces an item, written by formatItemPermissionNotGranted.
      if (shouldColumnBeOutput(sItemName))
        formatCurrencyItem(contentHandler, sItemName, (Number) oItemValue);
      else
        formatItemPermissionNotGranted(contentHandler, sItemName);
    } else
      super.formatItem(contentHandler, iRecordIndex, sItemName, oItemValue);
  } // formatItem().

  /**
   * Adds a wrapper schema element under the given one and declares both total columns in it, each
   * with width 32.
   */
  static final Element insertSchemaElement(final Element schemaElement) {
    Element wrapperElement = XMLAddData.addSchemaElement(schemaElement);
    XMLAddData.addSchemaItem(wrapperElement, MilestoneUserActivityTotalFormatter.COLNAME_TOTAL_USER_WORK_DONE, 32);
    // Schema item for TotalUserWorkDoneCost.
    XMLAddData.addSchemaItem(wrapperElement, MilestoneUserActivityTotalFormatter.COLNAME_TOTAL_USER_WORK_DONE_COST, 32);

    // Returns the element passed in, not the new wrapper.
    return schemaElement;
  }
} // MilestoneUserActivityTotalFormatter.
