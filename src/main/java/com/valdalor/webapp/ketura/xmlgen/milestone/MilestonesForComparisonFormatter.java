package com.valdalor.webapp.ketura.xmlgen.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Formatter for a scheduler.
 */
public class MilestonesForComparisonFormatter extends KeturaSAXFormatterImpl {
	/**
	 * One scheduler is supplied by the caller and shared by every row this formatter writes.
	 */
	private Scheduler m_scheduler;


	/**
	 * Creates a new instance of MilestonesForComparisonFormatter using the supplied locale.
	 * @param db a reference to a database instance.
	 * @param con a reference to a database connection.
	 * @param locale the locale to use for this formatter.
	 * @param scheduler the scheduler to apply to this project plan.
	 * @throws SQLException wraps any errors running the query
	 * @throws ApplicationException wraps any errors running the query
	 */
	public MilestonesForComparisonFormatter(IDatabase db, Connection con, Locale locale, Scheduler scheduler)
	throws SQLException, ApplicationException {
		super(db, con, locale);
		m_scheduler = scheduler;

	}


	@Override
	public void formatItems(ContentHandler content, String[] asColumnNames, Object[] aoData)
	throws SQLException, ApplicationException, SAXException {
		super.formatItems(content, asColumnNames, aoData);

		// Values are located by column name, so the SELECT column order can change freely. The
		// casts need the driver to return Timestamp and Integer.
		Timestamp tsDue = (Timestamp) aoData[indexFromItemName(MilestonesForComparison.COLNAME_DESIRED_COMPLETION_DATE_TIME, asColumnNames)];
		Integer iMilestoneId = (Integer) aoData[indexFromItemName(MilestonesForComparison.COLNAME_MILESTONE_ID, asColumnNames)];

        Timestamp tsExp;


        // A milestone the scheduler's project info does not know gets the
        // NOT_APPLICABLE_TO_SCHEDULE sentinel instead of a date.
        if (m_scheduler.getProjectInfo().getMilestoneById(iMilestoneId) != null) {
			tsExp = m_scheduler.getActualOrScheduledEndDateForMilestone(iMilestoneId, false);
		}
		else {
			tsExp = Scheduler.NOT_APPLICABLE_TO_SCHEDULE;
		}

        // add details: has insufficient allocated time to complete milestone?
        XMLSAXAddData.addDataItem(
            content, "InsufficientAllocationToCompleteMilestone",
            String.valueOf(tsExp.equals(Scheduler.NOT_ENOUGH_ALLOCATION_TO_SCHEDULE))
        );

        // Sentinel timestamps are not real dates, so expected completion and variance are written
        // only for scheduled dates.
        if (Scheduler.isScheduledDate(tsExp)) {
	        formatDate(content, "ExpectedCompletion", tsExp);
	        // There are 86,400,000 ms in a day, so finishing 36 hours after the due time gives
	        // 1.5. The value is negative when the milestone finishes early.
	        double dDiffInDays = (tsExp.getTime() - tsDue.getTime()) / 86400000d;
		    XMLSAXAddData.addDataItem(
		        content, "Variance",
		        m_dfNumberToTwoDecimalPlacesExcludingDecimalPlaceIfZero.format(dDiffInDays)
			);
	        assert XMLGeneratorUtils.timeUnitsString(m_mapOfSystemProperties, 2) != null;
	        XMLSAXAddData.addDataItem(
	            content, "VarianceUnits",
	            XMLGeneratorUtils.timeUnitsString(m_mapOfSystemProperties, 2)
	        );

        }

        // This runs for every row, sentinel values included.
        formatActualOrScheduledDate(content,
             tsExp,
             1,
             m_scheduler.doesMilestoneHaveUnassignedTasks(iMilestoneId)
        );

        // This is the same lookup as above; an unknown milestone is reported as having no issues.
        if (m_scheduler.getProjectInfo().getMilestoneById(iMilestoneId) == null) {
	        XMLSAXAddData.addDataItem(content, "NoIssuesInMilestone", Boolean.toString(true));
        }
	}
}
