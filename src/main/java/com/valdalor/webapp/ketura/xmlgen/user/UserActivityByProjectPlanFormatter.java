package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.xmlgen.SAXItemFormatterImpl;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.webapp.ketura.xmlgen.projectplan.ProjectPlanUserActivityFormatter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * SAX that formats the operations of UserActivityByProjectPlan. If the
 * authorised user making the request has permission to view the cost values
 * then the input columns will be output otherwise they will not.
 *
 */
public class UserActivityByProjectPlanFormatter extends UserActivityByComponentFormatter
{
	/**
	 * The map of ProjectPlanId to double which is the total allocated time in seconds
	 * for a user on a ProjectPlan. This map is created
	 * and stored in the request prior to this formatter getting called.
	 */
	private HashMap<Integer, Double> m_mapProjectsToAllocationInSecondsForAUser = null;

	/**
	 * See superclass for parameter details.
	 */
	public UserActivityByProjectPlanFormatter(IDatabase db, Connection con, Locale aLocale, HashMap<Integer, Double> mapProjectsToAllocationInSecondsForAUser, String[] theColumnsNotToBeOutput) throws SQLException, ApplicationException 
	{
		super(db, con, aLocale, theColumnsNotToBeOutput);
		// Held by reference. Entries are looked up per row in formatItems and never changed here.
		m_mapProjectsToAllocationInSecondsForAUser = mapProjectsToAllocationInSecondsForAUser;
	}

	/**
	 * Formats the work effort related items.
	 *
	 */
	@Override
	public void formatItems(ContentHandler xml, String[] theItemNames, Object[] theData) throws SQLException, ApplicationException, SAXException
	{
		// The superclass writes its items first, so the variance and percentage items below follow
		// them in the output.
		super.formatItems(xml, theItemNames, theData);

		// ProjectPlanId must be present and non-null in the row; it is the key into the allocation
		// map.
		final Integer intProjectPlanId = ((Number)theData[SAXItemFormatterImpl.indexFromItemName("ProjectPlanId", theItemNames)]).intValue();
		// WorkDone is narrowed to int here and is taken to be in seconds, the same unit as the
		// allocation.
		final Integer intActualUserWorkDone = Utils.getNumber(theData[SAXItemFormatterImpl.indexFromItemName("WorkDone", theItemNames)]).intValue();
		Double objDoubleAllocatedTimeInSeconds = m_mapProjectsToAllocationInSecondsForAUser.get(intProjectPlanId);
		// A project plan missing from the map counts as zero allocation. Each plan's allocation is
		// rounded to whole seconds. Example: 1799.6 becomes 1800; with 1500 done, the variance is
		// -300 and the rounded percentage is 83.
		long lngAllocatedTimeInSeconds = objDoubleAllocatedTimeInSeconds == null ? 0 : Math.round(objDoubleAllocatedTimeInSeconds);

		// If lngAllocatedTimeInSeconds is 0 then cannot be divided - objPercentageOfIntendedWorkDone is left as null as well in that case
		Integer objPercentageOfIntendedWorkDone = null;
		// A zero allocation leaves the percentage null, so PercentageOfIntendedWorkDone is written
		// empty and the over/under flags get null.
		if (lngAllocatedTimeInSeconds != 0)
			objPercentageOfIntendedWorkDone = XMLGeneratorUtils.roundedPercentage((double)intActualUserWorkDone, lngAllocatedTimeInSeconds);
		// Calculate the work variance
		final long lngWorkVariance = intActualUserWorkDone - lngAllocatedTimeInSeconds;

		// -- Work Variance and Work Variance Units --
		XMLSAXAddData.addDataItem(xml, "WorkVariance", XMLGeneratorUtils.formatWorkVarianceValue(m_dfVarianceTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, lngWorkVariance));
		XMLSAXAddData.addDataItem(xml, "WorkVarianceUnits", m_sWorkEffortDisplayUnits);
		// If lngAllocatedTimeInSeconds is 0 then cannot be divided - output blank as the percentage variance
		if (lngAllocatedTimeInSeconds != 0)
			XMLSAXAddData.addDataItem(xml, "PercentageWorkVariance", XMLGeneratorUtils.formatPercentageVarianceValue(XMLGeneratorUtils.roundedPercentage(lngWorkVariance, lngAllocatedTimeInSeconds)));
		else
			XMLSAXAddData.addDataItem(xml, "PercentageWorkVariance", null);
		// -- Intended Work --
		XMLSAXAddData.addDataItem(xml, "IntendedWork", XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, lngAllocatedTimeInSeconds));
		// -- Percentage of Work Done --
		XMLSAXAddData.addDataItem(xml, "PercentageOfIntendedWorkDone", objPercentageOfIntendedWorkDone != null ? objPercentageOfIntendedWorkDone.toString() : null);

		// Add the flags signifying whether the work done is over or under the intended work
		ProjectPlanUserActivityFormatter.addFlagsForOverAndUnderWorkToOutput(xml, objPercentageOfIntendedWorkDone);
    }
}
