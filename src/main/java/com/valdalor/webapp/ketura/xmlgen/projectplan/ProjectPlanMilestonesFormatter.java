/*
 * Builds the output items for each milestone row by combining query columns with figures from a
 * Scheduler given at construction. formatItems copies the id, name, issue counts and IsCurrent,
 * and forces UsersBeginTogether to false for the plan's first milestone. It then asks the
 * scheduler for start and end dates and derives the completion date variance in days, that
 * variance as a percentage of the desired duration, the work percentage complete and a flag for
 * end dates before the start. The column-name constants are package-visible so that
 * ProjectPlanMilestones can declare matching schema items.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.xmlgen.KeturaFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Formats milestone rows, adding scheduled dates, completion date variance and
 * percentage complete calculated with the help of the scheduler.
 */
public class ProjectPlanMilestonesFormatter extends KeturaFormatterImpl {
    
    /**
     * Package-private so that the generator's schema and the items emitted here share one name.
     */
    static final String COLNAME_START_DATE_EXPECTED = "StartDateExpected";
    static final String COLNAME_COMPLETION_DATE_EXPECTED = "CompletionDateExpected";
    static final String COLNAME_COMPLETION_DATE_VARIANCE = "CompletionDateVariance";
    static final String COLNAME_COMPLETION_DATE_VARIANCE_UNITS = "CompletionDateVarianceUnits";
    static final String COLNAME_COMPLETION_DATE_PERCENTAGE_VARIANCE = "CompletionDatePercentageVariance";
    static final String COLNAME_EXPECTED_WORK_PERCENT_COMPLETE = "PercentageComplete";
    /**
     * Emitted as the string true or false.
     */
    private static final String COLNAME_START_DATE_IS_AFTER_AN_END_DATE = "StartDateIsAfterAnEndDate";
    
    /**
     * Assigned only in the constructor and consulted for every row.
     */
    private Scheduler m_scheduler;

    /**
     * 
     * @param oDatabase
     * @param oConnection
     * @param oLocale
     * @param oScheduler
     * @throws SQLException
     * @throws ApplicationException
     */
    public ProjectPlanMilestonesFormatter(IDatabase oDatabase, Connection oConnection, Locale oLocale, Scheduler oScheduler) throws SQLException, ApplicationException {
        super(oDatabase, oConnection, oLocale);
        m_scheduler = oScheduler;
        
        
    }
    
    /**
     * Emits a fixed selection of items in a fixed order rather than one item per column.
     */
    @Override
    public void formatItems(Element oElement, String[] asColumn, Object[] aoValue) throws SQLException, ApplicationException
    {
        formatItem(oElement, -1, "MilestoneId", aoValue[indexFromItemName("MilestoneId", asColumn)]);
        this.formatItem(oElement, -1, "MilestoneName", aoValue[indexFromItemName("MilestoneName", asColumn)]);
        
        // The MilestoneId column must come back as an Integer, or this cast throws
        // ClassCastException.
        Integer oMilestoneId = (Integer) aoValue[indexFromItemName("MilestoneId", asColumn)];
        // For the first milestone in the plan, the value is false whatever the UsersBeginTogether
        // column holds.
        if (m_scheduler.getProjectInfo().getMilestoneById(oMilestoneId).isFirstInProjectPlan()) {
            formatItem(oElement, -1, "UsersBeginTogether", Boolean.FALSE);
        }
        else {
            formatItem(oElement, -1, "UsersBeginTogether", aoValue[indexFromItemName("UsersBeginTogether", asColumn)]);
        }
        
        formatItem(oElement, -1, "TotalIssuesInactive", aoValue[indexFromItemName("TotalIssuesInactive", asColumn)]);
        formatItem(oElement, -1, "TotalIssues", aoValue[indexFromItemName("TotalIssues", asColumn)]);
        
        
        
        
        // The same unassigned-task flag is passed to the output of both the start date and the end
        // date.
        Timestamp startDate = m_scheduler.getActualOrScheduledStartDateForMilestone((Integer) aoValue[indexFromItemName("MilestoneId", asColumn)], false);
        boolean missingUnallocatedTasks = m_scheduler.doesMilestoneHaveUnassignedTasks((Integer) aoValue[indexFromItemName("MilestoneId", asColumn)]);
        // Called with 0 for the start date here and with 1 for the end date below.
        formatActualOrScheduledDate(oElement, startDate, 0, missingUnallocatedTasks);
        // Used through getTime below whenever the milestone can be scheduled.
        Timestamp desiredEndDate = (Timestamp) aoValue[indexFromItemName("CompletionDateDesired", asColumn)];
        Timestamp endDate = m_scheduler.getActualOrScheduledEndDateForMilestone((Integer) aoValue[indexFromItemName("MilestoneId", asColumn)], false);
        formatActualOrScheduledDate(oElement, endDate, 1, missingUnallocatedTasks);
        formatItem(oElement, -1, "CompletionDateDesired", desiredEndDate);
        
        
        // Durations in milliseconds from the start date; the variance is reported in days
        double desiredDate = 0;
        // Both values are millisecond durations measured from the start date.
        double scheduleDate = 0;
        // When the end date is the NOT_ENOUGH_ALLOCATION_TO_SCHEDULE marker, both durations stay
        // 0, so the variance reported is 0 days.
        if (!endDate.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE)) {
            desiredDate = desiredEndDate.getTime()-startDate.getTime();
            scheduleDate = endDate.getTime()-startDate.getTime();
        }        
        // Example: desired end 10 days after start (864,000,000 ms), scheduled end 12.5 days after
        // (1,080,000,000 ms), gives 216,000,000 / 86,400,000 = 2.5 days; a negative result means
        // the schedule finishes early.
        formatItem(oElement, -1, COLNAME_COMPLETION_DATE_VARIANCE, m_dfNumberToTwoDecimalPlacesExcludingDecimalPlaceIfZero.format((scheduleDate - desiredDate)/8.64E7));
        
        formatItem(oElement, -1, COLNAME_COMPLETION_DATE_VARIANCE_UNITS, XMLGeneratorUtils.timeUnitsString(m_mapOfSystemProperties, 2));
        // We need to calculate the percent difference between the two dates
		int iCompletionDatePercentageVariance = 0;
		// The difference is taken relative to the desired duration; with the figures above,
		// roundedPercentage receives 2.5 days and 10 days in milliseconds.
		if (!endDate.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE)) {      
            // A desired end equal to the start gives a zero duration, so the percentage is left at
            // 0 instead of dividing by zero.
            if ( desiredDate == 0 )
                iCompletionDatePercentageVariance = 0;  
            else
                iCompletionDatePercentageVariance = XMLGeneratorUtils.roundedPercentage(scheduleDate-desiredDate,desiredDate);
		}
		// Always emitted; it is 0 when the milestone cannot be scheduled or the desired duration
		// is zero.
		formatItem(oElement, -1, COLNAME_COMPLETION_DATE_PERCENTAGE_VARIANCE, iCompletionDatePercentageVariance);

		// Both columns are cast to Number, so a null value throws NullPointerException here.
		final long lWorkDone = ((Number) aoValue[indexFromItemName("WorkDone", asColumn)]).longValue();
		final long lWorkRemaining = ((Number) aoValue[indexFromItemName("WorkRemaining", asColumn)]).longValue();
		// Omitted when there is no work at all, avoiding a zero divisor; 30 done and 10 remaining
		// give roundedPercentage(30, 40).
		if (lWorkDone + lWorkRemaining != 0) {
			formatItem(oElement, -1, COLNAME_EXPECTED_WORK_PERCENT_COMPLETE, String.valueOf(XMLGeneratorUtils.roundedPercentage(lWorkDone, lWorkDone+lWorkRemaining)));
		}
		
		// True when either end date lies before the start date
        formatItem(oElement, -1, COLNAME_START_DATE_IS_AFTER_AN_END_DATE, String.valueOf(desiredDate < 0 || scheduleDate < 0));
        // Copied through unchanged as the last item.
        formatItem(oElement, -1, "IsCurrent", aoValue[indexFromItemName("IsCurrent", asColumn)]);
        
    }

}
