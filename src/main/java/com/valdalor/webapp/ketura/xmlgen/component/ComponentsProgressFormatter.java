/*
 * Formats one row of the per-component progress list. Each column is emitted through formatItem,
 * and along the way the three summed work values are captured. From them the formatter derives an
 * absolute variance with its units, a variance percentage and a completion percentage, and appends
 * these as extra data items after the row's columns. The unit and formatting state it uses comes
 * from the inherited fields set up by the KeturaFormatterImpl constructor.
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
 * Extend the KeturaFormatterImpl to add calculated values such as
 * total variance for all of the components.
 */
class ComponentsProgressFormatter extends KeturaFormatterImpl {

    /**
     * Passes everything to the base constructor, which sets up the inherited display-unit fields
     * that formatItems reads.
     */
    public ComponentsProgressFormatter(IDatabase t_DatabaseRef, Connection connection,
            Locale locale) throws SQLException, ApplicationException {
        super(t_DatabaseRef, connection, locale);
    }
    
    /**
     * Called once per result row with parallel arrays of column names and values.
     */
    public void formatItems(Element xmlNode, String[] aasItemNames, Object[] aobjItemValues)
    throws SQLException, ApplicationException {
        
        // Totals start at zero, so a missing work column counts as 0 in the derived values.
        long iTotalVariance = 0;
        long iTotalPlannedWork = 0;
        long iTotalRemainingWork = 0;
        long iTotalWorkDone = 0;
        
        // The loop indexes both arrays together, so mismatched lengths are rejected before
        // anything is written.
        if (aasItemNames.length != aobjItemValues.length) {
            throw new IllegalArgumentException(
            "There must be the same number of elements in asItemNames and aobjItemValues.");
        }

        // Column numbers passed on are 1-based. Name matching ignores case, so TOTALWORKDONE is
        // also captured.
        for (int iColumn = 0;iColumn < aasItemNames.length; ++iColumn) {
            formatItem(xmlNode, iColumn + 1, aasItemNames[iColumn], aobjItemValues[iColumn]);
            if (aasItemNames[iColumn].equalsIgnoreCase("TotalWorkPlanned")) {
                iTotalPlannedWork = Utils.getNumber(aobjItemValues[iColumn]).longValue();                          
            }
            if (aasItemNames[iColumn].equalsIgnoreCase("TotalWorkDone")) {
                iTotalWorkDone = Utils.getNumber(aobjItemValues[iColumn]).longValue();
            }
            if (aasItemNames[iColumn].equalsIgnoreCase("TotalWorkRemaining")) {
                iTotalRemainingWork =  Utils.getNumber(aobjItemValues[iColumn]).longValue();
            }
        }
        
        // the variance is the difference between the total estimated work and
        // the total actual work items.
        iTotalVariance = (iTotalWorkDone + iTotalRemainingWork) - iTotalPlannedWork;
    
        // Variance is positive when work is running over plan. For example, planned 100, done 60
        // and remaining 50 give (60 + 50) - 100 = 10.
        XMLAddData.addDataItem(xmlNode,"TotalWorkVariance",
                XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit,m_mapOfSystemProperties, 
                        m_iWorkEffortDisplayUnits,iTotalVariance));
        XMLAddData.addDataItem(xmlNode,"TotalWorkVarianceUnits", m_sWorkEffortDisplayUnits);
        
        // Without this guard the percentage would divide by zero, so the item is simply omitted.
        // With the example above, roundedPercentage receives 10 and 100.
        if (iTotalPlannedWork != 0) {
            XMLAddData.addDataItem(xmlNode, "TotalPercentageVariance", 
                String.valueOf(XMLGeneratorUtils.roundedPercentage(iTotalVariance, iTotalPlannedWork)));
        }
        // Completion is done over done plus remaining: 60 over 110 in the example. The item is
        // omitted when both are zero. It is named PercentComplete here, whereas the totals
        // formatter uses TotalPercentComplete.
        if ((iTotalRemainingWork + iTotalWorkDone) != 0)  {
            XMLAddData.addDataItem(xmlNode, "PercentComplete", 
                    String.valueOf(XMLGeneratorUtils.roundedPercentage(
                        iTotalWorkDone, iTotalRemainingWork + iTotalWorkDone)));
        }
    }
    
    /**
     * {@inheritDoc}
     */    
    public void formatItem(Element xmlNode, 
            int iColumn, 
            String sItemName,
            Object objItemValue) throws SQLException, ApplicationException {

        // Work columns are converted to a long and sent through formatWorkItem for unit-aware
        // output. All other columns use the base formatting.
        if ((sItemName.equalsIgnoreCase("TotalWorkPlanned")) ||
            (sItemName.equalsIgnoreCase("TotalWorkDone")) ||
            (sItemName.equalsIgnoreCase("TotalWorkRemaining"))) {
            formatWorkItem(xmlNode, sItemName, Utils.getNumber(objItemValue).longValue());
        } else {
            super.formatItem(xmlNode, iColumn, sItemName, objItemValue);
        }
    }
}
