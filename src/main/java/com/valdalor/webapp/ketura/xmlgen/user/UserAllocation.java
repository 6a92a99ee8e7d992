package com.valdalor.webapp.ketura.xmlgen.user;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.xmlgen.IXMLRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.api.scheduler.UsersInfo;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * This class adds a record for each active project giving the difference between
 * the work remaining on the tasks assigned to the user and the user's remaining
 * allocation on that project. Each record has the following information: <br />
 * <i>ProjectPlanId</i> - The id of the project to which the report data pertains to<br />
 * <i>ProjectPlanName</i> - The name of the project to which the report data pertains to<br />
 * <i>AdditionalTimeNeeded</i>-  The absolute difference between the work remaining and the remaining allocation <br />
 * <i>IsAdditionalTimeNeededPositive</i> - true if the user needs additional time, false otherwise.<br />
 * The time value returned will have been formatted according to the global properties.
 */
public class UserAllocation implements IXMLRecordsetGenerator
{
	/** The permissions required by this class */
	private static final PermissionBase[] REQUIRED_PERMISSIONS = { Permission.PERMISSION_VIEW_USERS_ALLOCATIONS };

	/**
	 * Returns the permissions required by this class.
	 */
	public PermissionBase[] getRequiredPermissions(ServletContext servletContext, HttpServletRequest request, Element masterNode)
	{
		// The same permissions apply whatever the request or master node.
		return REQUIRED_PERMISSIONS;
	}

	/**
	 * Adds the schema, the records as described in the class and the count of
	 * records as a meta item.
	 */
	public void generate(IDatabase db, Connection aConnection, Element theRecordset, ServletContext servletContext, HttpServletRequest request, HttpServletResponse response,
			int firstRow, int rowLimit, boolean fSchemaOnly) throws SQLException, ApplicationException
	{
		// The schema is added before the schema-only check, so such a request still gets the field
		// layout.
		Element objSchemaNode = XMLAddData.addSchemaElement(theRecordset);

		XMLAddData.addSchemaItem(objSchemaNode, "ProjectPlanId", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(objSchemaNode, "ProjectPlanName", 100);
		XMLAddData.addSchemaItem(objSchemaNode, "AdditionalTimeNeeded", FieldDisplaySizes.SIZE_INTEGER);
		XMLAddData.addSchemaItem(objSchemaNode, "IsAdditionalTimeNeededPositive", 1);

		// For a schema-only request no records and no meta count are added.
		if(fSchemaOnly)
			return;

		final int cntAdditionalTimeItems = getAdditionalTimeLeftToCompleteProjects(db, aConnection, request, theRecordset);
		XMLAddData.addMetaItem(theRecordset, cntAdditionalTimeItems);
	}

	/**
	 * Adds the user allocation information for all active projects.
	 * <p>
	 * See the class description for details on the data added.
	 *
	 * @param db The connection pool
	 * @param con The database connection
	 * @param request The HTTP servlet request
	 * @param theRecordset The parent element to which to add the data items
	 * @return The number of items added
	 */
	private int getAdditionalTimeLeftToCompleteProjects(IDatabase db, Connection con, HttpServletRequest request, Element theRecordset) throws SQLException, ApplicationException
	{
		int cntItemsAdded = 0;
		// Without a user id no records are added; the meta count is then 0.
		final Integer intAuthorisedUserId = UserCalendar.getUserId(db, con, request);
		if (intAuthorisedUserId == null)
			return cntItemsAdded;

		// Remaining allocations are loaded for all user ids; only the authorised user's are read
		// below.
		UsersInfo objWorkEffortInfo = new UsersInfo(db, con, null, com.valdalor.webapp.ketura.api.User.getUserIds(db, con), null);
		// The query is closed in the finally block, even if execution or record building throws.
		QueryProcedure qp = new QueryProcedure(SQL_GET_TOTAL_WORK_REMAINING_FOR_USER_ID_ON_EACH_PROJECT, 0);
		try
		{
			// Binds the user id to the AssignedUserId placeholder in the join condition.
			db.execute(con, qp, new Object[]{intAuthorisedUserId});
			final InMemoryResultSet irsGetTotalWorkRemaining = qp.getInMemoryResultSet(db);
			for(int iRow = 0; iRow < irsGetTotalWorkRemaining.getCountRows(); iRow++)
			{
				cntItemsAdded++;
				final int intProjectPlanId = Utils.getNumber(irsGetTotalWorkRemaining.getObject(iRow, "ProjectPlanId")).intValue();
				final long lngAllocatedTime = objWorkEffortInfo.getRemainingAllocation(intAuthorisedUserId, intProjectPlanId);
				// Work remaining minus remaining allocation. Example: 7200 seconds remaining
				// against 3600 allocated gives 3600, so additional time is needed. A negative
				// value means the allocation exceeds the work.
				final long lngTimeDifferenceAllocatedToTotalWorkRemaining = Utils.getNumber(irsGetTotalWorkRemaining.getObject(iRow, "TotalWorkRemaining")).longValue() - lngAllocatedTime;
				// Only the magnitude is formatted; the sign goes into
				// IsAdditionalTimeNeededPositive. A difference of zero gives "false" there.
				final String strFormattedDifference = XMLGeneratorUtils.formatWorkValue(XMLGeneratorUtils.getFormatterForNumberToTwoDecimalPlaces(GlobalProperty.getGlobalPropertiesCached(db, con), false), GlobalProperty.getGlobalPropertiesCached(db, con), 1, Math.abs(lngTimeDifferenceAllocatedToTotalWorkRemaining));

				final Element objRecordNode = XMLAddData.addRecordElement(theRecordset);
				XMLAddData.addDataItem(objRecordNode, "ProjectPlanId", String.valueOf(intProjectPlanId));
				XMLAddData.addDataItem(objRecordNode, "ProjectPlanName", (String)irsGetTotalWorkRemaining.getObject(iRow, "Name"));
				XMLAddData.addDataItem(objRecordNode, "AdditionalTimeNeeded", strFormattedDifference);
				XMLAddData.addDataItem(objRecordNode, "IsAdditionalTimeNeededPositive", String.valueOf(lngTimeDifferenceAllocatedToTotalWorkRemaining > 0));
			}
		}
		finally
		{
			qp.close();
		}
		return cntItemsAdded;
	}

	/**
	 * The LEFT JOINs keep every active project plan, even those with no milestones, issues or
	 * tasks. The user filter sits in the join condition, not in WHERE, so plans with no tasks for
	 * the user still appear. For those plans, SUM over no matching tasks gives NULL for
	 * TotalWorkRemaining. Rows are grouped by plan id and name and ordered by name.
	 */
	private static final String SQL_GET_TOTAL_WORK_REMAINING_FOR_USER_ID_ON_EACH_PROJECT =
		"SELECT   Name, ProjectPlanId, SUM(WorkRemaining) As TotalWorkRemaining  FROM(\t\t\t\t" +
			"SELECT\t\t\t\t\tvw2.*,\t\t\t\t\ttblMilestoneIssues.IssueId\t\t\t\tFROM (\t\t\t\t\t" +
				"SELECT\t\t\t\t\t\tvw1.*,\t\t\t\t\t\ttblMilestones.MilestoneId\t\t\t\t\t\tFROM\t\t\t\t\t\t(\t\t\t\t\t\t\t\t" +
					"SELECT Name, ProjectPlanId FROM tblProjectPlans WHERE Active = 1\t\t\t\t\t\t" +
				") AS vw1\t\t\t\t\t\tLEFT JOIN tblMilestones ON vw1.ProjectPlanId = tblMilestones.ProjectPlanId\t\t\t\t\t" +
			") AS vw2\t\t\t\t\tLEFT JOIN tblMilestoneIssues ON vw2.MilestoneId = tblMilestoneIssues.MilestoneId                 " +
		") AS vw3\t\t\t\t\tLEFT JOIN tblTasks ON vw3.IssueId = tblTasks.IssueId AND tblTasks.AssignedUserId = ?            " +
		"\tGROUP BY ProjectPlanId , vw3.Name ORDER BY Name";

}
