/*
 * Formats the single totals row for component progress. formatItems coerces each column value to a
 * Long, with null becoming 0, and emits it through formatItem. It also captures the three work
 * sums and from them derives a variance with its units, a variance percentage and a completion
 * percentage, appended as extra data items. formatItem depends on that coercion for its cast to
 * Number.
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

/**
 * Totals formatter for the Component Progress Data.
 *
 */
public class ComponentsProgressTotalsFormatter extends KeturaFormatterImpl {

    /**
     * Delegates to the base constructor, which prepares the inherited display-unit fields used by
     * formatItems.
     */
    public ComponentsProgressTotalsFormatter(IDatabase t_DatabaseRef, Connection connection, 
            Locale locale)
    throws SQLException, ApplicationException {
        super(t_DatabaseRef, connection, locale);
    }
    
    /**
     * {@inheritDoc}
     */
    public void formatItems(Element xmlNode, String[] aasItemNames, Object[] aobjItemValues)
    throws SQLException, ApplicationException {
        
        // Totals default to zero, so an absent work column contributes nothing to the derived
        // values.
        long iTotalVariance = 0;
        long iTotalPlannedWork = 0;
        long iTotalRemainingWork = 0;
        long iTotalWorkDone = 0;
        
        // The loop reads both arrays by the same index, so their lengths must match.
        if (aasItemNames.length != aobjItemValues.length) {
            throw new IllegalArgumentException(
            "There must be the same number of elements in asItemNames and aobjItemValues.");
        }

        // A null value, as a SUM over no matched rows yields, is emitted as 0. Any other value is
        // parsed from its text, so a value such as 12.5 would throw NumberFormatException. The
        // captures below read the raw, unconverted value.
        for (int iColumn = 0;iColumn < aasItemNames.length; ++iColumn) {
            formatItem(xmlNode, iColumn + 1, aasItemNames[iColumn],
                    aobjItemValues[iColumn] == null
                        ? Long.valueOf(0)
                        : Long.valueOf(aobjItemValues[iColumn].toString()));
            if (aasItemNames[iColumn].equalsIgnoreCase("TotalWorkPlanned")) {
                iTotalPlannedWork = Utils.getNumber(aobjItemValues[iColumn]).longValue();                          
            }
            if (aasItemNames[iColumn].equalsIgnoreCase("TotalWorkDone")) {
                iTotalWorkDone = Utils.getNumber(aobjItemValues[iColumn]).longValue();
            }
            if (aasItemNames[iColumn].equalsIgnoreCase("TotalWorkRemaining")) {
                iTotalRemainingWork = Utils.getNumber(aobjItemValues[iColumn]).longValue();
            }
        }
        
        // the variance is the difference between the total estimated work and
        // the total actual work items.
        iTotalVariance = (iTotalWorkDone + iTotalRemainingWork) - iTotalPlannedWork;

        // Variance is done plus remaining minus planned. For example, planned 200, done 150 and
        // remaining 30 give 180 - 200 = -20, meaning under plan.
        XMLAddData.addDataItem(xmlNode,"TotalWorkVariance",
                XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit,m_mapOfSystemProperties,
                        m_iWorkEffortDisplayUnits,iTotalVariance));
        XMLAddData.addDataItem(xmlNode,"TotalWorkVarianceUnits", m_sWorkEffortDisplayUnits);
        
        // Skipped when nothing is planned, to avoid dividing by zero. In the example,
        // roundedPercentage receives -20 and 200.
        if (iTotalPlannedWork != 0) {
            XMLAddData.addDataItem(xmlNode, "TotalPercentageVariance", 
                String.valueOf(XMLGeneratorUtils.roundedPercentage(iTotalVariance, 
                        iTotalPlannedWork)));
        }
        // Completion is done over done plus remaining, so 150 over 180 in the example. The item is
        // omitted when both are zero.
        if ((iTotalRemainingWork + iTotalWorkDone) != 0) {
            XMLAddData.addDataItem(xmlNode, "TotalPercentComplete", 
                    String.valueOf(XMLGeneratorUtils.roundedPercentage(iTotalWorkDone, 
                            iTotalRemainingWork + iTotalWorkDone)));
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    public void formatItem(Element xmlNode, int iColumn, String sItemName, Object objItemValue) 
        throws SQLException, ApplicationException {
        // The cast succeeds because formatItems always passes a Long. A direct caller passing a
        // non-Number value for a work column would get a ClassCastException.
        if ((sItemName.equalsIgnoreCase("TotalWorkPlanned")) ||
            (sItemName.equalsIgnoreCase("TotalWorkDone")) ||
            (sItemName.equalsIgnoreCase("TotalWorkRemaining"))) {
            formatWorkItem(xmlNode, sItemName, ((Number)objItemValue).longValue());
        } else {
            super.formatItem(xmlNode, iColumn, sItemName, objItemValue);
        }
    }
}
