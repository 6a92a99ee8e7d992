/*
 * Formats one row of the per-user component status query. formatItems writes each column through
 * formatItem, which renders the three work sums in the configured display units and adds a
 * matching Units item, and meanwhile keeps those sums as longs. After the loop it appends the
 * variance against plan and its units, plus the variance percentage and percent complete when
 * their divisors are non-zero. The time unit, system properties and display units it uses come
 * from KeturaFormatterImpl, which the constructor sets up from the database, connection and
 * locale.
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

class ComponentStatusByUserFormatter extends KeturaFormatterImpl
{
    public ComponentStatusByUserFormatter(IDatabase database, Connection connection, Locale locale) throws SQLException, ApplicationException
    {
        super(database, connection, locale);
    }

    @Override
    public void formatItems(Element element, String[] asItemNames, Object[] aobjItemValues) throws SQLException, ApplicationException
    {
        // Reset for every row; each total stays 0 if its column is absent or null.
        long lTotalWorkPlanned = 0L;
        long lTotalWorkDone = 0L;
        long lTotalWorkRemaining = 0L;

        // Checked first so the indexed loop below can read both arrays in step.
        if (asItemNames.length != aobjItemValues.length) {
            throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
        }

        for (int i = 0; i < asItemNames.length; i++) {
            // Column indexes passed on are 1-based, so the first column is index 1.
            formatItem(element, i + 1, asItemNames[i], aobjItemValues[i]);

            if (asItemNames[i].equalsIgnoreCase("UserWorkPlanned")) {
                // A null sum counts as 0. A non-null value must be a Number, or the cast throws
                // ClassCastException.
                lTotalWorkPlanned = aobjItemValues[i] == null ? 0L : ((Number)aobjItemValues[i]).longValue();
            }

            if (asItemNames[i].equalsIgnoreCase("UserWorkDone")) {
                lTotalWorkDone = aobjItemValues[i] == null ? 0L : ((Number)aobjItemValues[i]).longValue();
            }

            if (asItemNames[i].equalsIgnoreCase("UserWorkRemaining")) {
                lTotalWorkRemaining = aobjItemValues[i] == null ? 0L : ((Number)aobjItemValues[i]).longValue();
            }
        }

        // Variance is done plus remaining minus planned. Planned 100, done 40 and remaining 80
        // give 40 + 80 - 100 = 20, over plan; done 30 and remaining 50 against the same plan give
        // -20.
        XMLAddData.addDataItem(element, "UserWorkPlannedVariance", XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, lTotalWorkDone + lTotalWorkRemaining - lTotalWorkPlanned));
        XMLAddData.addDataItem(element, "UserWorkPlannedVarianceUnits", m_sWorkEffortDisplayUnits);
        // Skipped when nothing was planned, which avoids dividing by zero; the row then has no
        // percentage item at all.
        if (lTotalWorkPlanned != 0L) {
            XMLAddData.addDataItem(element, "UserWorkPlannedVariancePercentage", String.valueOf(XMLGeneratorUtils.roundedPercentage(lTotalWorkDone + lTotalWorkRemaining - lTotalWorkPlanned, lTotalWorkPlanned)));
        }

        // Percent complete divides done by done plus remaining, so done 40 and remaining 80 pass
        // 40 and 120. A row where both are 0 gets no PercentComplete item.
        if (lTotalWorkRemaining + lTotalWorkDone != 0L)
            XMLAddData.addDataItem(element, "PercentComplete", String.valueOf(XMLGeneratorUtils.roundedPercentage(lTotalWorkDone, lTotalWorkRemaining + lTotalWorkDone)));
    }

    @Override
    public void formatItem(Element element, int iColumnIndex, String sItemName, Object objItemValue)
        throws SQLException, ApplicationException
    {
        // Name matching is case-insensitive, the same as in the checks in formatItems.
        if ((sItemName.equalsIgnoreCase("UserWorkPlanned")) || (sItemName.equalsIgnoreCase("UserWorkDone")) || (sItemName.equalsIgnoreCase("UserWorkRemaining")))
        {
            XMLAddData.addDataItem(element, sItemName,
                XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit,
                m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,
                objItemValue == null ? 0L : ((Number)objItemValue).longValue()));

            // Adds a sibling item named after the column plus "Units", for example
            // UserWorkDoneUnits.
            XMLAddData.addDataItem(element, sItemName + "Units", m_sWorkEffortDisplayUnits);
        } else {
            // All other columns, such as UserName and UserId, use the inherited formatting.
            super.formatItem(element, iColumnIndex, sItemName, objItemValue);
        }
    }
}
