/*
 * Turns the single totals row into XML items: the three work totals in the configured display
 * units, each followed by a Units item, then a schedule variance, its percentage of planned work
 * and, when tasks exist, a completion percentage. formatItems checks for null totals before
 * writing anything, reads values by column name while passing every column to formatItem, and only
 * then appends the derived items. Time unit, display unit and system property values come from
 * fields inherited from KeturaFormatterImpl.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

public class IssueListForComponentTotalsFormatter extends KeturaFormatterImpl
  {
    public IssueListForComponentTotalsFormatter(IDatabase db, Connection dbc, Locale locPreferredSupportedLocale)
        throws SQLException, ApplicationException
    {
      super(db, dbc, locPreferredSupportedLocale);
    }

    public void formatItems(Element parent, String[] asItemNames, Object[] aobjItemValues)
        throws SQLException, ApplicationException
    {

      long iPlannedWorkTotal = 0L;
      long iWorkDoneTotal = 0L;
      long iWorkRemainingTotal = 0L;
      // taskCount comes from ComponentHasTasks and gates PercentageCompleteTotal: at zero no
      // completion item is written. With done 60 and remaining 20 the percentage is taken of 60
      // out of 80. Remaining 0 writes 100 directly, which also avoids dividing by zero when done
      // is 0 as well.
      int taskCount = 0;

      // The two arrays are parallel: the name at index i labels the value at index i.
      if (asItemNames.length != aobjItemValues.length)
        throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");

      // This pass runs before any item is written, so a null total leaves the parent with no
      // partial output and keeps the Number casts in the second loop from failing on null.
      for (int i = 0; i < asItemNames.length; i++)
      {
          //nothing is output when any of the work totals is null
          if( (asItemNames[i].equalsIgnoreCase("PlannedWorkTotal") && aobjItemValues[i] == null) ||
              (asItemNames[i].equalsIgnoreCase("WorkDoneTotal") && aobjItemValues[i] == null) ||
              (asItemNames[i].equalsIgnoreCase("WorkRemainingTotal") && aobjItemValues[i] == null) )
          {
              return;
          }

      }

      for (int i = 0; i < asItemNames.length; i++)
      {
        if (asItemNames[i].equalsIgnoreCase("PlannedWorkTotal"))
          iPlannedWorkTotal = ((Number)aobjItemValues[i]).longValue();
        if (asItemNames[i].equalsIgnoreCase("WorkDoneTotal"))
          iWorkDoneTotal = ((Number)aobjItemValues[i]).longValue();
        //this value is total work remaining
        if (asItemNames[i].equalsIgnoreCase("WorkRemainingTotal"))
          iWorkRemainingTotal = ((Number)aobjItemValues[i]).longValue();
        if( asItemNames[i].equalsIgnoreCase("ComponentHasTasks"))
          taskCount = Utils.getNumber(aobjItemValues[i]).intValue();

        // Every column, ComponentHasTasks included, is written through formatItem, which receives
        // a one-based index.
        formatItem(parent, i+1, asItemNames[i], aobjItemValues[i]);
      }
      // Variance is total estimated work minus planned work: planned 100, done 60 and remaining 50
      // give (60 + 50) - 100 = 10, positive when the work has grown beyond the plan.
      long schedVariance = (iWorkDoneTotal + iWorkRemainingTotal) - iPlannedWorkTotal;

      XMLAddData.addDataItem(parent, "TotalWorkPlannedVariance",
          XMLGeneratorUtils.formatWorkValue(
              m_dfTimeUnit, m_mapOfSystemProperties,
              m_iWorkEffortDisplayUnits, schedVariance));
      XMLAddData.addDataItem(parent, "TotalWorkPlannedVarianceUnits",
              m_sWorkEffortDisplayUnits);

      //variance from planned work as a percentage
      if(iPlannedWorkTotal != 0)
      {
          // Only reached when planned work is non-zero, so roundedPercentage never gets a zero
          // divisor; the example above passes 10 and 100.
          XMLAddData.addDataItem(parent, "TotalWorkPlannedVariancePercentage",
                String.valueOf(XMLGeneratorUtils.roundedPercentage(schedVariance,iPlannedWorkTotal)));
      }
      else //if planned work = 0 then percent variance is 0
      {
              XMLAddData.addDataItem(parent, "TotalWorkPlannedVariancePercentage","0");
      }
      //display units (hours or days)
      XMLAddData.addDataItem(parent, "PercentageCompleteTotalUnits",
              m_sWorkEffortDisplayUnits);
      //amount done relative to work done plus work remaining
      if( taskCount > 0)
      {
          //if zero that means 100% complete
          if(iWorkRemainingTotal == 0)
              XMLAddData.addDataItem(parent, "PercentageCompleteTotal","100");
          else
              XMLAddData.addDataItem(parent, "PercentageCompleteTotal", Integer.toString( XMLGeneratorUtils.roundedPercentage(iWorkDoneTotal,(iWorkRemainingTotal+iWorkDoneTotal))));
      }
    }

    /**
     * The three work totals get a formatted value, kept null when null, plus a sibling named with
     * a Units suffix; every other column is left to KeturaFormatterImpl.
     */
    public void formatItem(Element parent, int iIndex, String sItemName, Object objItemValue)
        throws SQLException, ApplicationException
    {
      if (sItemName.equalsIgnoreCase("PlannedWorkTotal") ||
          sItemName.equalsIgnoreCase("WorkDoneTotal") ||
          sItemName.equalsIgnoreCase("WorkRemainingTotal")
      )
      {
        XMLAddData.addDataItem(parent, sItemName,
            objItemValue == null ? null :
            XMLGeneratorUtils.formatWorkValue(
                m_dfTimeUnit, m_mapOfSystemProperties,
                m_iWorkEffortDisplayUnits, ((Number)objItemValue).longValue()));

        XMLAddData.addDataItem(parent, sItemName + "Units",
            m_sWorkEffortDisplayUnits);
      }
      else
        super.formatItem(parent, iIndex, sItemName, objItemValue);
    }
  }
