package com.valdalor.webapp.ketura.xmlgen.projectplan;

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
 * Turns each per-user totals row into raw columns, derived work and cost columns, and schedule
 * columns, written in that order.
 */
class ProjectPlanStatusFormatter extends KeturaSAXFormatterImpl {
	/**
	 * Column that holds the expected duration of project-plan.
	 */
	private static final String COLNAME_EXPECTED_DURATION = "ActualOrExpectedDuration";

	/**
	 * Column that holds the cost of the work done by the given user.
	 */
	public static final String COLNAME_USER_WORK_DONE_COST = "UserWorkDoneCost";

	/**
	 * Column that holds the percentage of work completed in a project-plan.
	 */
	private static final String COLNAME_USER_WORK_PERCENT_COMPLETE = "UserPercentComplete";

	/**
	 * Column that holds the cost of the work remaining for the given user.
	 */
	public static final String COLNAME_USER_WORK_REMAINING_COST = "UserWorkRemainingCost";

	/**
	 * Column that holds the total work effort of a user, i.e. work done plus
	 * work remaining.
	 */
	private static final String COLNAME_USER_WORK_TOTAL = "UserWorkTotal";

	/**
	 * Column that holds the total cost of the work done and remaining for the
	 * given user.
	 */
	public static final String COLNAME_USER_WORK_TOTAL_COST = "UserWorkTotalCost";

	/**
	 * Column that holds the difference between total work (done plus
	 * remaining) and planned work.
	 */
	private static final String COLNAME_USER_WORK_VARIANCE = "UserWorkVariance";

	/**
	 * Column holds percent change in the project-plan status with respect to
	 * baseline.
	 */
	private static final String COLNAME_USER_WORK_VARIANCE_PERCENTAGE = "UserWorkVariancePercentage";

	/**
	 * Scheduler instance for this project plan.
	 */
	private Scheduler m_scheduler = null;

	/**
	 * Constructor of this class.
	 * 
	 * @param database
	 *            Wrapper for the Ketura database.
	 * @param cCon
	 *            The JDBC database connection
	 * @param locale
	 *            The locale which controls output formatting.
	 * @param scheduler
	 *            The scheduler required to calculate project plan status.
	 * @param iProjectPlanId
	 *            Unique ID of the project plan
	 * @param columnsNotToBeOutputArray
	 *            List of columns which shall not be output, because for example
	 *            the user has no permission to see costs.
	 * @throws SQLException
	 *             If a database error occurs.
	 * @throws ApplicationException
	 *             If an application error occurs
	 */
	public ProjectPlanStatusFormatter(IDatabase database, Connection cCon, Locale locale, Scheduler scheduler, final Integer iProjectPlanId,
			String[] columnsNotToBeOutputArray) throws SQLException, ApplicationException {

		// Java requires the superclass call to come first. The null checks follow it, so a bad
		// argument fails here rather than on the first row.
		super(database, cCon, locale, columnsNotToBeOutputArray);
		if (scheduler == null) {
			throw new NullPointerException("The \"scheduler\" argument must not be null");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("The \"iProjectPlanId\" argument must not be null");
		}

		// Save
		m_scheduler = scheduler;
	}

	/**
	 * Check if the result set matches with what is expected.
	 * 
	 * @param names
	 *            List of names of the items on the current row.
	 * @param values
	 *            List of objects - corresponding to names containing values.
	 * @return True if all expected items are present, false if not.
	 */
	private static boolean areItemsAsExpected(String[] names, Object[] values) {
		// A missing column makes indexFromItemName throw IllegalArgumentException, and that is
		// reported as false. This check is reached only through the assertion in formatItems.
		try {
			indexFromItemName(ProjectPlanStatus.COLNAME_USER_ID, names);
			indexFromItemName(ProjectPlanStatus.COLNAME_USER_NAME, names);
			indexFromItemName(ProjectPlanStatus.COLNAME_FIRST_NAME, names);
			indexFromItemName(ProjectPlanStatus.COLNAME_LAST_NAME, names);
			indexFromItemName(ProjectPlanStatus.COLNAME_USER_HOURLY_COST, names);
			int iIndexOfUserWorkPlanned = indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_PLANNED, names);
			int iIndexOfUserWorkDone = indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_DONE, names);
			int iIndexOfUserWorkRemaining = indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_REMAINING, names);
			// A null sum fails instanceof, so with assertions enabled a null work value trips
			// these asserts.
			assert (values[iIndexOfUserWorkPlanned] instanceof Number);
			assert (values[iIndexOfUserWorkDone] instanceof Number);
			assert (values[iIndexOfUserWorkRemaining] instanceof Number);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Add raw columns to the output.
	 * 
	 * @param contentHandler
	 *            The SAX content handler that will receive the output.
	 * @param names
	 *            List of names of the items on the current row.
	 * @param values
	 *            List of objects - corresponding to names containing values.
	 */
	private void addRequiredRawColumns(ContentHandler contentHandler, String[] names, Object[] values) throws NumberFormatException,
			SAXException, SQLException, ApplicationException {
		// Get the index of the appropriate item.
		int iIndexOfUserId = indexFromItemName(ProjectPlanStatus.COLNAME_USER_ID, names);
		// UserId may be null. It is written as a null item instead of being dereferenced.
		final Number nUserId = (Number) values[iIndexOfUserId];

		// Add the UserId
		XMLSAXAddData.addDataItem(contentHandler, ProjectPlanStatus.COLNAME_USER_ID, nUserId != null ? nUserId.toString() : null);

		// Add the UserName
		XMLSAXAddData.addDataItem(contentHandler, ProjectPlanStatus.COLNAME_USER_NAME,
				(String) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_NAME, names)]);

		// Add the FirstName
		XMLSAXAddData.addDataItem(contentHandler, ProjectPlanStatus.COLNAME_FIRST_NAME,
				(String) values[indexFromItemName(ProjectPlanStatus.COLNAME_FIRST_NAME, names)]);

		// Add the LastName
		XMLSAXAddData.addDataItem(contentHandler, ProjectPlanStatus.COLNAME_LAST_NAME,
				(String) values[indexFromItemName(ProjectPlanStatus.COLNAME_LAST_NAME, names)]);

		// Add total work effort for baseline.
		XMLSAXAddData.addDataItem(contentHandler, ProjectPlanStatus.COLNAME_USER_WORK_BASELINE, XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit,
				m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,
				((Number) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_BASELINE, names)]).longValue()));

		// Add total work effort planned.
		XMLSAXAddData.addDataItem(contentHandler, ProjectPlanStatus.COLNAME_USER_WORK_PLANNED, XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit,
				m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,
				((Number) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_PLANNED, names)]).longValue()));

		// Add total work effort remaining.
		XMLSAXAddData.addDataItem(contentHandler, ProjectPlanStatus.COLNAME_USER_WORK_REMAINING, XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit,
				m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,
				((Number) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_REMAINING, names)]).longValue()));

		// Add total work effort done.
		XMLSAXAddData.addDataItem(contentHandler, ProjectPlanStatus.COLNAME_USER_WORK_DONE, XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit,
				m_mapOfSystemProperties, m_iWorkEffortDisplayUnits,
				((Number) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_DONE, names)]).longValue()));

	}

	/**
	 * Add calculated work-effort based columns
	 * 
	 * @param contentHandler
	 *            The SAX content handler that will receive the output.
	 * @param names
	 *            List of names of the items on the current row.
	 * @param values
	 *            List of objects - corresponding to names containing values.
	 */
	private void addWorkEffortColumns(ContentHandler contentHandler, String[] names, Object[] values) throws SQLException, ApplicationException,
			SAXException {

		// Get the planned, done and remaining work effort for this user.
		final long lUserWorkPlanned = ((Number) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_PLANNED, names)])
				.longValue();

		// longValue drops any fractional part the driver returns for the summed value.
		final long lUserWorkDone = ((Number) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_DONE, names)])
				.longValue();

		final long lUserWorkRemaining = ((Number) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_WORK_REMAINING, names)])
				.longValue();

		// The hourly cost is null when the user or their cost is missing from tblUsers. The cost
		// columns below then get null items.
		Number nUserHourlyCost = (Number) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_HOURLY_COST, names)];

		// Add total work effort (done plus remaining).
		XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_TOTAL,
				XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties, m_iWorkEffortDisplayUnits, lUserWorkDone + lUserWorkRemaining));

		// Add difference between total work and planned work.
		XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_VARIANCE, XMLGeneratorUtils.formatWorkValue(m_dfTimeUnit, m_mapOfSystemProperties,
				m_iWorkEffortDisplayUnits, lUserWorkDone + lUserWorkRemaining - lUserWorkPlanned));

		// Add percent change with respect to baseline.
		if (lUserWorkPlanned != 0) {
			// Skipped when planned work is zero, to avoid dividing by zero. The item is then
			// omitted, not written as null. Example: planned 10, done 4 and remaining 8 give total
			// 12 and variance 2, so the percentage is computed from 2 and 10.
			XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_VARIANCE_PERCENTAGE,
					String.valueOf(XMLGeneratorUtils.roundedPercentage(lUserWorkDone + lUserWorkRemaining - lUserWorkPlanned, lUserWorkPlanned)));
		}

		// Add percentage of work completed for this project.
		if ((lUserWorkDone + lUserWorkRemaining) != 0) {
			// Omitted when done plus remaining is zero. With done 4 and remaining 8, the
			// percentage is computed from 4 and 12.
			XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_PERCENT_COMPLETE,
					String.valueOf(XMLGeneratorUtils.roundedPercentage(lUserWorkDone, lUserWorkDone + lUserWorkRemaining)));
		}

		// Output work cost values if the user has permission to see costs
		boolean bOutputToTwoDecimalPlaces = shouldCurrencyValuesBeOutputToTwoDecimalPlaces();

		// A suppressed cost column is still written, with the literal "NO_PERMISSION", so every
		// record has the same items. Null means no hourly cost, not no permission.
		if (shouldColumnBeOutput(COLNAME_USER_WORK_DONE_COST)) {
			if (nUserHourlyCost != null) {
				// Add cost of work done.
				formatCurrencyItem(contentHandler, COLNAME_USER_WORK_DONE_COST,
						XMLGeneratorUtils.calculateCurrencyRoundedCost(lUserWorkDone, nUserHourlyCost.longValue(), bOutputToTwoDecimalPlaces));
			} else {
				XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_DONE_COST, null);
			}
		} else {
			XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_DONE_COST, "NO_PERMISSION");
		}

		if (shouldColumnBeOutput(COLNAME_USER_WORK_REMAINING_COST)) {
			if (nUserHourlyCost != null) {
				// Add cost of remaining work.
				formatCurrencyItem(contentHandler, COLNAME_USER_WORK_REMAINING_COST,
						XMLGeneratorUtils.calculateCurrencyRoundedCost(lUserWorkRemaining, nUserHourlyCost.longValue(), bOutputToTwoDecimalPlaces));
			} else {
				XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_REMAINING_COST, null);
			}
		} else {
			XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_REMAINING_COST, "NO_PERMISSION");
		}

		// The total is the sum of the two separately rounded costs, so it always equals the done
		// and remaining costs shown. It can differ from rounding the cost of the combined work.
		if (shouldColumnBeOutput(COLNAME_USER_WORK_TOTAL_COST)) {
			if (nUserHourlyCost != null) {
				// Add total cost.
				formatCurrencyItem(contentHandler, COLNAME_USER_WORK_TOTAL_COST, XMLGeneratorUtils.calculateCurrencyRoundedCost(lUserWorkDone,
						nUserHourlyCost.longValue(), bOutputToTwoDecimalPlaces)
						+ XMLGeneratorUtils.calculateCurrencyRoundedCost(lUserWorkRemaining, nUserHourlyCost.longValue(), bOutputToTwoDecimalPlaces));
			} else {
				XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_TOTAL_COST, null);
			}
		} else {
			XMLSAXAddData.addDataItem(contentHandler, COLNAME_USER_WORK_TOTAL_COST, "NO_PERMISSION");
		}

	}

	/**
	 * Calculate scheduler related values and add them to the SAX output.
	 * 
	 * @param contentHandler
	 *            The SAX content handler that will receive the output.
	 * @param names
	 *            List of names of the items on the current row.
	 * @param values
	 *            List of objects - corresponding to names containing values.
	 */
	private void addWorkScheduleColumns(ContentHandler contentHandler, String[] names, Object[] values) throws SQLException, ApplicationException,
			SAXException {

		// Start and end dates stay null and the duration zero when the row
		// has no user.
		Timestamp startDateOfProjectPlan = null;
		Timestamp endDateOfProjectPlan = null;
		long duration = 0;

		// With no user, all scheduler calls are skipped. The dates stay null and the duration
		// stays zero.
		Integer iUserId = (Integer) values[indexFromItemName(ProjectPlanStatus.COLNAME_USER_ID, names)];

		if (iUserId != null) {
			startDateOfProjectPlan = m_scheduler.getActualOrScheduledStartDateForProject(iUserId, false);
			endDateOfProjectPlan = m_scheduler.getActualOrScheduledEndDateForProject(iUserId, false);
			duration = (long) m_scheduler.getDurationOfProjectPlanForUser(iUserId, false);
		}

		boolean bIsTheProjectUnassigned = false;

		// Check whether the project plan has tasks without an assigned owner.
		if (iUserId != null) {
			// The unassigned-task check covers the whole project, not only this user. It is made
			// only for rows that have a user.
			bIsTheProjectUnassigned = m_scheduler.doesProjectHaveUnassignedTasks();
		}

		// Add actual or scheduled start date for this resource.
		formatActualOrScheduledDate(contentHandler, startDateOfProjectPlan, 0, bIsTheProjectUnassigned);

		// Add actual or scheduled end date for this resource.
		formatActualOrScheduledDate(contentHandler, endDateOfProjectPlan, 1, bIsTheProjectUnassigned);

		// Duration between start and end.
		XMLSAXAddData.addDataItem(contentHandler, COLNAME_EXPECTED_DURATION, Long.toString(duration));
	}

	/**
	 * Callback used to pass SQL result data to the content handler.
	 * 
	 * @param contentHandler
	 *            The SAX content handler that will receive the output.
	 * @param names
	 *            List of names of the items on the current row.
	 * @param values
	 *            List of objects - corresponding to names containing values.
	 */
	@Override
	public void formatItems(ContentHandler contentHandler, String[] names, Object[] values) throws SQLException, ApplicationException, SAXException {

		// With assertions disabled this check never runs, and a missing column fails inside the
		// add methods instead. The three calls below set the order of items in each record.
		assert (areItemsAsExpected(names, values));

		// Add raw columns
		addRequiredRawColumns(contentHandler, names, values);

		// Add work effort columns like cost derived from work done.
		addWorkEffortColumns(contentHandler, names, values);

		// Add work schedule columns
		addWorkScheduleColumns(contentHandler, names, values);

	}
}
