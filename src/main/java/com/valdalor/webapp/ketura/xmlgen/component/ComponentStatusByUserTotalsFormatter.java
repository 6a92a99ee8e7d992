/*
 * Formats the single totals row of the per-component work query. formatItems first scans for a
 * null total and returns without writing anything if it finds one. Otherwise it writes each column
 * through formatItem, which uses the inherited formatWorkItem for the three totals, and keeps them
 * as longs. From those it adds the variance and its units, plus the variance percentage and
 * TotalPercentComplete when their divisors are non-zero. The constructor arguments go straight to
 * KeturaFormatterImpl, which holds the unit and locale state used here.
 */
package com.valdalor.webapp.ketura.xmlgen.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.w3c.dom.Element;

class ComponentStatusByUserTotalsFormatter extends KeturaFormatterImpl
{
    public ComponentStatusByUserTotalsFormatter(IDatabase database, Connection connection, Locale locale) throws SQLException, ApplicationException
    {
        super(database, connection, locale);
    }

    @Override
    public void formatItems(Element element, String[] asItemNames, Object[] aobjItemValues) throws SQLException, ApplicationException
    {
        // Starting values only; the loop below overwrites each one from its column.
        long lTotalWorkPlanned = 0L;
        long lTotalWorkDone = 0L;
        long lTotalWorkRemaining = 0L;

        if (asItemNames.length != aobjItemValues.length) {
            throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
        }

        // Output nothing when any of the totals is missing.
        for (int i = 0; i < asItemNames.length; i++) {
            // SQL SUM over no matching rows gives NULL, so a component with no work rows reaches
            // this point. The element then gets no totals at all, not zeros.
            if (((asItemNames[i].equalsIgnoreCase("TotalUserWorkPlanned")) && (aobjItemValues[i] == null)) || ((asItemNames[i].equalsIgnoreCase("TotalUserWorkDone")) && (aobjItemValues[i] == null)) || ((asItemNames[i].equalsIgnoreCase("TotalUserWorkRemaining")) && (aobjItemValues[i] == null)))
            {
                return;
            }
        }

        for (int i = 0; i < asItemNames.length; i++) {
            // Reached only when all three totals are non-null, so formatItem and the casts below
            // can unbox without a null check.
            formatItem(element, i + 1, asItemNames[i], aobjItemValues[i]);

            if (asItemNames[i].equalsIgnoreCase("TotalUserWorkPlanned")) {
                lTotalWorkPlanned = ((Number)aobjItemValues[i]).longValue();
            }
            if (asItemNames[i].equalsIgnoreCase("TotalUserWorkDone")) {
                lTotalWorkDone = ((Number)aobjItemValues[i]).longValue();
            }
            if (asItemNames[i].equalsIgnoreCase("TotalUserWorkRemaining")) {
                lTotalWorkRemaining = ((Number)aobjItemValues[i]).longValue();
            }
        }

        // Variance is TotalUserWorkDone plus TotalUserWorkRemaining minus TotalUserWorkPlanned.
        // Planned 200, done 150 and remaining 30 give -20, under plan.
        XMLAddData.addDataItem(element, "TotalUserWorkPlannedVariance", XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, lTotalWorkDone + lTotalWorkRemaining - lTotalWorkPlanned));
        XMLAddData.addDataItem(element, "TotalUserWorkPlannedVarianceUnits", m_sWorkEffortDisplayUnits);
        // Omitted when the plan total is 0, which avoids dividing by zero.
        if (lTotalWorkPlanned != 0L) {
            XMLAddData.addDataItem(element, "TotalUserWorkPlannedVariancePercentage", String.valueOf(XMLGeneratorUtils.roundedPercentage(lTotalWorkDone + lTotalWorkRemaining - lTotalWorkPlanned, lTotalWorkPlanned)));
        }

        // With done 150 and remaining 30, roundedPercentage receives 150 and 180. The item is
        // omitted when both are 0.
        if (lTotalWorkRemaining + lTotalWorkDone != 0L)
            XMLAddData.addDataItem(element, "TotalPercentComplete", String.valueOf(XMLGeneratorUtils.roundedPercentage(lTotalWorkDone, lTotalWorkRemaining + lTotalWorkDone)));
    }

    @Override
    public void formatItem(Element element, int iColumnIndex, String sItemName, Object objItemValue)
        throws SQLException, ApplicationException
    {
        // Only the three totals go through formatWorkItem. The cast needs a non-null Number, which
        // formatItems has already checked for the calls it makes.
        if ((sItemName.equalsIgnoreCase("TotalUserWorkPlanned")) || (sItemName.equalsIgnoreCase("TotalUserWorkDone")) || (sItemName.equalsIgnoreCase("TotalUserWorkRemaining")))
        {
            formatWorkItem(element, sItemName, ((Number)objItemValue).longValue());
        } else
            super.formatItem(element, iColumnIndex, sItemName, objItemValue);
    }
}
