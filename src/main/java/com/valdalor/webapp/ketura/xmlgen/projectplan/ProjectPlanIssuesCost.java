/*
 * Streams, as SAX events, the work done and cost of each issue in a project plan's milestones,
 * counting only work entries inside the request's date range. generateSAX writes a two-item schema
 * first, then, unless told to generate no records, picks which cost columns to hide from the
 * user's cost permission, parses the date range (also storing it in the user properties) and hands
 * the query, its three parameters and the paging window to addRecordsFromProcedure. A
 * ProjectPlanIssuesCostFormatter renders each row.
 */
package com.valdalor.webapp.ketura.xmlgen.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.appserver.PermissionBase;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.IXMLSAXRecordsetGenerator;
import com.valdalor.appserver.xmlgen.XMLSAXAddData;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;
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

public class ProjectPlanIssuesCost implements IXMLSAXRecordsetGenerator
{
	/**
	 * The inner query groups by issue, summing Duration as work done and Duration times the user's
	 * hourly cost, cast to BIGINT so the product is computed as a 64-bit integer, as cost. The
	 * three placeholders bind in order: project plan id, range start, range end, both ends
	 * inclusive. The outer query adds each issue's summary and its state's IsActive flag, drops
	 * rows whose work sum is null, and orders by issue id.
	 */
	private static final String SQL_PROJECT_PLAN_ISSUES_LIST =
			"SELECT qry.*, \ttblIssues.Summary, \ttblIssueStateTypes.IsActive FROM (     SELECT         tblMilestoneIssues.IssueId,         SUM(Duration) AS IssueWorkDone,         SUM(Duration * CAST(tblUsers.HourlyCost AS BIGINT)) AS IssueCost     FROM tblMilestones     INNER JOIN tblMilestoneIssues         ON tblMilestones.ProjectPlanId = ?         AND tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId     INNER JOIN tblTasks         ON tblTasks.IssueId = tblMilestoneIssues.IssueId     INNER JOIN tblWorkEntries         ON (tblWorkEntries.StartDateTime >=  ?)         AND (tblWorkEntries.StartDateTime <= ?)         AND tblWorkEntries.TaskId = tblTasks.TaskId     INNER JOIN tblUsers ON tblUsers.UserId = tblWorkEntries.UserId     GROUP BY tblMilestoneIssues.IssueId ) AS qry INNER JOIN tblIssues ON qry.IssueId = tblIssues.IssueId INNER JOIN tblIssueStateTypes ON tblIssueStateTypes.State=tblIssues.State WHERE qry.IssueWorkDone IS NOT NULL ORDER BY qry.IssueId ";

	/**
	 * Shared by the hidden-column list below, so the cost column and its hiding rule always match.
	 */
	private static final String COLNAME_ISSUE_COST = "IssueCost";

	// Array of the columns for whom cost data included in these columns will not be output as part of the xml if the user does
	// not have permission view it.
	private static final String[] COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST = { COLNAME_ISSUE_COST, "UserHourlyCost" };

	/**
	 * The xml generator requires Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL.
	 * @see IXMLSAXRecordsetGenerator#getRequiredPermissions
	 */
	@Override
	public PermissionBase[] getRequiredPermissions(final ServletContext servletContext, final HttpServletRequest request, final KtDataItem dataItem)
	{
		// A new array is built on each call, so callers cannot alter a shared instance.
		return new PermissionBase[] {Permission.PERMISSION_VIEW_ANY_WORK_JOURNAL };
	}

	/**
	 * The project plan id is taken from the data item and the date range from the request.
	 * 
	 * @see IXMLSAXRecordsetGenerator#generateSAX
	 */
	@Override
	public void generateSAX(final IDatabase db, final Connection cn, final KtDataItem dataItem, final ContentHandler contentHandler, final ServletContext servletContext, final HttpServletRequest request, final HttpServletResponse response, final int iRecordStart, final int iRecordCount, final boolean bNoRecordsGenerated)
		throws ApplicationException, SQLException, SAXException
	{

		// Add the schema.
		XMLSAXAddData.startSchemaElement(contentHandler);
		// The schema is written before the bNoRecordsGenerated check, so the client gets the
		// column layout even when no records follow.
		XMLSAXAddData.addSchemaItem(contentHandler, "IssueId", FieldDisplaySizes.SIZE_INTEGER);
		XMLSAXAddData.addSchemaItem(contentHandler, "IssueSummary", 255);
		XMLSAXAddData.endSchemaElement(contentHandler);

		// Users with cost permission get the empty exclusion list; all others have IssueCost and
		// UserHourlyCost withheld by the formatter.
		if (!bNoRecordsGenerated)
		{
			// Check the user has permission to view cost values.
			final String[] columnsNotToBeOutput = XMLGeneratorUtils.doesUserHasPermissionToViewCost(db, cn, request) ? KeturaSAXFormatterImpl.COLUMNS_NOT_TO_BE_OUTPUT_NONE : COLUMNS_NOT_TO_BE_OUTPUT_IF_USER_DOES_NOT_HAVE_PERMISSION_TO_VIEW_COST;
			
			// Get the selected date range, updating the user properties.
			final ValueVerifier.DateRange dateRange = ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, cn, request, servletContext);

			// The plan id comes from the data item's attribute, not the request. iRecordStart and
			// iRecordCount are passed through so only the requested page of rows is emitted.
			com.valdalor.appserver.xmlgen.XMLSAXAddData.addRecordsFromProcedure(
				contentHandler,
				new ProjectPlanIssuesCostFormatter(db, cn, Localization.getPreferredSupportedLocaleFromRequest(servletContext, request), columnsNotToBeOutput),
				db,
				cn,
				new QueryProcedure(SQL_PROJECT_PLAN_ISSUES_LIST, 0),
				new Object[] { XMLGeneratorUtils.getNonNullIntegerObjectIdValueOfAttributeFor(request, dataItem),
							    dateRange.getApplicationFromAsTimestamp(),
							    dateRange.getApplicationToAsTimestamp() },
				iRecordStart,
				iRecordCount);

		}
	}

}
