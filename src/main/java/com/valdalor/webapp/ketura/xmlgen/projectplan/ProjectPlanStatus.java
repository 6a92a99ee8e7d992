package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.KeturaSAXFormatterImpl;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Emits one record per user with that user's summed planned, remaining and done work on a project
 * plan, plus the derived and schedule columns added by ProjectPlanStatusFormatter.
 */
public class ProjectPlanStatus implements IXMLSAXRecordsetGenerator {
	/**
	 * Column that holds the first name of the user.
	 */
	public static final String COLNAME_FIRST_NAME = "FirstName";

	/**
	 * Column that holds the last name of the user.
	 */
	public static final String COLNAME_LAST_NAME = "LastName";

	/**
	 * Column that holds the hourly cost of the user.
	 */
	public static final String COLNAME_USER_HOURLY_COST = "HourlyCost";

	/**
	 * The list of columns not to output if the user has no permission to see costs.
	 */
	private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = {
			COLNAME_USER_HOURLY_COST, ProjectPlanStatusFormatter.COLNAME_USER_WORK_REMAINING_COST,
			ProjectPlanStatusFormatter.COLNAME_USER_WORK_DONE_COST,
			ProjectPlanStatusFormatter.COLNAME_USER_WORK_TOTAL_COST };

	/**
	 * Column that holds the UserId of the work-done user
	 */
	public static final String COLNAME_USER_ID = "UserId";

	/**
	 * Column that holds the user name of the work-done user
	 */
	public static final String COLNAME_USER_NAME = "UserName";

	/**
	 * Column that holds the total planned work effort of the given user on
	 * the given project plan, used as the baseline.
	 */
	public static final String COLNAME_USER_WORK_BASELINE = "UserWorkBaseline";

	/**
	 * Column that holds the total work done by the given user on the given
	 * project-plan.
	 */
	public static final String COLNAME_USER_WORK_DONE = "UserWorkDone";

	/**
	 * Column that has planned work effort of a work-done user. Typically, will
	 * be equal to "UserWorkBaseline"
	 */
	public static final String COLNAME_USER_WORK_PLANNED = "UserWorkPlanned";

	/**
	 * Column that holds the remaining work that needs to be done by the given
	 * user on the given project plan.
	 */
	public static final String COLNAME_USER_WORK_REMAINING = "UserWorkRemaining";

	/**
	 * The permissions that the current user must have in order to be able to
	 * view project plan status.
	 */
	private static final PermissionBase[] m_aiRequiredPermissions = {
			Permission.PERMISSION_VIEW_PROJECTS, Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };

	/**
	 * Sums the planned, remaining and done work of each user on a project
	 * plan.
	 * 
	 * @param database
	 *            wrapper for the database
	 * @param dbCon
	 *            open connection to the database
	 * @param projectPlanId
	 *            project plan id whose totals are wanted
	 * @throws ApplicationException
	 *             If an error occurs.
	 * @throws SQLException
	 *             If a database error occurs.
	 */
	static InMemoryResultSet getTotalsByUser(IDatabase database, Connection dbCon, Integer projectPlanId)
			throws SQLException, ApplicationException {

		// Run the query
		Object[] objArray = { projectPlanId };
		Procedure aProcedure = new QueryProcedure(SQL_GET_PROJECT_PLAN_USER_STATUS, 0);
		try {
			// The plan id is bound to the single placeholder, which sits in the first join
			// condition rather than in a WHERE clause.
			database.execute(dbCon, aProcedure, objArray);
			return (aProcedure.getInMemoryResultSet(database));
		} finally {
			// Runs on every path, including when execute throws, so the procedure is never left
			// open.
			aProcedure.close();
		}
	}

	/**
	 * The inner joins keep only issues that are in a milestone of this plan and have cached work
	 * rows. Users without cached work get no row. The left joins keep a work row whose user or
	 * contact is missing, with null names and a null hourly cost. Grouping by UserId gives one row
	 * per user. UserWorkBaseline and UserWorkPlanned hold the same sum.
	 */
	private static final String SQL_GET_PROJECT_PLAN_USER_STATUS = "	SELECT		tblCacheIssueWorkByUser.UserId AS UserId," + "		tblUsers.UserName AS UserName,"
			+ "		tblUsers.HourlyCost AS HourlyCost," + "		tblContacts.FirstName AS FirstName,"
			+ "		tblContacts.LastName AS LastName,"
			+ "		SUM(tblCacheIssueWorkByUser.WorkPlanned) AS UserWorkBaseline,"
			+ "		SUM(tblCacheIssueWorkByUser.WorkPlanned) AS UserWorkPlanned,"
			+ "		SUM(tblCacheIssueWorkByUser.WorkRemaining) AS UserWorkRemaining,"
			+ "		SUM(tblCacheIssueWorkByUser.WorkDone) AS UserWorkDone" + "	FROM tblMilestones" + "	INNER JOIN tblMilestoneIssues "
			+ "		ON tblMilestones.ProjectPlanId = ?" + "		AND tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId"
			+ "	INNER JOIN tblCacheIssueWorkByUser " + "		ON tblMilestoneIssues.IssueId = tblCacheIssueWorkByUser.IssueId" + "	LEFT JOIN tblUsers  "
			+ "		ON tblUsers.UserId = tblCacheIssueWorkByUser.UserId" + "	LEFT JOIN tblContacts  "
			+ "		ON tblContacts.ContactId = tblUsers.ContactId" + "	GROUP BY  "
			+ "		tblCacheIssueWorkByUser.UserId, tblUsers.UserName," + "	tblUsers.HourlyCost, tblContacts.FirstName, tblContacts.LastName "
			+ " ORDER BY tblUsers.UserName";

	@Override
	public void generateSAX(IDatabase database, Connection dbCon, KtDataItem dataItemNode, ContentHandler contentHandler,
			ServletContext servletContext, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			int iStart, int iLength, boolean bSchemaOnly) throws SQLException, ApplicationException, SAXException {

		// Generate the schema
		XMLSAXAddData.startSchemaElement(contentHandler);
		// Only the three text columns are declared in the schema. The work, cost and schedule
		// items are written per record without a schema entry.
		XMLSAXAddData.addSchemaItem(contentHandler, COLNAME_USER_NAME, 32);
		XMLSAXAddData.addSchemaItem(contentHandler, COLNAME_FIRST_NAME, 64);
		XMLSAXAddData.addSchemaItem(contentHandler, COLNAME_LAST_NAME, 64);
		XMLSAXAddData.endSchemaElement(contentHandler);

		// Done with schema generation, exit.
		if (bSchemaOnly) {
			// A schema-only request returns before the plan id is read or the database is queried.
			return;
		}

		// Get the project plan id from the request.
		Integer iProjectPlanId = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(httpServletRequest, dataItemNode);

		// Get the data
		InMemoryResultSet inMemoryResultSet = getTotalsByUser(database, dbCon, iProjectPlanId);

		// Create and initialize scheduler instance for this project plan.
		Scheduler schedulerInstance = XMLGeneratorUtils.ensureSchedulerForAProjectPlanExistsInRequest(database, dbCon, httpServletRequest, iProjectPlanId);
		// This assertion runs only with assertions enabled. The formatter constructor rejects a
		// null scheduler in every case.
		assert (schedulerInstance != null);

		// Columns which shall not be output, depending on the cost permission.
		String[] currentColumnsNotToBeOutputArray = XMLGeneratorUtils.doesUserHasPermissionToViewCost(database, dbCon, httpServletRequest) ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE
				: COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;

		// Add records to the output
		XMLSAXAddData.addRecordsFromInMemoryResultSet(contentHandler, new ProjectPlanStatusFormatter(database, dbCon,
				Localization.getPreferredSupportedLocaleFromRequest(servletContext, httpServletRequest), schedulerInstance, iProjectPlanId,
				currentColumnsNotToBeOutputArray), inMemoryResultSet, iStart, iLength);
	}

	@Override
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest httpServletRequest, KtDataItem dataItemNode) {
		// The same array is returned on every call. Both permissions are required.
		return m_aiRequiredPermissions;
	}
}
