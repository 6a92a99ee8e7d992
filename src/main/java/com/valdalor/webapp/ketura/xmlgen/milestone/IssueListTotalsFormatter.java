/*
 * Turns the single totals row into XML data items. The three work sums are rendered in the
 * configured display units, each with a matching Units item, and any other column goes to the
 * inherited formatter. Once all columns are written, formatItems uses the captured sums and the
 * task count to add a completion percentage and a planned-versus-actual variance. When a plan
 * exists, it also adds that variance as a percentage of the plan.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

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

public class IssueListTotalsFormatter extends KeturaFormatterImpl {

    public IssueListTotalsFormatter(IDatabase db_p, Connection con_p,
            Locale locale_p) throws SQLException, ApplicationException {
        super(db_p, con_p, locale_p );      
    }

    /**
     * 
     * Formats work totals properly as well as percentage complete.
     * 
     * {@inheritDoc}
     *
     */
    @Override
    public void formatItems(Element tag_p, String[] asItemNames_p,
            Object[] aobjItemValues_p) throws SQLException, ApplicationException {
        
        // A column missing from the row leaves its value at zero, and that zero feeds the derived
        // items below.
        long lWorkDoneTotal = 0;
        long lWorkRemainingTotal = 0;
        long lPlannedWorkTotal = 0;
        int iTaskCount = 0;
        
        // Names and values are paired by index, so lists of unequal length are rejected before
        // anything is written.
        if (asItemNames_p.length != aobjItemValues_p.length)
        {
            throw new IllegalArgumentException("There must be the same number of elements in asItemNames and aobjItemValues.");
        }
        
        // Each column is captured for the derived values and also written at once through
        // formatItem with a one-based column index. TaskCount falls through to the inherited
        // formatting.
        for (int i=0;i<asItemNames_p.length; i++) {
            if (asItemNames_p[i].equalsIgnoreCase("WorkDoneTotal")) {
            	lWorkDoneTotal = Utils.getNumber(aobjItemValues_p[i]).longValue();
            }
            
            if (asItemNames_p[i].equalsIgnoreCase("WorkRemainingTotal")) {
            	lWorkRemainingTotal = Utils.getNumber(aobjItemValues_p[i]).longValue();
            }

            if (asItemNames_p[i].equalsIgnoreCase("PlannedWorkTotal")) {
            	lPlannedWorkTotal = Utils.getNumber(aobjItemValues_p[i]).longValue();
            }

            if (asItemNames_p[i].equalsIgnoreCase("TaskCount")) {
                iTaskCount = Utils.getNumber(aobjItemValues_p[i]).intValue();
            }

            formatItem(tag_p, (i+1), asItemNames_p[i], aobjItemValues_p[i]);
        }
        
        // When no matched issue has tasks, PercentageCompleteTotal is left out entirely, though
        // the units item below is still added.
        if (iTaskCount != 0) {

            // Testing this first also keeps the divisor below from being zero when both sums are
            // 0.
            if (lWorkRemainingTotal == 0) {
                // If there is no work remaining then work is complete.
                XMLAddData.addDataItem(tag_p, "PercentageCompleteTotal", "100");
            }
            else {
                // Done over done plus remaining: with 30 done and 10 remaining, roundedPercentage
                // receives 30 and 40.
                XMLAddData.addDataItem(tag_p, "PercentageCompleteTotal", 
                        Integer.toString(
                            XMLGeneratorUtils.roundedPercentage(lWorkDoneTotal, (lWorkRemainingTotal+lWorkDoneTotal))
                                ));
            }
        }
        
        XMLAddData.addDataItem(tag_p, "PercentageCompleteTotalUnits", m_sWorkEffortDisplayUnits);

        // Actual work is done plus remaining. With 30 and 10 against a plan of 50, the variance
        // passed below is -10, formatted in display units like the other totals.
        long lWorkTotal = lWorkDoneTotal + lWorkRemainingTotal;

        XMLAddData.addDataItem(tag_p, "TotalWorkPlannedVariance",
                XMLGeneratorUtils.formatWorkValue(
                        m_dfTimeUnit,
                        m_mapOfSystemProperties,
                        m_iWorkEffortDisplayUnits,
                        lWorkTotal - lPlannedWorkTotal ));

        XMLAddData.addDataItem(tag_p, "TotalWorkPlannedVarianceUnits", m_sWorkEffortDisplayUnits);

        // Skipped when nothing was planned, so the percentage never has a zero base. In the
        // example above it receives -10 and 50.
        if (lPlannedWorkTotal != 0) {
            XMLAddData.addDataItem(tag_p, "TotalWorkPlannedVariancePercentage",
                    String.valueOf(
                            XMLGeneratorUtils.roundedPercentage( lWorkTotal - lPlannedWorkTotal,
                                    lPlannedWorkTotal )));
        }

        }

    /**
     * Formats the work total values properly and adds the units for the values.
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void formatItem(Element tag_p, int iColumnIndex_p,
            String sColumnName_p, Object objValue_p) throws SQLException,
            ApplicationException {
        
        // Only the three work sums get unit formatting and a sibling item named with a Units
        // suffix, such as WorkDoneTotalUnits.
        if (sColumnName_p.equalsIgnoreCase("PlannedWorkTotal") ||
            sColumnName_p.equalsIgnoreCase("WorkDoneTotal") ||
            sColumnName_p.equalsIgnoreCase("WorkRemainingTotal"))
        {
            XMLAddData.addDataItem(tag_p, sColumnName_p,
                    XMLGeneratorUtils.formatWorkValue(
                            m_dfTimeUnit,
                            m_mapOfSystemProperties,
                            m_iWorkEffortDisplayUnits, 
                            Utils.getNumber(objValue_p).longValue()));
            
            XMLAddData.addDataItem(tag_p, (sColumnName_p + "Units"), m_sWorkEffortDisplayUnits);
        }
        else {
            super.formatItem(tag_p, iColumnIndex_p, sColumnName_p, objValue_p);
        }
    }   
}
