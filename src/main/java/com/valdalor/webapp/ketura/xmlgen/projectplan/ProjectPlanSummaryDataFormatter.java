/*
 * Formats project plan summary values by column name. Effort columns go to work formatting;
 * currency columns go to currency formatting, or to a NO_PERMISSION item when omitted; every other
 * column goes to the base formatter. The duration and percentage not-applicable markers become
 * null before reaching the base formatter. formatItems always takes the base path that also
 * handles actual-or-scheduled dates.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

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

public class ProjectPlanSummaryDataFormatter extends KeturaSAXFormatterImpl
{
  /**
   * Names must match exactly, including case; a column missing from this set falls through to the
   * base formatter's generic handling, and the set grows past its initial capacity as the names
   * are added.
   */
  private static final Set<String> EFFORT_COLUMN_NAMES = new HashSet<String>(6, 1.0f);

  static
  {
    EFFORT_COLUMN_NAMES.add("WorkBaseline");
    EFFORT_COLUMN_NAMES.add("WorkPlanned");
    EFFORT_COLUMN_NAMES.add("WorkDone");
    EFFORT_COLUMN_NAMES.add("WorkRemaining");
    EFFORT_COLUMN_NAMES.add("WorkTotal");
    EFFORT_COLUMN_NAMES.add("WorkTotalToWorkPlannedVariance");
    EFFORT_COLUMN_NAMES.add("WorkTotalToWorkBaselineVariance");
    EFFORT_COLUMN_NAMES.add("PlannedWorkRemaining");
    EFFORT_COLUMN_NAMES.add("PlannedWorkTotal");
    EFFORT_COLUMN_NAMES.add("BaselineWorkRemaining");
    EFFORT_COLUMN_NAMES.add("BaselineWorkTotal");
    EFFORT_COLUMN_NAMES.add("WorkPlannedToWorkBaselineVariance");
    EFFORT_COLUMN_NAMES.add("BaselineWorkDone");
  }

  /**
   * Each name is an effort column name with Cost appended, apart from the variance names, which
   * carry Cost on both sides.
   */
  private static final Set<String> CURRENCY_COLUMN_NAMES = new HashSet<String>(6, 1.0f);

  static
  {
    CURRENCY_COLUMN_NAMES.add("WorkBaselineCost");
    CURRENCY_COLUMN_NAMES.add("WorkPlannedCost");
    CURRENCY_COLUMN_NAMES.add("WorkDoneCost");
    CURRENCY_COLUMN_NAMES.add("WorkRemainingCost");
    CURRENCY_COLUMN_NAMES.add("WorkTotalCost");
    CURRENCY_COLUMN_NAMES.add("WorkTotalCostToWorkPlannedCostVariance");
    CURRENCY_COLUMN_NAMES.add("WorkTotalCostToWorkBaselineCostVariance");
    CURRENCY_COLUMN_NAMES.add("PlannedWorkRemainingCost");
    CURRENCY_COLUMN_NAMES.add("PlannedWorkTotalCost");
    CURRENCY_COLUMN_NAMES.add("BaselineWorkRemainingCost");
    CURRENCY_COLUMN_NAMES.add("BaselineWorkTotalCost");
    CURRENCY_COLUMN_NAMES.add("WorkPlannedCostToWorkBaselineCostVariance");
    CURRENCY_COLUMN_NAMES.add("BaselineWorkDoneCost");
  }

  public ProjectPlanSummaryDataFormatter(IDatabase db, Connection conn, Locale locale, String[] columnNamesToBeOmitted)
                                  throws SQLException, ApplicationException
  {
    super(db, conn, locale, columnNamesToBeOmitted);
  } // End of constructor

  /*
   * @see com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl#formatItem(org.xml.sax.ContentHandler, int, java.lang.String, java.lang.Object)
   */
  @Override
  public void formatItem(ContentHandler contentHandler, int iColumnIndex, String sColumnName, Object oValue) throws NumberFormatException, SAXException, SQLException, ApplicationException
  {
    // The markers are matched by reference, so only those exact objects count as not applicable;
    // an equal but different object is formatted as usual.
    if (oValue != XMLGeneratorUtils.DURATION_NOT_APPLICABLE &&
        oValue != XMLGeneratorUtils.PERCENTAGE_NOT_APPLICABLE)
    {

      // A null value skips both sets and reaches the base formatter unchanged.
      if (EFFORT_COLUMN_NAMES.contains(sColumnName) && oValue != null)
      {
        // longValue drops any fractional part of the converted number.
        formatWorkItem(contentHandler, sColumnName, Utils.getNumber(oValue).longValue());

      }
      else
      if (CURRENCY_COLUMN_NAMES.contains(sColumnName) && oValue != null)
      {
        assert oValue instanceof Number;

        if (shouldColumnBeOutput(sColumnName))
        {
          formatCurrencyItem(contentHandler, sColumnName, Utils.getNumber(oValue));
        }
        else
        {
          // The literal NO_PERMISSION text is written as the item's data in place of the amount.
          XMLSAXAddData.addDataItem(contentHandler, sColumnName, "NO_PERMISSION");
        }
      }
      else
      {
        super.formatItem(contentHandler, iColumnIndex, sColumnName, oValue);
      }
    }
    else
    {
      // Passing null lets the base formatter render a not-applicable duration or percentage in the
      // same way as a missing value.
      super.formatItem(contentHandler, iColumnIndex, sColumnName, null);
    }
  }

  /*
   * @see com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl#formatItems(org.xml.sax.ContentHandler, java.lang.String[], java.lang.Object[])
   */
  @Override
  public void formatItems(ContentHandler contentHandler, String[] aColumnNames, Object[] aValues) throws SQLException,
      ApplicationException, SAXException
  {
    // Every batch of items goes through the date-aware path, so any actual-or-scheduled date
    // columns in the batch are handled there.
    formatItemsIncludingActualOrScheduledDates(contentHandler, aColumnNames, aValues);
  }
}
