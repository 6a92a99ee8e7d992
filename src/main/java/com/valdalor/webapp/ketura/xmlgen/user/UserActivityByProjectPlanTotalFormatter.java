package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.SAXItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanUserActivityFormatter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Extends the work and cost totals with variance, percentage and intended-work items against one
 * allocation total for all project plans.
 */
public class UserActivityByProjectPlanTotalFormatter extends UserActivityTotalsFormatter
{
	/** The total allocated time in seconds for a user on all projects */
	private final long m_lTotalAllocatedTimeInSeconds;

	/**
	 * See superclass for parameter documentation.
	 */
	public UserActivityByProjectPlanTotalFormatter(IDatabase db, Connection con, Locale aLocale, long lngTotalAllocatedTimeInSeconds, String[] theColumnsNotToBeOutput) throws SQLException, ApplicationException 
	{
		super(db, con, aLocale, theColumnsNotToBeOutput);
		// The caller passes an allocation already rounded to whole seconds.
		m_lTotalAllocatedTimeInSeconds = lngTotalAllocatedTimeInSeconds;
	}

	/**
	 * Calculates the total variance of the
	 * work done against the allocated time. It signifies the difference between the
	 * amount of work done and the allocated time across all projects etc. So a
	 * total work variance of -300 means that the user has done 500 seconds of work
	 * against all projects when the user is allocated a total of 800 seconds of work on all projects.
	 */
	@Override
	public void formatItems(ContentHandler xml, String[] theItemNames, Object[] theData) throws SQLException, ApplicationException, SAXException
	{
		// The superclass writes TotalWorkDone and TotalCost first. Its assertions expect a Long
		// UserWorkDone and a Double UserWorkDoneCost in theData.
		super.formatItems(xml, theItemNames, theData);

		// The Long total is narrowed to int for the percentage and variance.
		final Integer intActualUserWorkDone = ((Number)theData[SAXItemFormatterImpl.indexFromItemName("UserWorkDone", theItemNames)]).intValue();
		Integer objPercentageOfTotalIntendedWorkDone = calculateTotalPercentageOfAllocatedWorkDone(intActualUserWorkDone, m_lTotalAllocatedTimeInSeconds);
		// With zero allocation the variance equals the work done.
		final long lngWorkVariance = intActualUserWorkDone - m_lTotalAllocatedTimeInSeconds;

		// -- Work Variance and Work Variance Units --
		XMLSAXAddData.addDataItem(xml, "WorkVariance", XMLGeneratorUtils.formatWorkVarianceValue(m_dfVarianceTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, lngWorkVariance));
		XMLSAXAddData.addDataItem(xml, "WorkVarianceUnits", m_sWorkEffortDisplayUnits);
		// Null when the allocation is zero, so PercentageWorkVariance is written empty. Example:
		// -200 on 800 gives -25.
		Integer objPercentageWorkVariance = calculatePercentageVarianceOfWorkDoneAgainstAllocatedTime(lngWorkVariance, m_lTotalAllocatedTimeInSeconds);
		XMLSAXAddData.addDataItem(xml, "PercentageWorkVariance", objPercentageWorkVariance != null ? XMLGeneratorUtils.formatPercentageVarianceValue(objPercentageWorkVariance) : null);
		// -- Intended Work Total --
		XMLSAXAddData.addDataItem(xml, "IntendedWorkTotal", XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, m_lTotalAllocatedTimeInSeconds));
		// -- Total Percentage of Intended Work Done --
		XMLSAXAddData.addDataItem(xml, "PercentageOfTotalIntendedWorkDone", objPercentageOfTotalIntendedWorkDone != null ? objPercentageOfTotalIntendedWorkDone.toString() : null);

		// Add the flags signifying whether the work done is over or under the intended work
		ProjectPlanUserActivityFormatter.addFlagsForOverAndUnderWorkToOutput(xml, objPercentageOfTotalIntendedWorkDone);
	}	      

	/**
	 * Returns the percentage variance of work done against the allocated time.
	 * If the allocated time is zero then the percentage is not defined and
	 * the return is null.
	 */
	private Integer calculatePercentageVarianceOfWorkDoneAgainstAllocatedTime(long aVariance, long allocatedTimeInSeconds) throws ApplicationException
	{
		if (allocatedTimeInSeconds == 0)
			 return null;
		return XMLGeneratorUtils.roundedPercentage(aVariance, allocatedTimeInSeconds);
	}

	/**
	 * Returns the percentage of the total amount of allocated work done.
	 * This takes the work done for the current user and divides it by the
	 * total amount of work allocated on all projects etc. So if a user has
	 * done 500 seconds of work on all projects and the user was allocated
	 * a total of 600 seconds of work across all projects then this will return
	 * 83% (rounded). If the user was allocated 2000 seconds of work across all
	 * projects then this would return 25 (%).
	 * <p>
	 * If the allocated seconds is zero then the percentage cannot be calculated
	 * and the return is null.
	 */
	private Integer calculateTotalPercentageOfAllocatedWorkDone(Integer aUserWorkDone, long allocatedTimeInSeconds) throws ApplicationException
	{
		if (allocatedTimeInSeconds == 0)
			 return null;
		return XMLGeneratorUtils.roundedPercentage((double)aUserWorkDone, allocatedTimeInSeconds);
	}
}
