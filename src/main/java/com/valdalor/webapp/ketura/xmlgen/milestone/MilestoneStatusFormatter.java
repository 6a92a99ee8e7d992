/*
 * Turns one row of per-user milestone data into SAX data items. It writes the raw identity and
 * work columns, then derived work variance, percent complete, total work and costs, then dates and
 * a duration that a Scheduler looks up for one fixed milestone. formatItems calls the three
 * helpers in a fixed order, so their elements always appear in that order. Each helper finds its
 * values by column name through indexFromItemName, so the column-name and parameter arrays must
 * line up index for index.
 */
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
 * The scheduler and milestone id are fixed at construction, so one instance serves every user row
 * of a single milestone.
 */
class MilestoneStatusFormatter extends KeturaSAXFormatterImpl
{
	/**
	 * These three names are public and are also passed to shouldColumnBeOutput, so they double as
	 * permission keys for the cost columns.
	 */
	public static final String	COLNAME_USER_WORK_DONE_COST = "UserWorkDoneCost";
	public static final String	COLNAME_USER_WORK_REMAINING_COST = "UserWorkRemainingCost";
	public static final String	COLNAME_USER_WORK_TOTAL_COST = "UserWorkTotalCost";
	
	/**
	 * Total work is the only non-cost column here that is gated by shouldColumnBeOutput.
	 */
	private static final String	COLNAME_USER_WORK_TOTAL = "UserWorkTotal";
	private static final String	COLNAME_USER_WORK_VARIANCE = "UserWorkVariance";
	private static final String	COLNAME_USER_WORK_VARIANCE_PERCENTAGE = "UserWorkVariancePercentage";
	private static final String	COLNAME_USER_WORK_PERCENT_COMPLETE = "UserPercentComplete";
	private static final String	COLNAME_EXPECTED_DURATION = "ActualOrExpectedDuration";
	
	/**
	 * Non-null after construction, and used by each scheduler query in addWorkScheduleColumns.
	 */
	private Integer	m_iMilestoneId = null;
	
	private Scheduler m_scheduler = null;
	
	/**
	 * Create the MilestoneStatusFormatter object
	 * 
	 * @param database Database object.
	 * @param conn Connection object.
	 * @param outputLocale the locale for the output.
	 * @param scheduler scheduler used to look up dates and durations; must not be null
	 * @param iMilestoneId milestone id; must not be null
	 * @param colNames names of the columns
	 * @throws SQLException if a database error occurs.
	 * @throws ApplicationException On an application error
	 */
	public MilestoneStatusFormatter (IDatabase database, Connection conn, Locale outputLocale, Scheduler scheduler, Integer iMilestoneId, String[] colNames) throws SQLException, ApplicationException
	{
		// Java requires the superclass constructor to run first, so a null scheduler or milestone
		// id is rejected only after base setup has finished.
		super(database, conn, outputLocale, colNames);
		
		if (scheduler == null)
		{
			throw new NullPointerException("The \"scheduler\" argument must not be null");
		}
			
		if (iMilestoneId == null)
		{
			throw new NullPointerException("The \"iMilestoneId\" argument must not be null");
		}
		
		m_scheduler = scheduler;
		m_iMilestoneId = iMilestoneId;
	}
	
	@Override
	public void formatItems(
		ContentHandler h,
		String[] astrColumnNames,
		Object[] auParams) throws SAXException, SQLException, ApplicationException
	{
		// The check runs only when assertions are enabled. Without them, a missing column surfaces
		// later from the lookups in the helpers.
		assert(areItemsAsExpected(astrColumnNames, auParams));
		
		// The order of these calls fixes the element order: raw columns, then effort figures, then
		// schedule figures.
		addRequiredRawColumns(h, astrColumnNames, auParams);
		addWorkEffortColumns(h, astrColumnNames, auParams);
		addWorkScheduleColumns(h, astrColumnNames, auParams);
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
		               
	private static boolean areItemsAsExpected(String[] astrColumnNames, Object[] auParams)
	{
		try
		{
			// These lookups only confirm that the names exist, and their results are discarded. A
			// missing name throws IllegalArgumentException, which the catch turns into false.
			indexFromItemName("UserId", astrColumnNames);
			indexFromItemName("UserName", astrColumnNames);
			indexFromItemName("FirstName", astrColumnNames);
			indexFromItemName("LastName", astrColumnNames);
			indexFromItemName("HourlyCost", astrColumnNames);
			int iWorkPlanned = indexFromItemName("UserWorkPlanned", astrColumnNames);
			int iWorkDone = indexFromItemName("UserWorkDone", astrColumnNames);
			int iWorkRemaining = indexFromItemName("UserWorkRemaining", astrColumnNames);
			
			// Some useful checks which should always pass
			
			assert((auParams[iWorkPlanned] instanceof Number));
			assert((auParams[iWorkDone] instanceof Number));
			assert((auParams[iWorkRemaining] instanceof Number));
			
			// Reaching this line means all eight names were found and the three work values are
			// numeric.
			return true;
		}
		catch (IllegalArgumentException ilix)
		{
			return false;
		}
	}
		
	// ---------------------------------------------------------------------------------------------------------------------------------
		     
	private void addRequiredRawColumns(ContentHandler h, String[] astrColumnNames, Object[] auParams) throws NumberFormatException, SAXException, SQLException, ApplicationException
	{
		// UserId is read as a Number, so a null cell yields a null item rather than the text
		// "null".
		Number number = (Number)auParams[indexFromItemName("UserId", astrColumnNames)];
		XMLSAXAddData.addDataItem(h, "UserId", (number != null) ? number.toString() : null );
		
		XMLSAXAddData.addDataItem(h, "UserName", (String) auParams[indexFromItemName("UserName", astrColumnNames)]);
		XMLSAXAddData.addDataItem(h, "FirstName", (String) auParams[indexFromItemName("FirstName", astrColumnNames)]);
		XMLSAXAddData.addDataItem(h, "LastName", (String) auParams[indexFromItemName("LastName", astrColumnNames)]);
		// Each work value is unboxed with longValue, so a null cell in any of these four columns
		// throws NullPointerException.
		XMLSAXAddData.addDataItem(h, "UserWorkBaseline", 
				XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,
						((Number) auParams[indexFromItemName("UserWorkBaseline", astrColumnNames)]).longValue()));
		XMLSAXAddData.addDataItem(h, "UserWorkPlanned", 
				XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, 
						((Number) auParams[indexFromItemName("UserWorkPlanned", astrColumnNames)]).longValue()));
		XMLSAXAddData.addDataItem(h, "UserWorkRemaining",
				XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, 
						((Number) auParams[indexFromItemName("UserWorkRemaining", astrColumnNames)]).longValue()));
		XMLSAXAddData.addDataItem(h, "UserWorkDone",
				XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,
						((Number) auParams[indexFromItemName("UserWorkDone", astrColumnNames)]).longValue()));
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	       
	private void addWorkEffortColumns(ContentHandler h, String[] astrColumnNames, Object[] auParams) throws SQLException, ApplicationException, SAXException
	{
		// The same three work cells are read again here because addRequiredRawColumns passes on
		// nothing.
		long iWorkPlanned = ((Number) auParams[indexFromItemName("UserWorkPlanned", astrColumnNames)]).longValue();
		long iWorkDone = ((Number) auParams[indexFromItemName("UserWorkDone", astrColumnNames)]).longValue();
		long iWorkRemaining = ((Number) auParams[indexFromItemName("UserWorkRemaining", astrColumnNames)]).longValue();
		
		// Variance is done plus remaining minus planned. For example, planned 40, done 25 and
		// remaining 20 gives 5, meaning the work grew by 5 units.
		XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_VARIANCE,
				XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties,  m_iWorkEffortDisplayUnits, iWorkDone + iWorkRemaining - iWorkPlanned));
		// When planned work is zero the percentage element is left out entirely, which avoids
		// dividing by zero.
		if(iWorkPlanned != 0)
		{
			XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_VARIANCE_PERCENTAGE, 
					String.valueOf(XMLGeneratorUtils.roundedPercentage(iWorkDone + iWorkRemaining - iWorkPlanned, iWorkPlanned)));
		}
		// Percent complete is done over done plus remaining. For example, 25 over 45 is about 55.6
		// before roundedPercentage rounds it. The element is left out when both are zero.
		if((iWorkDone + iWorkRemaining) != 0)
		{
			XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_PERCENT_COMPLETE, 
					String.valueOf(XMLGeneratorUtils.roundedPercentage(iWorkDone, (iWorkDone + iWorkRemaining))));
		}
		
		// HourlyCost may be null. In that case each permitted cost column is written as a null
		// item rather than as a number.
		Number nHourlyCost = (Number)auParams[indexFromItemName("HourlyCost", astrColumnNames)];

		// When permission is denied, the element is still written with the marker text, so
		// consumers always see all four gated elements.
		if (shouldColumnBeOutput(COLNAME_USER_WORK_TOTAL))
			XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_TOTAL, 
					XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, iWorkDone + iWorkRemaining));
		else
			XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_TOTAL, "NO_PERMISSION");

		// The rounding mode is read once and shared, so all three cost figures use the same
		// precision.
		boolean bRoundCurrencyToTwoDecimalPlaces = shouldCurrencyValuesBeOutputToTwoDecimalPlaces();
		
		// Each cost is rounded to currency before use, so the total cost is the sum of the rounded
		// done and remaining costs.
		
		if (shouldColumnBeOutput(COLNAME_USER_WORK_DONE_COST))
			if (nHourlyCost != null)
				formatCurrencyItem(h, COLNAME_USER_WORK_DONE_COST, 
						XMLGeneratorUtils.calculateCurrencyRoundedCost(iWorkDone,  nHourlyCost.longValue(), bRoundCurrencyToTwoDecimalPlaces));
			else
				XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_DONE_COST, null);
		else
			XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_DONE_COST, "NO_PERMISSION");
		
		// Remaining cost follows the same three-way choice as done cost: a cost value, null, or
		// "NO_PERMISSION".
		if (shouldColumnBeOutput(COLNAME_USER_WORK_REMAINING_COST))
			if (nHourlyCost != null)
				formatCurrencyItem(h, COLNAME_USER_WORK_REMAINING_COST, 
						XMLGeneratorUtils.calculateCurrencyRoundedCost(iWorkRemaining, nHourlyCost.longValue(), bRoundCurrencyToTwoDecimalPlaces));
			else
				XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_REMAINING_COST, null);
		else
			XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_REMAINING_COST, "NO_PERMISSION");
		
		// Permission is checked separately for the total, so the total can be hidden while its
		// parts are shown, or the reverse.
		if (shouldColumnBeOutput(COLNAME_USER_WORK_TOTAL_COST))
			if (nHourlyCost != null)
				formatCurrencyItem(h, COLNAME_USER_WORK_TOTAL_COST, 
						XMLGeneratorUtils.calculateCurrencyRoundedCost(iWorkDone,  nHourlyCost.longValue(), bRoundCurrencyToTwoDecimalPlaces) +
						XMLGeneratorUtils.calculateCurrencyRoundedCost(iWorkRemaining, nHourlyCost.longValue(), bRoundCurrencyToTwoDecimalPlaces));
			else
				XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_TOTAL_COST, null);
		else
			XMLSAXAddData.addDataItem(h, COLNAME_USER_WORK_TOTAL_COST, "NO_PERMISSION");
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
		   
	private void addWorkScheduleColumns(ContentHandler h, String[] astrColumnNames, Object[] auParams) throws SAXException, SQLException, ApplicationException
	{
		// UserId is cast to Integer here, unlike the Number read in addRequiredRawColumns, so a
		// UserId cell of any other numeric type throws ClassCastException.
		Integer iUserId = (Integer)auParams[indexFromItemName("UserId", astrColumnNames)];
		
		// These defaults hold when UserId is null: null dates and a zero duration.
		Timestamp tsStartDate = null;
		Timestamp tsEndDate = null;
		long durationOfTimeUnitWorked = 0;
		
		if(iUserId != null)
		{
			tsStartDate = m_scheduler.getActualOrScheduledStartDateForMilestone(m_iMilestoneId, iUserId, false);
			tsEndDate = m_scheduler.getActualOrScheduledEndDateForMilestone(m_iMilestoneId,iUserId, false);
			durationOfTimeUnitWorked = (long)m_scheduler.getDurationOfMilestoneForUser(m_iMilestoneId, iUserId, false);
		}
			
		// The flag depends only on the milestone, but it is queried only for rows that have a user
		// id and stays false otherwise.
		boolean bDoesMilestoneHaveUnassignedTasks = false;
		
		if(iUserId != null)
			bDoesMilestoneHaveUnassignedTasks = m_scheduler.doesMilestoneHaveUnassignedTasks(m_iMilestoneId);

		// The start date is formatted before the end date, and both calls receive the same
		// unassigned-task flag.
		formatActualOrScheduledDate(h, tsStartDate, 0, bDoesMilestoneHaveUnassignedTasks);
		formatActualOrScheduledDate(h, tsEndDate, 1, bDoesMilestoneHaveUnassignedTasks);	
		
		// Duration is written as a raw long, without the work-unit formatting used for the work
		// columns, and is 0 when UserId is null.
		XMLSAXAddData.addDataItem(h, COLNAME_EXPECTED_DURATION, Long.toString(durationOfTimeUnitWorked));
	}
}
