/*
 * Produces one record per user with that user's planned, remaining and done work summed over a
 * milestone's issues. generateSAX reads the milestone id, loads the totals fully into memory with
 * getTotalsByUser and fetches the milestone's scheduler. It then picks which cost columns to hide
 * from users lacking cost permission and writes the rows through a MilestoneStatusFormatter built
 * from all of these. Access needs both milestone and any-work-journal viewing permissions.
 */
package com.valdalor.webapp.ketura.xmlgen.milestone;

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
 * Returns per-user work status records for a milestone.
 */
public class MilestoneStatus
	implements IXMLSAXRecordsetGenerator
{
	//
	//	Constants.
	//

	public static final String COLNAME_FIRST_NAME                         = "FirstName";
	public static final String COLNAME_LAST_NAME                          = "LastName";
	public static final String COLNAME_USER_HOURLY_COST                   = "HourlyCost";
	/**
	 * Used by generateSAX as the hidden list when the user cannot view cost. Of these names only
	 * HourlyCost is a column of SQL_GET_MILESTONE_USER_STATUS.
	 */
	private static final String [] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = {
		COLNAME_USER_HOURLY_COST,
		"UserWorkRemainingCost",
		"UserWorkTotalCost",
		"UserWorkDoneCost"
		};
	/**
	 * These names match aliases in SQL_GET_MILESTONE_USER_STATUS; renaming one without the query
	 * leaves it naming no column.
	 */
	public static final String COLNAME_USER_ID                            = "UserId";
	public static final String COLNAME_USER_NAME                          = "UserName";
	public static final String COLNAME_USER_WORK_BASELINE                 = "UserWorkBaseline";
	public static final String COLNAME_USER_WORK_DONE                     = "UserWorkDone";
	public static final String COLNAME_USER_WORK_PLANNED = "UserWorkPlanned";
	public static final String COLNAME_USER_WORK_REMAINING = "UserWorkRemaining";
	//
	//	Class data.
	//

	private static final PermissionBase [] m_aiRequiredPermissions = {
		Permission.PERMISSION_VIEW_MILESTONES,
		Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL
		};

	/**
	 * Sql to calculate milestone user status.
	 * This includes baseline work as if that is identical to the current work.
	 */
	static final String SQL_GET_MILESTONE_USER_STATUS =
			"    SELECT " +
			"        tblCacheIssueWorkByUser.UserId AS UserId, " +
			"       tblUsers.UserName AS UserName, " +
			"       tblUsers.HourlyCost AS HourlyCost, " +
			"       tblContacts.FirstName AS FirstName, " +
			"       tblContacts.LastName AS LastName, " +
			"        SUM(tblCacheIssueWorkByUser.WorkPlanned) AS UserWorkBaseline, " +
			"        SUM(tblCacheIssueWorkByUser.WorkPlanned) AS UserWorkPlanned, " +
			"        SUM(tblCacheIssueWorkByUser.WorkRemaining) AS UserWorkRemaining, " +
			"        SUM(tblCacheIssueWorkByUser.WorkDone) AS UserWorkDone " +
			"   FROM tblMilestoneIssues " +
			"    INNER JOIN tblCacheIssueWorkByUser " +
			"        ON tblMilestoneIssues.MilestoneId = ? " +
			"       AND tblMilestoneIssues.IssueId = tblCacheIssueWorkByUser.IssueId " +
			"    LEFT JOIN tblUsers " +
			"        ON tblUsers.UserId = tblCacheIssueWorkByUser.UserId " +
			"    LEFT JOIN tblContacts " +
			"        ON tblContacts.ContactId = tblUsers.ContactId " +
			"   GROUP BY " +
			"        tblCacheIssueWorkByUser.UserId, tblUsers.UserName, tblUsers.HourlyCost, tblContacts.FirstName, tblContacts.LastName " +
			"ORDER BY tblUsers.UserName";

	//
	//	Class procedures.
	//

	/**
	 * Calculate a sum of Planned Task totals for each user in the milestone.
	 */
	static InMemoryResultSet getTotalsByUser(IDatabase iDatabase, Connection iConnection, Integer idOfMilestone)
		throws SQLException,
			ApplicationException
	{
		// The one parameter fills MilestoneId = ? inside the INNER JOIN condition, so only cache
		// rows for that milestone's issues join. A user with WorkDone 3 on one issue and 5 on
		// another gets UserWorkDone 8. Users and contacts are left-joined, so a UserId with no
		// tblUsers row still appears, with null name and cost.
		Object [] aQueryParameters = {
			idOfMilestone
			};

		Procedure proc = new QueryProcedure(SQL_GET_MILESTONE_USER_STATUS, 0);

		try
		{
			iDatabase.execute(iConnection, proc, aQueryParameters);

			// The return expression is evaluated, copying the rows into memory, before the finally
			// block closes the procedure, so the result outlives the close.
			return proc.getInMemoryResultSet(iDatabase);
		}
		finally
		{
			// Runs also when execute throws, releasing the procedure before the exception
			// propagates.
			proc.close();
		}
	}


	public void generateSAX(IDatabase iDatabase, Connection iConnection, KtDataItem dataItem, ContentHandler contentHandler, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, int iBeginRecord, int iNumberRecordsRequired, boolean schemaOnly)
		throws SQLException, ApplicationException, SAXException
	{
		// A schema-only request writes nothing and runs no query.
		if (schemaOnly)
			return;

		// Prepare data set and counts

		Integer idOfMilestone = XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, dataItem);
		// Rows come back ordered by UserName, which is the order the records are written in.
		InMemoryResultSet milestoneByUser = MilestoneStatus.getTotalsByUser(iDatabase, iConnection, idOfMilestone);
		Scheduler scheduler = XMLGeneratorUtils.ensureSchedulerForAMilestoneExistsInRequest(iDatabase, iConnection, request, idOfMilestone);
		// Checked only when the JVM runs with assertions enabled.
		assert scheduler != null;
		
		// With cost permission nothing is hidden. Without it, the four cost names in
		// COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST are passed to the
		// formatter to be left out.
		String [] acolprojectResources = XMLGeneratorUtils.doesUserHasPermissionToViewCost(iDatabase, iConnection, request)
			? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE
			: MilestoneStatus.COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;

		// Output given set of records

		XMLSAXAddData.addRecordsFromInMemoryResultSet(
			contentHandler,
			new MilestoneStatusFormatter(
				iDatabase,
				iConnection,
				Localization.getPreferredSupportedLocaleFromRequest(servletContext, request),
				scheduler,
				idOfMilestone,
				acolprojectResources),
			milestoneByUser,
			iBeginRecord,
			iNumberRecordsRequired);
	}

	/**
	 * Returns the same static array on every call, listing both the milestone and the
	 * any-work-journal viewing permissions.
	 */
	public PermissionBase [] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, KtDataItem dataItem)
	{
		return m_aiRequiredPermissions;
	}
}
